/*
 * Callback the hosting screen implements; it receives the fragment's entry type when send is
 * pressed.
 */
package com.bravonex.app.filter;

/** The screen hosting FilterSaveFragment: told which button (post or crop) was pressed, by the fragment's entry type. */
public interface ShareStateSnapshot {
    void onSendClick(int entryType);
}
