/*
 * Groups the callback interfaces that a list passes down to its cards.
 */
package com.bravonex.cloudlib.sns;

/** Callbacks a template list gives to the cards it hosts. */
public class ShareCallbackHolder {
    public interface ShareListener {
        /** A card whose load failed asks the list to load again. */
        void onRetryRequested();
    }
}
