/*
 * Full-screen transparent dialog that shows a promoted ad built from an AdContent and reports its
 * show, click and close events through AdPreSaveReport, tagged with the entry point and variant
 * given at construction. setAdContent must be called before the dialog is created, because
 * onCreate binds the views straight from that content. A click on the content area or the CTA
 * notifies the listener, sends one click report per dialog and opens the content's imageUrl with a
 * view intent. The close button and Back both go through closeAd, which notifies the listener,
 * reports the stay time and dismisses the dialog.
 */
package com.bravonex.ad.promoted;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.ad.banner.ResultAdManager;
import com.bravonex.ad.banner.SplashAdInfo;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.AdPreSaveReport;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.cloudlib.CloudUrls;
import com.bravonex.cloudlib.R;

public class PromotedAdDialog extends Dialog implements View.OnClickListener {
    private ResultAdManager.AdActionCallback listener;
    private SplashAdInfo.AdContent adContent;
    private int entryPoint;
    /**
     * Report format, sent to every report's setFormat: 1 when constructed with runOut true,
     * otherwise 2.
     */
    private byte variant;
    /**
     * Set on the first handled content click, so the click report is sent at most once and closeAd
     * reports a stay time of 0 after any click.
     */
    private boolean clicked;
    /**
     * Set in onCreate; stay times in the click and close reports are whole seconds measured from
     * it.
     */
    private long openTime;

    public PromotedAdDialog(Activity activity,
                            int entryPoint, boolean runOut) {
        super(activity);
        this.entryPoint = entryPoint;
        this.variant = runOut ? (byte) 1 : (byte) 2;
    }

    public void setListener(ResultAdManager.AdActionCallback listener) {
        this.listener = listener;
    }

    /**
     * Must be set before the dialog is created, since bindViews and onClick read adContent's
     * fields with no null check.
     */
    public void setAdContent(SplashAdInfo.AdContent adContent) {
        this.adContent = adContent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_interstitial_promoted_ad);
        // A transparent background, cleared dimming and a match-parent size let the layout alone
        // define what covers the screen.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        // Recorded at creation rather than on show, so stay time also counts any delay before the
        // window appears.
        openTime = System.currentTimeMillis();
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Show report uses operation 1 with ad type 3, a page type mapped from entryPoint
                // and the single-edit video choice, and the variant as its format.
                new AdPreSaveReport()
                        .setOperation((byte) 1)
                        .setAdType((byte) 3)
                        .setPageType(AdPreSaveReport.mapScene(entryPoint,
                                CloudUrls.INSTANCE.getCallback().isChooseVideoOnSingleEdit()))
                        .setFormat(variant)
                        .report();
            }
        });

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed and sent through closeAd, so it reports and notifies the
                // listener just like the close button; other keys keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeAd();
                    return true;
                }
                return false;
            }
        });
        bindViews();
    }

    private void bindViews() {
        findViewById(R.id.promoted_ad_close).setOnClickListener(this);
        findViewById(R.id.promoted_content_layout).setOnClickListener(this);
        TextView adTitle = findViewById(R.id.splash_ad_title);
        TextView adDescription = findViewById(R.id.splash_ad_desc);
        TextView adCta = findViewById(R.id.promoted_ad_cta);
        adCta.setOnClickListener(this);

        ImageView adIcon = findViewById(R.id.promoted_ad_image);

        // Each text is replaced only when non-empty; otherwise the layout's own text stays.
        if (!TextUtils.isEmpty(adContent.title)) {
            adTitle.setText(adContent.title);
        }

        if (!TextUtils.isEmpty(adContent.description)) {
            adDescription.setText(adContent.description);
        }

        if (!TextUtils.isEmpty(adContent.ctaText)) {
            adCta.setText(adContent.ctaText);
        }

        if (!TextUtils.isEmpty(adContent.iconUrl)) {
            // Loads with the application context, and DATA caches only the fetched source on disk.
            Glide.with(TheApplication.getAppContext())
                    .asBitmap()
                    .load(adContent.iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(adIcon);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.promoted_ad_close) {
            closeAd();
        } else if (viewId == R.id.promoted_content_layout
                || viewId == R.id.promoted_ad_cta) {
            // Without imageUrl, a click does nothing at all: no listener call, no report, no
            // intent. imageUrl is the link target here, not an image to display.
            if (TextUtils.isEmpty(adContent.imageUrl)) return;
            // The listener hears every handled click, including repeats, even though only the
            // first one is reported.
            if (listener != null) {
                listener.onClicked();
            }

            if (!clicked) {
                clicked = true;
                // Truncates to whole seconds: a click 2,900 ms after onCreate reports 2.
                int stayTime = (int) ((System.currentTimeMillis() - openTime) / 1000);
                new AdPreSaveReport()
                        .setOperation((byte) 3)
                        .setAdType((byte) 3)
                        .setPageType(AdPreSaveReport.mapScene(entryPoint,
                                CloudUrls.INSTANCE.getCallback().isChooseVideoOnSingleEdit()))
                        .setFormat(variant)
                        .setStaytime(stayTime)
                        .report();
            }
            // The dialog stays open after the link opens; only closeAd dismisses it.
            openUrl(adContent.imageUrl);
        }
    }

    private void closeAd() {
        if (listener != null) {
            listener.onClosed();
        }
        // After a click the close report sends 0, because the click report already carried the
        // stay time; closing 4,500 ms after creation with no click sends 4.
        int stayTime = !clicked ? (int) ((System.currentTimeMillis() - openTime) / 1000) : 0;
        new AdPreSaveReport()
                .setOperation((byte) 4)
                .setAdType((byte) 3)
                .setPageType(AdPreSaveReport.mapScene(entryPoint,
                        CloudUrls.INSTANCE.getCallback().isChooseVideoOnSingleEdit()))
                .setFormat(variant)
                .setStaytime(stayTime)
                .report();
        // Dismisses only after the listener and the report have run, so both see the dialog still
        // showing.
        dismiss();
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            // A failure to start the activity, for example when no app handles the URI, is logged
            // to Crashlytics instead of crashing the app.
            getContext().startActivity(intent);
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
        }
    }
}
