/*
 * A FilterController that passes catalog mode 1 to its parent and adds nothing else.
 */
package com.bravonex.app.videoedit.filter;

import android.content.Context;

public class DefaultFilterController extends FilterController {

    public DefaultFilterController(Context context, FilterListener callback) {
        super(context, 1, callback);
    }
}
