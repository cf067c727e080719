/*
 * Lists the templates held in the base class's downloaded list, which is copied from
 * TemplateManager at construction and extended by addTemplates, indexing them directly by row. The
 * base constructor sets up no ad positions or state drawables for this adapter, and clear does
 * nothing.
 */
package com.bravonex.cloudlib.template.adapter;

import android.view.View;

import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.adapter.viewholder.DownloadViewHolder;
import com.bravonex.cloudlib.template.ui.TemplateFragment;

import java.util.List;

public class DownloadedTemplateAdapter extends TemplateBaseAdapter {

    public DownloadedTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
    }

    @Override
    public void addTemplates(List<TemplateInfo> list) {
        downloadedTemplates.addAll(list);
    }

    @Override
    public void clear() {

    }

    @Override
    public long getItemId(int context) {
        return context;
    }

    @Override
    public int getItemCount() {
        // The null check covers the state after release, which sets this list to null, so the row
        // count falls to 0.
        return downloadedTemplates != null ? downloadedTemplates.size() : 0;
    }

    @Override
    public TemplateInfo getTemplate(int position) {
        return downloadedTemplates.get(position);
    }

    @Override
    public List<TemplateInfo> getTemplateList() {
        return downloadedTemplates;
    }

    @Override
    protected void bindTemplate(DownloadViewHolder viewHolder, TemplateInfo info) {
        // Templates that LocalTemplateChecker.isLocalTemplate accepts have their options button hidden. Every
        // item here is always shown as downloaded.
        if (LocalTemplateChecker.isLocalTemplate(info.getTemplateId())) {
            viewHolder.optionsButton.setVisibility(View.GONE);
        } else {
            viewHolder.optionsButton.setVisibility(View.VISIBLE);
        }
        DownloadViewHolder.setDownloadState(viewHolder.downloadedText, DownloadState.DOWNLOADED);
    }

}
