package com.bravonex.cloudlib.ads;

/** A list that takes native ads into its ad slots. */
public interface AdInserter {
    /** Returns the position the ad went to, or -1 when it was not placed. */
    int addAd(AdItem item);
}
