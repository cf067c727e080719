package com.bravonex.cloudlib.sns.videolist.autoplay.adapter;

import com.bravonex.cloudlib.sns.videolist.autoplay.provider.SizeProvider;

/** An adapter whose items an auto-play helper plays and reports as they come into view. */
public interface VideoListAdapter extends SizeProvider {
}
