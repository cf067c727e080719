/*
 * Presents updated terms as swipeable pages, each holding an HTML description. A title and a
 * radio-group indicator follow the current page, and an accept button sits below. onCreateView
 * inflates the layout and bindViews wires the pager, its page listener, the accept click and a
 * back-key handler, then reports a GdprLog with code 1. onViewCreated then sets the title's
 * minimum line count from the longest title. Selecting a page updates the indicator, swaps the
 * title text and asks the pager to apply that page's height, while accepting and exiting go
 * through the inherited acceptTerms and exitAppDelayed.
 */
package com.bravonex.app.gdpr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.R;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.GdprLog;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.support.ViewBatch;
import com.bravonex.baselib.view.ResizeViewPager;

import java.util.ArrayList;
import java.util.List;

public class GdprTermsUpdateDialog extends AbstractGdprTermsUpdateDialog implements View.OnClickListener {
    /**
     * Indexed by page position, so this array needs at least as many entries as descriptionIds,
     * which sets the page count.
     */
    private static final int[] titleIds = {
            R.string.gdpr_terms_update_title1,
            R.string.gdpr_terms_update_title2,
    };

    private static final int[] descriptionIds = {
            R.string.gdpr_terms_update_description1,
            R.string.gdpr_terms_update_description2,
    };

    private class RulesPagerAdapter extends PagerAdapter {
        /**
         * Every page is inflated once in the constructor and reused, so instantiateItem never
         * creates views.
         */
        private List<View> pageViews = new ArrayList<>();

        public RulesPagerAdapter(Context context, ViewBatch.ViewBatchCallback viewBatchCallback) {
            for (int index = 0; index < descriptionIds.length; ++index) {
                View pageView = LayoutInflater.from(context).inflate(R.layout.gdpr_rule_content, null);
                TextView description = pageView.findViewById(R.id.gdpr_rules_desc);
                String html = getResources().getString(descriptionIds[index]);
                Spanned span;
                // From Android N the overload taking flags is used with legacy mode. Older
                // releases only offer the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    span = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    span = Html.fromHtml(html);
                }
                description.setText(span);
                // The description is handed to ViewBatch together with the callback that bindViews
                // gets from getLinkClickListener.
                ViewBatch.of(new TextView[]{description}).apply(viewBatchCallback);
                // The inflated layout is stored as the page, not the TextView inside it.
                pageViews.add(pageView);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pageViews.get(position);
            container.addView(view);
            // The pager is told which view belongs to which position, so applyPageHeight can later
            // work from that position.
            if (pager != null) {
                pager.addPageView(view, position);
            }
            return view;
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Comparing by identity works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Assumes the indicator has an i-th child with an id, meaning one radio button per
            // page.
            if (indicator != null)
                indicator.check(indicator.getChildAt(i).getId());

            if (titleView != null) {
                String title = getResources().getString(titleIds[i]);
                titleView.setText(title);
            }

            if (pager != null) {
                pager.applyPageHeight(i);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    private TextView titleView;
    private RadioGroup indicator;
    private ResizeViewPager pager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle must run before the base onCreateDialog builds the dialog, so the no-frame
        // style and theme take effect.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gdpr_terms_update, container);
        // Views are bound here so titleView exists before onViewCreated calls updateTitleLines.
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitleLines();
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.gdpr_title);

        pager = view.findViewById(R.id.gdpr_step_pager);
        pager.setAdapter(new RulesPagerAdapter(getContext(), getLinkClickListener()));
        pager.addOnPageChangeListener(new PageListener());

        indicator = view.findViewById(R.id.gdpr_step_indicator);

        TextView gdprOKBtn = view.findViewById(R.id.gdpr_btn_accept);
        gdprOKBtn.setOnClickListener(this);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is logged and handled here instead of closing the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // Only the key-up event is handled here, and returning true consumes it. The
                    // key-down event still gets false.
                    AppPreferences prefs = AppPreferences.getInstance();
                    new GdprLog(prefs.getGdprRandomUuid(), (byte) 2).report();
                    exitAppDelayed();
                    return true;
                }
                return false;
            }
        });

        // Reported every time the views are bound.
        new GdprLog(AppPreferences.getInstance().getGdprRandomUuid(), (byte) 1).report();
    }

    // Gives the title enough lines for the longest of the page titles.
    private void updateTitleLines() {
        TextPaint titlePaint = new TextPaint();
        titlePaint.setTextSize(titleView.getTextSize());

        Resources res = TheApplication.getAppContext().getResources();
        // The width is the 320dp dimension minus four 20dp offsets. At a density of 3 that is 960
        // - 4 * 60 = 720 px.
        int contentSize = res.getDimensionPixelSize(R.dimen.cloudlib_dp320) - (res.getDimensionPixelOffset(R.dimen.cloudlib_dp20) * 4);
        int maxLines = 0;
        for (int i = 0; i < titleIds.length; ++i) {
            String title = getContext().getString(titleIds[i]);
            // Each title is laid out at that width with normal alignment, a spacing multiplier of
            // 1, no extra spacing and font padding included, only to count its lines.
            StaticLayout layout = new StaticLayout(title, titlePaint, Math.round(contentSize), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, true);
            if (maxLines < layout.getLineCount())
                maxLines = layout.getLineCount();
        }

        // If one title wraps to three lines and the other to two, the minimum becomes 3, so the
        // title keeps the same height on every page.
        titleView.setMinLines(maxLines);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks on any other view are ignored.
        if (id == R.id.gdpr_btn_accept) {
            acceptTerms();
        }
    }
}
