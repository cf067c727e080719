/*
 * Backs a RecyclerView grid of media cells for one selector tab. Each item in the shared list
 * picks its cell type: an EmptyItem becomes a search cell, a PlaceholderItem becomes a camera
 * cell, and anything else becomes an image thumbnail sized to a column width worked out once from
 * the screen width. The adapter hands itself to every holder as the click listener. onClick then
 * sends preview and remove taps back to the hosting context, and sends camera and other taps to an
 * optional OnItemClickListener. setData should run before the list is shown, because it does not
 * notify the RecyclerView.
 */
package com.bravonex.app.release.imageselector;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bravonex.app.R;
import com.bravonex.app.release.BitmapPool;
import com.bravonex.app.release.EmptyMediaViewHolder;
import com.bravonex.app.release.ImageGridViewHolder;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.MediaViewHolder;
import com.bravonex.baselib.common.TheApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The first two TYPE_ constants and TYPE_SEARCH are the view-type codes that getItemViewType
 * returns and that onCreateViewHolder switches on.
 */
public class ImageSelectorAdapter extends RecyclerView.Adapter <MediaViewHolder> implements View.OnClickListener {
    public final static int TYPE_CAMERA = 0;
    public final static int TYPE_IMGS = 1;
    public final static int TYPE_SEARCH = 2;
    public final static int LAYOUT_STYLE = 1;
    public final static int ORIGINAL_STYLE = 0;

    private Context mCtx;
    private RequestManager mGlideRequestManager;
    private int gridWidth;
    protected int spaceWidth;

    protected List<? extends MediaViewHolder.MediaItem> mPics = new ArrayList<>();

    protected boolean hideCamera;

    private OnItemClickListener mOnitemClickListener;
    private String mCurTab;
    private int layoutStyle;

    public ImageSelectorAdapter(Context context, String tab, RequestManager glide, int spaceCount, int cellStyle) {
        mCtx = context;
        spaceWidth = context.getResources().getDimensionPixelSize(R.dimen.image_selector_gridview_horizontalSpacing);
        // Column width is the screen width minus two spacings, plus 9, divided by spaceCount with
        // integer division. For example, a 1080 px width, 4 px spacing and 4 columns give (1080 -
        // 8 + 9) / 4 = 270. A spaceCount of zero throws ArithmeticException.
        gridWidth = (TheApplication.getAppContext().getResources().
                getDisplayMetrics().widthPixels - (spaceWidth * 2) + 9) / spaceCount;
        mCurTab = tab;
        mGlideRequestManager = glide;
        layoutStyle = cellStyle;
    }

    /**
     * Stores the caller's list itself, not a copy. A later clearDataByUser therefore empties that
     * list as well.
     */
    public void setData(ArrayList<MediaViewHolder.MediaItem> data) {
        // Null or empty input is ignored, so the previous items stay in place.
        if (data == null || data.size() == 0) return;
        mPics = data;
    }

    @Override
    public int getItemViewType(int position) {
        // The search check runs before the camera check. Positions outside the list fall through
        // both checks and report TYPE_IMGS.
        if (isSearchItem(position)) {
            return TYPE_SEARCH;
        } else if (isCameraItem(position)) {
            return TYPE_CAMERA;
        } else {
            return TYPE_IMGS;
        }
    }

    public boolean isSearchItem(int position) {
        if (position >= 0 && position < mPics.size()) {
            return (mPics.get(position) instanceof MediaViewHolder.EmptyItem);
        }
        return false;
    }

    public boolean isCameraItem(int position) {
        if (position >= 0 && position < mPics.size()) {
            return (mPics.get(position) instanceof MediaViewHolder.PlaceholderItem);
        }
        return false;
    }

