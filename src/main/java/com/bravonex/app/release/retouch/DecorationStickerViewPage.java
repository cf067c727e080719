/*
 * Shows one sticker group as a four-column grid and, on tap, places the chosen sticker on the
 * photo view reached through the owning fragment's callback. Only the three-argument constructor
 * calls initView, which inflates the page and sets a StickerGridAdapter over the group's items;
 * the two XML constructors leave recyclerView null. Each bound cell loads its image with Glide,
 * built-in stickers by resource id and others by file path with a fallback. Its click handler
 * hands the item to addStickerToCanvas, which copies the item's fields into a new StickerItem,
 * sizes it to the photo view and adds it at a random horizontal offset.
 */
package com.bravonex.app.release.retouch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.release.StickerItem;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.common.TheApplication;

import java.util.List;

public class DecorationStickerViewPage extends LinearLayout {
    DecorationFragment fragment;

    RecyclerView recyclerView;
    com.bravonex.app.release.sticker.StickerInfo2 stickerSelection;

    /**
     * Stores fragment and selection before inflating, because initView reaches the activity
     * through the fragment to get its inflater.
     */
    public DecorationStickerViewPage(com.bravonex.app.release.sticker.StickerInfo2 selection, DecorationFragment fragment, Context context) {
        super(context);
        initView(fragment, selection);
    }

    public DecorationStickerViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DecorationStickerViewPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView(DecorationFragment fragment, com.bravonex.app.release.sticker.StickerInfo2 selection) {
        this.fragment = fragment;
        this.stickerSelection = selection;

        // The inflater comes from the fragment's activity, so the fragment must already be
        // attached here; if getActivity returns null, this line throws.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot set to true, so the returned view is this page itself and the
        // layout's children become its children.
        View view = inflater.inflate(R.layout.sticker_view_page, this, true);

        recyclerView = (RecyclerView) view.findViewById(R.id.sticker_view_page_recycle_view);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter keeps the selection's items list by reference, so later changes to that list
        // show only after the adapter is notified.
        recyclerView.setAdapter(new StickerGridAdapter(stickerSelection.items));
    }

    public RecyclerView getRecyclerView( ){
        return recyclerView;
    }

    private FragmentActivity getActivity() {
        return fragment.getActivity();
    }


    /**
     * Binds each DecorationItem to a sticker_item_view cell; the view type is ignored, so every
     * cell uses the same layout.
     */
    class StickerGridAdapter extends RecyclerView.Adapter {
        List<com.bravonex.app.release.DecorationItem> items;

        public StickerGridAdapter(List<com.bravonex.app.release.DecorationItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((BaseViewHolder) holder, position);
        }

        public BaseViewHolder inflateItemView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new BaseViewHolder(inflater.inflate(R.layout.sticker_item_view, parent, false));
        }

        public void bindItem(BaseViewHolder view, final int position) {
            // Null entries return without touching the cell, so a recycled cell keeps whatever
            // image and click listener it had before.
            if(this.items.get(position) == null ) {
                return;
            }

            final com.bravonex.app.release.DecorationItem deco = this.items.get(position);
            FrameLayout stickerImageViewLayout = (FrameLayout) view.getView(R.id.sticker_image_view_layout);

            ImageView imageView = (ImageView) view.getView(R.id.sticker_image_view);
            // Type 0 items load from their resource id; every other type loads from a file path.
            if (deco.type == 0) {
                try {
                    Glide.with(TheApplication.getAppContext()).asBitmap().load(deco.resId).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Uses the thumbnail when thumbnailPath is non-empty; when it is null or
                    // empty, the full path is loaded here, and a failure then retries that same
                    // path.
                    String path = TextUtils.isEmpty(deco.thumbnailPath) ? deco.path : deco.thumbnailPath;
                    // DiskCacheStrategy.DATA keeps the fetched source data on disk, unlike the
                    // resource-id branch and the fallback loader, which use the default strategy.
                    Glide.with(TheApplication.getAppContext()).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the bitmap on the view as usual.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Fall back to the full sticker image when the thumbnail fails to load
                            loadStickerImage(imageView, deco.path);
                            return false;
                        }
                    }).into(imageView);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // The listener is set on the frame around the image, so a tap anywhere in that frame
            // adds this item.
            stickerImageViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addStickerToCanvas(deco);
                }
            });

        }

        @Override
        public int getItemCount() {
            // A null list gives an empty grid instead of an exception.
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Loads the full image with default caching; it is the fallback used when a thumbnail load
     * fails.
     */
    private void loadStickerImage(ImageView imageView, String url) {
        try {
            Glide.with(TheApplication.getAppContext()).asBitmap().load(url).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a StickerItem from the decoration, adds it to the photo view in front of existing
     * items and redraws; the guard below makes it a no-op while any link in the chain is missing.
     */
    private void addStickerToCanvas(com.bravonex.app.release.DecorationItem item) {
        // Every link to the sticker view is checked, and nothing is added while the callback
        // is not ready, so a tap at those times is silently ignored.
        if (fragment != null && fragment.getActivity() != null && fragment.getCallback() != null && fragment.getCallback().getPhotoView() != null && fragment.getCallback().isReady()) {
            try {
                StickerItem sticker = new StickerItem(fragment.getActivity());
                sticker.setImgId(item.resId);
                sticker.groupIndex = item.index;
                sticker.filePath = item.path;
                sticker.styleType = item.type;
                // A null packageName leaves the sticker's label at its default value.
                if (item.packageName != null) {
                    sticker.label = item.packageName;
                }

                if (item.hasExtra) {
                    sticker.hasExtra = true;
                    sticker.extra = item.extra;
                }

                // stickerInfo must be non-null for every item reaching this point, since its id is
                // read whatever fromPackage is.
                sticker.stickerInfo = item.stickerInfo;
                sticker.stickerId = item.stickerInfo.id;

                if (item.fromPackage) {
                    sticker.stickerInfo = item.stickerInfo;
                    sticker.stickerId = item.stickerInfo.id;
                }

                // The canvas takes the photo view's current pixel size, so a view not yet laid out
                // gives width 0 and the offset below is 0.
                int width = fragment.getCallback().getPhotoView().getWidth();
                int height = fragment.getCallback().getPhotoView().getHeight();
                sticker.setCanvasWidth(width);
                sticker.setCanvasHeight(height);
                // Random horizontal offset of up to 40% to either side
                int v = (int) (sticker.getCanvasWidth() * 0.4);
                // Example: a 1000 px canvas gives v = 400; a coin flip picks 400 or -400, a second
                // random factor in [0, 1) scales it, and the int cast truncates toward zero, so
                // the shift lies between -399 and 399 px.
                int bound = (int) (Math.random() * ((Math.random() > 0.5d) ? v : -v));
                sticker.translate(bound, 0.0f);
                sticker.updateMappedPoints(false);
                fragment.getCallback().getPhotoView().addItem(sticker);
                // Bringing the item to front and then invalidating puts the new sticker above
                // earlier ones and requests a redraw.
                fragment.getCallback().getPhotoView().bringItemToFront(sticker);
                fragment.getCallback().getPhotoView().invalidate();
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                if (fragment.activity != null && !fragment.activity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                    builder.setMessage(getResources().getString(R.string.toast_oom_decos));
                    // The positive button has an empty handler; tapping it just closes the dialog.
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.create().show();
                }
            }
        }
    }
}
