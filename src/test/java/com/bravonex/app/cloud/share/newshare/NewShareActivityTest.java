package com.bravonex.app.cloud.share.newshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** The result page shows the saved picture's share card with the installed share targets. */
@RunWith(RobolectricTestRunner.class)
public class NewShareActivityTest {
    @Test
    public void resultPageListsTheInstalledShareApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File png = new File(app.getCacheDir(), "saved.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);

        Intent intent = new Intent(app, NewShareActivity.class).putExtra("share_info", new NewShareInfoItem(png.getPath(), 2));
        NewShareActivity page = Robolectric.buildActivity(NewShareActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.result_page_list);
        // the share card is the second card, under the preview
        list.scrollToPosition(1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        LinearLayout apps = list.findViewById(R.id.multi_item_view1);
        // MMS, WhatsApp and the "more" entry
        assertEquals(3, apps.getChildCount());
    }

    @Test
    public void withoutASavedFileThePageCloses() {
        assertTrue(Robolectric.buildActivity(NewShareActivity.class).setup().get().isFinishing());
    }

    @Test
    public void savedVideoPausesWithThePageAndPlaysAgainWhenItReturns() {
        Application app = RuntimeEnvironment.getApplication();
        String mp4 = new File(app.getCacheDir(), "saved.mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp4), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(app, NewShareActivity.class).putExtra("share_info", new NewShareInfoItem(mp4, 3));
        ActivityController<NewShareActivity> controller = Robolectric.buildActivity(NewShareActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.result_page_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        TextureVideoView video = list.findViewById(R.id.preview_video);
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.shouldPause());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.shouldPause());
    }
}
