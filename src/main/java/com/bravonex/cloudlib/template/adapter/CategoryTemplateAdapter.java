/*
 * Backs a category list with its own linked list of templates, filled by addTemplates and emptied
 * by clear, with ad rows from the base class mixed in. Row positions are mapped back to list
 * indexes through adjustPosition, so each ad slot shifts the templates after it. Each bound
 * template cell only shows whether the template is in the shared downloaded list.
 */
package com.bravonex.cloudlib.template.adapter;

import android.view.View;

import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.adapter.viewholder.DownloadViewHolder;
import com.bravonex.cloudlib.template.ui.TemplateFragment;

import java.util.LinkedList;
import java.util.List;

public class CategoryTemplateAdapter extends TemplateBaseAdapter {

    private LinkedList<TemplateInfo> templates = new LinkedList<TemplateInfo>();

    public CategoryTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
    }

    @Override
    public void addTemplates(List<TemplateInfo> list) {
        // After release the list can be null, and additions are then dropped without error.
        if (templates != null) {
            templates.addAll(list);
        }
    }

    @Override
    public void clear() {
        if (templates != null && !templates.isEmpty()) {
            templates.clear();
        }
    }

    @Override
    public List<TemplateInfo> getTemplateList() {
        return templates;
    }

    @Override
    public void release() {
        super.release();
        if (templates != null && !templates.isEmpty()) {
            templates.clear();
            templates = null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Ad rows count only when at least one template exists: 10 templates with ads at rows 4
        // and 9 give 12 rows, while an empty list gives 0 even with ads placed.
        if (templates == null || templates.isEmpty()) {
            return 0;
        } else {
            return templates.size() + getAdCount();
        }
    }

    @Override
    public TemplateInfo getTemplate(int position) {
        // With ads at 4 and 9, row 10 maps to index 8; an index outside the list returns null
        // instead of throwing.
        int pos = adjustPosition(position);
        if (pos >= 0 && templates != null && pos < templates.size()) {
            return templates.get(pos);
        }
        return null;
    }

    @Override
    protected void bindTemplate(DownloadViewHolder viewHolder, TemplateInfo info) {
        if (downloadedTemplates.contains(info)) {
            DownloadViewHolder.setDownloadState(viewHolder.downloadedText, DownloadState.DOWNLOADED);
        } else {
            DownloadViewHolder.setDownloadState(viewHolder.downloadedText, DownloadState.UNDOWNLOAD);
        }
    }
}
