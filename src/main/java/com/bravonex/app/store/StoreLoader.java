/*
 * Fetches three store catalogues (filter groups, stickers and backgrounds) from their resource
 * managers and hands each result to a LoadCallback. Every loader takes the same path: the manager
 * answers through a ResourceCallback2, an optional ResourceTransformer reshapes the payload into a
 * fresh list of the matching list type, and the result or error goes to the callback when one is
 * given. The sticker and background loaders also pass tag lists to a separate tag callback before
 * the items. The managers' onFinish events are ignored, and none of these methods switch threads
 * themselves.
 */
package com.bravonex.app.store;

import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerListParser;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.ui.StoreBackgroundFragment;
import com.bravonex.app.store.ui.StoreStickerFragment;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.resources.ResourceTransformer;
import com.bravonex.imagelib.filter.FilterListView;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupList;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.List;

public class StoreLoader {
    /**
     * The loaders here use this as a raw type and pass it whole list objects such as
     * FilterGroupList.
     */
    public interface LoadCallback<T> {
        void onSuccess(T data);
        void onError(int error, Exception e);
    }

    /**
     * Selects which filter groups loadFilterGroups keeps: MV_STORE keeps those
     * FilterListView.isMvFilter accepts, CAMERA_FILTER keeps those isCameraFilter accepts, and
     * DEFAULT keeps all.
     */
    public enum StoreMode {
        DEFAULT,
        MV_STORE,
        CAMERA_FILTER
    }

    public static void loadFilterGroups(final StoreMode mode,
                                        int start, int pageCount,
                                        final LoadCallback callback,
                                        final ResourceTransformer<List<FilterGroupInfo>> transformer) {
        FilterGroupManager.getInstance().fetchResources(1, start, pageCount, false, FilterGroupList.class,
                new ResourceCallback2<FilterGroupList>() {
                    @Override
                    public void onSuccess(FilterGroupList filterGroupList) {
                        // The mode filter sits inside this branch, so with a null transformer the
                        // fetched list reaches the callback whole, whatever the mode.
                        if (transformer != null) {
                            List<FilterGroupInfo> groups = transformer.transform(filterGroupList);
                            FilterGroupList newList = new FilterGroupList();

                            // Keep only the groups that belong to the requested store mode
                            switch (mode) {
                                // For example, if the transformer returns five groups and two of
                                // them pass isMvFilter, the callback receives a new list holding
                                // those two in their original order.
                                case MV_STORE:
                                    if (groups != null) {
                                        for (FilterGroupInfo group: groups) {
                                            if (FilterListView.isMvFilter(group)) {
                                                newList.add(group);
                                            }
                                        }
                                    }
                                    break;
                                case CAMERA_FILTER:
                                    if (groups != null) {
                                        for (FilterGroupInfo group: groups) {
                                            if (FilterListView.isCameraFilter(group)) {
                                                newList.add(group);
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    newList.addAll(groups);
                                    break;
                            }

                            // The filtered copy replaces the parameter, so the one callback call
                            // below serves both the transformed and untransformed paths.
                            filterGroupList = newList;
                        }

                        if (callback != null) {
                            callback.onSuccess(filterGroupList);
                        }
                    }

                    @Override
                    public void onError(int error, Exception e) {
                        if (callback != null) {
                            callback.onError(error, e);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    public static void loadStickers(final LoadCallback callback,
                                    final StoreStickerFragment.TagListCallback tagListCallback,
                                    final ResourceTransformer<List<StickerInfo>> transformer) {
        // Unlike the other two loaders, this request takes no start or page count, so the sticker
        // list arrives in one call.
        StickerResourceManager.getInstance().requestStickers(1, false, StickerListParser.class,
                new ResourceCallback2<StickerListParser>() {
                    @Override
                    public void onSuccess(StickerListParser stickerListParser) {
                        // A null parser ends the request without calling either callback, so the
                        // caller gets neither success nor error.
                        if (stickerListParser == null) {
                            return;
                        }

                        if (tagListCallback != null) {
                            // Tags are delivered before the items and are not passed through the
                            // transformer.
                            tagListCallback.onTagsLoaded(stickerListParser.tags);
                        }

                        if (transformer != null) {
                            // Unlike the filter and background loaders, the transformer here
                            // receives only the stickers field. Its output is copied into a new
                            // StickerList stored back on the parser, and the callback then gets
                            // that field rather than the parser.
                            List<StickerInfo> stickers = transformer.transform(stickerListParser.stickers);
                            StickerList newStickers = new StickerList();
                            newStickers.addAll(stickers);

                            stickerListParser.stickers = newStickers;
                        }

                        if (callback != null) {
                            callback.onSuccess(stickerListParser.stickers);
                        }
                    }

                    @Override
                    public void onError(int error, Exception e) {
                        if (callback != null) {
                            callback.onError(error, e);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    public static void loadBackgrounds(int start, int pageCount,
                                       final LoadCallback callback,
                                       final ResourceTransformer<List<BackgroundResourcesInfo>> transformer,
                                       final StoreBackgroundFragment.TagLoadCallback tagLoadCallback) {
        BackgroundResourcesManager.getInstance().fetchResources(1, start, pageCount, false,
                BackgroundResourcesList.class, new ResourceCallback2<BackgroundResourcesList>() {
                    @Override
                    public void onSuccess(BackgroundResourcesList backgroundResourcesList) {
                        if (tagLoadCallback != null) {
                            // Tags go out first and unchanged. The transformer then receives the
                            // whole BackgroundResourcesList, and its output is copied into a new
                            // list that replaces it.
                            tagLoadCallback.onTagsLoaded(backgroundResourcesList.tags);
                        }

                        if (transformer != null) {
                            List<BackgroundResourcesInfo> items = transformer.transform(backgroundResourcesList);
                            BackgroundResourcesList newList = new BackgroundResourcesList();
                            newList.addAll(items);

                            backgroundResourcesList = newList;
                        }

                        if (callback != null) {
                            // The callback receives the list object itself, either the fetched one
                            // or the transformed copy.
                            callback.onSuccess(backgroundResourcesList);
                        }
                    }

                    @Override
                    public void onError(int error, Exception e) {
                        if (callback != null) {
                            callback.onError(error, e);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }
}
