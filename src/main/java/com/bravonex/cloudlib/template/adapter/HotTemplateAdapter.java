/*
 * Lists popular templates held in its own linked list, with base-class ad rows mixed in through
 * adjustPosition. Besides download and lock state, it tracks which template ids count as new. The
 * threshold is loaded from default shared preferences at construction and stays fixed, while the
 * highest id bound so far is written back, so the badge disappears only for the next adapter
 * built. Premium status and ad removal are both read once, when the adapter is created.
 */
package com.bravonex.cloudlib.template.adapter;

import android.preference.PreferenceManager;
import android.view.View;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.ads.AdManager;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.viewholder.DownloadViewHolder;
import com.bravonex.cloudlib.template.ui.TemplateFragment;

import java.util.LinkedList;
import java.util.List;

public class HotTemplateAdapter extends TemplateBaseAdapter {

    private LinkedList<TemplateInfo> hotTemplates = new LinkedList<TemplateInfo>();
    private boolean premiumUser;
    private boolean adsRemoved;
    /**
     * Ids above this value get the new-template badge. It is 0 when nothing was stored, so every
     * positive id then counts as new.
     */
    private long newestHotId;
    /**
     * Highest id seen so far. It starts at the threshold, so only larger ids cause a preference
     * write.
     */
    private long newestSeenId;

    public HotTemplateAdapter(TemplateFragment fragment, View.OnClickListener listener) {
        super(fragment, listener);
        premiumUser = IabUtils.isPremiumUser();
        newestHotId = PreferenceManager.getDefaultSharedPreferences(context).getLong("newestHotID", 0L);
        newestSeenId = newestHotId;
        adsRemoved = AdManager.isAdRemoved();
    }

    @Override
    public void addTemplates(List<TemplateInfo> list) {
        if (hotTemplates != null) {
            hotTemplates.addAll(list);
        }
    }

    @Override
    public void clear() {
        if (hotTemplates != null && !hotTemplates.isEmpty()) {
            hotTemplates.clear();
        }
    }

    @Override
    public List<TemplateInfo> getTemplateList() {
        return hotTemplates;
    }

    @Override
    public void release() {
        super.release();
        if (hotTemplates != null && !hotTemplates.isEmpty()) {
            hotTemplates.clear();
            hotTemplates = null;
        }
    }

    @Override
    public long getItemId(int context) {
        return context;
    }

    @Override
    public int getItemCount() {
        if (hotTemplates == null || hotTemplates.isEmpty()) {
            return 0;
        } else {
            return hotTemplates.size() + getAdCount();
        }
    }

    @Override
    public TemplateInfo getTemplate(int position) {
        int pos = adjustPosition(position);
        if (pos >= 0 && hotTemplates != null && pos < hotTemplates.size()) {
            return hotTemplates.get(pos);
        }
        return null;
    }

    @Override
    void bindTemplate(DownloadViewHolder viewHolder, TemplateInfo info) {
        boolean downloaded = downloadedTemplates.contains(info);
        // True when the template is free-valued, not downloaded, the user is not premium, and
        // TemplateManager does not report it unlocked.
        boolean unlock = !downloaded && !premiumUser && info.getValueType() == 0
                && !TemplateManager.getInstance().isUnlocked(info);
        // Layouts without this view skip the badge logic entirely, including the preference
        // update.
        if (viewHolder.hotNewIcon != null) {
            // Example: stored threshold 120, binding ids 125 then 130 shows both badges and saves
            // 125 and then 130. Binding 130 first saves 130 and skips the write for 125. A new
            // adapter then loads 130 and shows neither badge.
            if (info.getTemplateId() > newestHotId) {
                viewHolder.hotNewIcon.setImageResource(R.drawable.sign_newtemplate);
                viewHolder.hotNewIcon.setVisibility(View.VISIBLE);
                if (info.getTemplateId() > newestSeenId) {
                    newestSeenId = info.getTemplateId();
                    PreferenceManager.getDefaultSharedPreferences(TheApplication.getApplication()).edit()
                            .putLong("newestHotID", newestSeenId).apply();
                }
            } else {
                viewHolder.hotNewIcon.setVisibility(View.GONE);
            }
        }
        if (downloaded) {
            viewHolder.actionText.setVisibility(View.GONE);
            viewHolder.downloadedText.setVisibility(View.GONE);
        } else if (!premiumUser && unlock && !adsRemoved) {
            // Reached for a locked template only while ads are not removed; with ads removed, a
            // locked template falls through to the downloaded text or the crown.
            viewHolder.actionText.setText(R.string.get_word);
            viewHolder.actionText.setVisibility(View.VISIBLE);
            viewHolder.downloadedText.setVisibility(View.GONE);
        } else {
            // Premium status is queried live here, unlike the cached field used in the earlier
            // checks.
            if (IabUtils.isPremiumUser()
                    && BaseResourcesInfo.needToShowCrownIcon(info)) {
                viewHolder.premiumFlag.setVisibility(View.VISIBLE);
                viewHolder.downloadedText.setVisibility(View.GONE);
                viewHolder.actionText.setVisibility(View.GONE);
            } else {
                viewHolder.premiumFlag.setVisibility(View.GONE);
                viewHolder.downloadedText.setVisibility(View.VISIBLE);
                viewHolder.actionText.setVisibility(View.GONE);
            }
        }
    }
}
