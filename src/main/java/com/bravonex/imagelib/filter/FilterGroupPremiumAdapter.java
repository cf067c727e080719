/*
 * Binds filter groups to rows like the plain group adapter, but marks the selected row with a blue
 * background, tints the name and adds a corner badge for lock and purchase state. getView works
 * out that badge from three inputs: the set of unlocked package keys, ResourceLockUtils access
 * checks against the current billing listener, and the user's premium status. Whenever it shows a
 * badge, it logs a MaterialLog open event. setBillingListener refreshes every row, because access
 * depends on the listener. The selected filter is only stored and returned here.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.imageloader.ImageLoadOptions;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.List;

/**
 * Filter group adapter which could show store icon and premium icon
 *
 */

public class FilterGroupPremiumAdapter extends BaseAdapter {

    /**
     * Views cached per row. cornerIcon is the lock or download badge drawn over the icon.
     */
    private static class ViewHolder {
        TextView name;
        ImageView icon;
        ImageView hat;
        View iconLayout;
        View storeLayout;
        View redPoint;
        //premium download mark
        ImageView cornerIcon;
    }

    private List<FilterGroupInfo> groups;
    private LayoutInflater inflater;
    private final Context context;
    private final int iconSize;
    /**
     * Public, and also set through setSelectedGroup. getView reads it on each bind to choose the
     * blue background.
     */
    public FilterGroupInfo selectedGroup;
    /**
     * Passed to ResourceLockUtils.isAccessible for each row. It stays null until
     * setBillingListener is called.
     */
    private IabPurchaseState billingListener;
    private IFilterInfo selectedFilter;
    public FilterGroupPremiumAdapter(List<FilterGroupInfo> groups, Context context) {
        this.groups = groups;
        inflater = LayoutInflater.from(context);
        this.context = context;
        iconSize = (int) context.getResources().getDimension(R.dimen.filter_icon);
    }

