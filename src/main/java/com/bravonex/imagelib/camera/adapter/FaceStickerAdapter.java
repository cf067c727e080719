/*
 * Feeds face sticker entries to a RecyclerView and appends one footer row after the last entry, so
 * the row count is the list size plus one. Each content row binds through
 * FaceStickerViewHolder.bind, which marks the entry matching selectedId, shows download, new,
 * time-limit and voice badges, and loads the icon with Glide. Download state lives in
 * checkedItems, keyed by row position, flipped by toggleChecked and cleared by removeChecked. A
 * single shared progress value is drawn on every row in that set. Row clicks reach the registered
 * OnItemClickListener with the position stored in each item view's tag.
 */
package com.bravonex.imagelib.camera.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.view.IconFontTextView;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.camera.CameraConfig;
import com.bravonex.imagelib.resources.facesticker.FaceStickerHelper;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerManager;
import com.bravonex.imagelib.resources.facesticker.FreeCropFaceStickerManager;

import java.util.ArrayList;
import java.util.List;

public class FaceStickerAdapter<T extends BaseResourcesInfo> extends RecyclerView.Adapter implements View.OnClickListener {

    private OnItemClickListener listener = null;
    private final Context context;
    private List<T> items;
    /**
     * Positions with a download in progress. Only the keys matter: an entry is either present with
     * true or removed.
     */
    private SparseBooleanArray checkedItems;
    private final float density;

    /**
     * Id of the selected sticker. It starts at CameraConfig.lastIndex and is compared as text
     * against each item's id.
     */
    public int selectedId;

