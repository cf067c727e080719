/*
 * Binds a list of resource entries to the cells of a ListView-style widget. It marks the entry
 * whose id matches selectedId and shows download, new-badge or stop states. getView inflates or
 * reuses a cell, keeps its child views in a ViewHolder stored as the view tag, then resets and
 * refills that holder for the current item. Subclasses decide only whether an item is downloaded,
 * through isDownloaded. Icons come from a bundled resource when FaceStickerHelper maps the item id
 * to one, and otherwise from the item's logo URL through Glide.
 */
package com.bravonex.imagelib.camera.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.camera.CameraConfig;
import com.bravonex.imagelib.resources.facesticker.FaceStickerHelper;

import java.util.List;

public abstract class BaseMusicAdapter<T extends BaseResourcesInfo> extends BaseAdapter {

    /**
     * Backing list; when it is null, getCount reports zero and getItem returns null.
     */
    List<T> items;

    Context context;

    /**
     * Id of the selected item, compared as text against each item's string id in getView; callers
     * set it directly.
     */
    public int selectedId;

    /**
     * Holder of the cell being bound; getView overwrites it on every call, so it refers only to
     * the most recently bound cell.
     */
    protected BaseMusicAdapter.ViewHolder holder = null;

    private float density;

    /**
     * Replaces the list but does not call notifyDataSetChanged itself.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    /**
     * Pixel size of the cloudlib_dp5 dimension, applied as the corner radius of each newly created
     * icon view.
     */
    private final int cornerRadius;

    public BaseMusicAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        this.density = TheApplication.getApplication().getResources().getDisplayMetrics().density;
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.cloudlib_dp5);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end of the list yield null instead of an item.
        if (items != null && items.size() > position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row, not the item, when the list
        // order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell inflates the layout without a parent and looks up each child once. The holder
        // is saved as the view tag, so reused cells skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            try {
                convertView = LayoutInflater.from(context).inflate(R.layout.imagelib_music_item, null, false);
            } catch (Exception e) {
            }

            holder.stopIcon = (ImageView) convertView.findViewById(R.id.roidapp_imagelib_stop_icon);

            holder.iconLayout = (RelativeLayout) convertView.findViewById(R.id.roidapp_imagelib_faceSticker_icon_layout);
            holder.icon = (RoundedImageView) convertView.findViewById(R.id.roidapp_imagelib_faceSticker_icon);
            holder.icon.setCornerRadius(cornerRadius);
            holder.icon.setTag(position);
            holder.downloadIcon = (IconFontTextView)convertView.findViewById(R.id.roidapp_imagelib_faceSticker_download_ico);
            holder.newIcon = (ImageView)convertView.findViewById(R.id.roidapp_imagelib_faceSticker_new_ico);
            holder.selectShape = (ImageView) convertView.findViewById(R.id.music_icon_select_shape);

            convertView.setTag(holder);
        } else {
            holder = (BaseMusicAdapter.ViewHolder) convertView.getTag();
        }

        T item =(T) getItem(position);

        boolean downloaded = isDownloaded(item);

        // The selection frame shows only when the item is the selected one and is usable, meaning
        // downloaded or natively bundled. A selected item that is neither hides the frame and
        // resets CameraConfig.lastIndex to 0. Example: selectedId 7 with an item whose id is "7"
        // and which is not downloaded gives no frame and sets lastIndex to 0.
        if(item != null && String.valueOf(selectedId).equals(item.id)) {
            if (!downloaded && item.archieveState != BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS){
                holder.selectShape.setVisibility(View.GONE);
                CameraConfig.lastIndex = 0;
            } else {
                holder.selectShape.setVisibility(View.VISIBLE);
            }
        } else{
            holder.selectShape.setVisibility(View.GONE);
        }

        // Clears the download badge, new badge and icon first, since a reused cell still shows the
        // previous item's state.
        holder.downloadIcon.setVisibility(View.GONE);
        holder.newIcon.setImageBitmap(null);
        holder.icon.setImageBitmap(null);


        // Natively bundled items show the stop icon in place of the picture and get no badges and
        // no image load.
        if (item.archieveState == BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS) {
            holder.icon.setVisibility(View.INVISIBLE);
            holder.stopIcon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.stopIcon.setVisibility(View.GONE);
            if (!downloaded ) {// 未下载
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.downloadIcon.setText(R.string.iconfont_download);
            }

            if (item.type == BaseResourcesInfo.RESOURCE_TYPE_NEW) {
                holder.newIcon.setImageResource(R.drawable.red_dot_new_3_round);
            }


            //find local icon id, first
            int localId = FaceStickerHelper.getLocalIconRes(item.id);
            // A positive resource id from FaceStickerHelper takes priority over the network logo.
            // Glide exceptions and out-of-memory errors are printed, and the cell keeps its
            // cleared icon.
            if (localId > 0 && context != null) {// 有内置特效的直接使用本地的icon
                try {
                    Glide.with(TheApplication.getAppContext())
                            .asBitmap()
                            .load(Integer.valueOf(localId))
                            .into(holder.icon);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }else{
                // 使用网上下载下来的logo
                String urlPath = item.logoUrl;
                // A null or empty logo URL leaves the icon blank.
                if (!TextUtils.isEmpty(urlPath) && context != null) {
                    try {
                        Glide.with(TheApplication.getAppContext())
                            .asBitmap()
                            .load(urlPath)
                            .into(holder.icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Reports whether the item's content is present locally. False shows the download badge and,
     * for the selected item, hides the selection frame.
     */
    protected abstract boolean isDownloaded(T item);


    /**
     * Child views of one cell, created once per inflated view and reused through the view tag.
     */
    protected class ViewHolder {
        public RelativeLayout iconLayout;
        public RoundedImageView icon;
        public IconFontTextView downloadIcon;
        public ImageView newIcon;
        public ImageView selectShape;
        public ImageView stopIcon;
    }
}
