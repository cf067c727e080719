/*
 * Lists the filters of one group. The group's IFilterInfo list is copied into an array, and each
 * row shows the name, a hot mark from FilterUtils and a blue background when its filter id equals
 * selectedFilterId. Subclasses supply bindFilterIcon to draw each icon.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.List;

/**
 * Base filter adapter used to interpret filter group filter instance list
 *
 */

public abstract class FilterItemAdapter extends BaseAdapter {
    /**
     * Filter id of the highlighted row. -1 matches no row unless a filter has that id, and callers
     * must refresh the adapter after changing it.
     */
    public int selectedFilterId = -1;
    private FilterGroupInfo group;
    private IFilterInfo[] filterInfos = new IFilterInfo[0];
    private final Context context;
    private final int iconSize;
    public FilterItemAdapter(FilterGroupInfo group, Context context) {
        iconSize = (int) context.getResources().getDimension(R.dimen.filter_icon);
        this.group = group;
        List<IFilterInfo> filterList = null;
        if (group != null) {
            filterList = group.getFilterInfoList();
        }
        if (filterList != null) {
            // Passing the empty array lets toArray allocate a copy of the right size, so later
            // changes to the group's list do not reach the rows.
            filterInfos = filterList.toArray(filterInfos);
        }
        this.context = context;
    }

    /**
     * A null group or null filter list keeps the previous array while the group field still
     * changes.
     */
    public void setGroup(FilterGroupInfo group) {
        List<IFilterInfo> filterList = null;
        if (group != null) {
            filterList = group.getFilterInfoList();
        }
        if (filterList != null) {
            filterInfos = filterList.toArray(new IFilterInfo[0]);
        }
        this.group = group;
    }

    public FilterGroupInfo getGroup() {
        return group;
    }

    @Override
    public int getCount() {
        if (filterInfos == null) {
            return 0;
        }
        return filterInfos.length;
    }

    @Override
    public Object getItem(int position) {
        return filterInfos[position];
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
            convertView = LayoutInflater.from(context).inflate(R.layout.imagelib_filter_adapter_item, parent, false);
            holder.icon = (ImageView)convertView.findViewById(R.id.filter_icon);
            holder.redPoint = (ImageView)convertView.findViewById(R.id.red_point);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final IFilterInfo info = (IFilterInfo) getItem(position);
        // getFilterId drives the highlight and the name tag, while the hot mark uses getType.
        final int type = info.getFilterId();
        // Highlights the row whose filter id equals selectedFilterId, so it must hold an id.
        if (type == selectedFilterId) {
            holder.icon.setBackgroundColor(context.getResources().getColor(R.color.blue));
        } else {
            holder.icon.setBackgroundColor(Color.TRANSPARENT);
        }
        // Delegated to the subclass after the background is set, on every bind, including recycled
        // rows.
        this.bindFilterIcon(holder.icon, info);
        FilterUtils.updateVisibility(holder.redPoint, info);
        holder.name.setTag(type);
        holder.name.setText(info.getName(context));
        return convertView;
    }

    public abstract void bindFilterIcon(ImageView imageView, IFilterInfo info);

    private static class ViewHolder {
        TextView name;
        ImageView icon;
        ImageView redPoint;
    }
}