    public Object getItem(int position) {
        return mPics.get(position);
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        MediaViewHolder vh = null;
        if (i == TYPE_CAMERA) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_select_camera_item_white, viewGroup, false);
            vh = new CameraViewHolder(itemView, gridWidth);
        } else if (i == TYPE_IMGS) {
            // The two image branches differ only in the layout they inflate. Both size the
            // thumbnail to gridWidth.
            if(layoutStyle == (ImageSelectorCardFragment.getImageSelectorWithLayoutStyle())) {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_white_layoutstyle, viewGroup, false);
                vh = new ImageGridViewHolder(itemView);
                ((ImageGridViewHolder)vh).setThumbSize(gridWidth);
            }else{
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_white, viewGroup, false);
                vh = new ImageGridViewHolder(itemView);
                ((ImageGridViewHolder)vh).setThumbSize(gridWidth);
            }
        } else if (i == TYPE_SEARCH) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_item_search, viewGroup, false);
            vh = new EmptyMediaViewHolder(itemView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // This guard stops mPics.get from throwing when the list has shrunk before a pending bind.
        if (position < 0 || position >= getItemCount())
            return;

        // Cells are flagged when the host is an ImageSelectorBase whose source tag matches this
        // adapter's tab, or when the host is selecting video items. A host of any other type never
        // flags them.
        boolean changeAlpha = (mCtx != null && mCtx instanceof ImageSelectorBase && ((((ImageSelectorBase)mCtx).getSourceTag().equals(mCurTab) || ((ImageSelectorBase)mCtx).getSelectionMode() == ImageSelectorBase.SelectionMode.SELECT_FOR_VIDEO_ITEMS)));

        // Passing this adapter as the listener routes every tap on a bound cell through onClick.
        holder.bind(mGlideRequestManager, mPics.get(position), this, position, changeAlpha);
    }

    @Override
    public int getItemCount() {
        return mPics.size();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_preview:
            {
                // The position comes from the view's tag, which must hold an Integer for the cast
                // to succeed.
                int position = (Integer) view.getTag();
                if (mPics != null && position >= 0 && position < mPics.size()) {
                    // ImageSelectorWithLayout is tested first, so a host of that type receives the
                    // title form. That form uses the item's title, or its path when the title is
                    // empty.
                    if (mCtx instanceof ImageSelectorWithLayout) {
                        String title = !TextUtils.isEmpty(mPics.get(position).title) ? mPics.get(position).title : mPics.get(position).path;
                        ((ImageSelectorWithLayout) mCtx).onSelectionReady(title, position, mPics, BitmapPool.isVideo(mPics.get(position).path), mCurTab);
                    } else if (mCtx instanceof ImageSelectorBase) {
                        ((ImageSelectorBase)mCtx).onSelectionReady(mPics.get(position).path, position, mPics, BitmapPool.isVideo(mPics.get(position).path), mCurTab);
                    }
                }
            }
            break;
            case R.id.remove_icon:
                int position = (Integer) view.getTag();
                if (mPics != null && position >= 0 && position < mPics.size()) {
                    // Removal only reaches hosts of type ImageSelectorWithLayout. On any other
                    // host the tap does nothing.
                    if (mCtx instanceof ImageSelectorWithLayout) {
                        ((ImageSelectorWithLayout) mCtx).removeSelection(mPics.get(position).path);
                    }
                }
                break;
            case R.id.camera_root_layout:
                if (mOnitemClickListener != null) {
                    mOnitemClickListener.onCameraClick();
                }
                break;
            // Any view id not handled above is passed on unchanged to the listener, if one is set.
            default:
                if(mOnitemClickListener != null){
                    mOnitemClickListener.onItemClick(view);
                }
                break;
        }
    }

    /**
     * This does not notify the RecyclerView, so the caller must refresh it.
     */
    public void clearDataByUser() {
        if (mPics != null) {
            mPics.clear();
        }
    }

    /**
     * The camera cell takes a fixed thumbSize square and has no per-item data, so bind does
     * nothing.
     */
    public static class CameraViewHolder extends MediaViewHolder {
        public RelativeLayout cameraRootLayout;

        public CameraViewHolder(View itemView, int thumbSize) {
            super(itemView);
            cameraRootLayout = (RelativeLayout) itemView.findViewById(R.id.camera_root_layout);
            // Replaces the inflated layout params with a thumbSize by thumbSize square.
            cameraRootLayout.setLayoutParams(new RelativeLayout.LayoutParams(thumbSize, thumbSize));
        }

        @Override
        public void bind(RequestManager glideRequestManager, MediaItem pic, View.OnClickListener onClickListener, int position, boolean isOnline) {
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnitemClickListener = listener;
    }

    /**
     * onCameraClick fires for the camera cell's root. onItemClick receives the clicked view for
     * any id that onClick does not handle itself.
     */
    public interface OnItemClickListener {
        void onCameraClick();

        void onItemClick(View view);
    }
}
