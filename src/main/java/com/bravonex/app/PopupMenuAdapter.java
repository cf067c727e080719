/*
 * Adapts a list of menu items to rows of a popup list, choosing one of two row layouts for the
 * whole adapter from the home flag. Each row view caches its child views in a ViewHolder stored as
 * its tag. getView then fills the title, the icon and two visibility flags from the item at that
 * position.
 */
package com.bravonex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<HomeMenuPopup.MenuItem2> {
    private ViewHolder holder;
    private LayoutInflater inflater;
    private int maxWidth = 0;
    private boolean useHomeLayout = false;

    public PopupMenuAdapter(Context context, List<HomeMenuPopup.MenuItem2> menuList,
                          boolean home) {
        super(context, R.layout.popup_listview_item, menuList);
        inflater = LayoutInflater.from(context);
        useHomeLayout = home;
        // Titles are capped at 60% of the screen width, so a screen 1080 px wide gives 648 px. The
        // cap is applied only once, when a holder is created.
        maxWidth = (int) (DensityUtils.getScreenWidth(context) * 0.6f);
    }

    @Override
    public long getItemId(int position) {
        HomeMenuPopup.MenuItem2 item = getItem(position);
        if(item != null) {
            return item.getItemId();
        }
        // A position whose item is null reports -1 as its id.
        return -1;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = useHomeLayout ? inflater.inflate(R.layout.popup_item_home_setting, null)
                    : inflater.inflate(R.layout.popup_listview_item, null);
        }
        if (itemView.getTag() != null) {
            // The layout choice is fixed for the adapter's life, so a recycled view's holder
            // always matches the current layout.
            holder = (ViewHolder) itemView.getTag();
        } else {
            holder = new ViewHolder();

            holder.content = itemView
                    .findViewById(R.id.popupmenu_content);
            holder.content.setMaxWidth(maxWidth);
            holder.newMark = itemView.findViewById(R.id.popupmenu_newmark);

            // Only the home layout's holder gets iconFont and divider, so the null checks below
            // skip them for the plain layout.
            if (useHomeLayout) {
                holder.iconFont = itemView.findViewById(R.id.popupmenu_iconfont);
                holder.divider = itemView.findViewById(R.id.item_div);
            }

            itemView.setTag(holder);
        }

        HomeMenuPopup.MenuItem2 item = getItem(position);
        if(item != null) {
            if(holder.content != null) {
                holder.content.setText(item.getTitleRes());
            }

            if(holder.newMark != null) {
                // The new mark follows isEnabled, and the divider below follows isPremiumOnly.
                holder.newMark.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
            }

            if(holder.iconFont != null) {
                holder.iconFont.setText(item.getIconRes());
            }

            if(holder.divider != null) {
                holder.divider.setVisibility(item.isPremiumOnly() ? View.VISIBLE : View.GONE);
            }
        }

        return itemView;
    }

    private static class ViewHolder {
        public TextView content;
        public ImageView newMark;
        public IconFontTextView iconFont;
        public View divider;
    }
}
