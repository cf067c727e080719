/*
 * Binds a list of FilterGroupInfo entries to group rows that show either a store entry or an icon
 * with a name, a badge and a selection outline. getView reuses row views through ViewHolder tags
 * and matches the selected group by id. It takes each icon from a bundled drawable or a Glide URL
 * load for cloud groups, and from an integer resource for other groups. The adapter holds the
 * selected group but only reads it while binding, so callers must refresh the list after
 * setSelectedGroup.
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
import com.makeramen.roundedimageview.RoundedImageView;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.imageloader.ImageLoadOptions;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.List;

/**
 * Adapter class for filter downloaded group view
 *
 */

public class FilterGroupAdapter extends BaseAdapter{

    /**
     * Holds the row's child views, cached on first inflation, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView name;
        RoundedImageView icon;
        ImageView hat;
        //new filter or update mark
        View redPoint;
        View iconLayout;
        //group highlight
        ImageView selectShape;
        //store view
        View storeLayout;
    }

    private List<FilterGroupInfo> groups;
    private LayoutInflater inflater;
    private final Context context;
    /**
     * Corner radius in pixels, read once from a dimension resource and applied to each newly
     * inflated icon.
     */
    private final int cornerRadius;
    private FilterGroupInfo selectedGroup;
    public FilterGroupAdapter(List<FilterGroupInfo> groups, Context context) {
        this.groups = groups;
        inflater = LayoutInflater.from(context);
        this.context = context;
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.cloudlib_dp5);
    }

    /**
     * Replaces the contents of the list given to the constructor in place, so the caller's list
     * changes too. If the adapter holds no list, the call does nothing.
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
     * Finds a row by matching group ids, not references. A null list or null group gives -1, and
     * an id with no match falls back to position 0.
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

    public FilterGroupInfo getGroup(int position) {
        return groups.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    /**
     * Every row reports id 0, so row ids cannot tell groups apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.camera_filter_group_item, parent, false);
            holder.name = (TextView)convertView.findViewById(R.id.camera_group_name);
            holder.icon = (RoundedImageView)convertView.findViewById(R.id.camera_group_icon);
            holder.icon.setCornerRadius(cornerRadius);
            holder.hat = (ImageView)convertView.findViewById(R.id.roidapp_imagelib_filter_hat);
            holder.redPoint = convertView.findViewById(R.id.filter_red_point);
            holder.iconLayout = convertView.findViewById(R.id.camera_group_icon_layout);
            holder.selectShape = (ImageView)convertView.findViewById(R.id.camera_group_select_shape);
            holder.storeLayout = convertView.findViewById(R.id.store_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Store entries swap the icon block for the store block. Recycled rows need both
        // visibilities set on every bind.
        final FilterGroupInfo group = getGroup(position);
        if (group.isStoreEntry()) {
            holder.iconLayout.setVisibility(View.GONE);
            holder.storeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.iconLayout.setVisibility(View.VISIBLE);
            holder.storeLayout.setVisibility(View.GONE);
        }
        // Stores the row position on the icon layout so code reading that tag can map the view
        // back to its row.
        holder.iconLayout.setTag(position);
        // Selection is matched by id, so a different FilterGroupInfo instance with the same id
        // still shows the outline.
        if (selectedGroup != null && selectedGroup.getId() == group.getId()) {
            holder.selectShape.setVisibility(View.VISIBLE);
        } else {
            holder.selectShape.setVisibility(View.GONE);
        }
        holder.name.setText(group.getNameText(context));
        // The badge order sets precedence: a new group shows the new icon even if it is also an
        // uninstalled cloud group. Only uninstalled cloud groups that are not new get the download
        // icon.
        if (group.isNew()) {
            holder.hat.setVisibility(View.VISIBLE);
            holder.hat.setImageResource(R.drawable.icon_new);
        } else if (!group.isInstall() && group.isCloudData()){
            holder.hat.setVisibility(View.VISIBLE);
            holder.hat.setImageResource(R.drawable.icon_download);
        } else {
            holder.hat.setVisibility(View.GONE);
        }

        if (group.isCloudData()) {
            // iconResourceFor returns -1 when no bundled drawable matches the package name. In
            // that case the icon loads from the URL string in getIconRes.
            final int localDrawable = FilterFileUtils.iconResourceFor(group.getPkgName());
            if (localDrawable != -1) {
                // Clearing Glide first cancels a pending load from the row's previous group, which
                // could otherwise finish later and overwrite this resource.
                Glide.with(TheApplication.getAppContext()).clear(holder.icon);
                holder.icon.setImageResource(localDrawable);
            } else {
                RequestBuilder<Drawable> request = Glide.with(TheApplication.getAppContext())
                        .load((String)group.getIconRes())
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .apply(ImageLoadOptions.defaultOptions());
                request.centerCrop().into(holder.icon);
            }
            holder.redPoint.setVisibility(View.GONE);
        } else {
            if (group.getIconRes() != null) {
                Glide.with(TheApplication.getAppContext()).clear(holder.icon);
                holder.icon.setImageResource((Integer) group.getIconRes());
            }
            // Narrows the id to int. hasNewMark is true only for id 2, read from a per-group
            // preference that defaults to true.
            final boolean hasUpdate = FilterUtils.hasNewMark((int)group.getId());
            holder.redPoint.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    public void setSelectedGroup(FilterGroupInfo group) {
        selectedGroup = group;
    }

    public FilterGroupInfo getSelectedGroup() {
        return selectedGroup;
    }
}
