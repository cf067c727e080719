package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.store.viewmodel.StoreViewModel;
import com.google.android.material.tabs.TabLayout;

/**
 * The material store: one page per kind (stickers, backgrounds, fonts). Opened from the home
 * screen, banners, the editor panels and the result page; the tab extra picks the first page.
 */
public class StoreActivity extends GPPayActivity {
    public static final String EXTRA_TAB = "tab";
    public static final String EXTRA_ENTRY_TYPE = "entry_type";
    public static final String EXTRA_FROM_MAIN = "start_from_main";
    public static final String EXTRA_FOR_RESULT = "for_result";
    public static final String EXTRA_SOURCE = "store_source";
    public static final String EXTRA_JUMP_ID = "jump_id";
    public static final String EXTRA_PREMIUM_SOURCE = "premium_source";
    public static final String EXTRA_CALLER = "caller_class";
    public static final String EXTRA_SEARCH = "open_search";
    public static final String EXTRA_GIPHY_TAB = "giphy_tab";

    public static final int TAB_STICKER = 0;
    public static final int TAB_BACKGROUND = 3;
    public static final int TAB_FONT = 6;
    private static final int[] PAGE_TABS = {TAB_STICKER, TAB_BACKGROUND, TAB_FONT};

    private TextView titleView;
    private View loadingView;
    private ViewPager pager;

    /** Events the store pages post to the activity through StoreViewModel. */
    public static class StoreEvents {
        public static class HideLoadingEvent {
        }

        public static class TitleTextEvent {
            public final String title;

            public TitleTextEvent(String title) {
                this.title = title;
            }
        }
    }

    public static class StoreIntentBuilder {
        private final Context context;
        private final Intent intent;

        public StoreIntentBuilder(Context context) {
            this.context = context;
            this.intent = new Intent(context, StoreActivity.class);
        }

        public StoreIntentBuilder setTab(int tab) {
            intent.putExtra(EXTRA_TAB, tab);
            return this;
        }

        public StoreIntentBuilder setEntryType(int entryType) {
            intent.putExtra(EXTRA_ENTRY_TYPE, entryType);
            return this;
        }

        public StoreIntentBuilder setStartFromMain(boolean fromMain) {
            intent.putExtra(EXTRA_FROM_MAIN, fromMain);
            return this;
        }

        public StoreIntentBuilder setForResult(boolean forResult) {
            intent.putExtra(EXTRA_FOR_RESULT, forResult);
            return this;
        }

        public StoreIntentBuilder setJumpId(String jumpId) {
            intent.putExtra(EXTRA_JUMP_ID, jumpId);
            return this;
        }

        public StoreIntentBuilder setPremiumSource(byte source) {
            intent.putExtra(EXTRA_PREMIUM_SOURCE, source);
            return this;
        }

        public StoreIntentBuilder setCallerClass() {
            intent.putExtra(EXTRA_CALLER, context.getClass().getName());
            return this;
        }

        public Intent getIntent() {
            return intent;
        }

        public void launch() {
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void start(Activity activity, int tab, int requestCode) {
        activity.startActivityForResult(new StoreIntentBuilder(activity).setTab(tab).setForResult(true).getIntent(), requestCode);
    }

    public static void startForResult(Activity activity, int tab, int requestCode) {
        start(activity, tab, requestCode);
    }

    public static void start(Activity activity, int tab, int entryType, boolean fromMain, boolean forResult,
                             int source, String jumpId, boolean search, byte premiumSource, int giphyTab) {
        Intent intent = new StoreIntentBuilder(activity).setTab(tab).setEntryType(entryType).setStartFromMain(fromMain)
                .setForResult(forResult).setJumpId(jumpId).setPremiumSource(premiumSource).getIntent();
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_SEARCH, search);
        intent.putExtra(EXTRA_GIPHY_TAB, giphyTab);
        activity.startActivity(intent);
    }

