/*
 * Shows a promotion panel built from the FaceStickerManager singleton: its title, its HTML message
 * and an ad tag that is hidden for premium users. Links tapped in the message are routed by the
 * callback set in onCreateView: Facebook page links go to an installed Facebook app or to the web,
 * and Play Store links go to InstallHelper. Each time the view is created, a CameraReport carrying
 * typeCode and subtypeCode is sent, so setTypeCodes must be called before the view is built.
 * Otherwise both codes are reported as 0. The close button removes the fragment it finds under
 * TAG, so the fragment must be added under that tag.
 */
package com.bravonex.imagelib.promotion;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.InstallHelper;
import com.bravonex.baselib.common.SessionState;
import com.bravonex.baselib.gridlog.CameraReport;
import com.bravonex.baselib.support.ViewBatch;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.resources.facesticker.FaceStickerManager;

public class GiftFragment extends CommonBaseFragment {
    /**
     * Kept as a field once onCreateView has built it; it is the callback attached to messageView
     * through ViewBatch.
     */
    private ViewBatch.ViewBatchCallback linkClickListener;
    private TextView messageView;
    /**
     * Both codes stay 0 until setTypeCodes runs, and reportShown sends whatever they hold when the
     * view is created.
     */
    private byte subtypeCode;
    private byte typeCode;
    /**
     * The close handler looks the fragment up by this tag, not by reference, so adding the
     * fragment under any other tag leaves the close button unable to find it.
     */
    public static String TAG = "gift_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setTypeCodes(byte typeCode, byte subtypeCode) {
        this.typeCode = typeCode;
        this.subtypeCode = subtypeCode;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        // The layout is inflated without a parent and is returned to the fragment manager, which
        // attaches it.
        View view = this.getLayoutInflater().inflate(R.layout.gift_fragment, (ViewGroup) null, false);
        // Swallow clicks so they do not reach the views underneath
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remove is committed with commitAllowingStateLoss, so a tap after the
                // activity has saved its state does not throw, but the removal may not survive a
                // state restore.
                Fragment fragment = GiftFragment.this.getFragmentManager().findFragmentByTag(TAG);
                GiftFragment.this.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        });
        ((TextView)view.findViewById(R.id.title)).setText(FaceStickerManager.getInstance().getTitle());
        // Premium status is read once here, so a purchase made while the panel is open only takes
        // effect the next time the view is created.
        if (IabUtils.isPremiumUser())
            view.findViewById(R.id.ad_tag).setVisibility(View.GONE);
        else
            view.findViewById(R.id.ad_tag).setVisibility(View.VISIBLE);
        String giftMsg = FaceStickerManager.getInstance().getMd();
        this.messageView = view.findViewById(R.id.message);
        Spanned characterSequence;
        // API 24 and later need the flags overload; FROM_HTML_MODE_LEGACY keeps the same block
        // spacing as the single-argument call used on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            characterSequence = Html.fromHtml(giftMsg, Html.FROM_HTML_MODE_LEGACY);
        } else {
            characterSequence = Html.fromHtml(giftMsg);
        }
        this.messageView.setText(characterSequence);
        // Returns true only when it has started an activity for the URL itself, and false for an
        // empty URL or a link that is neither a Facebook page nor a Play Store link.
        this.linkClickListener = new ViewBatch.ViewBatchCallback() {
            @Override
            public boolean onLinkClick(TextView textView, String url) {
                if (TextUtils.isEmpty(url)) {
                    return false;
                }
                Intent intent;
                if (url.contains("fb://page")) {
                    if (SessionState.isAppInstalled(GiftFragment.this.getActivity(), "com.facebook.katana")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else if (SessionState.isAppInstalled(GiftFragment.this.getActivity(), "com.facebook.lite")) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setComponent(new ComponentName("com.facebook.lite", "com.facebook.lite.MainActivity"));
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url.replace("fb://page", "http://www.facebook.com")));
                        startActivity(intent);
                        return true;
                    }
                } else if (url.contains("play.google.com")) {
                    InstallHelper.openUrl(GiftFragment.this.getActivity(), url, "", false);
                    return true;
                } else {
                    return false;
                }
            }
        };
        // Only the message view gets the link callback; the title is plain text.
        ViewBatch.create(new TextView[]{messageView}).setCallback(this.linkClickListener);
        this.reportShown();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void reportShown() {
        // The third code is fixed at 74 and the other fields are zero. The last value parses the
        // selected sticker id as a decimal int, so an id that is not a number makes parseInt throw
        // from inside onCreateView.
        CameraReport cameraReport = new CameraReport(typeCode, subtypeCode, (byte) 74, (byte) 0, (byte) 0, (byte) 0,
                0, 0, 0, (byte) 0, (byte) 0, (byte) 0,
                0, (byte) 0, 0, 0,
                (byte) 0, 0, 0,
                Integer.parseInt(FaceStickerManager.getInstance().getSelectedId()));
        cameraReport.report();
    }
}
