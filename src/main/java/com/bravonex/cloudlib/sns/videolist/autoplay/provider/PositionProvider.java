/*
 * The visible range and views a play strategy needs, supplied by whatever layout the list uses.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay.provider;

import android.view.View;

/** Which adapter positions a list shows, and their views. */
public interface PositionProvider {
    int getFirstVisiblePosition();

    int getLastVisiblePosition();

    /** The view of the item at getFirstVisiblePosition() + index, or null when it is not laid out. */
    View getChildAt(int index);
}
