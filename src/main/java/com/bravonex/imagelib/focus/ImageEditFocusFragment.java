/*
 * Lists the shape masks of the focus panel's bokeh blur as drawable ids, in mask-index order.
 */
package com.bravonex.imagelib.focus;

import androidx.fragment.app.Fragment;

import com.bravonex.imagelib.R;

/** The focus (blur) panel; its shape masks for the bokeh blur, by mask index (0 = depth of field, no mask). */
public class ImageEditFocusFragment extends Fragment {
    /**
     * Index 0 holds 0, not a drawable id, so callers must check for 0 before loading a mask
     * resource.
     */
    public static final int[] maskResIds = {0, R.drawable.imagelib_bokeh_mask_circle, R.drawable.imagelib_bokeh_mask_heart,
            R.drawable.imagelib_bokeh_mask_star, R.drawable.imagelib_bokeh_mask_hexagon};
}
