/*
 * Abstract fragment that hosts a BackgroundPanel list of backgrounds and keeps it in step with the
 * store and the processing screen. The panel is created in onCreate, its view is attached in
 * onCreateView and detached in onDestroyView, and the panel is released in onDestroy. A store
 * opened from onPreviewClicked (request 1000) returns a package name that is parked in AppConfig
 * and loaded on the next onResume. The processing screen started by openProcessDialog (request
 * 1001) returns a resource whose package is loaded at once. Subclasses choose the panel's preview
 * flag through isPreviewEnabled.
 */
package com.bravonex.app.videoedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.app.utils.BgCountStore;
import com.bravonex.app.videoedit.activity.MainProcessDialogActivity;
import com.bravonex.app.videoedit.backgroud.BackgroundPanel;
import com.bravonex.app.videoedit.backgroud.BgAdapter;
import com.bravonex.baselib.common.CommonBaseFragment;

public abstract class BaseBgViewFragment extends CommonBaseFragment implements BgAdapter.Callback {

        private ViewGroup listContainer;
        /**
         * Outlives the fragment's view: it is created once per fragment instance and nulled only
         * in onDestroy.
         */
        private BackgroundPanel presenter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built here, before onCreateView, so its view exists to be added there. Because
            // isPreviewEnabled is called from onCreate, overrides run before any view is created.
            presenter = new BackgroundPanel(this.getContext(), this, isPreviewEnabled());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Android delivers onActivityResult before onResume, so a package name stored for
            // request 1000 is picked up here. It is cleared after use so that later resumes fall
            // back to the empty name.
            if (!TextUtils.isEmpty(AppConfig.getPendingPackageName()) ) {
                presenter.loadBackgrounds(AppConfig.getPendingPackageName());
                AppConfig.setPendingPackageName(null);
            } else {
                presenter.loadBackgrounds("");
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (presenter != null) {
                presenter.release();
                presenter = null;
            }
            // Counts are saved on every destroy, after the panel has been released.
            BgCountStore.saveCounts();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.video_filter_fragment, container, false);
            listContainer = view.findViewById(R.id.video_filter_list_bar);
            if (presenter != null) {
                listContainer.addView(presenter.getView());
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (listContainer != null) {
                // The panel's view is reused when the fragment view is recreated, so it must lose
                // its old parent here, because adding a view that still has a parent throws.
                listContainer.removeAllViews();
                listContainer = null;
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        /**
         * Both selection events release the panel's pages in the same way, through resetPresenter.
         */
        @Override
        public void onSelectionCleared() {
            resetPresenter();
        }

        @Override
        public void onSelectionChanged() {
            resetPresenter();
        }

        public void openProcessDialog(BackgroundResourcesInfo info) {
            // Request code 1001 ties the reply to the matching branch in onActivityResult.
            MainProcessDialogActivity.start(BaseBgViewFragment.this.getActivity(), info, 1001);
        }

        private void resetPresenter() {
            if (presenter != null) {
                presenter.releasePages();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 1000:
                    // A cancelled store or missing data leaves any pending name untouched.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        AppConfig.setPendingPackageName(data.getStringExtra("store_pkg_name"));
                    }
                    break;
                case 1001:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        BackgroundResourcesInfo resourcesInfo = data.getParcelableExtra("extra_resource_info");
                        // Loads at once instead of parking the name in AppConfig, unlike request
                        // 1000.
                        if (resourcesInfo != null && presenter != null) {
                            presenter.loadBackgrounds(resourcesInfo.packageName);
                        }
                    }
                    break;
            }
        }

        protected boolean isPreviewEnabled() {
            return false;
        }

        @Override
        public void onPreviewClicked() {
            final FragmentActivity activity = this.getActivity();
            if (activity != null) {
                int entryType = 2;
                // Opens the store for a result under request 1000, which is handled in
                // onActivityResult.
                Intent intent = new StoreActivity.StoreIntentBuilder(activity)
                        .setTab(3)
                        .setEntryType(entryType)
                        .setStartFromMain(false)
                        .setForResult(true)
                        .getIntent();
                startActivityForResult(intent, 1000);
            }
        }
    }
