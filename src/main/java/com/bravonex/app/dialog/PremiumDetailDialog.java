/*
 * Shows the premium membership sheet: a plan name picked from the billing state, plus rows for
 * feedback, subscription detail and an optional survey, and a video-quality line. onViewCreated
 * binds the views and then reports the page view. Each row's click handler sends its own report
 * code before acting. The plan label is chosen by a fixed order of checks in getPlanName, and the
 * first one that matches wins.
 */
package com.bravonex.app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bravonex.app.R;
import com.bravonex.app.HomeMenuPopup;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.infoc.gridplus.PremiumPageReport;
import com.bravonex.app.release.SubscriptionDetailsActivity;
import com.bravonex.baselib.common.SimpleWebViewActivity;
import com.bravonex.baselib.prefs.AppSettings;
import com.bravonex.baselib.support.VideoProfiles;
import com.bravonex.baselib.util.AppPrefUtils;

public class PremiumDetailDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before super builds the dialog, so the frameless theme is applied to
        // the Dialog that super returns.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog);
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premium_member_detail, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Report code 1 marks the sheet being shown; taps on the feedback, detail and survey rows
        // send 2, 3 and 4.
        PremiumPageReport.report((byte) 1);
    }

    private void bindViews(View view) {
        TextView mTvPlanType = view.findViewById(R.id.tvPlanType);
        String planName = getPlanName();
        mTvPlanType.setText(planName);
        view.findViewById(R.id.iconfont_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.ll_feedback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumPageReport.report((byte) 2);
                // Any exception from building or starting the feedback intent is swallowed, so a
                // missing handler leaves the sheet open instead of crashing.
                try {
                    final Intent intent = HomeMenuPopup.buildFeedbackIntent(true);
                    startActivity(intent);
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        View divider =  view.findViewById(R.id.middleView);
        View llDetail = view.findViewById(R.id.ll_detail);
        // The listener is attached, but the row and its divider are then set to GONE, so in this
        // dialog the row takes no space and gets no taps.
        view.findViewById(R.id.ll_detail).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumPageReport.report((byte) 3);
                SubscriptionDetailsActivity.launch(getActivity());
            }
        });
        llDetail.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        View surveyDivider = view.findViewById(R.id.divider_survey);
        final View surveyPanel = view.findViewById(R.id.ll_survey);
        final String surveyUrl = AppPrefUtils.getSurveyUrl();
        // The survey row and its divider are made visible only when a non-empty survey URL is
        // stored; otherwise their layout visibility is left unchanged.
        if (!TextUtils.isEmpty(surveyUrl)) {
            surveyDivider.setVisibility(View.VISIBLE);
            surveyPanel.setVisibility(View.VISIBLE);
            surveyPanel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PremiumPageReport.report((byte) 4);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri url = Uri.parse(surveyUrl);
                    intent.setData(url);
                    // An ACTION_VIEW intent is started only when an activity on the device
                    // resolves it; for example, a URL with no installed handler goes to the in-app
                    // web view instead.
                    if (getContext() != null
                            && intent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        // Fallback path, also taken when the fragment has no context.
                        SimpleWebViewActivity.start(getContext(), surveyUrl,
                                getString(R.string.application_name));
                    }
                }
            });
        }

        TextView videoHdDescView = view.findViewById(R.id.premium_video_hd_desc);
        // The description shows the full-HD text when VideoProfiles reports full HD, and the
        // generic high-quality text otherwise.
        if (VideoProfiles.isFullHd()) {
            videoHdDescView.setText(R.string.savefromat_fullhd);
        } else {
            videoHdDescView.setText(R.string.subscription_high_quality);
        }
    }

    /**
     * Builds the plan label by formatting the shared premium-plan string with a plan-type name; a
     * non-premium user gets the join title unformatted.
     */
    private String getPlanName() {
        String planType = "";
        if (!IabUtils.isPremiumUser()) {
            planType = getResources().getString(R.string.setting_premium_plan_join_premiumplan_title);
        } else {
            // Monthly is checked before yearly, so a user whose monthly and yearly results both
            // equal 4097 is labelled monthly.
            if (IabUtils.getIabPremiumMonthResult()
                    == 4097) {
                planType = String.format(getResources().getString(R.string.setting_premium_plan_premium_plan),
                        getResources().getString(R.string.setting_premium_plan_monthly));
            } else if (IabUtils.getIabPremiumYearResult()
                    == 4097
                    || IabUtils.getIabYearResult() == 1) {

                planType = String.format(getResources().getString(R.string.setting_premium_plan_premium_plan),
                        getResources().getString(R.string.setting_premium_plan_yearly));
            } else {
                // Reached only by premium users with neither a monthly nor a yearly match; backend
                // premium status comes before the free-event check.
                if (IabUtils.isPremiumUserFromBackend()) {
                    planType = String.format(getResources().getString(R.string.setting_premium_plan_premium_plan),
                            getResources().getString(R.string.subscription_premiumplan_title));
                } else {
                    if (AppSettings.INSTANCE.isFreeEventPremiumActive()) {
                        planType = String.format(getResources().getString(R.string.setting_premium_plan_premium_plan),
                                getResources().getString(R.string.event_free_plan_name));
                    } else {
                        // Premium with no subscription, backend or active free-event match is
                        // labelled permanent.
                        planType = String.format(getResources().getString(R.string.setting_premium_plan_premium_plan),
                                getResources().getString(R.string.setting_premium_plan_permanent));
                    }
                }
            }
        }
        return planType;
    }
}
