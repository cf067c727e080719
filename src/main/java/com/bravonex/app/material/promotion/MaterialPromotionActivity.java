/*
 * Shows a promotion as a list of cards and opens a preview dialog for each background, filter,
 * sticker or poster item that the view model's tab state reports. onCreate reads the promotion id
 * and entry source and asks PromotionViewModel to load the promotion. On success, handleLoadState
 * calls populateList, which builds the card binders, applies colour, title and banner, and starts
 * watching the tab state. Each tab-state change goes through dispatchItem to a show*Detail method.
 * That method's dialog callbacks register downloads and, on use, record the choice in
 * ImageContainer and AppConfig before openImageSelector replaces this page. Templates come back
 * through templateListener via the TemplateHandler instead.
 */
package com.bravonex.app.material.promotion;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.material.promotion.adapter.BackgroundItemAdapter;
import com.bravonex.app.material.promotion.adapter.FilterItemAdapter;
import com.bravonex.app.material.promotion.adapter.StickerItemAdapter;
import com.bravonex.app.material.promotion.adapter.TemplateItemAdapter;
import com.bravonex.app.material.promotion.binder.CardPromotionBinder;
import com.bravonex.app.material.promotion.binder.EmptyPromotionBinder;
import com.bravonex.app.material.promotion.callback.PromotionBinder;
import com.bravonex.app.material.promotion.callback.PromotionItemView;
import com.bravonex.app.material.promotion.callback.PromotionDataSource;
import com.bravonex.app.material.promotion.callback.PromotionItem;
import com.bravonex.app.material.promotion.detail.PromotionDetail;
import com.bravonex.app.material.promotion.holder.PromoteCardHolder;
import com.bravonex.app.material.promotion.holder.PromoteSimpleHolder;
import com.bravonex.app.material.promotion.value.IndexedValue;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.PremiumDialogManager;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.GPPayActivity;
import com.bravonex.app.store.ui.PostGroupDetaildialog;
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter;
import com.bravonex.app.store.ui.adapter.DetailItemAdapter;
import com.bravonex.app.utils.ColorParser;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.data.Resource;
import com.bravonex.baselib.gridlog.FestivalPageLog;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.release.ImageConfig;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.TemplateContainer;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.task.TemplateCallback;
import com.bravonex.cloudlib.template.task.TemplateEvent;
import com.bravonex.cloudlib.template.task.TemplateHandler;
import com.bravonex.cloudlib.template.task.TemplateLoadResult;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.ArrayList;

public class MaterialPromotionActivity extends GPPayActivity {
    private ImageView bannerImage;
    private TextView bannerTitle;
    private View mainBackground;

    private RecyclerView recyclerView;
    private PromotionAdapter promotionAdapter;
    private PromotionViewModel viewModel;
    /**
     * Set from each SUCCESS result and from each later data update; the show*Detail methods read
     * its lists and skip the dialog while it is null.
     */
    private PromotionDetail promotionData;

