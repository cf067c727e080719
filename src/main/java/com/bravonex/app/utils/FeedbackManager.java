/*
 * Decides whether to show a one-time feedback survey, shows it, and opens community groups in two
 * messaging apps. The survey's once-ever state is kept in app preferences. surveyShown covers only
 * the running process and is set by markSurveyShown, not by showSurvey.
 */
package com.bravonex.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bravonex.app.R;
import com.bravonex.app.feedback.FeedbackDialog;
import com.bravonex.app.magiccubeconfig.CubeCfgDataWrapper;
import com.bravonex.baselib.common.AppUtils;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.state.StateManager;

import java.lang.ref.WeakReference;

public class FeedbackManager {

    private static FeedbackManager instance;

    private boolean surveyShown = false;

    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public void showSurvey(Activity activity) {

        FeedbackDialog dialog = new FeedbackDialog(activity);
        dialog.setType((byte) 1);
        dialog.setActivity(new WeakReference<Activity>(activity));
        dialog.show();

        // Persisting the mark makes later sessions skip the survey; callers set the per-process
        // flag separately through markSurveyShown.
        AppPreferences.getInstance().markShownFeedbackDialog();
    }

    public boolean shouldShowSurvey() {
        boolean shown = AppPreferences.getInstance().isShownFeedbackDialog();
        boolean feedbackSurvey = CubeCfgDataWrapper.getBoolean("home", "home_survey", false);
        // All four must hold: not shown in any earlier session, a new user, not marked this
        // session, and the remote "home_survey" flag on.
        return !shown && StateManager.getInstance().isNewUser() && !surveyShown && feedbackSurvey;
    }

    public void markSurveyShown() {
        surveyShown = true;
    }

    // QQ交流群
    public static boolean joinQqGroup(Context context) {
        Intent intent = new Intent();
        // A fixed deep-link URI that only the messaging app can handle; when no activity resolves
        // it, startActivity throws and the catch reports failure.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3DYOUR_QQ_GROUP_KEY"));

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            ToastUtils.show2(context, R.string.feedback_join_qq_group_error);
            return false;
        }
    }

    // 微信交流群
    public static boolean joinWeChatGroup(Context context) {
        // Checks that the package is installed before asking for its launch intent, then opens the
        // app's main screen rather than a particular group; the caller gets true once the activity
        // is started.
        if (AppUtils.isAppInstalled(context, "com.tencent.mm")) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            context.startActivity(launchIntent);
            return true;
        } else {
            ToastUtils.show2(context, R.string.feedback_join_wechat_error);
            return false;
        }
    }
}