    public static void startWithPremiumSourceFlags(Activity activity, int tab, int entryType, boolean fromMain,
                                                   boolean forResult, byte premiumSource) {
        start(activity, tab, entryType, fromMain, forResult, 0, null, false, premiumSource, -1);
    }

    public static void startWithPremiumSource(Context context, int tab, int entryType, boolean fromMain, byte premiumSource) {
        new StoreIntentBuilder(context).setTab(tab).setEntryType(entryType).setStartFromMain(fromMain)
                .setPremiumSource(premiumSource).launch();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        titleView = findViewById(R.id.store_title);
        loadingView = findViewById(R.id.store_loading);
        pager = findViewById(R.id.store_pager);
        findViewById(R.id.store_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.store_manage_btn).setOnClickListener(v -> StoreManagerActivity.launch(this));

        StoreViewModel viewModel = new ViewModelProvider(this).get(StoreViewModel.class);
        viewModel.getTitleEvent().observe(this, e -> titleView.setText(e.title));
        viewModel.getResetEvent().observe(this, e -> loadingView.setVisibility(View.GONE));

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (PAGE_TABS[position]) {
                    case TAB_BACKGROUND:
                        return new StoreBackgroundFragment();
                    case TAB_FONT:
                        return new StoreFontFragment();
                    default:
                        return new StoreStickerFragment();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                int tab = PAGE_TABS[position];
                return getString(tab == TAB_BACKGROUND ? R.string.store_background_tab
                        : tab == TAB_FONT ? R.string.store_font_tab : R.string.store_sticker);
            }
        });
        ((TabLayout) findViewById(R.id.store_tabs)).setupWithViewPager(pager);
        pager.setCurrentItem(pageOf(getIntent().getIntExtra(EXTRA_TAB, TAB_STICKER)));

        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SEARCH, false)) {
            Intent search = new Intent(this, SearchActivity.class);
            search.putExtra("from_editor_page", !isFromMainPage());
            search.putExtra(EXTRA_GIPHY_TAB, getIntent().getIntExtra(EXTRA_GIPHY_TAB, 0));
            startActivity(search);
            // Opened for the editor, the store closes: the search's exit goes back to the editor, whose sticker panel adds the picked GIF.
            if (!isFromMainPage()) finish();
        }
    }

    static int pageOf(int tab) {
        for (int i = 0; i < PAGE_TABS.length; i++) if (PAGE_TABS[i] == tab) return i;
        return 0;
    }

    public boolean isFromMainPage() {
        return getIntent().getBooleanExtra(EXTRA_FROM_MAIN, false);
    }

    public byte getEntrySource() {
        return (byte) getIntent().getIntExtra(EXTRA_ENTRY_TYPE, 0);
    }

    /** Non-zero when the detail dialogs should offer removing ads (the user is not premium). */
    public int getRemoveAdsMode() {
        return IabUtils.isPremiumUser() ? 0 : 1;
    }

    public int getPremiumStatus() {
        return IabUtils.isPremiumUser() ? 1 : 0;
    }

    /**
     * After a material was picked: from the home screen the image selector opens on selectTab;
     * otherwise the caller gets RESULT_OK. The store closes either way.
     */
    public void finishWithSelection(boolean gotoEditor, int selectTab) {
        if (isFromMainPage()) {
            Intent intent = new Intent(this, ImageContainer.getInstance().isEnableImageSelectWithLayout()
                    ? ImageSelectorWithLayout.class : ImageSelector.class);
            intent.putExtra("tab", selectTab);
            intent.putExtra("from_sticker_store", true);
            if (gotoEditor) intent.putExtra("from_filter_store", true);
            AppConfig.selectedTabType = selectTab == 2 || selectTab == 3 ? selectTab : 1;
            startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_TAB, selectTab);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isFromMainPage()) startActivity(new Intent(this, MainPage.class));
        super.onBackPressed();
    }
}
