/*
 * Music list adapter in which a track counts as downloaded exactly when MusicDownloadedList holds
 * it; all cell and icon logic comes from BaseMusicAdapter.
 */
package com.bravonex.imagelib.camera.adapter;

import android.content.Context;

import com.bravonex.imagelib.resources.music.MusicDownloadedList;
import com.bravonex.imagelib.resources.music.MusicInfo;

import java.util.List;

public class MusicAdapter extends BaseMusicAdapter<MusicInfo> {

    public MusicAdapter(Context context, List<MusicInfo> items) {
        super(context, items);
    }

    @Override
    protected boolean isDownloaded(MusicInfo item) {
        return MusicDownloadedList.getInstance().containsResource(item);
    }
}
