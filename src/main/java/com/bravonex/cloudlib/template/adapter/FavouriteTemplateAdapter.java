/*
 * Lists the favourite templates that the base constructor copies from TemplateManager, plus any
 * appended through addTemplates. Rows index the list directly, with no ad adjustment. The base
 * class's refresh reloads the same list, and clear leaves it as it is. Binding a cell sets a lock
 * icon from premium, download and unlock state, and a downloaded marker from the shared downloaded
 * list.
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

public class FavouriteTemplateAdapter extends TemplateBaseAdapter {

    /**
     * Captured once from IabUtils in the constructor; later changes are not seen by this adapter.
     */
    private boolean premiumUser;

    public FavouriteTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
        premiumUser = IabUtils.isPremiumUser();
    }

    @Override
    public void addTemplates(List<TemplateInfo> list) {
        favouriteTemplates.addAll(list);
    }

    @Override
    public long getItemId(int context) {
        return context;
    }

    @Override
    public int getItemCount() {
        return favouriteTemplates.size();
    }

    @Override
    public TemplateInfo getTemplate(int position) {
        return favouriteTemplates.get(position);
    }

    @Override
    public List<TemplateInfo> getTemplateList() {
        return favouriteTemplates;
    }

    @Override
    protected void bindTemplate(DownloadViewHolder viewHolder, TemplateInfo info) {
        // The lock icon appears only for templates that are free-valued (type 0), not downloaded,
        // for non-premium users, and not yet passed by TemplateManager.getInstance().isUnlocked. In every other case
        // the icon is hidden.
        boolean downloaded = downloadedTemplates.contains(info);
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
        // Membership uses List.contains, so matching a favourite entry with its downloaded
        // counterpart relies on TemplateInfo.equals.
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
