/*
 * Implements every TemplateCallback method with an empty body, so a listener can extend it and
 * override only the notifications it needs; anything not overridden is ignored.
 */
package com.bravonex.cloudlib.template.task;

import android.view.View;

import com.bravonex.cloudlib.template.TemplateInfo;

public class TemplateCallbackAdapter implements TemplateCallback {

    @Override
    public void onTemplateLoaded(TemplateInfo info) {
    }

    @Override
    public void onLoadingChanged(boolean loading) {

    }

    @Override
    public void onEvent(TemplateEvent event) {

    }

    @Override
    public void clickTemplateButton(View view) {

    }

    @Override
    public void onResult(TemplateLoadResult result) {

    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }
}
