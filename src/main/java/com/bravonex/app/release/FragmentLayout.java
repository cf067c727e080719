/*
 * Shows the editor's layout picker: two interleaved rows of layout thumbnails in a horizontal
 * scroll view, plus a template tab that downloads and applies grid templates. onAttach reads the
 * image count from the host EditorActivity, onCreate loads the bundled grid list through
 * reloadGridItems and registers the LiveData observers, and onCreateView builds the thumbnails
 * through populatePanels; observers rebuild the rows whenever purchase state, grid sources,
 * material lists or the layout package change. A click passes a premium check, then either applies
 * the layout directly on the activity or, for material layouts, downloads it and posts a load
 * event through the shared LayoutEventViewModel. lastSelectedPackage, viewMap, downloadingItems
 * and pendingPurchases hold the selection and download state that these paths share.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.FontListManager;
import com.bravonex.app.common.AppChannelUtils;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.common.GridItemRepository;
import com.bravonex.app.common.LayoutCells;
import com.bravonex.app.common.LayoutResult;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.grids.GridItemList;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.iab.IabPurchaseState;
import com.bravonex.app.infoc.gridplus.GridSaveInfo;
import com.bravonex.app.release.draft.Draft;
import com.bravonex.app.release.draft.cat.Background;
import com.bravonex.app.release.draft.cat.Blur;
import com.bravonex.app.release.draft.cat.Border;
import com.bravonex.app.release.draft.cat.Doodle;
import com.bravonex.app.release.draft.cat.Layouts;
import com.bravonex.app.release.draft.cat.Ratio;
import com.bravonex.app.release.editpagetemplate.adapter.TemplateAdapter;
import com.bravonex.app.release.editpagetemplate.model.LayoutTemplateViewModel;
import com.bravonex.app.release.editpagetemplate.model.TemplateData;
import com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo;
import com.bravonex.app.release.gridtemplate.model.GridTemplate;
import com.bravonex.app.release.gridtemplate.ui.GridTemplateDownloadFragment;
import com.bravonex.app.release.gridtemplate.ui.GridTemplateViewModel;
import com.bravonex.app.release.layoutpreview.LayoutOrderManager;
import com.bravonex.app.release.layoutstate.LayoutEventViewModel;
import com.bravonex.app.release.layoutstate.event.LayoutEvent;
import com.bravonex.app.release.model.LayoutItem;
import com.bravonex.app.release.model.MaterialLayoutInfo;
import com.bravonex.app.release.model.MoreLayoutViewModel;
import com.bravonex.app.resources.layout.LayoutResourceManager;
import com.bravonex.baselib.common.CommonBaseFragmentEx;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.LayoutIdStore;
import com.bravonex.baselib.iab.IabStateHolder;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.resources.PackGridResourceInfo;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.RemoteConfig;
import com.bravonex.baselib.util.SetWrapper;
import com.bravonex.baselib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Triple;

public class FragmentLayout extends CommonBaseFragmentEx {

    /**
     * Stays -1 until reloadGridItems runs, which sets it to 1 for video-grid or batch mode and 0
     * otherwise; populatePanels passes it to LayoutOrderManager to pick the thumbnail order.
     */
    private int gridMode = -1;

    private boolean featureFlag = false;

    /**
     * Shown or hidden together by showMoreButton; both are hidden in video-grid and batch modes.
     */
    private View moreLayout;
    private View horizontalLine;

    /**
     * Scroll container that scrollItemIntoView moves so a tapped or newly selected thumbnail stays
     * clear of the edges.
     */
    private HorizontalScrollView rightPanelScroll;

    /**
     * Number of bundled grid items in mDownloadItemList; populatePanels forces it to 0 when there
     * are 17 or more images and no thumbnails are built.
     */
    private int itemCount;

    /**
     * Set in onAttach: batch processing counts as one image, otherwise it is the number of
     * selected images. It stays 0 when the activity has no selection, and reloadGridItems then
     * pops the back stack instead of loading layouts.
     */
    private int imageCount;

    /**
     * thumbSize is 54dp converted to pixels and is the side of every thumbnail; scrollItemIntoView
     * also uses it as the minimum gap to keep between a selected thumbnail and the visible edges.
     */
    private int thumbSize;
    private int screenWidth;

    /**
     * Cleared and refilled on every populatePanels pass, in the order the thumbnails are added.
     */
    private ArrayList<View> gridThumbViews = new ArrayList<>();

    /**
     * Holds only the bundled GridItemInfo entries added by populatePanels, not the material items.
     */
    private ArrayList<GridItemInfo> gridInfos = new ArrayList<GridItemInfo>();

    /**
     * Id of the highlighted thumbnail. It holds a grid item id, a material product_id or a
     * template display name, depending on what was applied last. Click handlers compare against it
     * so that tapping the current layout again does nothing.
     */
    private String lastSelectedPackage = "";

    private String currentGridId = null;

    /**
     * Custom material layouts delivered by MoreLayoutViewModel; null until the list loads, in
     * which case populatePanels shows only bundled items.
     */
    private ArrayList<LayoutItem.ImageItem> mImageItems = null;

    /**
     * Maps a grid id or material product_id to its thumbnail view. populatePanels does not clear
     * it, so a re-added id replaces the older view. setItemSelected uses it as a fallback, and the
     * download observer uses it to rebind a view with fresh progress.
     */
    private HashMap<String, View> viewMap = new HashMap<>();

    /**
     * The two thumbnail rows; populatePanels fills them alternately by entry index.
     */
    private ViewGroup[] panels = new ViewGroup[2];

    /**
     * Ids of bundled layouts the user can access, shared with ImageContainer so that later
     * instances reuse the same list.
     */
    private SetWrapper<String> randomIndexList;

    private EditorActivity editorActivity;

    /**
     * Bundled grid items for the current mode and image count; may be null when the repository has
     * none, which makes reloadGridItems remove the fragment.
     */
    private GridItemList mDownloadItemList;

    private MoreLayoutViewModel materialViewModel = null;

    private LayoutEventViewModel editViewModel = null;

    private LayoutTemplateViewModel templateViewModel = null;

    private View basicLayoutRoot;
    private RecyclerView templateLayoutRecyclerView;
    private View recyclerViewRoot;
    private TemplateAdapter templateAdapter;
    private TextView layoutTab;
    private TextView templateTab;
    private View tabRoot;
    private IabPurchaseState iabState;

    /**
     * pendingTemplateId and requestId are set together when a template is tapped; the
     * template-result observer only acts on a result whose first value equals requestId.
     */
    private long pendingTemplateId;
    private String requestId;
    private GridTemplateViewModel gridTemplateViewModel;
    private ViewGroup panel1;
    private ViewGroup panel2;
    private View panelView;
    private View layoutTrialCheck;
    private View layoutTrialCancel;
    /**
     * JSON snapshot of the editor state taken in onViewCreated; restorePendingPackage falls back
     * to it when no package is pending.
     */
    private String draftJson;
    /**
     * Package to reload when the layout trial is cancelled. onCreate sets it to the current
     * package, or to restoredPackage when one was given.
     */
    private String pendingPackage = "";
    private GridItemInfo pendingGridItem;
    /**
     * container and rootView are kept from onCreateView so that refreshPanels can rebuild the rows
     * later; refreshPanels assumes onCreateView has already stored them.
     */
    private ViewGroup container;
    private View rootView;

    @Override
    public void onAttach(Activity activity) {

        // The host must be an EditorActivity; the cast fails for any other activity. This must run
        // before onCreate, which reads imageCount and editorActivity.
        editorActivity = (EditorActivity) activity;
        if (editorActivity.selectedImages != null) {
            // Batch processing edits one image at a time, so the picker offers single-image
            // layouts, e.g. 5 selected images still give imageCount 1.
            if (ImageContainer.getInstance().isBatchProcessingMode()) {
                imageCount = 1;
            } else {
                imageCount = editorActivity.selectedImages.length;
            }
        }
        super.onAttach(activity);

    }

    /**
     * Layout package to restore when the layout trial is cancelled; consumed in onCreate.
     */
    public String restoredPackage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The material and template view models are scoped to this fragment. The grid-template and
        // layout-event models are scoped to the activity, so they are shared with
        // GridTemplateDownloadFragment and the editor.
        materialViewModel = ViewModelProviders.of(this).get(MoreLayoutViewModel.class);
        templateViewModel = ViewModelProviders.of(this).get(LayoutTemplateViewModel.class);
        gridTemplateViewModel = ViewModelProviders.of(editorActivity).get(GridTemplateViewModel.class);
        if (getActivity() != null) {
            editViewModel = ViewModelProviders.of(getActivity()).get(LayoutEventViewModel.class);
        }
        // Loads the grid list before the observers are registered, so observer callbacks that call
        // needsReload see an initialised list.
        reloadGridItems();
        observeViewModels();
        if (!ImageContainer.getInstance().isVideoGridMode()) {
            // Because && binds tighter than ||, the batch check only qualifies resMode 5. For
            // example, resMode 0 loads the material list even in batch mode, while resMode 5 in
            // batch mode does not.
            if (AppConfig.resMode == 20
                    || AppConfig.resMode == 0
                    || AppConfig.resMode == 5 && !ImageContainer.getInstance().isBatchProcessingMode()) {
                observeMaterialState();
            }
        }
        observeTemplates();
        observeDownloadProgress();
        observeGridTemplates();
        observeSelectionChanges();

        // Both fields start from the layout currently applied in ImageContainer.
        lastSelectedPackage = ImageContainer.getInstance().getLayoutPackageIndex();
        pendingPackage = ImageContainer.getInstance().getLayoutPackageIndex();
        if (!TextUtils.isEmpty(restoredPackage)) {
            pendingPackage = restoredPackage;
        }
        // Cleared after use so that a later onCreate on the same instance does not restore the
        // same package again.
        restoredPackage = "";
        AppLog.verbose("last_selected_package " + lastSelectedPackage);

        // Starts the font list download; the empty subscribe discards the result and any error
        // handling is left to downloadFromServerRx.
        FontListManager.INSTANCE.downloadFromServerRx()
                .subscribe();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true when no list has been loaded or currentGridId is unset; otherwise it asks
     * GridItemRepository whether currentGridId is still known.
     */
    private boolean needsReload() {
        if (mDownloadItemList == null) {
            return true;
        }

        if (currentGridId == null) {
            return true;
        }
        return !GridItemRepository.hasGridItem(currentGridId);
    }

    /**
     * Picks repository set 1 for video-grid or batch mode and set 0 otherwise, always for the
     * current imageCount, and records that choice in gridMode. With no images, or when the
     * repository returns no list, the fragment leaves instead of showing an empty picker.
     */
    private void reloadGridItems() {
        if (imageCount == 0) {
            popBackStackSafely();
            return;
        }

        if (ImageContainer.getInstance().isVideoGridMode()
                || ImageContainer.getInstance().isBatchProcessingMode()) {
            mDownloadItemList = GridItemRepository.getGridItems(1, imageCount);
            gridMode = 1;
        } else {
            mDownloadItemList = GridItemRepository.getGridItems(0, imageCount);
            gridMode = 0;
        }

        if (mDownloadItemList == null) {
            // Any exception from the removal transaction is swallowed so that the back-stack pop
            // still runs.
            try {
                getFragmentManager().beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
            }
            popBackStackSafely();
            return;
        }
        itemCount = mDownloadItemList.getCount();
    }

    private void popBackStackSafely() {
        // Skipped while the activity is finishing or detached; it pops the activity's platform
        // fragment manager, not the support manager.
        if (getActivity() != null && !getActivity().isFinishing()
                && getActivity().getFragmentManager() != null) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    private void observeViewModels() {
        // Reads the current purchase state synchronously so that isItemAvailable and the click
        // checks have a value before the first observer callback; it is null if the LiveData holds
        // no value yet.
        iabState = IabStateHolder.getState().getValue();
        IabStateHolder.getState().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                onIabStateChanged((IabPurchaseState) o);
            }

            // A purchase-state change can unlock items, so the state is stored first and the rows
            // are rebuilt only when needsReload reports a stale list.
            public void onIabStateChanged(IabPurchaseState state) {
                iabState = state;
                if (needsReload()) {
                    reloadGridItems();
                    refreshPanels();
                }
            }
        });

        GridItemRepository.getGridInfoLiveData().observe(this,
                (LayoutResult result) -> onGridSourceChanged(result));
    }

    /**
     * Same reload rule as the purchase-state observer, triggered whenever the repository publishes
     * new grid info.
     */
    private void onGridSourceChanged(LayoutResult result) {
        if (needsReload()) {
            reloadGridItems();
            refreshPanels();
        }
    }

    private void observeMaterialState() {
        // Requests the material list for the current image count before observing, so the LiveData
        // callback delivers this request's result.
        materialViewModel.loadLayoutList("", imageCount);
        materialViewModel.getLayoutListLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                onMaterialStateChanged((MoreLayoutViewModel.LayoutListState) o);
            }

            // Only LayoutListLoaded states are handled. Items are cached on every load, but the
            // rows are rebuilt only when the list is non-empty, so an empty result leaves the
            // existing rows as they are.
            public void onMaterialStateChanged(MoreLayoutViewModel.LayoutListState state) {
                if (state == null) {
                    return;
                }
                if (state instanceof MoreLayoutViewModel.LayoutListState.LayoutListLoaded) {
                    cacheMaterialItems((MoreLayoutViewModel.LayoutListState.LayoutListLoaded) state);
                    if (mImageItems != null && mImageItems.size() > 0) {
                        refreshPanels();
                    }
                }
            }
        });

    }

    private void cacheMaterialItems(MoreLayoutViewModel.LayoutListState.LayoutListLoaded state) {
        mImageItems = state.getCustomLayouts();
    }

    private void observeTemplates() {
        // Loads templates for the current image count; the observer runs once the fragment is
        // started, which is after onViewCreated has bound tabRoot and the recycler view.
        templateViewModel.getTemplateData(imageCount, false);
        templateViewModel.getTemplateLiveData().observe(this, new Observer() {

            @Override
            public void onChanged(Object o) {
                onTemplatesChanged((ArrayList<TemplateData>) o);
            }

            // With templates, the tab bar is shown and a new horizontal adapter replaces any
            // previous one. With none, the tab bar is hidden and the layout tab is forced, so the
            // user never stays on an empty template list.
            public void onTemplatesChanged(ArrayList<TemplateData> templates) {
                if (templates.size() > 0) {
                    tabRoot.setVisibility(View.VISIBLE);
                    templateAdapter = new TemplateAdapter(FragmentLayout.this, templates, templateSelectListener);
                    templateLayoutRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    templateLayoutRecyclerView.setAdapter(templateAdapter);
                } else {
                    tabRoot.setVisibility(View.GONE);
                    showLayoutTab();
                }
            }
        });
    }

    /**
     * Rebuilds both rows from scratch: bundled items in LayoutOrderManager order first, then
     * material items. It also rebinds the trial buttons. It does nothing while the activity is
     * missing or finishing, and it returns the same root view it was given.
     */
    private View populatePanels(View rootView, ViewGroup container) {
        if (editorActivity == null || editorActivity.isFinishing()) {
            return rootView;
        }
        gridThumbViews.clear();
        gridInfos.clear();
        panelView = null;

        LayoutInflater inflater = LayoutInflater.from(editorActivity);
        panel1 = (ViewGroup) rootView.findViewById(R.id.panel1);
        panel1.removeAllViews();
        panel2 = (ViewGroup) rootView.findViewById(R.id.panel2);
        panel2.removeAllViews();
        // panels aliases the two rows so that entries can be placed by index parity and
        // setItemSelected can search both.
        panels[0] = panel1;
        panels[1] = panel2;

        moreLayout = rootView.findViewById(R.id.moreLayout);
        horizontalLine = rootView.findViewById(R.id.horizontalLine);

        layoutTrialCheck = rootView.findViewById(com.elmevia.collagemaker.R.id.layoutTrialCheck);
        layoutTrialCancel = rootView.findViewById(com.elmevia.collagemaker.R.id.layoutTrialCancel);

        rightPanelScroll = (HorizontalScrollView) rootView.findViewById(R.id.cb_right_panel);
        // 54dp gives, for example, 162 px at a density of 3.0; this size is used for each
        // thumbnail and as the scroll margin.
        thumbSize = DensityUtils.dp2px(getContext(), 54.0F);
        screenWidth = DensityUtils.getScreenWidth(editorActivity.getApplicationContext());

        if (imageCount > 1 && !ImageContainer.getInstance().isVideoGridMode()) {
            showMoreButton();
        }

        // Thumbnails are built only for fewer than 17 images; at 17 or more both rows stay empty
        // and itemCount becomes 0.
        if (imageCount < 17) {
            randomIndexList = ImageContainer.getInstance().getRandomIndexList();
            loadRandomIndexList();

            showMoreButton();

            ArrayList<Object> entries = new ArrayList<>();

            // Only ids in the bundled order list are shown. If the list is empty, no bundled
            // thumbnails are added even when mDownloadItemList has items.
            List<String> selectionOrder = LayoutOrderManager.INSTANCE.getBundledOrderedIds(gridMode, imageCount);

            if (selectionOrder.size() > 0 && mDownloadItemList != null) {
                entries.addAll(LayoutOrderManager.INSTANCE.reorderGridItems(mDownloadItemList.getGridItems(), selectionOrder));
            }

            // Material items come after bundled ones and are skipped in video-grid mode or before
            // the material list loads.
            if ( !ImageContainer.getInstance().isVideoGridMode()
                    && mImageItems != null) {
                entries.addAll(mImageItems);
            }

            for (int index = 0; index < entries.size(); index++) {
                Object obj = entries.get(index);
                // Even indexes go to the first row and odd indexes to the second: entries 0,2,4
                // land in row one and 1,3,5 in row two, so the order reads column by column across
                // the strip.
                final int colIndex = index % 2;

                if (obj instanceof GridItemInfo) {

                    View itemView = inflater.inflate(R.layout.thumbnail_grid_layout_item, container, false);
                    GridItemInfo itemInfo = (GridItemInfo) obj;
                    // Each thumbnail is a thumbSize square with 10dp side margins.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    params.leftMargin = DensityUtils.dp2px(getContext(), 10.0F);
                    params.rightMargin = DensityUtils.dp2px(getContext(), 10.0F);
                    itemView.setLayoutParams(params);

                    bindGridItem(itemView, itemInfo);
                    itemView.setOnClickListener(gridItemClickListener);

                    panels[colIndex].addView(itemView);
                    gridThumbViews.add(itemView);
                    gridInfos.add(itemInfo);
                    // Grid items with an empty id are still shown but cannot be reached through
                    // viewMap.
                    if (!TextUtils.isEmpty(itemInfo.getId())) {
                        viewMap.put(itemInfo.getId(), itemView);
                    }
                } else if (obj instanceof LayoutItem.ImageItem) {
                    LayoutItem.ImageItem imageItem = (LayoutItem.ImageItem) obj;
                    View itemView = inflater.inflate(R.layout.thumbnail_grid_layout_item, container, false);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    params.leftMargin = DensityUtils.dp2px(getContext(), 10.0F);
                    params.rightMargin = DensityUtils.dp2px(getContext(), 10.0F);
                    itemView.setLayoutParams(params);

                    bindMaterialItem(itemView, imageItem);
                    itemView.setOnClickListener(materialClickListener);

                    panels[colIndex].addView(itemView);
                    gridThumbViews.add(itemView);
                    // Material views are keyed by product_id, which is also the value stored in
                    // lastSelectedPackage when a material is applied.
                    if (imageItem.getMaterialInfo() != null) {
                        viewMap.put(imageItem.getMaterialInfo().product_id, itemView);
                    }
                }
            }
        } else {
            itemCount = 0;
        }

        // Cancelling the trial restores the previous package or draft; confirming only ends the
        // trial and keeps the applied layout.
        layoutTrialCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restorePendingPackage();
            }
        });

        layoutTrialCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editorActivity.finishLayoutTrial(true);
            }
        });
        return rootView;
    }

    /**
     * A pending package takes priority over the draft; the draft is used only when no package is
     * pending. The trial is ended in every case, even when neither is available.
     */
    void restorePendingPackage() {
        if (!TextUtils.isEmpty(pendingPackage)) {
            editViewModel.postLoad(new LayoutEvent.LoadLocalLayout(pendingPackage, false, imageCount, true));
        } else if (!TextUtils.isEmpty(draftJson)) {
            editorActivity.restoreDraft(draftJson);
        }
        editorActivity.finishLayoutTrial(true);
    }

    /**
     * In video-grid or batch mode the button and its divider are hidden and no click listener is
     * set.
     */
    private void showMoreButton() {
        if (ImageContainer.getInstance().isVideoGridMode()
                || ImageContainer.getInstance().isBatchProcessingMode()) {
            moreLayout.setVisibility(View.GONE);
            horizontalLine.setVisibility(View.GONE);
        } else {
            moreLayout.setVisibility(View.VISIBLE);
            horizontalLine.setVisibility(View.VISIBLE);

            moreLayout.setOnClickListener(moreClickListener);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // populatePanels runs here, before onViewCreated, so it must not depend on the tab views
        // bound there.
        View rootView = inflater.inflate(R.layout.fragment_grid_layout, container, false);
        this.rootView = rootView;
        this.container = container;
        populatePanels(rootView, container);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        basicLayoutRoot = view.findViewById(R.id.basicLayoutRoot);
        templateLayoutRecyclerView = view.findViewById(R.id.templateLayoutRecyclerView);
        recyclerViewRoot = view.findViewById(R.id.recyclerViewRoot);
        layoutTab = view.findViewById(R.id.tvLayoutTab);
        templateTab = view.findViewById(R.id.tvTemplateTab);
        tabRoot =  view.findViewById(R.id.tabRoot);

        layoutTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLayoutTab();
            }
        });
        templateTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTemplateTab();
            }
        });
        // A remote config value of 1 opens the template tab by default; any other value opens the
        // layout tab.
        final boolean useTemplateTab = RemoteConfig.INSTANCE.getEditPageTemplateDefaultMode() == 1;
        if (useTemplateTab) {
            showTemplateTab();
        } else {
            showLayoutTab();
        }
        // The draft records the editor state as it was when the picker opened; it stays null when
        // the activity, photo view or images are missing.
        Draft draft = buildDraft();
        if (draft != null) {
            draftJson = draft.toJson();
        }
    }

    /**
     * The active tab is shown with the aqua text colour and the other tab with white.
     */
    private void showLayoutTab() {
        basicLayoutRoot.setVisibility(View.VISIBLE);
        recyclerViewRoot.setVisibility(View.GONE);
        layoutTab.setTextColor(getResources().getColor(R.color.pg_aqua_300));
        templateTab.setTextColor(getResources().getColor(R.color.pg_white));
    }

    private void showTemplateTab() {
        basicLayoutRoot.setVisibility(View.GONE);
        recyclerViewRoot.setVisibility(View.VISIBLE);
        layoutTab.setTextColor(getResources().getColor(R.color.pg_white));
        templateTab.setTextColor(getResources().getColor(R.color.pg_aqua_300));
    }

    /**
     * Rebuilds the rows in place using the root view and container saved by onCreateView.
     */
    private void refreshPanels() {
        populatePanels(rootView, container);
    }

    private void bindGridItem(View itemView, GridItemInfo itemInfo) {

        ImageView imageView = (ImageView) itemView.findViewById(R.id.bgthumb);
        try {
            int resId = 0;
            String drawableUrl = itemInfo.getThumbPath();
            if (!TextUtils.isEmpty(drawableUrl)
                    && drawableUrl.startsWith("drawable://")){
                String fileName = drawableUrl.replace("drawable://", "");
                // getIdentifier returns 0 when no drawable has that name, which sends the code to
                // the cell-drawing fallback.
                resId = getResources().getIdentifier(fileName,
                        "drawable",
                        getContext().getPackageName());
            }

            if (resId != 0) {
                imageView.setImageDrawable(editorActivity.getResources().getDrawable(resId));
            } else if (LayoutCells.get(itemInfo.getId()) != null) {
                // A layout without a thumbnail picture shows its cells.
                Bitmap thumb = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(thumb);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                for (float[] r : LayoutCells.get(itemInfo.getId())) {
                    // Cell values are percentages of the thumbnail, inset by 2 px on each side.
                    // For example, with thumbSize 162 and a cell {0,0,50,100}, the rectangle is
                    // left 2, top 2, right 79, bottom 160, leaving a 4 px gap between neighbouring
                    // cells.
                    canvas.drawRect(thumbSize * r[0] / 100 + 2, thumbSize * r[1] / 100 + 2,
                            thumbSize * (r[0] + r[2]) / 100 - 2, thumbSize * (r[1] + r[3]) / 100 - 2, paint);
                }
                imageView.setImageBitmap(thumb);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Only in-app-purchase items get badge handling; the badge shows only when the item is a
        // subscription resource.
        if (itemInfo != null
                && ResourceLockUtils.isIapResource(itemInfo.getResourceInfo())) {
            PackGridResourceInfo resourceInfo = new PackGridResourceInfo(GridItemRepository.resolve(itemInfo));
            ImageView premium = itemView.findViewById(R.id.premium2);
            if (ResourceLockUtils.isSubscriptionResource(resourceInfo)) {
                premium.setVisibility(View.VISIBLE);
                FragmentActivity activity = getActivity();
                if (activity instanceof EditorActivity) {
                    HashMap<String,Boolean> subscribeResources = ((EditorActivity)activity).getShownPremiumResources();
                    String productId = itemInfo.getId();
                    // The activity-wide map makes the premium-shown event log once per product id,
                    // however often the rows are rebuilt.
                    if (!subscribeResources.containsKey(productId)) {
                        subscribeResources.put(productId,true);
                        PremiumPlanLog.logOperationDefault((byte) 1,
                                getTrackingType(),
                                productId,
                                (byte) 7,
                                AppChannelUtils.getChannel());
                    }
                }
            } else {
                premium.setVisibility(View.GONE);
            }
        }

        if (itemInfo != null) {
            // The String id tag lets onGridItemClick read the id and lets setItemSelected find the
            // view with findViewWithTag.
            itemView.setTag(itemInfo.getId());
            // The selection marker is only switched on here; setItemSelected switches it off when
            // the selection moves.
            if (itemInfo.getId().equals(lastSelectedPackage)) {
                View selectedView = itemView.findViewById(R.id.gridselected);
                selectedView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindMaterialItem(View itemView, LayoutItem.ImageItem imageItem) {
        if (imageItem == null || imageItem.getMaterialInfo() == null) {
            return;
        }
        ImageView imageView = (ImageView) itemView.findViewById(R.id.bgthumb);

        try {
            String drawableUrl = imageItem.getMaterialInfo().getBannerUrl();
            if (!TextUtils.isEmpty(drawableUrl)) {
                if (drawableUrl.startsWith("drawable://")) {
                    String drawableName = drawableUrl.replace("drawable://", "");
                    int resId = this.getResources().getIdentifier(
                            drawableName, "drawable", this.getContext().getPackageName());
                    if (resId != 0) {
                        imageView.setImageDrawable(
                                this.editorActivity.getResources().getDrawable(resId));
                    }
                } else {
                    loadThumbnail(getContext(), imageView, drawableUrl, 0);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (ResourceLockUtils.isSubscriptionResource(imageItem.getMaterialInfo())) {
            ImageView premium = (ImageView)itemView.findViewById(R.id.premium2);
            if (ResourceLockUtils.isSubscriptionResource(imageItem.getMaterialInfo())) {
                premium.setVisibility(View.VISIBLE);

                FragmentActivity activity = getActivity();
                if (activity instanceof EditorActivity) {
                    HashMap<String,Boolean> subscribeResources = ((EditorActivity)activity).getShownPremiumResources();
                    if (imageItem.getMaterialInfo() != null) {
                        String productId = imageItem.getMaterialInfo().product_id;
                        if (!subscribeResources.containsKey(productId)) {
                            subscribeResources.put(productId,true);
                            PremiumPlanLog.logOperationDefault((byte) 1,
                                    getTrackingType(),
                                    productId,
                                    (byte) 7,
                                    AppChannelUtils.getChannel());
                        }
                    }
                }
            } else {
                premium.setVisibility(View.GONE);
            }
        }

        View downloadBar = itemView.findViewById(R.id.download_bar_main);
        if (downloadBar != null) {
            if (imageItem.isDownloading()) {
                downloadBar.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the bar's space, so the thumbnail does not
                // shift when a download starts.
                downloadBar.setVisibility(View.INVISIBLE);
            }

            ProgressBar progressBar = (ProgressBar) downloadBar.findViewById(R.id.progress_bar);
            if (progressBar != null) {
                progressBar.setProgress(imageItem.getProgress());
            }
        }

        // The tag is the ImageItem itself, not a String. findViewWithTag with an id never matches
        // it, which is why setItemSelected falls back to viewMap for material thumbnails.
        itemView.setTag(imageItem);
        if (imageItem.getMaterialInfo().product_id.equals(lastSelectedPackage)) {
            View selectedView = itemView.findViewById(R.id.gridselected);
            selectedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the URL as a bitmap through Glide, caching the transformed resource on disk,
     * center-cropping it to the view and skipping the fade-in; placeholder 0 means no placeholder
     * drawable.
     */
    public void loadThumbnail(Context context, ImageView view, String url,
                              int placeholder) {
        com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(url)
                .placeholder(placeholder)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .centerCrop()
                .dontAnimate()
                .into(view);
    }

    /**
     * Reuses the shared list when it is non-empty. Otherwise it builds a list of the ids of
     * accessible bundled items and stores it back in ImageContainer so that later picker instances
     * reuse it.
     */
    private void loadRandomIndexList() {
        if (mDownloadItemList == null) {
            return;
        }

        randomIndexList = ImageContainer.getInstance().getRandomIndexList();
        if (randomIndexList == null || randomIndexList.size() == 0) {
            randomIndexList = new SetWrapper<>();

            for (GridItemInfo item : mDownloadItemList) {
                if (isItemAvailable(item)) {
                    randomIndexList.add(item.getId());
                }
            }

            ImageContainer.getInstance().setRandomIndexList(randomIndexList);
        }
    }

    /**
     * Non-purchase items are always available. Purchase items are checked against the last seen
     * purchase state and the current pay info; a null item counts as unavailable.
     */
    private boolean isItemAvailable(GridItemInfo item) {
        if (item == null) {
            return false;
        }

        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPayInfo();
        if (ResourceLockUtils.isIapResource(item.getResourceInfo())) {
            PackGridResourceInfo resourceInfo = new PackGridResourceInfo(
                    GridItemRepository.resolve(item));
            return ResourceLockUtils.isAccessible(resourceInfo, iabState, payInfo);
        }

        return true;
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Taps are ignored while the editor is processing. The doodle view is hidden before
            // the more-layouts screen opens over the editor.
            if (editorActivity.isProcessing) {
                return;
            }

            if (editorActivity.getDoodleView() != null) {
                editorActivity.getDoodleView().setVisibility(View.INVISIBLE);
            }
            openMoreLayoutFragment();
        }
    };

    /**
     * Switches the values returned by getTrackingSource and getTrackingType, which are passed to
     * the premium and material logs.
     */
    private boolean altSourceFlag = false;
    public void enableAltMode() {
        altSourceFlag = true;
    }

    private void openMoreLayoutFragment() {
        if (getActivity() == null
                || getActivity().isFinishing()
                || !(getActivity() instanceof EditorActivity)) {
            return;
        }

        // An IllegalStateException from showing the fragment is swallowed, so the tap simply has
        // no effect.
        try {
            FragmentMoreLayout fragment = FragmentMoreLayout.Companion.newInstance("sdfassdfsd", imageCount);
            ((EditorActivity) getActivity()).showFragment(R.id.fragment_more_layout,
                    fragment, "FragmentMoreLayout");
        } catch (IllegalStateException ise) {
        }
    }

    /**
     * Positions are made relative to the visible area by subtracting the scroll offset, and the
     * screen's right edge is treated as the end of the viewport. For example, with screenWidth
     * 1080, a scroll view at left 0 and thumbSize 162, an item ending at 1000 leaves an 80 px gap,
     * so the view scrolls right by 82. An item starting at 40 scrolls left by 122.
     */
    private void scrollItemIntoView(View itemView) {
        if (rightPanelScroll == null) {
            return;
        }

        int dx;
        int right = itemView.getRight() - rightPanelScroll.getScrollX();
        int left = itemView.getLeft() - rightPanelScroll.getScrollX();

        if ((screenWidth - rightPanelScroll.getLeft() - right) < thumbSize) {
            dx = thumbSize - (screenWidth - rightPanelScroll.getLeft() - right);
            rightPanelScroll.smoothScrollBy(dx, 0);
        } else if (left < thumbSize) {
            dx = left - thumbSize;
            rightPanelScroll.smoothScrollBy(dx, 0);
        }
    }

    /**
     * First searches both rows by String tag, which finds bundled grid thumbnails. If nothing
     * matches, it falls back to viewMap, which also covers material thumbnails tagged with their
     * ImageItem. Only selecting scrolls the item into view; deselecting never scrolls.
     */
    private void setItemSelected(String itemId, boolean selected) {
        View itemView = panels[0].findViewWithTag(itemId);
        if (itemView == null) {
            itemView = panels[1].findViewWithTag(itemId);
        }

        if (itemView != null) {
            View selectedView = itemView.findViewById(R.id.gridselected);
            selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
            if (selected) {
                scrollItemIntoView(itemView);
            }
        } else {
            itemView = viewMap.get(itemId);
            if (itemView != null && itemView.findViewById(R.id.gridselected) != null) {
                View selectedView = itemView.findViewById(R.id.gridselected);
                selectedView.setVisibility(selected ? View.VISIBLE : View.GONE);
                if (selected) {
                    scrollItemIntoView(itemView);
                }
            }
        }
    }

    private View.OnClickListener materialClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onMaterialClick(v);
        }
    };

    private void onMaterialClick(View v) {
        if (editorActivity.isProcessing) {
            return;
        }

        // Any download in progress blocks further material taps until it completes or fails.
        if (pendingPurchases.size() > 0) {
            return;
        }

        scrollItemIntoView(v);
        LayoutItem.ImageItem imageItem = (LayoutItem.ImageItem) v.getTag();
        if (imageItem == null || imageItem.getMaterialInfo() == null) {
            return;
        }

        // A material with an empty product_id, or one that is already selected, is ignored.
        String layoutId = imageItem.getMaterialInfo().product_id;
        if (TextUtils.isEmpty(layoutId) || layoutId.equals(lastSelectedPackage)) {
            return;
        }

        applyMaterial(imageItem);
    }

    /**
     * The unlock flag is recorded in the repository before the access check. A subscription item
     * the user cannot access opens the subscribe dialog with a "diy_" prefixed id; any other item
     * is applied or downloaded.
     */
    private void applyMaterial(LayoutItem.ImageItem imageItem) {
        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPayInfo();

        GridItemRepository.setUnlocked(imageItem.getMaterialInfo().product_id,
                ResourceLockUtils.isSubscriptionResource(imageItem.getMaterialInfo()));
        if (ResourceLockUtils.isSubscriptionResource(imageItem.getMaterialInfo())
                && !ResourceLockUtils.isAccessible(imageItem.getMaterialInfo(), iabState, payInfo)) {
            showSubscribeDialog("diy_" + imageItem.getMaterialInfo().id, imageItem);
        } else {
            applyLayoutItem(imageItem);
        }
    }

    /**
     * An already downloaded material moves the highlight and posts a LoadCustomLayout event at
     * once. Otherwise it is downloaded, and the download observer moves the highlight and posts
     * the same event when the download completes.
     */
    private void applyLayoutItem(LayoutItem.ImageItem imageItem) {
        if (imageItem == null || imageItem.getMaterialInfo() == null) {
            return;
        }

        int downloadedMaterialId = imageItem.getMaterialInfo().getNumericId();
        LayoutResourceManager layoutRm = LayoutResourceManager.Companion.getSharedInstance();
        if (layoutRm.isIdDownloaded(downloadedMaterialId)) {
            setItemSelected(lastSelectedPackage, false);
            lastSelectedPackage = imageItem.getMaterialInfo().product_id;
            setItemSelected(lastSelectedPackage, true);
            editViewModel.postLoad(new LayoutEvent.LoadCustomLayout(imageItem.getMaterialInfo(), imageCount, true));
        } else {
            //download and apply
            startPurchaseOrDownload(imageItem);
        }
    }

    /**
     * Listens on the shared layout events. On a package change it rereads the applied package from
     * ImageContainer, then reloads the list and rebuilds the rows so the highlight matches.
     */
    private void observeSelectionChanges() {
        editViewModel.getCancelEvents().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                onLayoutEvent((LayoutEvent) o);
            }

            public void onLayoutEvent(LayoutEvent event) {
                if (event == null) {
                    return;
                }
                if (event instanceof LayoutEvent.LayoutPackageChanged) {
                    lastSelectedPackage = ImageContainer.getInstance().getLayoutPackageIndex();
                    reloadGridItems();
                    refreshPanels();
                }
            }
        });
    }


    /**
     * Download states carry the session chosen in startPurchaseOrDownload and are looked up in
     * downloadingItems. Completed and failed states remove the session and release the product's
     * slot in pendingPurchases, which allows new downloads again. Started and progress states only
     * update the item. States with an unknown session change nothing.
     */
    private void observeDownloadProgress() {
        materialViewModel.getDownloadStateLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                onDownloadState((MoreLayoutViewModel.DownloadState) o);
            }

            public void onDownloadState(MoreLayoutViewModel.DownloadState state) {
                if (state == null) {
                    return;
                }
                LayoutItem.ImageItem itemInfo = null;
                if (state instanceof MoreLayoutViewModel.DownloadState.DownloadCompleted) {
                    MoreLayoutViewModel.DownloadState.DownloadCompleted completed = (MoreLayoutViewModel.DownloadState.DownloadCompleted) state;
                    itemInfo = downloadingItems.get(completed.getSession());
                    downloadingItems.remove(completed.getSession());
                    if (itemInfo != null) {
                        if (itemInfo.getMaterialInfo() != null) {
                            pendingPurchases.remove(itemInfo.getMaterialInfo().product_id);
                        }
                        itemInfo.setLoading(false);
                        // On success the material becomes the selection and is loaded, just as a
                        // tap on an already downloaded material would do.
                        setItemSelected(lastSelectedPackage, false);
                        lastSelectedPackage = itemInfo.getMaterialInfo().product_id;
                        setItemSelected(lastSelectedPackage, true);
                        editViewModel.postLoad(new LayoutEvent.LoadCustomLayout(itemInfo.getMaterialInfo(), imageCount, true));
                    }
                    AppLog.verbose("download  success");
                } else if (state instanceof MoreLayoutViewModel.DownloadState.DownloadFailed) {
                    MoreLayoutViewModel.DownloadState.DownloadFailed failed = (MoreLayoutViewModel.DownloadState.DownloadFailed) state;
                    itemInfo = downloadingItems.get(failed.getSession());
                    downloadingItems.remove(failed.getSession());
                    if (itemInfo != null) {
                        if (itemInfo.getMaterialInfo() != null) {
                            pendingPurchases.remove(itemInfo.getMaterialInfo().product_id);
                        }
                        itemInfo.setLoading(false);
                        showErrorDialog(failed.getErrorCode());
                    }
                    AppLog.verbose("download fail " + failed.getErrorCode() + ", " + failed.getException());
                } else if (state instanceof MoreLayoutViewModel.DownloadState.DownloadStarted) {
                    MoreLayoutViewModel.DownloadState.DownloadStarted started = (MoreLayoutViewModel.DownloadState.DownloadStarted) state;
                    itemInfo = downloadingItems.get(started.getSession());
                    if (itemInfo != null) {
                        itemInfo.setLoading(true);
                        itemInfo.setProgress(0);
                    }
                    AppLog.verbose("download  loading");
                } else if (state instanceof MoreLayoutViewModel.DownloadState.DownloadProgress) {
                    MoreLayoutViewModel.DownloadState.DownloadProgress progress = (MoreLayoutViewModel.DownloadState.DownloadProgress) state;
                    itemInfo = downloadingItems.get(progress.getSession());
                    if (itemInfo != null) {
                        itemInfo.setLoading(true);
                        itemInfo.setProgress(progress.getProgress());
                    }
                    AppLog.verbose("download  progress " + progress.getProgress());
                }

                // After any state change the mapped thumbnail is rebound so that the progress bar
                // and its visibility follow the item.
                if (itemInfo != null && itemInfo.getMaterialInfo() != null
                        && viewMap.containsKey(itemInfo.getMaterialInfo().product_id)) {
                    View v = viewMap.get(itemInfo.getMaterialInfo().product_id);
                    bindMaterialItem(v, itemInfo);
                }
            }
        });
    }

    /**
     * Does nothing when the activity is gone or finishing. Code 122 selects the no-internet
     * message and every other code selects the server-error message.
     */
    private void showErrorDialog(int code) {
        if (editorActivity == null
                || editorActivity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(editorActivity);

        builder.setMessage((code == 122) ? R.string.intl_pg_error_no_internet
                : R.string.resultpage_server_error)
                .setPositiveButton(R.string.intl_pg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    /**
     * downloadingItems maps a download session to its item. pendingPurchases maps a product_id to
     * its item; while it is non-empty, new material taps and downloads are refused.
     */
    private HashMap<String, LayoutItem.ImageItem> downloadingItems = new HashMap<>();
    private HashMap<String, LayoutItem.ImageItem> pendingPurchases = new HashMap<>();

    /**
     * Checks the network first, so a tap while offline shows the no-internet message even for an
     * item that could not be downloaded anyway. A subscription item downloads only when pay info
     * reports the user as both subscribed and premium; otherwise it returns without a message. At
     * most one download runs at a time.
     */
    private void startPurchaseOrDownload(LayoutItem.ImageItem itemInfo) {
        if (!NetworkUtils.isNetworkAvailable(TheApplication.getAppContext())) {
            showErrorDialog(122);
            return;
        }

        if (itemInfo == null) {
            return;
        }
        MaterialLayoutInfo materialInfo = itemInfo.getMaterialInfo();
        if (materialInfo == null) {
            return;
        }

        // A fresh UUID per request lets the progress observer tell overlapping download states
        // apart.
        String session = UUID.randomUUID().toString();

        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPayInfo();

        if (ResourceLockUtils.isSubscriptionResource(itemInfo.getMaterialInfo())) {
            if (!payInfo.isSubscribed() || !payInfo.isPremium()) {
                return;
            }
        }

        //only allow one item downloading.
        if (pendingPurchases.size() > 0) {
            return;
        }

        if (!pendingPurchases.containsKey(itemInfo.getMaterialInfo().product_id)) {
            downloadingItems.put(session, itemInfo);
            pendingPurchases.put(itemInfo.getMaterialInfo().product_id, itemInfo);
            materialViewModel.startDownloadMaterialPackage(materialInfo.getMaterialType(),
                    IabManager.getInstance().getPayType(),
                    materialInfo, materialInfo.archivesUrl, session);
        }
    }

    private void showSubscribeDialog(String materialId, LayoutItem.ImageItem imageItem) {
        // Without a fragment manager, neither the dialog nor its log event is produced.
        if (getFragmentManager() != null) {
            PremiumDialogManager.INSTANCE.showPremiumDialog(getTrackingType(),
                    (byte) 7,
                    materialId,
                    new SubscribeResultHandler(imageItem),
                    false,
                    getFragmentManager());

            PremiumPlanLog.logOperationDefault((byte) 11,
                    getTrackingType(),
                    materialId,
                    (byte) 7,
                    AppChannelUtils.getChannel());

        }
    }

    /**
     * Keeps the tapped item so that, once the subscribe-success dialog is dismissed, applyMaterial
     * runs again. Access is then rechecked and the material is applied or downloaded.
     */
    class SubscribeResultHandler implements PremiumDialogManager.PremiumDialogListener {
        LayoutItem.ImageItem pendingItem;

        SubscribeResultHandler(LayoutItem.ImageItem imageItem) {
            pendingItem = imageItem;
        }

        @Override
        public void onSubscribeSuccessDialogDismiss() {
            if (pendingItem != null && pendingItem.getMaterialInfo() != null) {
                applyMaterial(pendingItem);
            }
        }

        @Override
        public void OnSubScribeSuccess() {
        }

        @Override
        public void onDialogDismiss() {
        }
    }

    /**
     * Returns 33 in alternate mode and 34 otherwise; the value goes to the material log.
     */
    private int getTrackingSource() {
        return altSourceFlag ? 33 : 34;
    }

    /**
     * Returns 47 in alternate mode and 26 otherwise; the value goes to the premium dialog and the
     * premium plan log.
     */
    private byte getTrackingType() {
        if (altSourceFlag) {
            return 47;
        }
        return 26;
    }

    private View.OnClickListener gridItemClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Video data is reset before every grid tap, even one that is then ignored.
            ImageContainer.getInstance().resetVideoData();
            onGridItemClick(v);
        }
    };

    /**
     * Applies a bundled layout whose id comes from the thumbnail's String tag. The id is expected
     * to be in mDownloadItemList. A locked purchase item opens the premium dialog instead, and on
     * subscribe success the same click is replayed, which passes the access check this time.
     * Otherwise the layout is applied, the activity is refreshed, the highlight moves and a
     * material log is submitted.
     */
    private void onGridItemClick(View gridItemView) {
        if (editorActivity.isProcessing) {
            return;
        }

        scrollItemIntoView(gridItemView);
        String layoutPackageId = (String) gridItemView.getTag();
        if (TextUtils.isEmpty(layoutPackageId)
                || layoutPackageId.equals(lastSelectedPackage)) {
            return;
        }

        GridItemInfo item = mDownloadItemList.getGridItem(layoutPackageId);
        IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPayInfo();

        if (ResourceLockUtils.isIapResource(item.getResourceInfo())) {
            PackGridResourceInfo resourceInfo = new PackGridResourceInfo(
                    GridItemRepository.resolve(item));
            if (!ResourceLockUtils.isAccessible(resourceInfo, iabState, payInfo)) {
                // When the fragment cannot show a dialog, the locked item is only remembered in
                // pendingGridItem and the tap does nothing visible.
                if (!isUnavailable() && getActivity() != null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    PremiumDialogManager.INSTANCE.showPremiumDialog(getTrackingType(), (byte) 7, item.getId(),
                            new PremiumDialogManager.PremiumDialogListener() {
                                @Override
                                public void OnSubScribeSuccess() {
                                    // An item that is not yet unlocked has its id stored under its
                                    // layout number before the click is replayed.
                                    if (!item.isUnlocked()) {
                                        LayoutIdStore.INSTANCE.putLayoutId(item.getLayoutNumber(), item.getId());
                                    }
                                    onGridItemClick(gridItemView);
                                }

                                @Override
                                public void onSubscribeSuccessDialogDismiss() {
                                }

                                @Override
                                public void onDialogDismiss() {
                                }

                            }, false, fragmentManager, 3);

                    PremiumPlanLog.logOperationDefault((byte) 11, getTrackingType(),
                            item.getId(),
                            (byte) 7,
                            AppChannelUtils.getChannel());
                }
                pendingGridItem = item;
                return;
            }
        }

        GridSaveInfo.flagSaveG = true;
        int selectSwitchMode = ImageContainer.getInstance().getSelectSwitchMode();
        // Grid mode defaults to 2 and keeps the switch mode only when it is 1 or 2; for example,
        // switch mode 0 gives 2 and switch mode 1 gives 1.
        int mode = 2;
        if (selectSwitchMode == 1
                || ImageContainer.getInstance().getSelectSwitchMode() == 2) {
            mode = ImageContainer.getInstance().getSelectSwitchMode();
        }

        editorActivity.currentEditor.applyLayoutPackage(item.getId(), false);
        // From resMode 20, a single image moves to resMode 5 with the chosen grid mode, and
        // several images move to resMode 0. The photo view's custom grid items are removed in both
        // cases. In resMode 5 only the grid mode is updated.
        if (AppConfig.resMode == 20) {
            if (imageCount == 1) {
                AppConfig.resMode = 5;
                ImageContainer.getInstance().setGridMode(mode);
            } else {
                AppConfig.resMode = 0;
            }

            if (editorActivity != null && editorActivity.getPhotoView() != null) {
                editorActivity.getPhotoView().delCustomGridItems();
            }
        } else if (AppConfig.resMode == 5) {
            ImageContainer.getInstance().setGridMode(mode);
        }

        if (ImageContainer.getInstance().isVideoGridMode()) {
            editorActivity.currentEditor.setPlayMode(false, false);
        }

        // The activity redraws the layout and updates its edit state before the highlight moves,
        // so a failure while applying leaves the old highlight in place.
        editorActivity.refreshLayout(false, false);
        editorActivity.updateEditState(false, false);
        editorActivity.onGridLayoutChanged();

        setItemSelected(lastSelectedPackage, false);

        // With one image, a thumbnail tagged "noMask" in the first row also loses its selection
        // marker.
        if (isSingleImageMode()) {
            View innerSpaceButton = panels[0].findViewWithTag("noMask");
            if (innerSpaceButton != null) {
                View selectedView = innerSpaceButton.findViewById(R.id.gridselected);
                selectedView.setVisibility(View.GONE);
            }
        }
        lastSelectedPackage = layoutPackageId;
        setItemSelected(layoutPackageId, true);
        new MaterialLog(7,
                3,
                getTrackingSource(),
                item.getId(),
                GridRankUtils.Resolver.getGridItemRank(item),
                2,
                "").submit();
    }

    private boolean isSingleImageMode() {
        return imageCount == 1;
    }

    /**
     * Handles grid-template results delivered through the activity-scoped view model. A null event
     * shows error 101. Results whose id differs from requestId are ignored, so results for other
     * requests are not applied.
     */
    private void observeGridTemplates() {
        gridTemplateViewModel.getTemplateSelection().observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                onTemplateResult((Triple<String, Integer, GridTemplate>) o);
            }

            public void onTemplateResult(Triple<String, Integer, GridTemplate> event) {
                if (event == null) {
                    showErrorDialog(101);
                    return;
                }

                if (!StringUtils.isEqualNonNull(requestId, event.getFirst())) {
                    return;
                }

                // Clearing the id makes any redelivery of the same result, such as when the
                // observer re-attaches, fail the match above and do nothing.
                requestId = "";

                // Status 0 with a template applies it: the template is stored in ImageContainer
                // with a new session id, the activity applies it with the tapped template id, and
                // the highlight moves to its display name. Status 135 is ignored silently; any
                // other status shows an error dialog.
                if (event.getSecond().intValue() == 0 && event.getThird() != null) {
                    String session = UUID.randomUUID().toString();
                    GridTemplate template = event.getThird();
                    ImageContainer.getInstance().setApplyGridTemplateDecoder(
                            new Pair<>(session, event.getThird()));

                    editorActivity.applyGridTemplate(template, pendingTemplateId);
                    setItemSelected(lastSelectedPackage, false);
                    lastSelectedPackage = template.getDisplayName();
                    setItemSelected(lastSelectedPackage, true);
                } else if (event.getSecond().intValue() != 135) {
                    showErrorDialog(event.getSecond().intValue());
                }
            }
        });
    }

    /**
     * Each tap starts a new request id and replaces any download fragment in the progress
     * container; the fragment receives the request id and reports back through
     * gridTemplateViewModel.
     */
    private TemplateAdapter.OnTemplateClickListener templateSelectListener = new TemplateAdapter.OnTemplateClickListener() {
        @Override
        public void onTemplateClick(long templateId, GridTemplateLaunchInfo info) {
            requestId = UUID.randomUUID().toString();
            pendingTemplateId = templateId;
            GridTemplateDownloadFragment frag = GridTemplateDownloadFragment.Companion
                    .newInstance(info, requestId, true);
            editorActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.save_progress_container, frag, "GridTemplateDownloadFragment")
                    .commitAllowingStateLoss();
        }
    };

    /**
     * Snapshots the current editor state into a Draft. It returns null when the activity, photo
     * view or images are missing.
     */
    private Draft buildDraft() {
        if (editorActivity == null) {
            return null;
        }

        PhotoView photoView = editorActivity.getPhotoView();
        if (photoView == null) {
            return null;
        }

        List<GridImage> gridImages = photoView.getGridBitmapList();

        Draft.Builder builder = new Draft.Builder();
        String currentLayoutId = ImageContainer.getInstance().getLayoutPackageIndex();
        boolean isPremiumLayout = false;
        if (ImageContainer.getInstance().getImages() == null) {
            return null;
        }
        GridItemList gridItemList = GridItemRepository.getGridItems(0,
                ImageContainer.getInstance().getImages().length);
        // The current layout is looked up first in set 0 for the current image count.
        GridItemInfo itemInfo = gridItemList.getGridItem(currentLayoutId);
        // A layout outside set 0 (video, batch or material) is looked up among all loaded layouts.
        if (itemInfo == null) {
            itemInfo = GridInfoManager.getGridItemInfo(currentLayoutId);
        }
        // The layout counts as premium when it is a built-in package or a paid resource.
        if (GridItemRepository.isBuiltinPackage(currentLayoutId)
                || (itemInfo != null && ResourceLockUtils.isPaidResource(itemInfo.getResourceInfo()))) {
            isPremiumLayout = true;
        }
        // The placeholder id "DEFAULT_LAYOUT_PKG" is replaced by the concrete default item for the
        // current mode and image count, so the draft stores a real layout id; if there is no
        // default item, the placeholder is kept.
        if ("DEFAULT_LAYOUT_PKG".equals(currentLayoutId)) {
            GridItemInfo defaultLayoutInfo = GridItemRepository.getDefaultItem(ImageContainer.getInstance().isVideoGridMode() ? 1 : 0,
                    ImageContainer.getInstance().getImagesCount());
            if (defaultLayoutInfo != null) {
                currentLayoutId = defaultLayoutInfo.getId();
            }
        }

        // Border, background, ratio and blur values are read from ImageContainer and doodles from
        // the doodle view, so the draft reflects the state at the moment of the call.
        Draft draft = builder.resMode(AppConfig.resMode)
                .isVideoGridSequentialPlay(ImageContainer.getInstance().getVideoGridSequentialPlay())
                .images(ImageContainer.getInstance().getImages())
                .border(new Border(ImageContainer.getInstance().getInner_space(),
                        ImageContainer.getInstance().getOuter_space(),
                        ImageContainer.getInstance().getCorner_radious(),
                        ImageContainer.getInstance().getPattenIndex()))
                .doodle(new Doodle(editorActivity.getDoodleView().doodleList))
                .layout(new Layouts(currentLayoutId,extractShapes(gridImages), isPremiumLayout))
                .background(new Background(0,
                        ImageContainer.getInstance().getBgShapeIndex(),
                        ImageContainer.getInstance().getBgColor(),
                        ImageContainer.getInstance().getBgPattenIndex0(),
                        ImageContainer.getInstance().getBgPattenIndex1(),
                        ImageContainer.getInstance().getBgPath(),
                        ImageContainer.getInstance().getBgType(),
                        ImageContainer.getInstance().isPaidBg()))
                .ratio(new Ratio(ImageContainer.getInstance().getScale(), ImageContainer.getInstance().isFreeFull(),
                        ImageContainer.getInstance().getProportion(),
                        ImageContainer.getInstance().getProportionMode(),
                        ImageContainer.getInstance().getCustomRatio(),
                        ImageContainer.getInstance().getGridMode()))
                .blur(new Blur(ImageContainer.getInstance().getBlurProgress(), ImageContainer.getInstance().getBgType()))
                .assets(photoView.getMvitems())
                .filter(ImageContainer.getInstance().getGlobalFilterData()).build();
        return draft;
    }

    /**
     * Returns one shape per grid image, in the same order, and returns null rather than an empty
     * list when there are no images.
     */
    private List<GridShape> extractShapes( List<GridImage> gridImages) {
        List<GridShape> shapes = null;
        if (gridImages != null && gridImages.size() > 0) {
            shapes = new ArrayList<>();
            for (GridImage gridImage : gridImages) {
                shapes.add(gridImage.gridConfig);
            }
            return shapes;
        }
        return shapes;
    }
}
