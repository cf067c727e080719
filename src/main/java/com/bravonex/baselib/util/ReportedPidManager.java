/*
 * Loads the reported post ids saved in AppPreferences into an in-memory map. The stored string is
 * read on an IO thread and split on semicolons, and each piece is parsed on the main thread and
 * stored under the next sequential index. Completion records the saved update index as totalCount
 * and sets loaded, which makes later calls return at once.
 */
package com.bravonex.baselib.util;

import android.text.TextUtils;

import com.bravonex.baselib.prefs.AppPreferences;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class ReportedPidManager {
   
    /**
     * Keys run 0, 1, 2 in parse order; the TreeMap keeps them sorted.
     */
    private Map<Integer, Integer> pids;
    private int nextIndex;
    private int totalCount;
    
    private boolean loaded;
    
    private ReportedPidManager() {
        pids = new TreeMap<>();
        loaded = false;
    }
    
    private static class InstanceHolder {
        /**
         * Created on the first getInstance call; class initialisation makes the creation happen
         * once even across threads.
         */
        private static ReportedPidManager instance = new ReportedPidManager();
    }
    
    public static ReportedPidManager getInstance() {
        return InstanceHolder.instance;
    }
    
    public void loadReportedPids() {
        if (loaded) {
            return;
        }
        
        nextIndex = 0;
        
        io.reactivex.Observable.fromCallable((Callable<String>) () -> fetchReportedPidsRaw())
                .flatMap(ReportedPidManager::parsePidList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Object>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                    }

                    @Override
                    public void onNext(Object value) {
                        parsePid((String) value);
                    }
                    
                    public void parsePid(String pid) {
                        if (!TextUtils.isEmpty(pid)) {
                            try {
                                // Example: "12;abc;;34" stores {0:12, 1:34}; abc is logged and the
                                // empty piece is skipped without using an index.
                                int pidInt = Integer.parseInt(pid);
                                pids.put(nextIndex, Integer.valueOf(pidInt));
                                ++nextIndex;
                            } catch (NumberFormatException e) {
                                AppLog.error("Failed to parse pid: " + pid);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.error("Get reported posts error.");
                        // A failed load clears the saved list and index; loaded stays false, so a
                        // later call retries.
                        AppPreferences.getInstance().setReportedPostList("");
                        AppPreferences.getInstance().setReportPostUpdateIndex(0);
                    }

                    @Override
                    public void onComplete() {
                        totalCount = AppPreferences.getInstance().getReportPostUpdateIndex();
                        loaded = true;
                    }
                });
    }
    
    private static String fetchReportedPidsRaw() throws Exception {
        return AppPreferences.getInstance().getReportedPostList();
    }
    
    private static io.reactivex.Observable<String> parsePidList(String rawPidList) throws Exception {
        // An empty or null string still emits one empty element, which parsePid ignores, so the
        // stream completes normally.
        String[] parts = new String[]{""};
        if (!TextUtils.isEmpty(rawPidList)) {
            parts = rawPidList.split(";");
        }
        
        return io.reactivex.Observable.fromArray(parts);
    }

}
