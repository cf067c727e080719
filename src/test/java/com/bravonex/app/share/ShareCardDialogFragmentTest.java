package com.bravonex.app.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MyProfileActivity;
import com.bravonex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The share card offers the installed share apps on its chosen background. */
@RunWith(RobolectricTestRunner.class)
public class ShareCardDialogFragmentTest {
    @Test
    public void cardRebuiltFromASavedScreenKeepsItsAppsAndBackground() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        ShareCardDialogFragment.Companion.create(controller.get(), 2).show(controller.get().getSupportFragmentManager(), "card");
        shadowOf(Looper.getMainLooper()).idle();
        // Before Android 9 the screen's state is saved before onStop, with the card still in it.
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();

        FragmentActivity again = Robolectric.buildActivity(MyProfileActivity.class).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        ShareCardDialogFragment card = (ShareCardDialogFragment) again.getSupportFragmentManager().findFragmentByTag("card");
        RecyclerView apps = card.requireView().findViewById(R.id.recyclerView2);
        // WeChat and Moments, which is shared through WeChat
        assertEquals(2, apps.getAdapter().getItemCount());
        assertEquals(R.drawable.bg_share_card_content_cn_2,
                shadowOf(card.requireView().findViewById(R.id.layout_content).getBackground()).getCreatedFromResId());
    }
}
