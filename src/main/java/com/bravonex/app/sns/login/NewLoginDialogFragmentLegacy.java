/*
 * Login dialog whose layout depends on dialogType: it binds the provider buttons and avatar views,
 * then chooses a default, promo or reduced layout, and it turns the back key and taps outside the
 * content into cancelDialog calls. Button taps go through one shared listener that opens email
 * login, cross-fades from the other-way button to the email button, closes the dialog, or starts
 * an Instagram or Google login through the base class. Whether Google Play services are available
 * and the screen density decide which button and avatars show.
 */
package com.bravonex.app.sns.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.view.CircleImageView;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.sns.SnsUtils;
import com.bravonex.cloudlib.sns.login.LoginType;

public class NewLoginDialogFragmentLegacy extends LoginDialogFragmentBase {

    private View otherWayButton, emailSignUpButton, oldLoginLayout;
    private View contentLayout;

    private CircleImageView topAvatar;
    private CircleImageView secondAvatar;
    private CircleImageView thirdAvatar;
    private CircleImageView fourthAvatar;
    private CircleImageView fifthAvatar;
    private TextView descriptionText;
    private ImageView likeIcon;
    private View closeButton, loginLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run first, because the layout methods in the switch use the views it
        // looks up.
        View v = inflater.inflate(R.layout.cloudlib_fragment_new_login, container);
        bindViews(v);

        // Types 0 and 5 to 8 get the default text with the like icon, 15 gets the promo text, and
        // 16 and every other type keep the layout's text with the like icon hidden.
        switch (dialogType) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8: {
                showDefaultLayout();
                break;
            }
            case 15: {
                showPromoLayout();
                break;
            }
            case 16: {
                hideIntroIcon();
                break;
            }
            default:
                hideLikeIcon();
                break;
        }

        // Returning true consumes the back key, so the dialog's own cancel, and with it the base
        // class's onCancel call, does not run; cancelDialog reports 101 and calls onFinish
        // instead.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelDialog(101);
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    private void bindViews(View rootView) {
        loginLayout = rootView.findViewById(R.id.login_dialog_layout);
        // Taps on the outer layout cancel with reason 100, the same reason the close button uses.
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog(100);
            }
        });

        contentLayout = rootView.findViewById(R.id.login_dialog_content);
        // The empty listener makes the content clickable, so taps inside it are consumed and never
        // reach the outer layout that cancels.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        oldLoginLayout = rootView.findViewById(R.id.old_login_ui);
        oldLoginLayout.setVisibility(View.VISIBLE);
        emailSignUpButton = oldLoginLayout.findViewById(R.id.sign_up_email);
        emailSignUpButton.setOnClickListener(buttonClickListener);
        otherWayButton = oldLoginLayout.findViewById(R.id.sign_up_otherway);
        otherWayButton.setOnClickListener(buttonClickListener);
        // When email sign-up is enabled, the cross-fade is skipped and the email button shows at
        // once; otherwise both buttons keep their layout visibility until sign_up_otherway is
        // tapped.
        if (SnsUtils.shouldShowEmailSignUp()) {
            otherWayButton.setVisibility(View.GONE);
            emailSignUpButton.setVisibility(View.VISIBLE);
        }
        oldLoginLayout.findViewById(R.id.explore_login_btn_ig).setOnClickListener(buttonClickListener);
        View googleBtn = oldLoginLayout.findViewById(R.id.explore_login_btn_g);
        // Without Google Play services, the Google button is hidden and gets no listener.
        if(CloudUrls.INSTANCE.getCallback().isGooglePlayServiceAvailable(TheApplication.getApplication())) {
            googleBtn.setOnClickListener(buttonClickListener);
        } else {
            googleBtn.setVisibility(View.GONE);
        }

        // DENSITY_HIGH is 240 dpi: an mdpi (160) or hdpi (240) screen hides the avatars, while an
        // xhdpi (320) screen shows them.
        boolean smallScreen = getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH;
        rootView.findViewById(R.id.avatars_container).setVisibility(smallScreen ? View.GONE : View.VISIBLE);
        topAvatar = rootView.findViewById(R.id.login_avatar_top);
        secondAvatar = rootView.findViewById(R.id.login_avatar_second);
        thirdAvatar = rootView.findViewById(R.id.login_avatar_third);
        fourthAvatar = rootView.findViewById(R.id.login_avatar_fourth);
        fifthAvatar = rootView.findViewById(R.id.login_avatar_fifth);
        likeIcon = rootView.findViewById(R.id.intro_comment_like);
        descriptionText = rootView.findViewById(R.id.login_text_description);

        closeButton = rootView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Created by the field initializer during construction, so it already exists when onCreateView
     * calls bindViews, even though it is declared further down.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.sign_up_email) {
                // The sign_up_email button opens the email login screen through the base class,
                // which also dismisses this dialog.
                openEmailLogin();
            } else if (v.getId() == R.id.sign_up_otherway) {

                Animation anim_fadein = new AlphaAnimation(0.0f, 1.0f);
                // The fade-in waits 300 ms, the length of the fade-out, so it starts at about the
                // time onAnimationEnd swaps the two buttons' visibility.
                anim_fadein.setStartOffset(300);
                anim_fadein.setDuration(200);

                Animation anim_fadeout = new AlphaAnimation(1.0f, 0.0f);
                anim_fadeout.setDuration(300);
                anim_fadeout.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        otherWayButton.setVisibility(View.GONE);
                        emailSignUpButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                otherWayButton.startAnimation(anim_fadeout);
                emailSignUpButton.startAnimation(anim_fadein);
            } else if (v.getId() == R.id.close_btn) {
                cancelDialog(100);
            } else if (v.getId() == R.id.explore_login_btn_ig) {
                loginWithProvider(LoginType.Instagram.INSTANCE);
            } else if (v.getId() == R.id.explore_login_btn_g) {
                loginWithProvider(LoginType.Google.INSTANCE);
            }
        }
    };

    private void hideLikeIcon() {
        // Null-checked, unlike the layout methods, which rely on bindViews having set likeIcon.
        if (likeIcon != null)
            likeIcon.setVisibility(View.GONE);
    }

    private void showDefaultLayout() {
        // The default and promo layouts both hide all five avatars; they differ only in the like
        // icon and the text.
        topAvatar.setVisibility(View.GONE);
        secondAvatar.setVisibility(View.GONE);
        thirdAvatar.setVisibility(View.GONE);
        fourthAvatar.setVisibility(View.GONE);
        fifthAvatar.setVisibility(View.GONE);
        likeIcon.setVisibility(View.VISIBLE);

        String joinTxt1 = TheApplication.getAppContext().getResources().getString(R.string.wanna_share_your_love);
        String joinTxt2 = TheApplication.getAppContext().getResources().getString(R.string.join_photogrid);
        descriptionText.setText(joinTxt1 + "\n" + joinTxt2);
    }

    private void showPromoLayout() {
        topAvatar.setVisibility(View.GONE);
        secondAvatar.setVisibility(View.GONE);
        thirdAvatar.setVisibility(View.GONE);
        fourthAvatar.setVisibility(View.GONE);
        fifthAvatar.setVisibility(View.GONE);
        likeIcon.setVisibility(View.GONE);

        // The promo text gets a trailing newline.
        String joinTxt1 = TheApplication.getAppContext().getResources().getString(R.string.promocode_login);
        String joinTxt2 = "\n";
        descriptionText.setText(joinTxt1 + joinTxt2);
    }

    private void hideIntroIcon() {
        if (likeIcon != null)
            likeIcon.setVisibility(View.GONE);
    }
}
