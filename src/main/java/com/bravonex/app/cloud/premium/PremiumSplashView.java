/*
 * Builds a premium-offer splash inside a RelativeLayout: it inflates a layout, shows a banner
 * image from a configured URL or a bundled drawable picked by promo window and region, runs a
 * seconds countdown, and reports progress to a Callback. Construction drives everything:
 * inflateLayout calls bindViews, which starts loadImage and startCountdown, and then applyVariant
 * sets analyticsType and logs an impression. The host's rootView is only made visible by
 * loadImage, just before onReady. A tap calls onAction, while the close button or the end of the
 * countdown calls onDismiss. release cancels the countdown and drops the listener so no later
 * callback reaches the host.
 */
package com.bravonex.app.cloud.premium;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.e.b.d_2;
import com.bumptech.glide.load.b.j;
import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.common.utils.SubscriptionChecker;
import com.bravonex.app.iab.PromoEligibility;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.baselib.util.AppPrefUtils;

import io.a.b.b_2;
import io.a.d.f_2;
import io.a.d.g;
import io.a.o;

import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener; onClick dispatches on the clicked view's id.
 */
public class PremiumSplashView extends RelativeLayout implements View.OnClickListener {
    private final Activity activity;
    /**
     * Host view kept as given; showRootView sets it VISIBLE once an image or placeholder is in
     * place, and a null value is tolerated.
     */
    private View rootView;
    private String variant;
    /**
     * Tag passed to onAction and to every PremiumPlanLog call; applyVariant sets it only after
     * bindViews has already started loading.
     */
    private byte analyticsType;

    /**
     * Set to null by release, and every call site checks for null, so callbacks stop after
     * release.
     */
    private Callback listener;

    /**
     * Handle for the running countdown, kept so cancelCountdown can dispose it; it stays null when
     * the countdown seconds are 0.
     */
    private b_2 countdownDisposable;

    /**
     * onReady follows the image or placeholder being shown, onAction carries analyticsType for a
     * tap, and onDismiss comes from the close button or the countdown's completion.
     */
    public interface Callback {
        void onReady();
        void onAction(byte analyticsType);
        void onDismiss();
    }

    public PremiumSplashView(MainPage activity, View rootView, Callback listener) {
        super(activity);
        this.activity = activity;
        this.rootView = rootView;
        // The listener is stored before inflateLayout because loadImage may call onReady
        // synchronously during construction when it falls back to the placeholder.
        this.listener = listener;

        inflateLayout(activity);
    }

    private void inflateLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater nothing is inflated, no image loads, no countdown starts and
        // applyVariant is skipped, so the view stays empty.
        if (inflater == null) {
            return;
        }

        variant = "";

        if ("".equals(variant)) {
            // Inflating with attachToRoot true adds the layout to this view and returns this view
            // as the result.
            View view = inflater.inflate(R.layout.layout_premium_overall, this, true);
            bindViews(view);
        } else {
            View view = inflater.inflate(R.layout.layout_premium_general, this, true);
            bindViews(view);
        }

