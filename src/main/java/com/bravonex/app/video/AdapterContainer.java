/*
 * Two setters: one for the adapter that supplies the items, one for the listener told which item
 * was clicked.
 */
package com.bravonex.app.video;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

/** A strip of item views built from an adapter, clickable like an AdapterView. */
public interface AdapterContainer {
    void setAdapter(BaseAdapter adapter);

    void setOnItemClickListener(AdapterView.OnItemClickListener listener);
}
