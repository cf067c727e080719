/*
 * Full-screen dialog that shows one bundle's sub-templates in a two-column staggered grid, with a
 * back button and the bundle's name. newInstance puts the TemplateInfo into the arguments as a
 * parcelable and sets the listener on the instance, and onCreate reads the argument back.
 * onCreateView builds the grid only when an activity is attached and not finishing and the bundle
 * has a subTemplates array. Otherwise it turns off dialog display and returns no view. A tap on a
 * template's image group passes the TemplateInfo from the view's tag to the listener.
 */
package com.bravonex.cloudlib.template.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.adapter.TemplateAdapter;

import java.util.Arrays;

public class TemplateBundleFragment extends DialogFragment implements View.OnClickListener {

    private Activity activity;

    private TemplateInfo bundleInfo;

    private View backButton;
    private TextView bundleNameView;
    private RecyclerView recyclerView;

    public static TemplateBundleFragment newInstance(TemplateInfo bundleInfo, OnTemplateClickListener listener) {
        TemplateBundleFragment fragment = new TemplateBundleFragment();
        fragment.setListener(listener);
        Bundle bundle = new Bundle();
        // The key must match the one read back in onCreate.
        bundle.putParcelable("bundle_date", bundleInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus a light Holo theme lets the layout fill the window instead of sitting in a
        // framed dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        bundleInfo = getArguments().getParcelable("bundle_date");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so onCreateView can check isFinishing; cleared again in onDetach.
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null || activity.isFinishing() || bundleInfo == null ||
                bundleInfo.subTemplates == null) {
            // Without this the DialogFragment would try to show a dialog with no content view.
            setShowsDialog(false);
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_template_bundle_selector, container, false);
        backButton = view.findViewById(R.id.back2Btn);
        bundleNameView = (TextView) view.findViewById(R.id.bundle_name);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);

        backButton.setOnClickListener(this);

        //template bundle name
        bundleNameView.setText(bundleInfo.getName());

        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Arrays.asList gives a fixed-size list backed by the subTemplates array.
        bundleAdapter = new TemplateAdapter(getContext(), Arrays.asList(bundleInfo.subTemplates), this);
        recyclerView.setAdapter(bundleAdapter);

        setupRecyclerView();
        return view;
    }

    /**
     * With 16 dp, each item gets 8 dp left and right and 16 dp below, and the list has 8 dp side
     * padding. That makes outer edges 16 dp and the gap between the two columns 16 dp.
     */
    private int spacing;

    protected void setupRecyclerView() {
        spacing = UIUtils.dpToPx(getResources(), 16);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = outRect.right = spacing / 2;
                outRect.bottom = spacing;
            }
        });
        recyclerView.setPadding(spacing / 2, spacing, spacing / 2, 0);
        // Turning off clipping lets items scroll through the top padding instead of being cut off
        // at it.
        recyclerView.setClipToPadding(false);
    }

    private TemplateAdapter bundleAdapter;

    @Override
    public void onClick(View v) {
        int id =v.getId();
        if(id == R.id.back2Btn){
            // The state-loss variant lets the dismiss go through even after the activity has saved
            // its state.
            dismissAllowingStateLoss();
        }else if(id == R.id.template_image_group){
            // The tag is expected to hold the TemplateInfo for the tapped cell; a null tag is
            // ignored.
            TemplateInfo selectedTemplate = (TemplateInfo) v.getTag();
            if(selectedTemplate != null && listener != null){
                listener.onTemplateClick(selectedTemplate);
            }
        }
    }

    private  OnTemplateClickListener listener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so the fragment no longer holds the caller's listener once it is destroyed.
        listener = null;
    }

    public void setListener(OnTemplateClickListener listener) {
        this.listener = listener;
    }

    public interface OnTemplateClickListener{
        void onTemplateClick(TemplateInfo template);
    }
}