    /**
     * Refills the constructor's list in place, so the caller's list changes too. It does nothing
     * when that list is null.
     */
    public void setGroups(List<FilterGroupInfo> groups) {
        if (this.groups != null) {
            this.groups.clear();
            this.groups.addAll(groups);
        }
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    /**
     * Matches by id. A null list or null group gives -1, and an id with no match falls back to
     * position 0.
     */
    public int indexOfGroup(FilterGroupInfo group) {
        if (groups == null) {
            return -1;
        }
        if (group == null) {
            return -1;
        }
        int pos = 0;
        for (int i = 0; i < groups.size(); ++i) {
            FilterGroupInfo info = groups.get(i);
            if (group.getId() == info.getId()) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Linear search by id that returns null when no group matches, unlike indexOfGroup, which
     * never returns null.
     */
    public FilterGroupInfo getGroupById(long gid) {
        final int count = groups.size();
        for (int i = 0; i < count; ++i) {
            final FilterGroupInfo group = groups.get(i);
            if (group.getId() == gid) {
                return group;
            }
        }
        return null;
    }

    public FilterGroupInfo getGroup(int position) {
        return groups.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.imagelib_filter_group_item, parent, false);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
            holder.hat = (ImageView)convertView.findViewById(R.id.roidapp_imagelib_filter_hat);
            holder.iconLayout = convertView.findViewById(R.id.icon_layout);
            holder.storeLayout = convertView.findViewById(R.id.store_layout);
            holder.redPoint = convertView.findViewById(R.id.red_point);
            holder.cornerIcon = (ImageView)convertView.findViewById(R.id.slidingmenu_right_bottom_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FilterGroupInfo group = getGroup(position);
        if (group.isStoreEntry()) {
            holder.iconLayout.setVisibility(View.GONE);
            holder.storeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.iconLayout.setVisibility(View.VISIBLE);
            holder.storeLayout.setVisibility(View.GONE);
        }
        holder.iconLayout.setTag(position);
        // Background 0 is fully transparent, which clears the blue left on a recycled row that was
        // selected before.
        if (selectedGroup != null && selectedGroup.getId() == group.getId()) {
            holder.iconLayout.setBackgroundColor(context.getResources().getColor(R.color.blue));
        } else {
            holder.iconLayout.setBackgroundColor(0);
        }
        holder.name.setText(group.getNameText(context));
        // The name background comes from each group, so every bind sets it again.
        holder.name.setBackgroundColor(group.getNameBgColor(context));
        if (group.isCloudData()) {
            // -1 means no bundled drawable, so the icon loads from the URL string. Clearing Glide
            // first stops a stale load from overwriting a local resource.
            final int localDrawable = FilterFileUtils.iconResourceFor(group.getPkgName());
            if (localDrawable != -1) {
                Glide.with(TheApplication.getAppContext()).clear(holder.icon);
                holder.icon.setImageResource(localDrawable);
            } else {
                RequestBuilder<Drawable> request = Glide.with(TheApplication.getAppContext())
                        .load((String)group.getIconRes())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .apply(ImageLoadOptions.defaultOptions());
                request.centerCrop().into(holder.icon);
            }
        } else {
            if (group.getIconRes() != null) {
                Glide.with(TheApplication.getAppContext()).clear(holder.icon);
                holder.icon.setImageResource((Integer) group.getIconRes());
            }
        }

        // Badge inputs: premium pay info, whether the package key is in the unlocked set, and IAP
        // access under the current billing listener.
        final IabManager.PremiumPayInfo info = IabManager.getInstance().getPremiumPayInfo();
        boolean unlocked = FilterGroupManager.getUnlockedKeys().contains(group.packageName);
        final boolean iapAccessible = ResourceLockUtils.isAccessible(group, billingListener, info);
        // Built-in groups never carry a badge. INVISIBLE keeps their layout space so rows stay
        // aligned.
        if (!group.isCloudData()) {
            holder.cornerIcon.setVisibility(View.INVISIBLE);
        } else {
            // an IAP resource the subscriber cannot access stays locked
            if (ResourceLockUtils.isIapResource(group) && !iapAccessible && info.isSubscribed()) {
                unlocked = false;
            }
            if (group.isCloudData()) {
                // For premium users, unlocked groups hide the badge. Locked groups show the crown
                // when needToShowCrownIcon says so, or else the download badge. The early return
                // then skips the non-premium rules below.
                if (IabUtils.isPremiumUser()) {
                    if (unlocked) {
                        holder.cornerIcon.setVisibility(View.INVISIBLE);
                    } else {
                        final boolean localMaterial = BaseResourcesInfo.needToShowCrownIcon(group);
                        if (localMaterial) {
                            holder.cornerIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_premium));
                            // Logging happens inside getView, so every rebind, such as a scroll or
                            // notifyDataSetChanged, records the event again.
                            MaterialLog.logOpen((byte) 21, group.id, 2);
                        } else {
                            holder.cornerIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download_s));
                            MaterialLog.logOpen((byte) 22, group.id, 5);
                        }
                        holder.cornerIcon.setVisibility(View.VISIBLE);
                    }
                    return convertView;
                }
                // For non-premium users: accessible and unlocked hides the badge, accessible but
                // not unlocked shows the download badge, and not accessible shows the premium
                // badge.
                if (iapAccessible && unlocked) {
                    holder.cornerIcon.setVisibility(View.INVISIBLE);
                } else {
                    if (iapAccessible) {
                        // Lock state 3 only changes which event is logged. The badge is the
                        // download icon either way.
                        if (group.getLockState() == 3) {
                            MaterialLog.logOpen((byte) 21, group.id, 2);
                        } else {
                            MaterialLog.logOpen((byte) 22, group.id, 5);
                        }
                        holder.cornerIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_download_s));
                        holder.cornerIcon.setVisibility(View.VISIBLE);
                    } else {
                        // Both branches show the premium icon. The condition only picks the log
                        // event: 31 for a paid resource while premium storage is enabled, 21
                        // otherwise.
                        if (isPremiumEnabled() && ResourceLockUtils.isPaidResource(group)) {
                            holder.cornerIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_premium));
                            MaterialLog.logOpen((byte) 31, group.id, 99);
                        } else {
                            holder.cornerIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_premium));
                            MaterialLog.logOpen((byte) 21, group.id, 2);
                        }

                        holder.cornerIcon.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                holder.cornerIcon.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }
    /**
     * Rebinds all rows, since every badge depends on the listener passed to isAccessible.
     */
    public void setBillingListener(IabPurchaseState l) {
        this.billingListener = l;
        notifyDataSetChanged();
    }

    private boolean isPremiumEnabled() {
        return ImageLibConfig.FileStorage.isPremiumEnabled();
    }

    /**
     * Only stored for callers. getView never reads it.
     */
    public void setSelectedFilter(IFilterInfo filterInfo) {
        selectedFilter = filterInfo;
    }

    public IFilterInfo getSelectedFilter() {
        return selectedFilter;
    }

    public void setSelectedGroup(FilterGroupInfo group) {
        selectedGroup = group;
    }

    public FilterGroupInfo getSelectedGroup() {
        return selectedGroup;
    }
}
