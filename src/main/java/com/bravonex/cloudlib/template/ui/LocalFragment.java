/*
 * Lists local templates under the same header row as the favourites list. Here the local tab is
 * selected, the favourite tab is wired to onClick, and a full-width get-more footer is always
 * attached. Tapping a template's options button opens a one-entry delete popup, unless
 * LocalTemplateChecker.isLocalTemplate is true for that template's id. Choosing the entry sends
 * message 8977 to handler, carrying TemplateMessageFactory.create(176, template). Every other
 * click goes to the base onClick.
 */
package com.bravonex.cloudlib.template.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bravonex.baselib.common.HeaderFooterAdapter;
import com.bravonex.baselib.view.OptionsPopupMenu;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.task.TemplateMessageFactory;

public class LocalFragment extends TemplateFragment implements OptionsPopupMenu.OnMenuItemClickListener {
    private OptionsPopupMenu popupMenu;
    private int popupOffset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored negated and passed to popupMenu.show as its offset argument.
        popupOffset = -getResources().getDimensionPixelSize(R.dimen.cloudlib_head_progress_width);
        // The popup has a single entry, which is why onMenuItemClick ignores menuId and treats any
        // pick as delete.
        popupMenu = new OptionsPopupMenu(getActivity(), new String[]{getString(R.string.cloud_delete)});
        popupMenu.setOnMenuItemClickListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeLayout.setEnabled(false);
    }

    @Override
    protected void setupRecyclerView(View view) {
        Button button = new Button(getActivity());
        button.setId(R.id.template_get_more_btn);
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setFullSpan(true);
        button.setLayoutParams(params);
        button.setText(getResources().getString(R.string.cloud_template_get_more));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        button.setTextColor(getResources().getColor(R.color.pg_white));
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloudlib_template_btn));
        button.setHeight(getResources().getDimensionPixelSize(R.dimen.cloudlib_head_top_height));
        button.setOnClickListener(this);

        // Mirrors the favourites header, but with the selection and the click listener swapped
        // between the two tab buttons.
        View personView = LayoutInflater.from(getActivity()).inflate(R.layout.cloudlib_template_person_btn, null);
        params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                padding + UIUtils.dpToPx(getResources(), 32));
        personView.setLayoutParams(params);
        params.setFullSpan(true);
        personView.setClickable(true);
        RelativeLayout localButton = (RelativeLayout) personView.findViewById(R.id.template_local_btn);
        RelativeLayout favouriteButton = (RelativeLayout) personView.findViewById(R.id.template_favourite_btn);
        favouriteButton.setOnClickListener(this);
        localButton.setSelected(true);

        super.setupRecyclerView(view);
        // Kept only as a local and never observed, so the footer stays attached even when the list
        // is empty.
        HeaderFooterAdapter headAdapter = new HeaderFooterAdapter(adapter);
        headAdapter.addHeaderView(personView);
        headAdapter.addFooterView(button);
        recyclerView.setAdapter(headAdapter);
    }

    @Override
    public void onMenuItemClick(int menuId, int position) {
        // A negative position means no item is bound, so nothing is sent.
        if (position >= 0) {
            sendMessage(handler, 8977, TemplateMessageFactory.create(176, adapter.getTemplate(position)));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.template_options_btn) {
            // The options button must carry its adapter position as an Integer tag; any other tag
            // fails this cast.
            int position = (int) v.getTag();
            TemplateInfo template = adapter.getTemplate(position);
            if (template != null && !LocalTemplateChecker.isLocalTemplate(template.getTemplateId())) {
                // findViewById matches v itself because v has this id, so the popup is anchored to
                // the tapped button.
                popupMenu.show(v.findViewById(R.id.template_options_btn), position, popupOffset, 0);
            }
        } else {
            // The get-more footer and the favourite tab both fall through to the inherited
            // handler.
            super.onClick(v);
        }
    }
}
