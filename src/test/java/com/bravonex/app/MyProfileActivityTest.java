package com.bravonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bravonex.app.release.Preference;
import com.bravonex.app.release.SubscriptionDetailsActivity;
import com.bravonex.cloudlib.sns.data.ProfileManager;
import com.bravonex.cloudlib.sns.login.LoginManager;
import com.bravonex.cloudlib.weibo.WBShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The user centre, signed out: its rows open the subscription details, the settings and the share targets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileActivityTest {
    @Test
    public void rowsOpenTheirScreens() {
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).clear(); // an earlier test's sign-in stays in the singleton
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.header_not_login).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.func_logout).getVisibility());

        profile.findViewById(R.id.func_subscription_details).performClick();
        assertEquals(SubscriptionDetailsActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        profile.findViewById(R.id.func_setting).performClick();
        assertEquals(Preference.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // Sharing with no social app installed: Weibo gets its share screen, "more" the system chooser.
        profile.findViewById(R.id.share_weibo_layout).performClick();
        Intent weibo = shadowOf(profile).getNextStartedActivity();
        assertEquals(WBShareActivity.class.getName(), weibo.getComponent().getClassName());
        assertTrue(weibo.hasExtra("shareContent"));
        // WeChat's share request carries the thumbnail the profile builds (the absent app's SDK refuses it then).
        profile.findViewById(R.id.share_wechat_layout).performClick();
        assertNotEquals("缩略图不能为空", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.share_more_layout).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(profile).getNextStartedActivity().getAction());
    }

    /** The loading dialog a returned sign-in shows stays open when the screen is recreated (a rotation). */
    @Test
    public void theLoadingDialogSurvivesARecreate() {
        org.robolectric.android.controller.ActivityController<MyProfileActivity> profile =
                Robolectric.buildActivity(MyProfileActivity.class).setup();
        profile.get().onActivityResult(1, android.app.Activity.RESULT_OK, null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        profile.recreate();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(profile.get().getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment")
                instanceof com.bravonex.baselib.dialogs.LoadingDialogFragment);
    }

    /** A WeChat share the absent app refuses leaves nothing listening: a later WeChat sign-in answer shows no "shared" toast. */
    @Test
    public void aRefusedWeChatShareShowsNoSuccessOnALaterSignIn() {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        com.bravonex.app.release.EditorSaveTest.tap(profile.findViewById(R.id.share_wechat_layout));
        ShadowToast.reset();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(profile)
                .sendBroadcastSync(new Intent("action_wechat_login_result").putExtra("extra_string_code", "code"));
        assertNotEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackPanelShowsTheWeChatGroupItsTapJoins() {
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals(profile.getString(R.string.profile_feedback_wecaht_text_title),
                ((android.widget.TextView) profile.findViewById(R.id.profile_fans_text_content)).getText().toString());
        assertEquals(profile.getString(R.string.profile_feedback_wecaht_join_title),
                ((android.widget.TextView) profile.findViewById(R.id.feedback_copy_text)).getText().toString());
    }

    /** A sign-in still open when the screen goes leaves no receiver behind to answer a later sign-in's broadcasts. */
    @Test
    public void leavingDuringASignInLeavesNoLoginReceiver() {
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).clear();
        org.robolectric.android.controller.ActivityController<MyProfileActivity> profile =
                Robolectric.buildActivity(MyProfileActivity.class).setup();
        com.bravonex.app.release.EditorSaveTest.tap(profile.get().findViewById(R.id.func_login));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        profile.pause().stop().destroy();
        java.util.List<String> told = new java.util.ArrayList<>();
        Runnable listener = () -> told.add("finish");
        LoginManager.Holder.INSTANCE.addLoginFinishListener(listener);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("action_login_finish"));
        LoginManager.Holder.INSTANCE.removeLoginFinishListener(listener);
        assertTrue(told.isEmpty());
    }
}
