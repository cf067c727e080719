/*
 * A one-method callback for the scroll offset of a header.
 */
package com.bravonex.cloudlib.sns.a;

/** Told how far the scrolling header has moved. */
public interface HeaderOffsetListener {
    void notifyOffset(int offset);
}
