/*
 * Declares a session contract: it exposes an item host and ad controller, binds decoration items,
 * toggles visibility and releases.
 */
package com.bravonex.app.release;

public interface EditorSession {

    public ItemHost getController();

    public boolean isActive();

    public void release();

    public VideoAdController getAdHost();

    public void bindItem(DecorationItem item);

    public void setVisible(boolean visible);
}
