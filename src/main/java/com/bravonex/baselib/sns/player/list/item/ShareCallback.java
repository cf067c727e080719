/*
 * This is the base contract that the other ShareCallback interfaces extend. The helper passes the
 * item's view and list position to setActive and deactivate.
 */
package com.bravonex.baselib.sns.player.list.item;

import android.view.View;

/** An item of a list whose visibility an auto-play helper tracks. */
public interface ShareCallback {
    String getUniqueTag();

    void setActive(View newActiveView, int position);

    void deactivate(View currentView, int position);

    void onVisible(boolean alreadyVisible, int position);

    void onInvisible();
}
