/*
 * Binds three parallel arrays (labels, icon resources and on/off flags) to list rows, one row per
 * label. Position is the shared index into all three, so icons and iconState must be at least as
 * long as labels. The item is the label and the id is the position.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.R;

/**
 * Rows of EffectsList: an icon and a label per effect; an entry whose state is off shows its
 * icon dimmed.
 */
public class EffectsListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] labels;
    private final int[] icons;
    private final boolean[] iconState;

    public EffectsListAdapter(Context context, String[] labels, int[] icons, boolean[] iconState) {
        this.inflater = LayoutInflater.from(context);
        this.labels = labels;
        this.icons = icons;
        this.iconState = iconState;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are used as they come, so every call must set the icon, its alpha and the
        // label again rather than rely on the inflated defaults.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.effects_list_item, parent, false);
        ImageView icon = row.findViewById(R.id.effects_item_icon);
        icon.setImageResource(icons[position]);
        // An on entry is reset to fully opaque, so a recycled row that was dimmed to 50 of 255
        // does not stay dim.
        icon.setImageAlpha(iconState[position] ? 255 : 50);
        ((TextView) row.findViewById(R.id.effects_item_label)).setText(labels[position]);
        return row;
    }
}