    private View noNetworkHint;
    private ProgressBar progressBar;
    private View cancelButton;
    /**
     * Used when the intent lacks the extra; openImageSelector forwards both this and entrySource
     * to the next screen.
     */
    private int promoteId = 1;
    /**
     * -1 stays -1 after the (byte) casts in the detail dialogs and matches neither 28 nor 29 in
     * the visit log, so such visits are logged with 3.
     */
    private int entrySource = -1;
    private View storeBottomBar;
    private View storeBottomBarCloseButton;
    /**
     * Built in onCreate around templateListener and handed to the poster preview dialog, whose
     * template events come back through it.
     */
    private TemplateHandler templateManager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_promotion);

        if (getIntent() != null) {
            promoteId = getIntent().getIntExtra("EXTRA_PROMOTE_ID", 1);
            entrySource = getIntent().getIntExtra(
                "EXTRA_ENTRY_SOURCE", -1);
        }

        // templateListener is a field initializer, so it is already assigned by the time onCreate
        // runs and the handler does not receive null.
        templateManager = new TemplateHandler(templateListener);
        templateManager.setActivity(this);

        mainBackground = findViewById(R.id.main_bg);
        bannerImage = findViewById(R.id.main_banner);
        bannerTitle = findViewById(R.id.banner_title);
        noNetworkHint = findViewById(R.id.task_no_network_hint);
        progressBar = findViewById(R.id.task_progressbar);
        recyclerView = findViewById(R.id.main_list);
        cancelButton = findViewById(com.bravonex.cloudlib.R.id.btn_cancel);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Must run before the network branch below, because it assigns viewModel, which that
        // branch uses for setIabChecker and loadPromotion.
        observeViewModel();

        cancelButton.setOnClickListener(this::onCancelClick);
        // When offline no load is started here: the spinner is hidden and only the hint shows.
        if (!NetworkUtils.isNetworkConnected(this)) {
            progressBar.setVisibility(View.GONE);
            mainBackground.setBackgroundColor(0xffffffff);
            noNetworkHint.setVisibility(View.VISIBLE);
        } else {
            mainBackground.setBackgroundColor(Color.WHITE);
            viewModel.setIabChecker(getIabHelper());
            viewModel.loadPromotion(promoteId);
            initVideoAd();
        }

        storeBottomBar = findViewById(R.id.store_bottom_bar);
        // The bar's click listeners are attached only when the preference allows it; otherwise the
        // bar is hidden and gets no listeners.
        if (AppPreferences.getInstance().shouldShowStoreBottomBar()) {
            storeBottomBar.setOnClickListener(this::onStoreBarClick);
            storeBottomBarCloseButton =
                storeBottomBar.findViewById(R.id.store_bottom_bar_close_btn);
            storeBottomBarCloseButton
                .setOnClickListener(this::onStoreBarCloseClick);
        } else {
            storeBottomBar.setVisibility(View.GONE);
        }

        // report the page visit, keyed by the entry source
        if (entrySource == 28){
            new FestivalPageLog((byte) 1, (byte) 1).report();
        } else if (entrySource == 29){
            new FestivalPageLog((byte) 2, (byte) 1).report();
        } else {
            new FestivalPageLog((byte) 3, (byte) 1).report();
        }
    }

    /**
     * Cancel launches MainPage and closes this screen, the same as the back button.
     */
    private void onCancelClick(View view) {
        openMainPage();
        finish();
    }

    private void onStoreBarClick(View view) {
        FragmentManager manager = getSupportFragmentManager();
        PremiumDialogManager.INSTANCE.showPremiumDialog(
            (byte) 23,
            (byte) 99,
            "",
            new PremiumDialogManager.PremiumDialogListener() {
                // Reloads only if the user is now premium. The reload produces a new SUCCESS
                // result, so populateList runs again and builds a fresh list.
                @Override public void OnSubScribeSuccess() {
                    if (IabUtils.isPremiumUser()) {
                        viewModel.loadPromotion(promoteId);
                        storeBottomBar.setVisibility(View.GONE);
                    }
                }

                @Override public void onDialogDismiss() {
                }

                @Override public void onSubscribeSuccessDialogDismiss() {
                }
            },
            false,
            manager
        );
    }

    private void onStoreBarCloseClick(View view) {
        // Hides the bar now and also writes false through setStoreShowBottomBar.
        findViewById(R.id.store_bottom_bar).setVisibility(View.GONE);
        AppPreferences.getInstance().setStoreShowBottomBar(false);
    }

    private void observeViewModel() {
        // The view model is scoped to this activity, so it outlives configuration changes, and the
        // observers below follow this activity's lifecycle.
        viewModel = ViewModelProviders.of(this).get(PromotionViewModel.class);

        viewModel.getPromotionResult().observe(this,
            this::handleLoadState
        );

        viewModel.getPromotionData().observe(this, new Observer() {
            @Override public void onChanged(@Nullable Object o) {

                onDataChanged((PromotionDetail) o);
            }

            public void onDataChanged(PromotionDetail detail) {
                // Updates are ignored until populateList has created the adapter, so data that
                // arrives before the first SUCCESS is dropped. Afterwards the existing rows are
                // rebound, but the binder list itself is rebuilt only by populateList.
                if (detail == null || promotionAdapter == null) return;
                promotionData = detail;
                promotionAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * SUCCESS builds the list and ERROR shows the hint. Any other status keeps the spinner
     * visible. A null state only hides the spinner.
     */
    private void handleLoadState(Resource state) {
        if (state == null) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        if (state.status == Resource.Status.SUCCESS) {
            progressBar.setVisibility(View.GONE);
            // The cast assumes the view model publishes a PromotionDetail as the data of a
            // successful result.
            promotionData = (PromotionDetail) state.data;
            populateList();
        } else if (state.status == Resource.Status.ERROR) {
            progressBar.setVisibility(View.GONE);
            showNoNetwork();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The layout-aware selector is chosen when ImageContainer enables it. fromFilterStore adds the
     * from_filter_store flag, and selectImageItems sets the SELECT_FOR_IMAGE_ITEMS mode. finish()
     * removes this page after the launch, so going back from the selector does not return here.
     */
    private void openImageSelector(boolean fromFilterStore,
                                   boolean selectImageItems) {
        Intent intent = new Intent();
        if (ImageContainer.getInstance().isEnableImageSelectWithLayout()) {
            intent.setClass(this, ImageSelectorWithLayout.class);
        } else {
            intent.setClass(this, ImageSelector.class);
        }

        if (selectImageItems) {
            intent.putExtra("item_selection_mode",
                ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS);
        }

        if (fromFilterStore) {
            intent.putExtra("from_filter_store", true);
        }

        intent.putExtra("EXTRA_PROMOTE_ID", promoteId);
        intent.putExtra("EXTRA_ENTRY_SOURCE", entrySource);
        startActivity(intent);
        finish();
    }

    private void openMainPage() {
        Intent intent = new Intent(this, MainPage.class);
        startActivity(intent);
    }

    /**
     * Shows the no-network hint whether or not a connection exists, so any load error ends on this
     * hint, not only lost connectivity.
     */
    private void showNoNetwork() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            mainBackground.setBackgroundColor(0xffffffff);
            noNetworkHint.setVisibility(View.VISIBLE);
        } else {
            mainBackground.setBackgroundColor(Color.WHITE);
            noNetworkHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row 0 is always the EmptyPromotionBinder header. If getOrderedItems has entries, each
     * becomes a card in that order. Otherwise up to four cards follow in the fixed order
     * backgrounds, stickers, filters, posters, each only when its list is non-empty. Example: no
     * ordered items, 3 backgrounds, no stickers, 2 filters and no posters give three rows: header,
     * backgrounds, filters.
     */
    private void populateList() {
        ArrayList<PromotionBinder> list = new ArrayList<>();
        list.add(new EmptyPromotionBinder());
        ArrayList<PromotionDataSource> orderedList =
            promotionData.getOrderedItems();
        if (orderedList != null && orderedList.size() > 0) {
            for (PromotionDataSource source : orderedList) {
                list.add(new CardPromotionBinder(source, viewModel));
            }
        } else {
            if (promotionData.getBackgrounds() != null && promotionData.getBackgrounds()
                .size() > 0) {
                BackgroundItemAdapter backgroundItemAdapter =
                    new BackgroundItemAdapter(
                        promotionData.getBackgrounds());
                list.add(new CardPromotionBinder(backgroundItemAdapter,
                    viewModel));
            }

            if (promotionData.getStickers() != null && promotionData.getStickers()
                .size() > 0) {
                StickerItemAdapter stickerItemAdapter =
                    new StickerItemAdapter(promotionData.getStickers());
                list.add(new CardPromotionBinder(stickerItemAdapter, viewModel));
            }

            if (promotionData.getFilters() != null && promotionData.getFilters().size()
                > 0) {
                FilterItemAdapter filterItemAdapter =
                    new FilterItemAdapter(promotionData.getFilters());
                list.add(new CardPromotionBinder(filterItemAdapter, viewModel));
            }

            if (promotionData.getPosters() != null && promotionData.getPosters().size()
                > 0) {
                TemplateItemAdapter posterItemAdapter =
                    new TemplateItemAdapter(promotionData.getPosters());
                list.add(new CardPromotionBinder(posterItemAdapter, viewModel));
            }
        }

        // Creating the adapter here is also what lets the data observer in observeViewModel start
        // applying updates.
        promotionAdapter = new PromotionAdapter(list);
        recyclerView.setAdapter(promotionAdapter);
        recyclerView.setBackgroundColor(0);
        // Every row gets 10dp on top, left and right; only the last adapter position also gets
        // 10dp below. With three rows, index 2 is the one padded at the bottom.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void getItemOffsets(@NonNull Rect outRect,
                                                 @NonNull View view,
                                                 @NonNull RecyclerView parent,
                                                 @NonNull RecyclerView.State state) {
                final int index =
                    parent.getChildAdapterPosition(view);
                outRect.top = DensityUtils.dpToPx(MaterialPromotionActivity.this, 10.0F);
                outRect.left = DensityUtils.dpToPx(MaterialPromotionActivity.this, 10.0F);
                outRect.right = DensityUtils.dpToPx(MaterialPromotionActivity.this, 10.0F);
                if (index == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = DensityUtils.dpToPx(MaterialPromotionActivity.this, 10.0F);
                } else {
                    outRect.bottom = 0;
                }
            }
        });

        // Color.WHITE is passed as the default for a colour string that can't be parsed.
        int backgroundColor = ColorParser
            .parseColorOrDefault(promotionData.getColor(), Color.WHITE);

        // A fully transparent result is made opaque by setting the alpha byte: 0x00336699 becomes
        // 0xff336699, and 0 becomes opaque black.
        if (Color.alpha(backgroundColor) == 0) {
            backgroundColor = backgroundColor | 0xff000000;
        }

        mainBackground.setBackgroundColor(backgroundColor);
        bannerTitle.setText(promotionData.getTitle());

        if (!TextUtils.isEmpty(promotionData.getBannerUrl())) {
            loadBanner(promotionData.getBannerUrl());
        }

        // populateList runs on every SUCCESS, so this guard stops repeated loads from adding
        // another observer and dispatching each change more than once.
        if (!viewModel.getTabState().hasObservers()) {
            viewModel.getTabState().observe(this, new Observer() {
                @Override public void onChanged(@Nullable Object o) {
                    onItemChanged((IndexedValue) o);
                }

                public void onItemChanged(IndexedValue item) {
                    dispatchItem(item);
                }
            });
        }
    }

    private void loadBanner(String bannerUrl) {
        Glide.with(this)
            .load(bannerUrl)
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e,
                                        Object model,
                                        Target<Drawable> target,
                                        boolean isFirstResource) {
                    // On failure the page background turns light grey; returning true tells Glide
                    // the failure is handled, so the target's own failure handling is skipped.
                    mainBackground.setBackgroundColor(0xfff0f0f0);
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource,
                                           Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {
                    // Returning false lets Glide put the drawable into bannerImage as usual.
                    return false;
                }

            })
            .into(bannerImage);
    }

    private void dispatchItem(IndexedValue item) {
        // Each branch casts the value by its type; the value must match the PromotionType or
        // the cast throws.
        if (item == null) return;

        // Any type other than these four falls through without showing a dialog.
        if (item.getType() == PromotionType.BACKGROUND) {
            showBackgroundDetail(
                (BackgroundResourcesInfo) item.getValue());
        } else if (item.getType() == PromotionType.FILTER) {
            showFilterDetail((FilterGroupInfo) item.getValue());
        } else if (item.getType() == PromotionType.STICKER) {
            showStickerDetail((StickerInfo) item.getValue());
        } else if (item.getType() == PromotionType.TEMPLATE) {
            showTemplateDetail((TemplateInfo) item.getValue());
        }
    }

    /**
     * Does not call super: like cancel, it launches MainPage and then finishes.
     */
    @Override public void onBackPressed() {
        openMainPage();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 is forwarded. Both fragments are looked up by tag, and each one
        // that is present receives the result.
        if (requestCode == 10001) {
            DetailPreviewDlgFragment fragment =
                (DetailPreviewDlgFragment) getSupportFragmentManager()
                    .findFragmentByTag(DetailPreviewDlgFragment.TAG);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }

            PostGroupDetaildialog postDialog =
                (PostGroupDetaildialog) getSupportFragmentManager()
                    .findFragmentByTag("PostGroupDetaildialog");
            if (postDialog != null) {
                postDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Clears pending banner and list image loads, then empties Glide's memory cache, using the
        // application context rather than the activity being destroyed.
        Glide.with(TheApplication.getAppContext())
            .clear(bannerImage);
        Glide.with(TheApplication.getAppContext())
            .clear(recyclerView);
        Glide.get(TheApplication.getAppContext())
            .clearMemory();
    }

    /**
     * Each row's binder decides both its view type and how it fills its holder; the list is fixed
     * once the adapter is built.
     */
    public class PromotionAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<PromotionBinder> items;

        public PromotionAdapter(ArrayList<PromotionBinder> items) {
            this.items = items;
        }

        /**
         * A position outside the list reports type 0 instead of throwing.
         */
        @Override public int getItemViewType(int position) {
            if (items == null || position < 0 || position >= items.size()) {
                return 0;
            }
            PromotionBinder binder = items.get(position);

            return binder.getType();
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // EMPTY gets the header layout in a PromoteSimpleHolder; every other type shares the
            // card layout and PromoteCardHolder.
            if (viewType == PromotionType.EMPTY) {
                View itemView =
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.material_promote_empty_head_item_layout,
                            parent, false);
                return new PromoteSimpleHolder(itemView);
            }

            View itemView =
                LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.material_promote_item_layout, parent,
                        false);
            return new PromoteCardHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The holder is cast to PromotionItem for EMPTY rows and to PromotionItemView
            // otherwise. Each holder class made in onCreateViewHolder must implement the matching
            // interface, or binding throws ClassCastException.
            int viewType = getItemViewType(position);
            final PromotionBinder binder = items.get(position);
            if (viewType == PromotionType.EMPTY) {
                binder.bind((PromotionItem) viewHolder);
            } else {
                binder.bind((PromotionItemView) viewHolder);
            }
        }

        @Override public int getItemCount() {
            // A null list counts as zero rows.
            if (items == null || items.size() == 0) {
                return 0;
            }
            return items.size();
        }
    }

    /**
     * Opens a preview only when the promotion has backgrounds; the dialog's adapter holds all of
     * them. The 3 passed to newInstance is the same value that onUse stores in
     * AppConfig.resourceType.
     */
    private void showBackgroundDetail(BackgroundResourcesInfo item) {
        if (promotionData != null && promotionData.getBackgrounds() != null
            && promotionData.getBackgrounds().size() > 0) {
            BaseStoreAdapter adapter =
                new BaseStoreAdapter<BackgroundResourcesInfo>(this);
            adapter.setItems(promotionData.getBackgrounds());

            // The (byte) cast keeps entrySource values within -128..127 unchanged, so -1, 28 and
            // 29 pass through as they are.
            DetailPreviewDlgFragment fragment = DetailPreviewDlgFragment
                .newInstance(item, (byte) entrySource, 3,
                    adapter, getRewardedAdLoader(
                        "YOUR_AD_PLACEMENT_ID"),
                        new BaseDetailDialog.SelectListener() {
                            @Override public void onDownloaded(BaseResourcesInfo info, String archiveZipPath) {
                                // A null path leaves nothing to register, and the isFinishing
                                // check stops registration once this activity has started
                                // finishing.
                                if (archiveZipPath == null) {
                                    return;
                                }

                                if (isFinishing()) {
                                    return;
                                }

                                if (info instanceof BackgroundResourcesInfo) {
                                    BackgroundResourcesInfo backgroundResourcesInfo = (BackgroundResourcesInfo) info;
                                    backgroundResourcesInfo.archieveState = 2;
                                    backgroundResourcesInfo.archivesPath = archiveZipPath;
                                    BackgroundResourcesManager.getInstance().addResource(backgroundResourcesInfo);
                                }
                            }

                            @Override public void onUse(BaseResourcesInfo info) {
                                // Clears any earlier image choice, records type 3 and the package,
                                // then opens the selector in item-selection mode without the
                                // filter-store flag.
                                if (info != null) {
                                    ImageContainer.getInstance().reset();
                                    ImageContainer.getInstance().setImages(null);
                                    AppConfig.resourceType = 3;
                                    AppConfig.setSelectedPackage(info.packageName);
                                    openImageSelector(false, true);
                                }
                            }
                        });

            DialogUtils.showDialog(getSupportFragmentManager(), fragment,
                DetailPreviewDlgFragment.TAG);
        }
    }

    /**
     * Follows the background flow with 2 as the kind, but no rewarded ad loader is passed and
     * onDownloaded has no isFinishing check.
     */
    private void showFilterDetail(FilterGroupInfo item) {
        if (promotionData != null && promotionData.getFilters() != null
            && promotionData.getFilters().size() > 0) {
            BaseStoreAdapter adapter =
                new BaseStoreAdapter<FilterGroupInfo>(this);
            adapter.setItems(promotionData.getFilters());

            DetailPreviewDlgFragment fragment = DetailPreviewDlgFragment
                .newInstance(item, (byte) entrySource, 2, adapter,
                    null, new BaseDetailDialog.SelectListener() {
                        @Override public void onDownloaded(BaseResourcesInfo info, String archiveZipPath) {
                            if (archiveZipPath == null) {
                                return;
                            }
                            info.archieveState = 2;
                            info.archivesPath = archiveZipPath;
                            // Inserts the downloaded info carrying the state and path.
                            FilterGroupManager.getInstance().addResource((FilterGroupInfo) info);
                        }

                        @Override public void onUse(BaseResourcesInfo info) {
                            // On use, the filter package goes to ImageConfig rather than
                            // AppConfig, and the selector opens with the filter-store flag set.
                            if (info != null) {
                                ImageContainer.getInstance().reset();
                                ImageContainer.getInstance().setImages(null);
                                AppConfig.resourceType = 2;
                                ImageConfig.setFilterPackage(info.packageName);
                                openImageSelector(true, true);
                            }
                        }
                    });

            DialogUtils.showDialog(getSupportFragmentManager(), fragment, DetailPreviewDlgFragment.TAG);
        }
    }

    /**
     * Stickers use DetailItemAdapter and the tagged factory with "999" and false. The listener is
     * typed to StickerInfo, so its callbacks need no cast.
     */
    private void showStickerDetail(StickerInfo item) {
        if (promotionData != null && promotionData.getStickers() != null
            && promotionData.getStickers().size() > 0) {
            DetailItemAdapter adapter = new DetailItemAdapter(this);
            adapter.setItems(promotionData.getStickers());

            DetailPreviewDlgFragment fragment = DetailPreviewDlgFragment
                .newInstanceWithTag(item, (byte) entrySource, 1,
                    adapter, getRewardedAdLoader(
                        "YOUR_AD_PLACEMENT_ID"),
                        new BaseDetailDialog.SelectListener<StickerInfo>() {
                            @Override public void onDownloaded(StickerInfo item, String archiveZipPath) {
                                if (item == null) {
                                    return;
                                }
                                StickerResourceManager.markDownloaded(item, archiveZipPath);
                                StickerResourceManager.getInstance()
                                    .addStickerResource(item);
                            }

                            @Override public void onUse(StickerInfo item) {
                                if (item != null) {
                                    ImageContainer.getInstance().reset();
                                    ImageContainer.getInstance().setImages(null);
                                    AppConfig.resourceType = 1;
                                    AppConfig.setSelectedPackage(item.packageName);
                                    // Stickers open the selector with selectImageItems false, so
                                    // no selection-mode extra is added.
                                    openImageSelector(false, false);
                                }
                            }

                        },
                        "999",
                        false);

            DialogUtils.showDialog(getSupportFragmentManager(), fragment, DetailPreviewDlgFragment.TAG);
        }
    }

    /**
     * Posters get no select listener; the dialog gets templateManager instead, and the selection
     * comes back through templateListener.onEvent.
     */
    private void showTemplateDetail(TemplateInfo info) {
        if (promotionData != null && promotionData.getPosters() != null
            && promotionData.getPosters().size() > 0) {
            BaseStoreAdapter adapter = new BaseStoreAdapter<TemplateInfo>(this);
            adapter.setItems(promotionData.getPosters());

            DetailPreviewDlgFragment fragment;
            fragment = DetailPreviewDlgFragment.newInstanceWithTag(
                info, (byte) entrySource, 4, adapter,
                getRewardedAdLoader(
                    "YOUR_AD_PLACEMENT_ID"),
                    null,
                "999",
                false
            );
            fragment.setMessageHandler(templateManager);
            DialogUtils.showDialog(getSupportFragmentManager(), fragment,
                DetailPreviewDlgFragment.TAG);
        }
    }

    private TemplateCallback templateListener = new TemplateCallback() {
        @Override public void onResult(final TemplateLoadResult event) {

        }

        @Override
        public void onEvent(final TemplateEvent event) {
            // Only a successful event 177 carrying a TemplateContainer saves the selection and
            // opens the picker; other events are ignored.
            if (event.code == 177
                && event.success) {
                if (event.payload instanceof TemplateContainer) {
                    ImageContainer.getInstance().setTemplateContainer(
                        (TemplateContainer) event.payload
                    );
                    openImageSelector(false, true);
                }
            }
        }

        @Override
        public void clickTemplateButton(View view) {

        }

        @Override
        public void onTemplateLoaded(TemplateInfo template) {

        }

        @Override
        public void onLoadingChanged(boolean loading) {

        }

        @Override
        public void onVisibilityChanged(boolean show) {

        }
    };
}
