/*
 * Shows a scrollable list of layout previews for the currently selected photos: one cell per
 * layout, plus an optional trailing "more" cell. updateData builds the ordered layout list, either
 * from ImageContainer's preview list or from buildLayoutList. A deferred task turns that list into
 * PreviewItems, and applyItems then swaps them in. Binding takes the custom-layout path, which may
 * download the layout first, or the default path. Both paths compose a thumbnail from the selected
 * bitmaps into bitmapCache, keyed by position, and call notifyItemChanged so that the next bind
 * shows it. boundItems stops late callbacks from attaching clicks to recycled views, and clicks
 * reach the SelectionListener.
 */
package com.bravonex.app.release.layoutpreview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.b.j;
import com.bravonex.app.R;
import com.bravonex.app.cloud.layouts.CloudLayoutData;
import com.bravonex.app.common.AppChannelUtils;
import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.common.GridItemRepository;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.grids.GridInfo;
import com.bravonex.app.grids.GridItemGroup;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.grids.GridType;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.BitmapPool;
import com.bravonex.app.release.GridImage;
import com.bravonex.app.release.GridShape;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.PhotoGridActivityHelperKt;
import com.bravonex.app.release.TemplateParams;
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout;
import com.bravonex.app.release.model.MaterialLayoutInfo;
import com.bravonex.app.resources.layout.LayoutDownloader;
import com.bravonex.app.resources.layout.LayoutResourceManager;
import com.bravonex.app.utils.CustomGridLayoutLoader;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.cloudlib.template.GridTemplate;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class LayoutPreviewAdapter extends RecyclerView.Adapter<LayoutPreviewViewHolder> {
    private final String tag = "LayoutPreviewAdapter";
    private static final List<String> PREMIUM_LAYOUT_IDS =
            Collections.singletonList("com.roidapp.photogrid.layout.premium");

    /**
     * Selected source photos, set by updateData. Their count picks the layout group and lets
     * render tasks discard results made for an older selection.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * Keyed by adapter position with contiguous keys from 0, because prepareItems puts entry i
     * only while the data set has an element i.
     */
    private SparseArray<PreviewItem> previewItems = new SparseArray<>();
    /**
     * Cloud layouts grouped by image count, rebuilt by updateLayoutMap and read by updateData for
     * non-single mode.
     */
    private Map<Integer, List<GridItemInfo>> layoutsBySize = new HashMap<>();
    /**
     * When true, getItemCount adds one extra cell at position previewItems.size(), which
     * bindDefaultHolder turns into the "more" button.
     */
    private boolean hasMore = false;
    private ImpressionRecorder tracker = new ImpressionRecorder();

    private int width;
    private int height;
    private Context context;
    private LayoutPreviewRenderer renderer;
    private GridLayoutRenderer thumbnailRenderer;
    private SelectionListener listener;
    /**
     * The pending item-preparation task from the last updateData. It is disposed before a new one
     * starts, so that an older result is not applied over a newer one.
     */
    private io.a.b.b_2 loadDisposable;

    /**
     * Composite thumbnails keyed by position. updateData replaces the map, so render tasks that
     * captured the old map as innerBitmaps write into a map the adapter no longer reads.
     */
    private Map<Integer, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * Render tasks queued by binding, added under the adapter's lock and disposed together in
     * updateData.
     */
    private List<io.a.b.b_2> disposables = new ArrayList<>();
    /**
     * The item each button view was last bound to, so late download callbacks can tell whether
     * the view still shows their item.
     */
    private final Map<View, PreviewItem> boundItems = new WeakHashMap<>();

    /**
     * Cloud layouts are observed only when the context is an ImageSelectorWithLayout, because the
     * observe call uses it as the owner. loadCloudLayouts then starts the load, and the observer
     * feeds each result into updateLayoutMap.
     */
    public LayoutPreviewAdapter(Context context) {

        this.context = context;
        this.renderer = new LayoutPreviewRenderer();
        this.thumbnailRenderer = new GridLayoutRenderer(context);
        if (this.context instanceof ImageSelectorWithLayout) {
            GridItemRepository.getCloudLayouts().observe((ImageSelectorWithLayout) this.context, list -> {
                updateLayoutMap((List<CloudLayoutData>) list);
            });
            GridItemRepository.loadCloudLayouts(TheApplication.getAppContext());
        }
    }

    /**
     * Ensures the "more" cell log is sent once for the lifetime of this adapter.
     */
    private boolean moreReported = false;

    /**
     * Regroups the cloud layouts under the lock on layoutsBySize. A null list leaves the map
     * unchanged but still notifies. For example, layouts with counts 3, 3 and 4 become {3: [a, b],
     * 4: [c]}.
     */
    private void updateLayoutMap(List<CloudLayoutData> list) {
        synchronized (layoutsBySize) {
            if (list != null) {
                layoutsBySize.clear();
                for (CloudLayoutData layoutData : list) {
                    if (layoutData != null) {
                        List<GridItemInfo> layoutList = layoutsBySize.get(layoutData.getImageCount());
                        if (layoutList == null) {
                            layoutList = new ArrayList<>();
                        }
                        layoutList.add(layoutData.getGridItemInfo());
                        // Putting the list back is required when a new list was just created; for
                        // an existing list it is a harmless re-put.
                        layoutsBySize.put(layoutData.getImageCount(), layoutList);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LayoutPreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public LayoutPreviewViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates without attaching, since RecyclerView attaches the item view itself.
        return new LayoutPreviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_layout_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LayoutPreviewViewHolder holder, int position) {
        bindPreviewHolder(holder, position);
    }

    /**
     * Layout ids containing "custom_layout_" go to bindCustomLayout. Every other cell goes to
     * bindDefaultHolder, including the "more" cell, whose position has no item.
     */
    public void bindPreviewHolder(@NonNull LayoutPreviewViewHolder holder, int position) {
        if (previewItems != null && previewItems.get(position) != null
                && previewItems.get(position).layoutInfo.getId().contains("custom_layout_")) {
            bindCustomLayout(holder, position);
        } else {
            bindDefaultHolder(holder, position);
        }
    }

    /**
     * The premium tag is always visible here and the more button is always hidden.
     */
    private void bindCustomLayout(@NonNull LayoutPreviewViewHolder holder, int position) {
        ImageView imageView = holder.getPlaceholderView();
        View layout = holder.getPremiumTagView();
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }

        View buttonLayout = holder.getPreviewItem();
        buttonLayout.setVisibility(View.VISIBLE);
        holder.getMoreButton().setVisibility(View.GONE);
        PreviewItem item = previewItems.get(position);
        // Records which item this view now shows, so that a download finishing later can check it
        // before attaching a click.
        boundItems.put(buttonLayout, item);
        GridItemInfo itemInfo = item != null ? item.layoutInfo : null;
        GridInfo gridInfo = itemInfo != null ? itemInfo.getGridInfo() : null;
        CloudLayoutData cloudLayoutData = CloudLayoutData.fromGridItemInfo(itemInfo);
        MaterialLayoutInfo materialLayoutInfo = new MaterialLayoutInfo(cloudLayoutData.getLayoutData());
        Map<Integer, Bitmap> innerBitmaps = bitmapCache;
        // A cached composite is shown only once the layout files are downloaded; otherwise the
        // cell falls back to the GridInfo preview URL.
        if (imageView != null && gridInfo != null) {
            Bitmap bitmap = innerBitmaps.get(position);
            if (LayoutResourceManager.getSharedInstance().isIdDownloaded(cloudLayoutData.getId())
                    && bitmap != null && !bitmap.isRecycled()) {
                com.bumptech.glide.e_2.b(this.context)
                        .a(innerBitmaps.get(position))
                        .b(true)
                        .a(j.b)
                        .d(DensityUtils.dpToPx(context, 125f), DensityUtils.dpToPx(context, 125f))
                        .b(new ColorDrawable(context.getResources().getColor(R.color.transparent)))
                        .n()
                        .a(imageView);
            } else {
                com.bumptech.glide.e_2.b(this.context)
                        .a(gridInfo.getPreviewUrl())
                        .a(j.d)
                        .d(DensityUtils.dpToPx(context, 125f), DensityUtils.dpToPx(context, 125f))
                        .b(new ColorDrawable(context.getResources().getColor(R.color.transparent)))
                        .n()
                        .a(imageView);
            }
        }
        // Until the files exist the cell has no click listener, so a recycled view's old listener
        // cannot select a layout that cannot be built yet.
        if (!LayoutResourceManager.getSharedInstance().isIdDownloaded(cloudLayoutData.getId())) {

            buttonLayout.setOnClickListener(null);
            // download layout
            String layoutPath = LayoutResourceManager.getSharedInstance().getLayoutDirectoryFor(materialLayoutInfo);
            File layoutFile = new File(layoutPath);
            // The download target sits in the same parent directory as the layout directory, under
            // the name StoragePaths.getDownloadName gives for layoutPath.
            String destPath = layoutFile.getParent() + File.separator + StoragePaths.getDownloadName(layoutPath);

            // The progress and result callbacks do nothing. Only the third callback acts: it
            // renders the thumbnail and may attach the click listener.
            LayoutDownloader.INSTANCE.download(cloudLayoutData, destPath, layoutPath,
                    (s, p) -> LayoutPreviewAdapter.onProgress(s, p),
                    (r) -> LayoutPreviewAdapter.onResult(r),
                    (e) -> onThumbnailLoaded(innerBitmaps, position, materialLayoutInfo, buttonLayout, item, e));
        } else {
            // The layout is already present, so the render (skipped if a valid composite is
            // cached) and the click listener follow at once.
            loadThumbnailAsync(DensityUtils.dpToPx(context, 125f), DensityUtils.dpToPx(context, 125f),
                    innerBitmaps, position, materialLayoutInfo, bitmaps.size());
            setItemClickListener(buttonLayout, item);
        }

        // The impression log is sent once per PreviewItem. updateData creates fresh items, so each
        // new data set logs again.
        if (!item.isReported()) {
            item.setReported(true);

            MaterialLog materialLog =
                    new MaterialLog(7, 1, 32, item.getLayoutInfo().getId(),
                            GridRankUtils.Resolver.getGridItemRank(item.getLayoutInfo()), item.isNew() ? 2 : 5, "");
            materialLog.submit();

            // The premium-plan log is sent only for new items, and only when ImageContainer holds
            // no preview layout list.
            if (item.isNew) {
                GridItemInfo layoutInfo = item.getLayoutInfo();
                if (layoutInfo != null && ImageContainer.getInstance().getPreviewLayoutList() == null) {
                    PremiumPlanLog.logOperationDefault((byte) 1, (byte) 44, item.getLayoutInfo().getId(), (byte) 7,
                            AppChannelUtils.getChannel());
                }
            }
        }
    }

    /**
     * Runs when the download callback fires and renders with the bitmap count at that moment. The
     * identity check against boundItems stops a recycled view that now shows another item from
     * getting this item's click.
     */
    private void onThumbnailLoaded(Map<Integer, Bitmap> innerBitmaps, int position, MaterialLayoutInfo materialLayoutInfo, View buttonLayout, PreviewItem item, LayoutDownloader.DownloadResult e) {
        loadThumbnailAsync(DensityUtils.dpToPx(context, 125f), DensityUtils.dpToPx(context, 125f),
                innerBitmaps, position, materialLayoutInfo, bitmaps.size());
        if (boundItems.get(buttonLayout) == item) {
            setItemClickListener(buttonLayout, item);
        }
    }

    private void setItemClickListener(View buttonLayout, PreviewItem item) {
        buttonLayout.setOnClickListener(view -> dispatchLayoutClick(item, view));
    }

    /**
     * The item's isNew() value is passed as the listener's second argument.
     */
    private void dispatchLayoutClick(PreviewItem item, View view) {
        if (listener != null && item != null) {
            listener.onLayoutSelected(item.getLayoutInfo(), item.isNew());
        }
    }

    /**
     * Does nothing when a valid bitmap is cached for the position. Otherwise it queues a render,
     * and the completion refreshes the cell only if a bitmap was stored. The rebind then finds the
     * cache filled, so the refresh does not loop.
     */
    private void loadThumbnailAsync(int width, int height, Map<Integer, Bitmap> innerBitmaps, int position, MaterialLayoutInfo materialLayoutInfo, int size) {

        Bitmap layoutThumb = innerBitmaps.get(position);
        if (layoutThumb == null || layoutThumb.isRecycled()) {
            // Uses the same lock as updateData, so adding to disposables cannot interleave with
            // its dispose-and-clear.
            synchronized (LayoutPreviewAdapter.this) {
                disposables.add(
                        io.a.b_2.a((io.a.e_2) emitter -> {
                            LayoutPreviewAdapter.this.renderThumbnail(materialLayoutInfo, width, height, size, innerBitmaps, position, emitter);
                        })
                        .b(io.a.h.a_2.b())
                        .a(io.a.a.b.a_2.a())
                        .b(() -> {
                            if (innerBitmaps.get(position) != null) {
                                LayoutPreviewAdapter.this.refreshItemAfterRender(position);
                            }
                        }));
            }
        }
    }

    /**
     * Loads the custom grid definitions from the layout directory and composes the selected
     * bitmaps into the first one. The result is kept only if the bitmap count still equals size,
     * which was captured when the task was queued. For example, a task queued with 3 photos is
     * dropped if the user now has 4.
     */
    private void renderThumbnail(MaterialLayoutInfo materialLayoutInfo, int width, int height, int size, Map
            innerBitmaps, int position, io.a.c_2 emitter) throws Exception {

        Bitmap stitchBitmap = null;
        String thumbPath = LayoutResourceManager.getSharedInstance()
                .getLayoutDirectoryFor(materialLayoutInfo);
        ArrayList<CustomGridLayout> layouts = CustomGridLayoutLoader.loadCustomGridLayout(this.context,
                thumbPath);
        if (layouts != null && layouts.size() > 0) {
            stitchBitmap = thumbnailRenderer.composeGrid(width, height, bitmaps, layouts.get(0));

            // only keep the thumbnail if the selected images did not change meanwhile
            if (stitchBitmap != null && bitmaps.size() == size) {
                innerBitmaps.put(position, stitchBitmap);
            }
        }
        // The task completes even when nothing was rendered. The refresh is then skipped and the
        // cell keeps the preview URL.
        emitter.a();
    }

    private void refreshItemAfterRender(int position) throws Exception {
        notifyItemChanged(position);
    }

    private static void onProgress(long bytesRead, long totalBytes) {
        // noop
    }

    private static void onResult(LayoutDownloader.DownloadError result) {
        // noop
    }

    /**
     * The cached composite is shown if valid. Otherwise a drawable placeholder is shown and a full
     * render is queued. Then the cell is configured as the "more" button, a layout item, or
     * hidden.
     */
    private void bindDefaultHolder(@NonNull LayoutPreviewViewHolder holder, int position) {
        ImageView imageView = holder.getPlaceholderView();
        View buttonLayout = holder.getPreviewItem();
        View premiumTag = holder.getPremiumTagView();
        View moreButton = holder.getMoreButton();
        PreviewItem previewItem = previewItems.get(position);
        // The selected photo count, passed to the impression tracker for new items.
        int size = bitmaps.size();
        Map<Integer, Bitmap> innerBitmaps = bitmapCache;
        if (imageView != null && buttonLayout != null) {
            boundItems.put(buttonLayout, previewItem);

            Bitmap bitmap = innerBitmaps.get(position);
            if (bitmap == null || bitmap.isRecycled()) {
                // A null item, such as the "more" cell, gets no image work.
                if (previewItem != null) {
                    // preview thumb: resource drawable://
                    String uri = previewItem.getLayoutInfo().getPreviewUri();
                    int bgResId = 0;
                    if (!TextUtils.isEmpty(uri) && uri.startsWith("drawable://")) {
                        bgResId = context
                                .getResources()
                                .getIdentifier(uri.replace("drawable://", ""),
                                        "drawable", context.getPackageName());
                    }
                    if (bgResId != 0) {
                        com.bumptech.glide.e_2.b(this.context)
                                .a(context.getResources().getDrawable(bgResId))
                                .a(j.d)
                                .d(DensityUtils.dpToPx(context, 125f), DensityUtils.dpToPx(context, 125f))
                                .b(new ColorDrawable(context.getResources().getColor(R.color.transparent)))
                                .n()
                                .a(imageView);
                    }

                    // big thumb: from source image
                    synchronized (LayoutPreviewAdapter.this) {
                        // Unlike loadThumbnailAsync, this queues a render on every bind that finds
                        // no valid cached bitmap. The completion refreshes the cell only when one
                        // was stored.
                        disposables.add(
                                io.a.b_2.a((io.a.e_2) emitter -> {
                                    this.renderLayoutBitmap(previewItem, position, uri, innerBitmaps, emitter);
                                })
                        .b(io.a.h.a_2.b())
                        .a(io.a.a.b.a_2.a())
                        .b(() -> {
                            if (innerBitmaps.get(position) != null) {
                                LayoutPreviewAdapter.this.refreshItemAt(position);
                            }
                        }));
                    }

                }
            } else {
                com.bumptech.glide.e_2.b(this.context)
                        .a(bitmap)
                        .b(true)
                        .a(j.b)
                        .d(DensityUtils.dpToPx(context, 125f), DensityUtils.dpToPx(context, 125f))
                        .b(new ColorDrawable(context.getResources().getColor(R.color.transparent)))
                        .n()
                        .a(imageView);
            }
            // Positions at or past the item count exist only when hasMore adds the extra cell,
            // which becomes the "more" button.
            if (position >= previewItems.size()) {
                buttonLayout.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                moreButton.setOnClickListener(this::onMoreClicked);
                if (!moreReported) {
                    moreReported = true;
                    PremiumPlanLog.logOperationDefault((byte) 1, (byte) 47, "", (byte) 7, AppChannelUtils.getChannel());
                }

            } else {

                if (previewItem != null) {
                    // New items are counted by the tracker with the photo count and the layout's
                    // index, and they show the premium tag.
                    if (previewItem.isNew()) {
                        tracker.recordPremiumShown(size,
                                previewItem.getIndex());
                        premiumTag.setVisibility(View.VISIBLE);
                    } else {
                        premiumTag.setVisibility(View.GONE);
                    }

                    // The listener is replaced on every bind, so a recycled view always selects
                    // the item it currently shows.
                    buttonLayout.setOnClickListener(view -> onLayoutClicked(previewItem, view));
                    moreButton.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);

                    // The one-time logs match those in bindCustomLayout and share the same
                    // reported flag.
                    if (!previewItem.isReported()) {
                        previewItem.setReported(true);

                        MaterialLog materialLog =
                                new MaterialLog(7, 1, 32, previewItem.getLayoutInfo().getId(),
                                        GridRankUtils.Resolver.getGridItemRank(previewItem.getLayoutInfo()),
                                        previewItem.isNew() ? 2 : 5, "");
                        materialLog.submit();

                        if (previewItem.isNew) {
                            GridItemInfo layoutInfo = previewItem.getLayoutInfo();
                            if (layoutInfo != null && ImageContainer.getInstance().getPreviewLayoutList() == null) {
                                PremiumPlanLog.logOperationDefault((byte) 1, (byte) 44, previewItem.getLayoutInfo().getId(),
                                        (byte) 7, AppChannelUtils.getChannel());
                            }
                        }
                    }

                } else {
                    buttonLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds one GridImage per TemplateParams and gives slot i the i-th selected bitmap when there
     * is one. It then renders at the adapter's width and height. Nothing is stored unless the slot
     * count equals the bitmap count; for example, 2 photos with 3 slots leave the placeholder in
     * place. The default single layout stores the source bitmap itself instead of the composite.
     */
    private void renderLayoutBitmap(PreviewItem previewItem, int position, String uri, Map<Integer, Bitmap> innerBitmaps, io.a.c_2 emitter) throws Exception {

        Bitmap layoutBitmap = null;
        ArrayList<GridImage> images = new ArrayList<>();
        // Besides returning the slots, this may set the item's layoutIds, which renderLayout reads
        // below.
        List<TemplateParams> configList = loadLayoutConfigs(this.context, previewItem.layoutInfo, position, previewItem);
        if (configList != null) {
            for (int index = 0; index < configList.size(); index++) {
                TemplateParams params = configList.get(index);
                GridImage image = new GridImage();
                GridShape shape = image.gridConfig;
                // Reuses an existing gridConfig when GridImage provides one, and creates a
                // GridShape only when it is null.
                shape = shape == null ? new GridShape() : shape;
                image.gridConfig = shape;
                BitmapPool.getInstance().applyParams(shape, params);
                if (bitmaps.size() > index) {
                    image.bitmap = bitmaps.get(index);
                }
                images.add(image);
            }
        }

        layoutBitmap = renderer.renderLayout(width, height, images, previewItem.getLayoutIds());
        if (layoutBitmap != null && bitmaps.size() == images.size()) {
            if (isDefaultSingleLayout(uri)
                    && images.size() > 0) {
                innerBitmaps.put(position, images.get(0).bitmap);
            } else {
                innerBitmaps.put(position, layoutBitmap);
            }
        }
        emitter.a();
    }

    private void refreshItemAt(int position) throws Exception {
        notifyItemChanged(position);
    }

    /**
     * A null layout tells the listener that the "more" cell was chosen.
     */
    private void onMoreClicked(View view) {
        if (listener != null) {
            listener.onLayoutSelected(null, false);
        }
    }

    private void onLayoutClicked(PreviewItem previewItem, View view) {
        if (listener != null) {
            listener.onLayoutSelected(previewItem.getLayoutInfo(), previewItem.isNew());
        }
    }

    // single-image layout "g1_1" shows the source image itself unless single mode is 2
    private boolean isDefaultSingleLayout(String uri) {
        SharedPreferences spf = context.getSharedPreferences("state_single", Context.MODE_PRIVATE);
        if (spf != null) {
            boolean forceShowDefaultLayout = spf.getInt("single_mode", 1) != 2;
            return forceShowDefaultLayout
                    && "drawable://g1_1".equals(uri);

        }
        return false;
    }

    @Override
    public int getItemCount() {
        return hasMore ? previewItems.size() + 1 : previewItems.size();
    }

    /**
     * Runs under the adapter's lock. It cancels all downloads and render tasks from the previous
     * selection, resets the cache, and builds the new layout list. It then prepares items in a
     * task whose completion applies them and finally completes emitter, if one was given.
     */
    public void updateData(final Context context, final ArrayList<Bitmap> bitmapList, int initialItemDisplayCount, int width, int height, final boolean isSingleMode, final io.a.c_2 emitter) {
        synchronized (this) {
            LayoutDownloader.INSTANCE.cancelAll();
            for (io.a.b.b_2 disposable : disposables) {
                disposable.dispose();
            }
            disposables.clear();

            this.width = width;
            this.height = height;
            bitmapCache.clear();
            // A fresh map, so tasks still holding the old one cannot fill cells of the new
            // selection.
            bitmapCache = new ConcurrentHashMap<>();
            bitmaps = bitmapList;

            final SparseArray<PreviewItem> items = new SparseArray<>();
            final WeakReference<LayoutPreviewAdapter> adapterRef = new WeakReference<>(this);
            boolean hasMore = true;
            GridItemGroup gridResult = null;
            // Group 1 is used in single mode and 0 otherwise, each for the current photo count.
            if (isSingleMode) {
                gridResult = GridItemRepository.getGridGroup(1,
                        bitmaps.size());
            } else {
                gridResult = GridItemRepository.getGridGroup(0,
                        bitmaps.size());
            }
            List<GridItemInfo> premiumItems = filterFreeValueItems(new ArrayList<>(gridResult.getItems()));
            List<GridItemInfo> finalList = null;
            HashMap<Integer, ArrayList<GridItemInfo>> previewLayoutList = ImageContainer.getInstance()
                    .getPreviewLayoutList();
            // When ImageContainer holds a preview list, it replaces the computed order. Its entry
            // for the photo count is used, or an empty list if there is none.
            if (previewLayoutList != null) {
                finalList = previewLayoutList.get(bitmaps.size());
                if (finalList == null) {
                    finalList = new ArrayList<>();
                }
            } else {
                finalList = buildLayoutList(gridResult.getItems(),
                        premiumItems,
                        !isSingleMode ? layoutsBySize.get(bitmaps.size()) : null,
                        initialItemDisplayCount, bitmaps.size(), isSingleMode);
            }
            // With initialItemDisplayCount 12, a list of 8 shows no "more" cell, while a list of
            // 15 shows 12 items and a "more" cell.
            if (finalList.size() < initialItemDisplayCount) {
                hasMore = false;
            }
            if (loadDisposable != null && !loadDisposable.isDisposed()) {
                loadDisposable.dispose();
            }

            final List<GridItemInfo> dataSet = finalList;
            final boolean hasMoreResult = hasMore;
            loadDisposable = io.a.b_2.a((io.a.e_2) prepEmitter -> {
                prepareItems(initialItemDisplayCount, dataSet, items, prepEmitter);
            })
            .b(io.a.h.a_2.b())
            .a(io.a.a.b.a_2.a())
            .a(() -> applyItems(hasMoreResult, items, adapterRef, emitter), Throwable::printStackTrace);
        }
    }

    /**
     * Converts at most initialItemDisplayCount entries and returns early once the task is
     * disposed. Pinned items are always marked new; other items are new when their value type is
     * free-value. An index is recorded only for new items.
     */
    private void prepareItems(int initialItemDisplayCount, List<GridItemInfo> dataSet, SparseArray<PreviewItem> items, io.a.c_2 task) throws Exception {
        for (int i = 0; i < initialItemDisplayCount; i++) {
            if (dataSet.size() > i) {
                if (task.isDisposed()) {
                    return;
                }
                GridItemInfo layoutInfo = dataSet.get(i);
                PreviewItem item = new PreviewItem();
                if (!layoutInfo.isPinned()) {
                    item.setNew(ResourceLockUtils.isFreeValueType(layoutInfo.getValueType()));
                    if (item.isNew()) {
                        item.setIndex(layoutInfo.getIndex());
                    }
                    item.setLayoutInfo(layoutInfo);
                    item.setPinned(false);
                } else {
                    // pinned item
                    item.setNew(true);
                    item.setLayoutInfo(layoutInfo);
                    item.setPinned(true);
                }
                items.put(i, item);
            }
        }
        task.a();
    }

    /**
     * Installs the prepared items and the hasMore flag together, then refreshes the whole list.
     */
    private void applyItems(boolean hasMoreResult, SparseArray<PreviewItem> items, WeakReference<LayoutPreviewAdapter> adapterRef, io.a.c_2 emitter) throws Exception {
        hasMore = hasMoreResult;
        previewItems.clear();
        previewItems = items;
        adapterRef.get().notifyDataSetChanged();

        if (emitter != null) {
            emitter.a();
        }
    }

    /**
     * Merges bundled and cloud layouts by id, so a cloud layout replaces a bundled one with the
     * same id. Order: the last-used layout (outside single mode, and free-value ones only for
     * premium users), then LayoutOrderManager's ordered ids. If fewer than 20 are found, the
     * bundled default order follows. Removing each id after use prevents duplicates, and ids in no
     * order list are dropped. For example, last-used L5 (not free-value) with order [L1, L5, L2]
     * gives [L5, L1, L2].
     */
    private List<GridItemInfo> buildLayoutList(ArrayList<GridItemInfo> bundledList, List<GridItemInfo> localList,
                                               List<GridItemInfo> cloudList, int displayCount, int size, boolean isSingleMode) {
        List<GridItemInfo> items = new ArrayList<>();

        Map<String, GridItemInfo> layoutMap = new HashMap<>();
        if (bundledList != null) {
            for (GridItemInfo bundled : bundledList) {
                layoutMap.put(bundled.getId(), bundled);
            }
        }
        if (cloudList != null) {
            for (GridItemInfo bundled : cloudList) {
                layoutMap.put(bundled.getId(), bundled);
            }
        }

        String lastUsedId = AppPreferences.getInstance().getLastLayoutId(size);
        if (layoutMap.containsKey(lastUsedId) && !isSingleMode) {
            GridItemInfo layoutInfo = layoutMap.get(lastUsedId);
            if (layoutInfo != null) {
                boolean isFreeValue =
                        ResourceLockUtils.isFreeValueType(layoutInfo.getValueType());
                if (isFreeValue) {
                    if (IabUtils.isPremiumUser()) {
                        items.add(layoutInfo);
                        layoutMap.remove(lastUsedId);
                    }
                } else {
                    items.add(layoutInfo);
                    layoutMap.remove(lastUsedId);
                }
            }
        }

        for (String id : LayoutOrderManager.instance.getOrderedIds(isSingleMode ? 1 : 0, size)) {
            if (!TextUtils.isEmpty(id) && layoutMap.containsKey(id)) {
                GridItemInfo layoutInfo = layoutMap.get(id);
                if (layoutInfo != null) {
                    items.add(layoutInfo);
                    layoutMap.remove(id);
                }
            }
        }

        // The threshold is checked once before the fallback loop, so the fallback can take the
        // list past 20.
        if (items.size() < 20) {
            // build default order list
            for (String id : LayoutOrderManager.instance
                    .getBundledOrderedIds(isSingleMode ? 1 : 0, size)) {
                if (!TextUtils.isEmpty(id) && layoutMap.containsKey(id)) {
                    GridItemInfo layoutInfo = layoutMap.get(id);
                    if (layoutInfo != null) {
                        items.add(layoutInfo);
                        layoutMap.remove(id);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Shape layouts get a template: BASIC_SHAPE without GridInfo, PACK_SHAPE with GridInfo from
     * the repository. Without a template or its layouts, the method falls back to BitmapPool's
     * config list, and on an exception it logs and returns the empty list. Otherwise each label
     * list becomes one TemplateParams, and the template's layoutIds are stored on the item.
     */
    private List<TemplateParams> loadLayoutConfigs(Context context, GridItemInfo layoutInfo, int position, PreviewItem item) {
        List<TemplateParams> params = new ArrayList<>();
        GridTemplate gridTemplate = null;
        if (layoutInfo.getType() == GridType.BASIC_SHAPE.getValue()) {
            gridTemplate = PhotoGridActivityHelperKt.buildShapeGridTemplate(context, layoutInfo, null);
        } else if (layoutInfo.getType() == GridType.PACK_SHAPE.getValue()) {
            GridInfo gridInfo = GridItemRepository
                    .getGridInfo(layoutInfo);
            gridTemplate = PhotoGridActivityHelperKt.buildShapeGridTemplate(context, layoutInfo, gridInfo);
        }

        if (gridTemplate == null || gridTemplate.getLayouts() == null) {
            try {
                params = BitmapPool.getInstance().loadConfigList(context, layoutInfo);
            } catch (Exception ex) {
                AppLog.verbose("getUtilsConfigList with e:" + ex);
            }
        } else {
            List<List<String>> layout = gridTemplate.getLayouts();
            List<String> layouIds = gridTemplate.layoutIds;
            for (List<String> labels : layout) {
                TemplateParams templateParams = new TemplateParams();
                templateParams.setLabels(labels);
                params.add(templateParams);
            }
            if (item != null) {
                item.setLayoutIds(layouIds);
            }
        }
        return params;
    }

    /**
     * Keeps only free-value items, in their original order.
     */
    private List<GridItemInfo> filterFreeValueItems(ArrayList<GridItemInfo> layoutList) {
        List<GridItemInfo> source = new ArrayList<>();
        for (GridItemInfo gridItemInfo :
                layoutList) {
            if (ResourceLockUtils.isFreeValueType(gridItemInfo.getValueType())) {
                source.add(gridItemInfo);
            }
        }
        return source;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    /**
     * Receives null for the "more" cell.
     */
    public interface SelectionListener {
        void onLayoutSelected(GridItemInfo gridItemInfo, boolean isPinned);
    }

    /**
     * Mutable per-cell state. reported guards the one-time logs, and index stays -1 unless
     * prepareItems sets it for a new item.
     */
    private class PreviewItem {
        private List<String> layoutIds;
        private GridItemInfo layoutInfo;
        private boolean isNew;
        private int index = -1;
        private boolean reported = false;
        private boolean pinned = false;

        public PreviewItem() {
        }

        public List<String> getLayoutIds() {
            return layoutIds;
        }

        public void setLayoutIds(List<String> layoutIds) {
            this.layoutIds = layoutIds;
        }

        public GridItemInfo getLayoutInfo() {
            return layoutInfo;
        }

        public void setLayoutInfo(GridItemInfo layoutInfo) {
            this.layoutInfo = layoutInfo;
        }

        public boolean isNew() {
            return isNew;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setReported(boolean reported) {
            this.reported = reported;
        }

        public boolean isReported() {
            return reported;
        }

        public void setPinned(boolean pinned) {
            this.pinned = pinned;
        }
    }
}
