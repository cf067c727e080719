/*
 * Groups the store screen's interfaces. The view drives StoreActions as its presenter. StoreView
 * receives loaded pages, load failures and finished downloads, and supplies the Handler that
 * results are posted to. PageLoader fetches one page into a MainThreadListCallback. StoreCategory
 * describes a group of items with display texts and a membership test.
 */
package com.bravonex.app.store;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class StoreContract {
    public interface StoreActions<T> {
        void attach(StoreView<T> view);
        void detach();
        void loadList(int source, boolean refresh, PageLoader<T> loader);
        void download(T item, String originalUrl, FragmentActivity clientActivity);
    }

    public interface StoreView<T> {
        void onItemsLoaded(List<T> items, boolean refresh);
        void onLoadFailed();
        void onItemDownloaded(T item, String originalUrl);
        Handler getHandler();
    }

    public interface PageLoader<T> {
        void loadPage(int page, MainThreadListCallback<T> resultCallback);
    }

    public interface StoreCategory<T> {
        int getCount();
        String getSubtitle(Context context);
        String getDescription(Context context);
        CharSequence getDescription(Context context, boolean first);
        int getType();
        List<T> getItems();
        boolean matches(T item);
    }
}