    public FaceStickerAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        this.checkedItems = new SparseBooleanArray();
        this.density = TheApplication.getApplication().getResources().getDisplayMetrics().density;
        selectedId = CameraConfig.lastIndex;
    }

    /**
     * Has no bounds check, so a position outside the list, including the footer position, fails in
     * List.get.
     */
    public T getItem(int position){
        return items.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 is the footer and 1 is a sticker row; any other type returns null. Only
        // sticker rows get the adapter as click listener, so the footer never reports clicks.
        if (viewType == 2) {// 底部view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.faceview_footer_view, parent, false);
            return new FaceStickerAdapter.FooterViewHolder(view);
        } else if (viewType == 1){// 内容item
            View view = LayoutInflater.from(context).inflate(R.layout.imagelib_face_new_item, parent, false);
            FaceStickerAdapter.FaceStickerViewHolder viewHolder = new FaceStickerAdapter.FaceStickerViewHolder(view);
            view.setOnClickListener(this);
            return viewHolder;
        }
        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer position, equal to the list size, is not bound. Every other row stores its
        // position as the view tag that onClick reads.
        if (position != items.size()) {
            ((FaceStickerAdapter.FaceStickerViewHolder) holder).bind(position);
            holder.itemView.setTag(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 stickers, positions 0 to 4 are type 1 and position 5 is the footer, type
        // 2.
        if (isFooter(position)) {
            return 2;
        } else {
            return 1;
        }
    }

    public boolean isFooter(int position) {
        return position == items.size(); // 列表尾部为foot item
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer; a null list gives zero rows, with no footer.
        return items != null ? items.size() + 1: 0;
    }

    /**
     * Counts stickers only, excluding the footer row.
     */
    public int getDataCount(){
        return items != null? items.size(): 0;
    }


    @Override
    public void onClick(View v) {
        if(listener != null) {
            // Reads the position set in onBindViewHolder; only sticker rows carry this listener.
            listener.onItemClick(v, (Integer) v.getTag());
        }
    }


    /** 点击监听*/
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Holds one sticker row's child views, looked up once when the row is created.
     */
    private class FaceStickerViewHolder extends RecyclerView.ViewHolder{
        public final ImageView selectShape;
        public final IconFontTextView downloadIcon;
        public final ImageView icon;
        public final IconFontTextView iconFont;

        public final IconFontTextView voiceIcon;
        public final ImageView newIcon;
        public final ProgressBar progressBar;

        public FaceStickerViewHolder(View itemView) {
            super(itemView);
            selectShape = itemView.findViewById(R.id.roidapp_imagelib_select_shape);
            voiceIcon = itemView.findViewById(R.id.roidapp_imagelib_faceSticker_voice_ico);
            icon = itemView.findViewById(R.id.roidapp_imagelib_faceSticker_icon);
            iconFont = itemView.findViewById(R.id.roidapp_imagelib_faceSticker_icon_font);
            downloadIcon = itemView.findViewById(R.id.roidapp_imagelib_faceSticker_download_ico);
            newIcon = itemView.findViewById(R.id.roidapp_imagelib_faceSticker_new_ico);
            progressBar = itemView.findViewById(R.id.download_progressbar);
        }

        public void bind(int position){

            // Casts to FaceStickerInfo, so the list must hold that type even though T is more
            // general. An item counts as downloaded if either FaceStickerManager or
            // FreeCropFaceStickerManager holds it.
            FaceStickerInfo item = (FaceStickerInfo) getItem(position);
            boolean downloaded = FaceStickerManager.getInstance().containsResource(item) || FreeCropFaceStickerManager.getInstance().containsResource(item);

            // On a selected row, the frame shows only if the item is downloaded or bundled;
            // otherwise it is hidden and lastIndex is reset to 0. The icon font is dimmed to half
            // opacity either way.
            if(item != null && String.valueOf(selectedId).equals(item.id)) {
                if (!downloaded && item.archieveState != BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS) {
                    selectShape.setVisibility(View.INVISIBLE);
                    CameraConfig.lastIndex = 0;

                } else {
                    selectShape.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                iconFont.setAlpha(0.5f);
            } else{
                selectShape.setVisibility(View.INVISIBLE);

                // An unselected row shows the progress bar with the shared progress while its
                // position is in the downloading set.
                if(isDownloading(position)){//如果正在下载
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }else {
                    iconFont.setAlpha(1f);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            // Resets badges and icons so a recycled row drops the previous sticker's state before
            // the branches below set them again.
            downloadIcon.setVisibility(View.GONE);
            newIcon.setImageBitmap(null);
            icon.setImageBitmap(null);
            iconFont.setVisibility(View.GONE);
            voiceIcon.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            // Bundled free-crop stickers load their logo URL, and other bundled ones load their
            // native drawable id. Both go through Glide with a placeholder, center crop and disk
            // caching of source data, and they show no badge or progress bar.
            if(item != null && item.archieveState == BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS){
                if (item.hasFreeCrop) {
                    Glide.with(TheApplication.getAppContext())
                            .load(item.logoUrl)
                            .placeholder(R.drawable.img_wowfilter_place_holder)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(icon);
                } else {
                    Glide.with(TheApplication.getAppContext())
                            .load(Integer.valueOf(item.nativeIconId))
                            .placeholder(R.drawable.img_wowfilter_place_holder)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(icon);
                }

                progressBar.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }
            else {

                // The download badge first shows for entries held by neither manager. It is hidden
                // again when the state is RESOURCE_STATE_OK or a download is running, and in the
                // running case the progress bar takes its place.
                if (!downloaded ) {// 未下载
                    downloadIcon.setVisibility(View.VISIBLE);
                    downloadIcon.setText(R.string.iconfont_download);

                }

                if(item != null && item.archieveState == BaseResourcesInfo.RESOURCE_STATE_OK){
                    downloadIcon.setVisibility(View.GONE);
                }

                if(isDownloading(position)){
                    downloadIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }

                //可以选择的特效 加上“New”标记
                if(item != null && item.type == BaseResourcesInfo.RESOURCE_TYPE_NEW) {
                    newIcon.setImageResource(R.drawable.red_dot_new_2);
                }

                // The time-limit image is set after the new badge, so an item that is both new and
                // time-limited shows only the time-limit image.
                if (item != null && item.timeLimit == 1) {
                    newIcon.setImageResource(R.drawable.ic_wow_limit);
                }

                //有语音特效的icon
                if (item != null && item.hasVoice == 1) {
                    voiceIcon.setVisibility(View.VISIBLE);
                } else {
                    voiceIcon.setVisibility(View.GONE);
                }

                //find local icon id, first
                int localId = FaceStickerHelper.getLocalIconRes(item.id);
                // A bundled drawable from FaceStickerHelper wins over the downloaded logo URL, the
                // same order as in the music list. Glide exceptions and out-of-memory errors are
                // printed and leave the icon cleared.
                if(localId > 0 && context != null) {// 有内置特效的直接使用本地的icon
                    try {
                        Glide.with(TheApplication.getAppContext())
                                .asBitmap()
                                .load(Integer.valueOf(localId))
                                .into(icon);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }else{
                    // 使用网上下载下来的logo
                    String urlPath = item.logoUrl;
                    if (!TextUtils.isEmpty(urlPath) && context != null) {
                        try {
                            Glide.with(TheApplication.getAppContext())
                                    .asBitmap()
                                    .load(urlPath)
                                    .placeholder(R.drawable.img_wowfilter_place_holder)
                                    .into(icon);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }


    }

    /**
     * Progress of the current download, shared by every row in the downloading set. It is set
     * through setProgress and appears only when rows are bound again.
     */
    public int progress;

    /** 是否正在下载的特效*/
    public boolean isDownloading(int position){
        // Rebuilds the full position list on every call, so each check is linear in the number of
        // active downloads.
        return getDownloadingIds().contains(position);
    }

    public List<Integer> getDownloadingIds(){
        // The capacity is only a size hint; the list gets one entry per key in checkedItems.
        List<Integer> ids = new ArrayList<Integer>(getItemCount());
        for(int i = 0;i < checkedItems.size(); i++){
            ids.add(checkedItems.keyAt(i));
        }
        return ids;
    }

    /** 下载触发时，反转状态*/
    public void toggleChecked(int position) {
        // Example: calling toggleChecked(3) twice first adds and then removes position 3.
        if (checkedItems.get(position, false)) {
            checkedItems.delete(position);
        } else {
            checkedItems.put(position, true);
        }
    }

    /** 下载结束/取消时，删除下载状态*/
    public void removeChecked(int position) {
        // Deleting a position that is not present has no effect.
        checkedItems.delete(position);
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Holder for the footer row, which is never bound.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

}
