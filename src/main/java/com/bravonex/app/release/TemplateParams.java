/*
 * Groups protected template settings, zero by default except scale at 1.0, plus a template type
 * and lists of labels and enabled flags; only labels has a public setter.
 */
package com.bravonex.app.release;

import java.util.List;

public class TemplateParams {
    protected float posX = 0;
    protected float posY = 0;
    protected int count = 0;
    protected int mode = 0;
    protected float spacing = 0;
    protected float scale = 1.0f;
    protected float offset = 0;

    protected com.bravonex.baselib.grid.TemplateType templateType;
    protected List<String> labels;
    protected List<Boolean> enabled;

    public void setLabels(List<String> labels){
        this.labels = labels;
    }
}
