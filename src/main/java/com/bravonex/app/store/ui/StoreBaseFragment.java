package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.iab.Inventory;
import com.bravonex.app.store.StoreActionsImpl;
import com.bravonex.app.store.StoreContract;
import com.bravonex.app.store.ui.adapter.BaseStoreAdapter;
import com.bravonex.app.store.viewmodel.StoreViewModel;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * One page of the store: loads its kind of material through the presenter, lists it with optional
 * tag tabs, opens an item's detail on tap and reports downloads back to the store.
 */
public abstract class StoreBaseFragment<T extends BaseResourcesInfo> extends Fragment
        implements StoreContract.StoreView<T>, StoreContract.PageLoader<T>, StoreContract.StoreCategory<T> {
    protected final StoreContract.StoreActions<T> presenter = new StoreActionsImpl<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected BaseStoreAdapter adapter;
    protected RecyclerView recyclerView;
    protected TabLayout tabLayout;
    protected View tagContainer;
    protected TextView emptyText;
    protected StoreActivity storeActivity;
    protected String pendingTag;
    protected String selectedTag;
    protected String sourceTag;
    protected byte fromType;
    private boolean destroyed;

    public abstract CharSequence getTitle(Context context, boolean available);

    protected abstract BaseStoreAdapter createAdapter();

    protected abstract int getStoreType();

    protected abstract void onItemClick(T info);

    /** Hooks the tag tabs up once the views exist. */
    protected abstract void startTiming();

    protected void openPreview(T info) {
        onItemClick(info);
    }

    public void showPreview(T info) {
        openPreview(info);
    }

    protected boolean hasSearch() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StoreActivity) {
            storeActivity = (StoreActivity) context;
            fromType = storeActivity.getEntrySource();
            Intent intent = storeActivity.getIntent();
            selectedTag = intent.getStringExtra(StoreActivity.EXTRA_JUMP_ID);
            pendingTag = intent.getStringExtra("com.roidapp.photogrid.store.extra.DOWNLOAD_STICKERPACK");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_page, container, false);
        recyclerView = view.findViewById(R.id.store_list);
        tabLayout = view.findViewById(R.id.store_tag_tabs);
        tagContainer = view.findViewById(R.id.store_tag_container);
        emptyText = view.findViewById(R.id.store_empty);
        emptyText.setOnClickListener(v -> reload());
        adapter = createAdapter();
        adapter.setListener(new BaseStoreAdapter.OnItemActionListener<T>() {
            @Override
            public void onPurchaseClick(T info) {
                onItemClick(info);
            }

            @Override
            public void onDownloadedClick(T info) {
                onItemSelected(info, info.packageName);
            }

            @Override
            public void onItemClick(T info) {
                StoreBaseFragment.this.onItemClick(info);
            }

            @Override
            public void onItemBound(T info) {
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        presenter.attach(this);
        startTiming();
        reload();
        return view;
    }

    private void reload() {
        emptyText.setVisibility(View.GONE);
        presenter.loadList(0, true, this);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && getActivity() != null) {
            viewModel().postTitle(String.valueOf(getTitle(getActivity(), true)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && getActivity() != null) {
            viewModel().postTitle(String.valueOf(getTitle(getActivity(), true)));
        }
    }

    private StoreViewModel viewModel() {
        return new ViewModelProvider(requireActivity()).get(StoreViewModel.class);
    }

    @Override
    public void onDestroyView() {
        presenter.detach();
        if (adapter != null) adapter.clearListener();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /** True once the page can no longer show anything: detached, finishing or destroyed. */
    protected boolean isUnavailable() {
        Activity activity = getActivity();
        return destroyed || activity == null || activity.isFinishing() || !isAdded() || adapter == null;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onItemsLoaded(List<T> items, boolean refresh) {
        if (isUnavailable()) return;
        adapter.setAutoNotify(false);
        if (refresh) adapter.clear();
        adapter.addItems(items);
        adapter.notifyDataSetChanged();
        adapter.setAutoNotify(true);
        emptyText.setText(getSubtitle(getContext()));
        emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        viewModel().postReset();
    }

    @Override
    public void onLoadFailed() {
        if (isUnavailable()) return;
        emptyText.setText(R.string.store_load_failed);
        emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        viewModel().postReset();
    }

    @Override
    public void onItemDownloaded(T item, String path) {
        onResourceDownloaded(item, path);
    }

    /** A download finished: the list shows the new state. */
    public void onResourceDownloaded(T info, String path) {
        if (info != null && path != null) info.setArchiveInfo(BaseResourcesInfo.RESOURCE_STATE_OK, path);
        if (!isUnavailable()) adapter.notifyDataSetChanged();
    }

    public void onDownloadFinished(T info) {
        if (info != null) onItemSelected(info, info.packageName);
    }

    public void onDownloadFinished(Object item, String zipPath) {
        onResourceDownloaded((T) item, zipPath);
    }

    public boolean isDownloaded(T info) {
        return containsResource(info);
    }

    public boolean isItemDownloaded(Object item) {
        return isDownloaded((T) item);
    }

    public void onItemUpdated(Object item) {
        if (!isUnavailable()) adapter.notifyDataSetChanged();
    }

    public void onItemRemoved(Object item) {
        if (!isUnavailable()) adapter.notifyDataSetChanged();
    }

    public void onItemChanged(Object item) {
        if (!isUnavailable()) adapter.notifyDataSetChanged();
    }

    /** The user chose a downloaded material: the store closes with it. */
    public void onItemSelected(T info, String packageName) {
        selectAndFinish(false, getStoreType());
    }

    protected boolean containsResource(T info) {
        List<T> held = getItems();
        return info != null && held != null && held.contains(info);
    }

    /** Prices and purchase state of the given products, from the billing client of the store. */
    protected Inventory queryFilterInfo(List<String> productIds, List<String> consumables) {
        StoreActivity activity = storeActivity;
        return activity == null || activity.getIabHelper() == null ? null
                : activity.getIabHelper().queryInventory(productIds, consumables);
    }

    protected void setSourceTag(String tag) {
        sourceTag = tag;
    }

    protected void selectAndFinish(boolean gotoEditor, int selectTab) {
        if (storeActivity != null && !storeActivity.isFinishing()) storeActivity.finishWithSelection(gotoEditor, selectTab);
    }

    @Override
    public String getDescription(Context context) {
        return "";
    }

    @Override
    public String getSubtitle(Context context) {
        return "";
    }

    @Override
    public CharSequence getDescription(Context context, boolean first) {
        return getDescription(context);
    }

    @Override
    public boolean matches(T item) {
        List<T> items = getItems();
        return items != null && items.contains(item);
    }

}
