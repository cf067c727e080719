/*
 * Shows the base adapter's combined list as assembled in the base constructor: a favourites header
 * and its templates, then a downloaded header and its templates, followed by anything passed to
 * addTemplates. Positions index that list directly, with no ad adjustment, and clear leaves it
 * untouched. Each cell gets a lock icon or none, depending on purchase, download and unlock state,
 * plus a downloaded marker.
 */
package com.bravonex.cloudlib.template.adapter;

import android.view.View;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.viewholder.DownloadViewHolder;
import com.bravonex.cloudlib.template.ui.TemplateFragment;

import java.util.List;

public class CombinedTemplateAdapter extends TemplateBaseAdapter {

    /**
     * Read once in the constructor, so a purchase made later shows up only in a newly built
     * adapter.
     */
    private boolean premiumUser;

    public CombinedTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
        premiumUser = IabUtils.isPremiumUser();
    }

    @Override
    public void addTemplates(List<TemplateInfo> list) {
        allTemplates.addAll(list);
    }

    @Override
    public long getItemId(int context) {
        return context;
    }

    @Override
    public int getItemCount() {
        return allTemplates.size();
    }

    @Override
    public TemplateInfo getTemplate(int position) {
        return allTemplates.get(position);
    }

    @Override
    public List<TemplateInfo> getTemplateList() {
        return allTemplates;
    }

    @Override
    protected void bindTemplate(DownloadViewHolder viewHolder, TemplateInfo info) {
        boolean downloaded = downloadedTemplates.contains(info);
        // The hot icon slot doubles as the lock indicator. The TemplateManager unlock check runs
        // only after the download, premium and value-type tests have passed.
        if (!downloaded && !premiumUser &&
                info.getValueType() == 0) {
            if (TemplateManager.getInstance().isUnlocked(info)) {
                viewHolder.hotIcon.setVisibility(View.GONE);
            } else {
                viewHolder.hotIcon.setImageResource(R.drawable.cloudlib_template_lock);
                viewHolder.hotIcon.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.hotIcon.setVisibility(View.GONE);
        }
        if (downloaded) {
            DownloadViewHolder.setDownloadState(viewHolder.downloadedText, DownloadState.DOWNLOADED);
        } else {
            DownloadViewHolder.setDownloadState(viewHolder.downloadedText, DownloadState.UNDOWNLOAD);
        }
    }

    @Override
    public void clear() {

    }

}
