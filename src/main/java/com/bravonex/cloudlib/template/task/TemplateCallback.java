/*
 * Receives template loading, event, click, result and visibility notifications; TemplateHandler
 * calls the loaded, loading, event and result methods.
 */
package com.bravonex.cloudlib.template.task;

import android.view.View;

import com.bravonex.cloudlib.template.TemplateInfo;

public interface TemplateCallback {
    void onTemplateLoaded(TemplateInfo info);

    void onLoadingChanged(boolean loading);

    void onEvent(TemplateEvent event);

    void clickTemplateButton(View view);

    void onResult(TemplateLoadResult result);

    void onVisibilityChanged(boolean visible);
}
