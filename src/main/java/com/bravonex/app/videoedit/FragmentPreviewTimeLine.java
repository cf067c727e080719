/*
 * Shows a horizontally scrolling strip of video thumbnails, one for every four seconds of source,
 * and turns the strip's scroll position into a playback time. onCreate reads the arguments and
 * works out the clip duration. onCreateView then builds the thumbnail list and the scroll limit
 * from that duration. While the strip scrolls, the listener only updates the current-time label.
 * When scrolling settles, it reports a seek in milliseconds to the host activity, if the host
 * implements TimeLineListener. Speed divides both the current and total times shown.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.databinding.AbstractTimeThumbBinding;
import com.bravonex.app.release.VideoThumHorizontalScrollView;
import com.bravonex.app.videoedit.adapter.ThumbnailAdapter;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.hlistview.AbsHListView;
import com.bravonex.videolib.util.VideoClip;
import com.bravonex.videolib.util.VideoLimits;

import java.util.ArrayList;

public class FragmentPreviewTimeLine extends Fragment implements VideoThumHorizontalScrollView.ThumbScrollCallback {
    private int thumbWidth;
    private int halfScreenWidth;
    private String videoPath;
    private AbstractTimeThumbBinding binding;
    private float speed = 1f;
    private int maxScrollPx;
    private long seekTimeUs = 0;
    private int startTimeMs = 0;
    private int endTimeMs = Integer.MAX_VALUE;
    private TimeLineListener listener;
    /**
     * Pixels per second of source, taken as thumbWidth / 4 because each thumbnail covers four
     * seconds. The division is on ints, so a 122 px thumbnail gives 30.
     */
    private float thumbPixelRatio;
    /**
     * Length of the shown range in ms, set in onCreate and possibly replaced by updateDuration.
     * onCreateView needs it to count the thumbnails.
     */
    private int durationMs;
    private AbsHListView.OnScrollListener scrollListener = new AbsHListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsHListView absListView, int scrollState) {


            // State 1 only tells the listener to stop. State 0 reads where the strip came to rest
            // and seeks there.
            if (scrollState == 1) {
                if (listener != null) {
                    listener.onScrollStop();
                }
            } else if (scrollState == 0) {
                int firstVisibleThumb = absListView.getFirstVisiblePosition();
                // Once scrolled, the first child's left edge is zero or negative, so negating it
                // gives how many pixels of that thumbnail have passed.
                int deltaX = absListView.getChildAt(0).getLeft() * -1;
                long usTimeUp = positionToTimeUs(firstVisibleThumb, deltaX);
                if (listener != null) {
                    // onSeek takes milliseconds, so the microsecond value is converted first.
                    listener.onSeek(usTimeUp / 1000);
                }
            }

        }

        @Override
        public void onScroll(AbsHListView absListView, int i, int i1, int i2) {
            // No child exists before the adapter lays out, so the label is left as it is.
            View thumb = absListView.getChildAt(0);
            if(thumb == null)
                return;

            int firstVisibleThumb = i;
            int deltaX = thumb.getLeft() * -1;


            long usTimeUp = positionToTimeUs(firstVisibleThumb, deltaX);

            long millis = usTimeUp / 1000;

            binding.currentTime.setText(VideoLimits.formatTime(millis, 0, VideoLimits.getDefaultFormat(), VideoLimits.TimeFormat.PRECISE_TO_DECISECOND));

        }

        // Converts the scroll position of the thumbnail strip into a playback time in microseconds.
        private long positionToTimeUs(int thumbPos, int deltaX) {
            // Pixels per second of output time, scaled by speed: 30 px/s at speed 2 gives 60.
            float pixelPerUs = thumbPixelRatio * speed;
            // Past the first thumbnail, the offset also adds the whole thumbnails scrolled by and
            // half the screen width. For the first thumbnail it is just the partial offset.
            float us = thumbPos == 0 ? (float)deltaX : (float)(deltaX + thumbPos * thumbWidth + halfScreenWidth);
            // At or beyond maxScrollPx the result is clamped to the full duration divided by
            // speed. Otherwise pixels become seconds and then microseconds, e.g. 60 px at 30 px/s
            // and speed 1 gives 2,000,000 us.
            long usTimeUp = (long) (us >= maxScrollPx ? durationMs * 1000 / speed : us / pixelPerUs * 1E06F);

            return usTimeUp;
        }
    };

    /**
     * Packs the arguments under the keys that onCreate reads back, so both places must use the
     * same strings.
     */
    public static FragmentPreviewTimeLine newInstance(String videoPath, float speed, int startTimeMs, int endTimeMs) {
        FragmentPreviewTimeLine fragmentPreviewTimeLine = new FragmentPreviewTimeLine();
        Bundle args = new Bundle();
        args.putString("key_video_path", videoPath);
        args.putFloat("key_speed", speed);
        args.putInt("key_video_start_time_ms", startTimeMs);
        args.putInt("key_video_end_time_ms", endTimeMs);
        fragmentPreviewTimeLine.setArguments(args);
        return fragmentPreviewTimeLine;
    }

    public void setCurrentTime(long currentTimeMs) {
        this.seekTimeUs = currentTimeMs;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement TimeLineListener leave listener null, and every callback is
        // then skipped.
        if(context instanceof TimeLineListener) {
            this.listener = ((TimeLineListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if(data != null)  {
            this.videoPath = data.getString("key_video_path");
            this.speed = data.getFloat("key_speed", 1);
            this.startTimeMs = data.getInt("key_video_start_time_ms", 0);
            this.endTimeMs = data.getInt("key_video_end_time_ms", Integer.MAX_VALUE);
        }

        this.halfScreenWidth = DensityUtils.getScreenWidth(TheApplication.getAppContext()) / 2;
        this.thumbWidth = getResources().getDimensionPixelSize(R.dimen.video_edit_timeline_thumb_size);
        this.thumbPixelRatio = thumbWidth / 4;

        VideoClip videoInfo = new VideoClip();
        videoInfo.load(videoPath, -1, -1);
        // Clips the file's duration to endTimeMs and measures from startTimeMs: a 30,000 ms file
        // with start 5,000 and no end gives 25,000.
        durationMs = Math.min(videoInfo.getDurationMs(), endTimeMs) - startTimeMs;
    }

    /** The player's duration (us) replaces the one read from the file; unknown values are ignored. */
    public void updateDuration(long durationUs) {
        if (durationUs <= 0 || durationUs == Long.MAX_VALUE) return;
        durationMs = (int) Math.min(Integer.MAX_VALUE, durationUs / 1000);
        // setSpeed writes to the view, so the label is refreshed only once onCreateView has run.
        if (binding != null) setSpeed(speed);
    }

    public void setSpeed(float speed) {
        this.speed = speed;

        // The total shown is durationMs / speed, e.g. 25,000 ms at 2x reads as 12,500 ms. binding
        // must already exist when this is called.
        binding.totalTime.setText("Total " + VideoLimits.formatTime(new Float(durationMs / this.speed).longValue(), 1000, VideoLimits.getDefaultFormat(), VideoLimits.TimeFormat.PRECISE_TO_DECISECOND));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflate, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflate, R.layout.video_edit_time_line_fragment, container, false);
        // 4000 ms, one thumbnail every four seconds of source.
        int KEYFRAME_TIME_INTERVAL_MS = 4 * 1000;
        // Ceiling division: 25,000 ms gives 6 full intervals plus one for the 1,000 ms left over,
        // so 7 thumbnails.
        int numThumbs = durationMs / KEYFRAME_TIME_INTERVAL_MS + (durationMs % KEYFRAME_TIME_INTERVAL_MS == 0 ? 0 : 1);
        ThumbnailAdapter adapter = new ThumbnailAdapter(getActivity(), createThumbItems(videoPath, numThumbs));
        adapter.setDuration(durationMs, KEYFRAME_TIME_INTERVAL_MS);
        binding.timeThumb.setThumnailNum(numThumbs);
        binding.timeThumb.setOnHSChangeListener(this);
        binding.timeThumb.setAdapter(adapter);
        binding.timeThumb.setOnScrollListener(scrollListener);
        // Scroll limit in pixels: the start of the last thumbnail plus the adapter's progress
        // offset. positionToTimeUs clamps to the end time from this point.
        maxScrollPx = thumbWidth * (numThumbs - 1) + adapter.getProgressOffset();
        setSpeed(speed);
        return binding.getRoot();
    }

    private ArrayList<VideoClip> createThumbItems(String videoPath, int numThumbs) {
        ArrayList<VideoClip> thumbs = new ArrayList<>();
        int KEYFRAME_TIME_INTERVAL_MS = 4 * 1000;
        for(int i = 0; i < numThumbs; i++) {
            VideoClip video = new VideoClip();
            video.path = videoPath;
            // Thumbnails sit on the source timeline from startTimeMs and ignore speed: with a
            // start of 5,000 the third one begins at 13,000 ms.
            video.startTimeMs = i * KEYFRAME_TIME_INTERVAL_MS + startTimeMs;
            thumbs.add(video);
        }

        return thumbs;
    }

    public interface TimeLineListener {

        void onSeek(long progressMs);

        void onScrollStop();
    }

    public void scrollToTime(long usTime) {
        // Turns microseconds into a negative pixel offset at thumbPixelRatio px per second, e.g.
        // 2,000,000 us at 30 px/s gives -60, and item 0 is placed that far left.
        float dx = usTime * -1.0f / 1E06F * thumbPixelRatio;
        binding.timeThumb.setSelectionFromLeft(0, (int)dx);
    }

    @Override
    public boolean onHSChange() {
        return false;
    }

}
