package com.bravonex.cloudlib.ads;

import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;

/** A loaded native ad that a list shows in one of its ad slots. */
public interface AdItem {
    /** Identifies the ad; a list holds each ad once. */
    long getAdId();

    /** Sets the key under which the slot's ad is reported. */
    void setReportKey(String key);

    /** Binds the ad into convertView, or creates its view for parent when convertView is null. */
    View getView(View convertView, ViewGroup parent, RequestManager glide);
}
