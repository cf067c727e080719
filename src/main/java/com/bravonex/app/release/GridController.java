package com.bravonex.app.release;

/** A view that shows one cell of the grid collage. */
public interface GridController {
    /** The cell's shape in the layout. */
    GridShape getItem();

    /** Redraws the cell from its image's current state. */
    void refresh();
}
