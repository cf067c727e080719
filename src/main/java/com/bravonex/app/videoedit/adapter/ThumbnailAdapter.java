/*
 * ListView-style adapter that builds a timeline strip of one square thumbnail per VideoClip. Each
 * thumbnail is loaded with Glide as a video frame without disk caching. The first and last views
 * get a half-screen margin on their outer side. The last view is narrowed in proportion to the
 * leftover time when the duration is not a whole number of intervals. setDuration should be called
 * before views are laid out, because the width arithmetic uses durationMs and divides by
 * intervalMs.
 */
package com.bravonex.app.videoedit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.videolib.util.VideoClip;

import java.util.List;

public class ThumbnailAdapter extends ArrayAdapter {
    private List<VideoClip> clips;
    private int thumbSize;
    /**
     * Static, so it is computed once from the screen width when the class loads; a 1080 px wide
     * screen gives 540.
     */
    private static final int edgeMargin = DensityUtils.getScreenWidth(TheApplication.getAppContext()) / 2;
    private int durationMs;
    /**
     * Divisor in getProgressOffset and getView, so it must not be set to zero.
     */
    private int intervalMs = 4000;

    public ThumbnailAdapter(Context context, List<VideoClip> clips) {
        super(context, R.layout.video_edit_thumb_item);
        this.clips = clips;
        this.thumbSize = getContext().getResources().getDimensionPixelSize(R.dimen.video_edit_timeline_thumb_size);
    }

    public void setDuration(int durationMs, int intervalMs) {
        this.durationMs = durationMs;
        this.intervalMs = intervalMs;
    }

    public int getProgressOffset() {
        // Multiplying before dividing keeps integer precision: with thumbSize 100, durationMs
        // 10,000 and intervalMs 4000, the remainder is 2000, giving 100 * 2000 / 4000 = 50.
        return thumbSize * (durationMs % intervalMs) / intervalMs;
    }

    private class ThumbHolder {
        public ImageView thumb;
        public int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ThumbHolder holder;
        // New views are inflated and sized once and store the holder in their tag; recycled views
        // reuse that holder.
        if (convertView == null) {
            holder = new ThumbHolder();
            view = LayoutInflater.from(getContext()).inflate(R.layout.video_edit_thumb_item, null, false);
            holder.thumb = (ImageView) view.findViewById(R.id.video_thum);
            // The cast requires the thumbnail's parent in the item layout to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumb.getLayoutParams();
            layoutParams.width = layoutParams.height = thumbSize;
            holder.thumb.setLayoutParams(layoutParams);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ThumbHolder) view.getTag();
        }

        if (clips != null) {
            VideoClip clip = clips.get(position);
            // The thumbnail's tag holds the clip it currently shows.
            holder.thumb.setTag(clip);
            // The requested frame time is clip.duration multiplied by 1000.
            RequestOptions option = new RequestOptions().frame((long) (clip.duration * 1000));
            RequestBuilder
                    request = Glide.with(TheApplication.getAppContext()).asBitmap().load(clip.path).apply(option)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            RequestBuilder thumbRequest =
                    (RequestBuilder) ((RequestBuilder) request.centerCrop()).placeholder(ImageLoadOptions.getPlaceholder());
            ((RequestBuilder) thumbRequest.override(thumbSize, thumbSize)).into(holder.thumb);
        }

        //首尾缩略图留出边距，最后一张按进度裁剪宽度
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumb.getLayoutParams();
        // Width, margins and the centre rule are set on every bind, because a recycled view keeps
        // whatever an earlier position gave it.
        int count = getCount();
        if (position == 0) {
            layoutParams.width = thumbSize;
            layoutParams.leftMargin = edgeMargin;
            // A single thumbnail is both first and last, so it gets both margins and the partial
            // width; for example, 2000 ms left of a 4000 ms interval gives half of thumbSize.
            if (count == 1) {
                layoutParams.rightMargin = edgeMargin;
                if (durationMs % intervalMs != 0) {
                    layoutParams.width = thumbSize * (durationMs % intervalMs) / intervalMs;
                }
            } else {
                layoutParams.rightMargin = 0;
            }
            // Removes a CENTER_IN_PARENT rule that a recycled middle view may still carry.
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        } else if (position == count -1) {
            if (durationMs % intervalMs != 0) {
                layoutParams.width = thumbSize * (durationMs % intervalMs) / intervalMs;
            }
            layoutParams.rightMargin = edgeMargin;
            layoutParams.leftMargin = 0;
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            layoutParams.width = thumbSize;
            layoutParams.rightMargin = layoutParams.leftMargin = 0;
            // -1 is RelativeLayout.TRUE, so this centres the thumbnail in its parent.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        }
        holder.thumb.setLayoutParams(layoutParams);
        holder.position = position;

        return view;
    }

    @Override
    public int getCount() {
        return (clips != null) ? clips.size() : 0;
    }

    public VideoClip getClip(int position) {
        // Returns null when no clip list was given.
        return (clips != null) ? clips.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getClip(position);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the item id.
        return i;
    }
}
