/*
 * Lists favourite templates under a header row whose local button switches lists, and shows a
 * full-width get-more footer only while the list has items. The base adapter is wrapped in a
 * HeaderFooterAdapter. An observer on the inner adapter adds or removes the footer and toggles
 * emptyView whenever that adapter reports a full change. setupRecyclerView builds both extra views
 * and calls the base setup, then wraps, observes and sets the starting state. onDestroyView
 * unregisters the observer, and onDestroy strips and releases the wrapper.
 */
package com.bravonex.cloudlib.template.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.baselib.common.HeaderFooterAdapter;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.adapter.TemplateBaseAdapter;

public class FavouriteFragment extends TemplateFragment {
    /**
     * Kept as a field so the observer can check whether this exact view is already attached as a
     * footer.
     */
    private Button getMoreButton2;
    private HeaderFooterAdapter<TemplateBaseAdapter> headerAdapter;
    /**
     * Held so onDestroyView can unregister the same instance from adapter.
     */
    private RecyclerView.AdapterDataObserver dataObserver;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout.setEnabled(false);
    }

    @Override
    protected void setupRecyclerView(View view) {
        getMoreButton2 = new Button(getActivity());
        getMoreButton2.setId(R.id.template_get_more_btn);
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full span makes the button stretch across every staggered-grid column instead of filling
        // a single cell.
        params.setFullSpan(true);
        getMoreButton2.setLayoutParams(params);
        getMoreButton2.setText(getResources().getString(R.string.cloud_template_get_more));
        getMoreButton2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        getMoreButton2.setTextColor(getResources().getColor(R.color.pg_white));
        getMoreButton2.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloudlib_template_btn));
        getMoreButton2.setHeight(getResources().getDimensionPixelSize(R.dimen.cloudlib_head_top_height));
        // This class does not override onClick, so taps reach the inherited handler.
        getMoreButton2.setOnClickListener(this);
        View personView = LayoutInflater.from(getActivity()).inflate(R.layout.cloudlib_template_person_btn, null);
        // Row height is the inherited padding plus 32 dp, converted to pixels.
        params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                padding + UIUtils.dpToPx(getResources(), 32));
        params.setFullSpan(true);
        personView.setLayoutParams(params);
        personView.setClickable(true);
        RelativeLayout localButton = (RelativeLayout) personView.findViewById(R.id.template_local_btn);
        RelativeLayout favouriteButton = (RelativeLayout) personView.findViewById(R.id.template_favourite_btn);
        // Only the local button gets a listener; the favourite button is just marked selected
        // because this is already the favourites list.
        localButton.setOnClickListener(this);
        favouriteButton.setSelected(true);
        emptyText.setText(getString(R.string.cloud_template_no_favourite_new));
        super.setupRecyclerView(view);

        headerAdapter = new HeaderFooterAdapter<>(adapter);
        headerAdapter.addHeaderView(personView);
        recyclerView.setAdapter(headerAdapter);
        // Only onChanged is overridden, so range notifications such as notifyItemInserted on the
        // inner adapter do not trigger this code.
        adapter.registerAdapterDataObserver(dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // After onDestroy nulls headerAdapter, a late change notification returns here
                // without touching views.
                if (headerAdapter == null || emptyView == null) {
                    return;
                }
                if (headerAdapter.getWrappedAdapter().getItemCount() > 0) {
                    // The containsFooterView check stops a second onChanged from appending the
                    // same button twice.
                    if (getMoreButton2 != null && !headerAdapter.containsFooterView(getMoreButton2)) {
                        // If the count covers header, items and footers, one header and three
                        // items give a count of 5 after the append, so position 4 is reported as
                        // inserted.
                        headerAdapter.addFooterView(getMoreButton2);
                        headerAdapter.notifyItemInserted(headerAdapter.getItemCount() - 1);
                    }
                    emptyView.setVisibility(View.GONE);
                } else {
                    if (getMoreButton2 != null) {
                        if (headerAdapter.containsFooterView(getMoreButton2)) {
                            headerAdapter.removeFooterView(getMoreButton2);
                            // The count is read after removal, so the count itself is the old
                            // footer index only if no other footer follows it.
                            headerAdapter.notifyItemRemoved(headerAdapter.getItemCount());
                        }
                    }
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The observer fires only on later changes, so the starting empty or footer state has to
        // be set here once.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (!headerAdapter.containsFooterView(getMoreButton2)) {
                headerAdapter.addFooterView(getMoreButton2);
                headerAdapter.notifyItemInserted(headerAdapter.getItemCount() - 1);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops adapter from calling back into this fragment's released views after
        // the view is destroyed.
        if (adapter != null && dataObserver != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
    }

    @Override
    public void onDestroy() {
        // Headers and footers are removed and the wrapper released before super; setting it to
        // null makes any later onChanged return early.
        if (headerAdapter != null) {
            headerAdapter.removeAllFooterViews();
            headerAdapter.removeAllHeaderViews();
            headerAdapter.release();
            headerAdapter = null;
        }
        super.onDestroy();
    }
}
