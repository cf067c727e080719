/*
 * Deletes downloaded resources in the background for a given set of product ids. A process-wide
 * singleton builds an RxJava pipeline once. submitCleanRequest pushes a request into a
 * PublishSubject. On the io scheduler the request becomes one CleanItem per matching resource plus
 * a trailing TYPE_CLEAR item, and each item is passed in turn to cleanResource. Deletion is
 * delegated to handlers registered per type, and each deletion runs under a ReentrantLock that
 * callers can also hold through lockCleaner and unlockCleaner to make cleanup wait. Paths passed
 * to markDownloading are skipped until a TYPE_CLEAR item empties the whole set.
 */
package com.bravonex.app.resources;

import android.text.TextUtils;

import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceFileUtils;
import com.bravonex.baselib.util.CrashlyticsUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ResourceCleaner {
    private static class InstanceHolder {
        /**
         * Holder idiom: the instance, and with it the pipeline, is created on the first
         * getInstance call.
         */
        private static ResourceCleaner INSTANCE = new ResourceCleaner();
    }

    public static ResourceCleaner getInstance() {
        return InstanceHolder.INSTANCE;
    }

    final int TYPE_ITEM = 0;
    final int TYPE_CLEAR = 1;

    private PublishSubject<CleanRequest> cleanSubject;

    /**
     * Paths marked as being downloaded, of which only the keys are read. It is a concurrent map
     * because markDownloading runs on caller threads while cleanResource reads it on an io thread.
     */
    private ConcurrentHashMap<String, Object> downloadingPaths = new ConcurrentHashMap<>();
    /**
     * Handlers keyed by the integer given to registerHandler; cleanResource looks up keys 0 to 5
     * from the resource's material type.
     */
    private ConcurrentHashMap<Integer, com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo>> deleteHandlers = new ConcurrentHashMap<>();

    private volatile boolean cancelled = false;
    /**
     * Held by cleanResource for each deletion and by external callers between lockCleaner and
     * unlockCleaner, so the two never overlap.
     */
    private ReentrantLock lock = new ReentrantLock();


    private class CleanRequest {
        List<BaseResourcesInfo> resources;
        Set<String> productIds;
    }

    private class CleanItem {
        BaseResourcesInfo info;
        int type;
    }

    /**
     * Building the pipeline here guarantees cleanSubject is set before submitCleanRequest can be
     * called on the instance.
     */
    private ResourceCleaner() {
        setupPipeline();
    }

    /**
     * A later registration under the same type replaces the earlier handler.
     */
    public void registerHandler(int resourceType, com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> handler) {
        deleteHandlers.put(resourceType, handler);
    }




    /**
     * Empty or null paths are ignored; a mark lasts only until the next TYPE_CLEAR item is
     * processed.
     */
    public void markDownloading(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            downloadingPaths.put(filePath, filePath);
        }
    }


    /**
     * Blocks while cleanResource is deleting an item. It must be paired with unlockCleaner on the
     * same thread, since ReentrantLock.unlock throws IllegalMonitorStateException for a thread
     * that doesn't hold it.
     */
    public void lockCleaner() {
        lock.lock();
    }

    public void unlockCleaner() {
        lock.unlock();
    }

    /**
     * Returns at once and the work happens later on an io thread, which reads the given list and
     * set through the stored references.
     */
    public void submitCleanRequest(List<BaseResourcesInfo> resources, Set<String> productIds) {
        CleanRequest request = new CleanRequest();
        request.resources = resources;
        request.productIds = productIds;
        cleanSubject.onNext(request);
    }

    private void setupPipeline() {
        /**
         *  触发: cleanSubject -> onNext -> CleanRequest 待检查的资源和商品ids */
        cleanSubject = PublishSubject.create();
        // PublishSubject delivers only requests submitted after this subscription, which is made
        // in the constructor. fromIterable emits a list in order and flatMap forwards it
        // synchronously, so each request's TYPE_CLEAR item arrives after its resource items.
        cleanSubject.observeOn(Schedulers.io())
                /**
                 * 构建对应的item填充数据 */

                .map(this::buildCleanItems)

                /**
                 * 数据源转换 */
                .flatMap((Function<List<CleanItem>, ObservableSource<CleanItem>>) ResourceCleaner::wrapList)

                /**
                 * 真正删除数据 */
                .map(this::cleanResource)

                .subscribe(new Observer<CleanItem>() {

                    /**
                     * 订阅者和被订阅者建立联系 */
                    @Override public void onSubscribe(Disposable d) {

                    }

                    /**
                     * 收到数据 */
                    @Override public void onNext(CleanItem item) {
                        onItem(item);
                    }

                    void onItem(CleanItem item){
                        int type = item.type;
                    }

                    /**
                     * 执行出错 */
                    @Override public void onError(Throwable e) {

                    }

                    /**
                     * 执行完毕 */
                    @Override public void onComplete() {
                    }
                });
    }

    /**
     * 构建对应的item填充数据 */
    private List<CleanItem> buildCleanItems(CleanRequest request) throws Exception {
        List<CleanItem> items = new ArrayList<>();


        /**
         * 构建多个个体的CleanItem */
        for (BaseResourcesInfo info : request.resources) {
            // A resource is cleaned only if it has a product id that is in the request's set, and
            // value type 5 resources are kept. For example, productIds {"a"} with resources whose
            // ids are "a", "b" and empty yields one item, for "a".
            if (!TextUtils.isEmpty(info.product_id) && request.productIds.contains(info.product_id)) {
                if (info.getValueType() == 5) {
                    continue;
                }
                CleanItem item = new CleanItem();
                item.info = info;
                item.type = TYPE_ITEM;
                items.add(item);
            }
        }

        /**
         * 特供CleanItem用来清空下载中的路径记录 */
        CleanItem item = new CleanItem();
        // Added last even when no resource matched, so every request clears the downloading marks
        // once its items are done.
        item.type = TYPE_CLEAR;
        items.add(item);
        return items;
    }

    /**
     * 拆分数据源 */
    private static <T> Observable<T> wrapList(List<T> items) throws Exception {
        return Observable.fromIterable(items);
    }

    /**
     * 资源删除处理 */
    private CleanItem cleanResource(CleanItem item) throws Exception {
        // The sentinel carries no info, so it must be handled before info is read.
        if (item.type == TYPE_CLEAR) {
            downloadingPaths.clear();
            return item;
        }
        BaseResourcesInfo info = item.info;

        if (cancelled) {
            return item;
        }
        // A resource whose archive path is marked as downloading is left alone and only logged.
        if (!TextUtils.isEmpty(info.archivesPath) && downloadingPaths.containsKey(info.archivesPath)) {
            CrashlyticsUtils.log("someone download gonna this resource while i'm deleting.....");
            return item;
        }
        lock.lock();
        try {
            boolean ret = false;
            int materialType = info.getMaterialType();
            // 按素材类型取出注册的删除处理器
            if (materialType == 1) {
                com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> handler = deleteHandlers.get(0);
                if (handler != null) {
                    ret = handler.removeResource(info, false);
                }
            } else if (materialType == 2) {
                com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> handler = deleteHandlers.get(1);
                if (handler != null) {
                    ret = handler.removeResource(info, false);
                }
            } else if (materialType == 3) {
                com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> handler = deleteHandlers.get(2);
                if (handler != null) {
                    ret = handler.removeResource(info, false);
                }
            } else if (materialType == 4) {
                com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> handler = deleteHandlers.get(3);
                if (handler != null) {
                    ret = handler.removeResource(info, false);
                }
            } else if (materialType == 1000) {
                // Both handlers are called, since |= always evaluates its right side; ret is true
                // if either one removed the resource.
                com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> handler1 = deleteHandlers.get(5);
                com.bravonex.baselib.resources.ResourceCollection<BaseResourcesInfo> handler2 = deleteHandlers.get(4);
                if (handler1 != null) {
                    ret |= handler1.removeResource(info, false);
                }
                if (handler2 != null) {
                    ret |= handler2.removeResource(info, false);
                }
            }
            File destFolder = null;
            if (!TextUtils.isEmpty(info.archivesPath)) {
                destFolder = new File(info.archivesPath);
            }
            // The archive is deleted when a handler reported removal or the folder still exists.
            // For example, with no handler registered for type 2, ret stays false, but an existing
            // archivesPath folder is still deleted.
            if (ret || (destFolder != null && destFolder.exists())) {
                try {
                    ResourceFileUtils.deleteArchive(info);
                } catch (Exception e) {
                    CrashlyticsUtils.logException(e);
                }
            }

        } catch (Exception e) {
            // Exceptions are caught inside the map step because one thrown into the Rx chain would
            // end the stream for all later requests.
            CrashlyticsUtils.logException(e);
        } finally {
            // Released in finally so that an exception in a handler can't leave cleanup or
            // lockCleaner callers blocked.
            lock.unlock();
        }
        return item;
    }
}
