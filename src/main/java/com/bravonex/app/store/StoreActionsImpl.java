/*
 * Presenter for a store screen: it holds the attached StoreView, loads item pages through a
 * caller-supplied PageLoader and allows one download at a time. Results come back through the
 * main-thread callback classes built on the view's Handler. Each view update is skipped once
 * detach has set the detached flag. attach must come before loadList or download, since both read
 * the view's Handler. Downloads are routed by the item's resourceKind to one of four resource
 * managers.
 */
package com.bravonex.app.store;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.ResourceCallback;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo;
import com.bravonex.imagelib.resources.facesticker.FaceStickerManager;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.List;

public class StoreActionsImpl<T> implements StoreContract.StoreActions<T> {
    private StoreContract.StoreView<T> view;
    /**
     * Set by detach and cleared by attach. Callbacks that arrive after detach test this flag
     * instead of touching the view, which is null by then.
     */
    private boolean detached;
    /**
     * Blocks a second download while one is running. It is cleared when the download callback
     * reports success, error or finish.
     */
    private boolean downloading;

    @Override
    public void attach(StoreContract.StoreView<T> view) {
        this.view = view;
        this.detached = false;
    }

    @Override
    public void detach() {
        this.view = null;
        this.detached = true;
    }

    @Override
    public void loadList(int entryPoint, boolean refresh, StoreContract.PageLoader<T> loader) {
        // Without an attached view there is no Handler to post results to, so the request is
        // dropped.
        if (view == null) {
            return;
        }

        loader.loadPage(entryPoint, new MainThreadListCallback<T>(view.getHandler()) {
            @Override
            public void handleSuccess(List<T> data) {
                if (detached) {
                    return;
                }

                view.onItemsLoaded(data, refresh);
            }

            @Override
            public void handleError(int error, Exception e) {
                if (detached) {
                    return;
                }

                view.onLoadFailed();
            }
        });
    }

    @Override
    public void download(final T item, final String originalUrl, final FragmentActivity activity) {
        if (downloading) {
            return;
        }

        // The no-network path returns before downloading is set, so a later attempt is still
        // allowed.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            NetworkUtils.showNoNetworkDialog(activity);
            return;
        }

        MainThreadResultCallback<String> callback = new MainThreadResultCallback<String>(view.getHandler()) {
            @Override
            public void handleResult(String data) {
                onDownloaded(data);
            }

            @Override
            public void handleError(int error, Exception e) {
                downloading = false;
                ToastUtils.show2(activity, R.string.base_download_failed);
            }

            @Override
            public void handleEmpty() {
                downloading = false;
            }

            private void onDownloaded(String data) {
                downloading = false;
                if (detached) {
                    return;
                }

                view.onItemDownloaded(item, data);
                // Only kind 1, the sticker branch below, gets a completion toast; the other kinds
                // update the view silently.
                if (((BaseResourcesInfo) item).resourceKind == 1) {
                    Toast.makeText(activity, R.string.toast_download_complete, Toast.LENGTH_LONG).show();
                }
            }
        };

        // Set before dispatch so a repeated call during the request returns at the first check.
        downloading = true;
        // Dispatch to the manager that handles this kind of resource
        switch (((BaseResourcesInfo) item).resourceKind) {
            case 1:
                StickerResourceManager.getInstance().downloadResource((StickerInfo) item, activity.getSupportFragmentManager(), callback);
                break;
            case 2:
                BackgroundResourcesManager.getInstance().downloadResource((BackgroundResourcesInfo) item, activity.getSupportFragmentManager(), callback);
                break;
            case 3:
                // Face stickers take the plain ResourceCallback, so this adapter forwards success
                // and error to the shared callback and drops progress. Because it forwards no
                // finish event, downloading is cleared here only through success or error.
                FaceStickerManager.getInstance().downloadSticker((FaceStickerInfo) item, activity.getSupportFragmentManager(), new ResourceCallback<String>() {
                    @Override
                    public void onSuccess(String dir) {
                        callback.onSuccess(dir);
                    }

                    @Override
                    public void onError(int code, Exception e) {
                        callback.onError(code, e);
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
                break;
            case 4:
                FilterGroupManager.getInstance().downloadResource((FilterGroupInfo) item, activity.getSupportFragmentManager(), callback);
        }

    }
}
