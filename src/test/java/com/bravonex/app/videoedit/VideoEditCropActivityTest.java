package com.bravonex.app.videoedit;

import static com.bravonex.app.release.EditorSaveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.videoedit.view.CropVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoEditCropActivityTest {
    @Test
    public void squareRatioReturnsACentredSquareCropInVideoPixels() {
        Intent intent = new Intent().putExtra("extra_path", "/sdcard/clip.mp4");
        VideoEditCropActivity activity = Robolectric.buildActivity(VideoEditCropActivity.class, intent).setup().get();
        CropVideoView video = activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = (ShadowVideoView) shadowOf(video);
        assertEquals("/sdcard/clip.mp4", shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        shadow.getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override public int getVideoWidth() { return 640; }
            @Override public int getVideoHeight() { return 360; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView ratios = activity.findViewById(R.id.item_list);
        ratios.findViewHolderForAdapterPosition(2).itemView.performClick();
        activity.findViewById(R.id.btn_check).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Rect crop = shadowOf(activity).getResultIntent().getParcelableExtra("result_crop");
        float w = video.getWidth(), h = video.getHeight();
        assertEquals(crop.width() * w / 640, crop.height() * h / 360, 2f);
        assertEquals(640, crop.left + crop.right, 2);
        assertEquals(Math.min(w, h), Math.max(crop.width() * w / 640, crop.height() * h / 360), 2f);
    }

    /** Reset after the 1:1 ratio: the crop is the whole frame again. */
    @Test
    public void resetAfterASquareRatioReturnsTheWholeFrame() {
        Intent intent = new Intent().putExtra("extra_path", "/sdcard/clip.mp4");
        VideoEditCropActivity activity = Robolectric.buildActivity(VideoEditCropActivity.class, intent).setup().get();
        CropVideoView video = activity.findViewById(R.id.video_view);
        ((ShadowVideoView) shadowOf(video)).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override public int getVideoWidth() { return 640; }
            @Override public int getVideoHeight() { return 360; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView ratios = activity.findViewById(R.id.item_list);
        tap(ratios.findViewHolderForAdapterPosition(2).itemView);
        tap(activity.findViewById(R.id.btn_reset));
        tap(activity.findViewById(R.id.btn_check));

        Rect crop = shadowOf(activity).getResultIntent().getParcelableExtra("result_crop");
        assertEquals(new Rect(0, 0, 640, 360), crop);
    }
}