        applyVariant(variant);
    }

    private void bindViews(View view) {
        view.findViewById(R.id.premium_close_button).setOnClickListener(this);
        view.findViewById(R.id.premium_splash_root).setOnClickListener(this);
        RelativeLayout countdownView = view.findViewById(R.id.premium_countdown);
        ImageView imageView = (ImageView) view.findViewById(R.id.premium_image);
        if ("".equals(variant)) {
            FrameLayout desc = (FrameLayout) view.findViewById(R.id.premium_description);
            String imageUrl = AppPrefUtils.getPremiumSplashImageUrl();
            int defaultImageId = R.drawable.splash_premium_image_type_a;
            // Promo images replace the type A default only when the key nibble is at most 7;
            // otherwise the type A drawable stays.
            if (GdprCheckUtils.getKeyNibble(TheApplication.getAppContext()) <= 7) {
                if (PromoEligibility.INSTANCE.isInFirstPromoWindow()) {
                    if (PromoEligibility.INSTANCE.isInRegionOne()) {
                        defaultImageId = R.drawable.image_splash_premium_tw;
                    } else if (PromoEligibility.INSTANCE.isInRegionTwo()) {
                        defaultImageId = R.drawable.image_splash_premium_cny;
                    } else {
                        defaultImageId = R.drawable.image_splash_premium_valentine_2021;
                    }
                }
                // Checked after the first window, so when both windows hold, the Valentine image
                // overrides the region choice.
                if (PromoEligibility.INSTANCE.isInSecondPromoWindow()) {
                    defaultImageId = R.drawable.image_splash_premium_valentine_2021;
                }
            }
            // Inflated with no parent, so layout_ attributes on its root element are ignored and
            // desc supplies default layout params when it is added.
            LinearLayout descView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_premium_overall_desc_content, null);

            // 低長寬比的手機限制type A廣告圖的高度
            if (imageView != null && DensityUtils.isLowAspectRatio(getContext())) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                if (layoutParams != null) {
                    // getDimension returns pixels as a float; the cast drops any fraction.
                    layoutParams.height = (int) getResources().getDimension(R.dimen.cloudlib_dp260);
                    imageView.setLayoutParams(layoutParams);
                }
            }

            // The drawable chosen above is only a fallback; loadImage uses it when the URL is
            // empty, the activity is gone, the subscription check fails, or the download errors.
            loadImage(imageUrl, defaultImageId, imageView);
            if (descView != null) {
                desc.addView(descView);
            }
            startCountdown(countdownView);

            // view is this splash itself, so a tap anywhere becomes a click on it; onClick only
            // acts on the ids listed in its cases.
            view.setOnClickListener(this);
        } else {
            String imageUrl;
            int defaultImageId;

            switch (variant) {
                case "b":
                case "c":
                case "d":
                case "e":
                case "f":
                case "g":
                    imageUrl = AppPrefUtils.getPremiumSplashGeneralImageUrl();
                    defaultImageId = R.drawable.splash_premium_image_type_g;
                    break;
                default:
                    imageUrl = "";
                    defaultImageId = 0;

                    break;
            }
            loadImage(imageUrl, defaultImageId, imageView);
            startCountdown(countdownView);
        }
    }

    /**
     *  Count down function
     */
    private void startCountdown(RelativeLayout countdownView) {
        // A value of 0 turns the countdown off entirely.
        final int seconds = AppPrefUtils.getPremiumSplashCountdownSeconds();

        // With no countdown there is no automatic onDismiss; the splash stays until a tap, the
        // close button or release.
        if (seconds == 0) {
            countdownView.setVisibility(View.GONE);
            return;
        }

        final TextView countdownText = (TextView) countdownView.findViewById(R.id.premium_countdown_text);
        // Shows the starting value right away so the label is not blank before the first update.
        countdownText.setText(String.valueOf(seconds));
        countdownDisposable = o.a(0L, 1L, TimeUnit.SECONDS)
                .a(seconds + 1)
                .c(new g<Long, Integer>() {
                    @Override
                    public Integer apply(Long take) {
                        // Turns each incoming count into the seconds left; for example, with 5
                        // seconds a count of 2 shows 3.
                        return (int) (seconds - take);
                    }
                })
                .a(io.a.a.b.a_2.a())
                .a(new f_2<Integer>() {
                    @Override
                    public void accept(Integer remaining) {
                        countdownText.setText(String.valueOf(remaining));
                    }
                }, new f_2<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // This handler only prints the error and does not call onDismiss.
                        throwable.printStackTrace();
                    }
                }, new io.a.d.a_2() {
                    @Override
                    public void run() {
                        // Reaching completion dismisses the splash unless release has already
                        // cleared the listener.
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                });
    }

    private void cancelCountdown() {
        // Clearing the handle after disposal makes repeated calls do nothing.
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
            countdownDisposable = null;
        }
    }

    public boolean isActivityInvalid(Activity activity) {
        // Activity.isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity == null || activity.isFinishing() || activity.isDestroyed();
        } else {
            return activity == null || activity.isFinishing();
        }
    }

    private void loadImage(String url, final int placeholderId, final ImageView imageView) {
        // Any of these conditions skips the download and shows the placeholder synchronously, so
        // onReady can fire inside the constructor.
        if (isActivityInvalid(activity) || TextUtils.isEmpty(url) || !SubscriptionChecker.isAllowed(activity)) {
            // A placeholder id of 0 leaves the image view untouched.
            if (placeholderId != 0) {
                DialogUtils.setImage(imageView, placeholderId);
            }

            // Making the root visible before onReady lets the callback rely on the splash being
            // shown.
            showRootView();

            if (listener != null) {
                listener.onReady();
            }

            return;
        }

        com.bumptech.glide.e_2.a(activity)
                .f()
                .a(url)
                .b(ImageLoadOptions.getDefaultOptions())
                .a(j.d)
                .n()
                .h()
                .a(new com.bumptech.glide.e.a.g<Bitmap>() {
                    @Override
                    public void a(Bitmap bitmap, d_2<? super Bitmap> transition) {
                        // A null bitmap returns early, so neither showRootView nor onReady runs
                        // from this callback.
                        if (bitmap == null) {
                            return;
                        }

                        // Failures in setting the bitmap or in the listener are printed and
                        // swallowed, so onReady is not reached if setImageBitmap throws.
                        try {
                            imageView.setImageBitmap(bitmap);

                            showRootView();

                            if (listener != null) {
                                listener.onReady();
                            }
                        } catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                    }

                    @Override
                    public void c(Drawable errorDrawable) {
                        // The errorDrawable argument is not used; the placeholder drawable is
                        // shown instead.
                        DialogUtils.setImage(imageView, placeholderId);

                        showRootView();

                        if (listener != null) {
                            listener.onReady();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.premium_image:
            case R.id.premium_trial_button:
            case R.id.premium_splash_root:
                // The listener is called before release, because release sets it to null.
                if (listener != null) {
                    listener.onAction(analyticsType);
                }

                // Logged with operation 11 and the current analyticsType; the other two arguments
                // match the other log calls.
                PremiumPlanLog.logOperation((byte) 11, analyticsType, "", (byte) 99);
                // Releasing stops the countdown so its completion cannot send an onDismiss after
                // this tap.
                release();
                break;
            case R.id.premium_close_button:
                if (listener != null) {
                    listener.onDismiss();
                }

                // The close path logs operation 16 instead of 11, with the same other arguments.
                PremiumPlanLog.logOperation((byte) 16, analyticsType, "", (byte) 99);
                release();
                break;
        }
    }

    private void showRootView() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disposes the countdown first, then drops the listener; an image result arriving later can
     * still show rootView but no longer calls onReady.
     */
    public void release() {
        cancelCountdown();
        listener = null;
    }

    /**
     * 回傳現在要顯示的premium type
     */
    private String getCurrentDisplayPremiumType() {
        String currentPremiumList = AppPrefUtils.getPremiumSplashOrderList();
        String prevPremiumList = AppPreferences.getInstance().getSplashPremiumOrderList();
        String[] premiumList = null;
        if (TextUtils.isEmpty(prevPremiumList)) {
            if (!TextUtils.isEmpty(currentPremiumList)) {
                premiumList = currentPremiumList.split(",");
                AppPreferences.getInstance().setSplashPremiumOrderList(currentPremiumList);
            }
        } else {
            if (!TextUtils.isEmpty(currentPremiumList)) {
                if (!currentPremiumList.equals(prevPremiumList)) {
                    AppPreferences.getInstance().setSplashPremiumOrderList(currentPremiumList);
                    AppPreferences.getInstance().setSplashLastDisplayPremiumListIndex(-1);
                }
                premiumList = currentPremiumList.split(",");
            }
        }

        String premiumType = "";
        if (premiumList != null && premiumList.length > 0) {
            int index = AppPreferences.getInstance().getSplashLastDisplayPremiumListIndex();
            index++;
            if (index >= premiumList.length) {
                index = 0;
            }
            premiumType = premiumList[index];
            AppPreferences.getInstance().setSplashLastDisplayPremiumListIndex(index);
        }
        return premiumType;
    }

    private void applyVariant(String variant) {
        // 16 is the starting value, so a variant that matches no case, the empty string included,
        // logs and reports 16.
        analyticsType = 16;
        switch (variant) {
            case "a":
                analyticsType = 16;
                break;
            case "b":
                analyticsType = 17;
                break;
            case "c":
                analyticsType = 18;
                break;
            case "d":
                analyticsType = 19;
                break;
            case "e":
                analyticsType = 20;
                break;
            case "f":
                analyticsType = 21;
                break;
            case "g":
                analyticsType = 27;
                break;
        }

        // Logs the impression with operation 1, once per construction, since only inflateLayout
        // calls this method.
        PremiumPlanLog.logOperation((byte) 1, analyticsType, "", (byte) 99);
    }
}
