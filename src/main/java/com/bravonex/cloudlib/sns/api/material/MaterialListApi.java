package com.bravonex.cloudlib.sns.api.material;

import com.bravonex.app.resources.InAppMaterialLoader;
import com.bravonex.app.resources.ResourceCollection;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.sns.SnsCallback;

/** Fetches the store's material list again; the callback gets the new collection, or the error. */
public class MaterialListApi {
    /**
     * Bridges the loader's typed callback to the single-result SnsCallback. Success passes the
     * collection and failure passes the exception, both through onResult.
     */
    public static void updateMaterialList(final SnsCallback callback) {
        InAppMaterialLoader.getInstance().fetchInfoList(3, false, new ResourceCallback2<ResourceCollection>() {
            @Override
            public void onSuccess(ResourceCollection data) {
                // A null callback is allowed: the fetch still runs and its result is dropped.
                if (callback != null) callback.onResult(data);
            }

            @Override
            public void onError(int code, Exception e) {
                // The error code is dropped, so callers tell success from failure only by the type
                // of the result.
                if (callback != null) callback.onResult(e);
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
