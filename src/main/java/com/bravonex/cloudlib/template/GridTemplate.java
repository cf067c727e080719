/*
 * Holds a grid template's layouts and their ids as two parallel lists. The constructor keeps the
 * lists it is given, not copies, and layoutIds stays publicly assignable.
 */
package com.bravonex.cloudlib.template;

import java.util.List;

/** A shape-grid template: each layout is the list of cell labels, layoutIds the matching layout ids. */
public class GridTemplate extends Template {
    private final List<List<String>> layouts;
    public List<String> layoutIds;

    public GridTemplate(List<List<String>> layouts, List<String> layoutIds) {
        this.layouts = layouts;
        this.layoutIds = layoutIds;
    }

    public List<List<String>> getLayouts() {
        return layouts;
    }
}
