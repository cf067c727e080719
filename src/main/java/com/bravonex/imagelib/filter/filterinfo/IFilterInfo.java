/*
 * Gives lists and editors one view of a pickable filter, whether local or from a downloaded group,
 * so both are handled alike and can be passed in a Parcel. Implementations supply the id, name,
 * order and picture. The defaults derive the filter id from the order, the type from the id, and
 * the adjust type from whether the id is 0.
 */
package com.bravonex.imagelib.filter.filterinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

/** A filter the user can pick: built in ({@link LocalFilterInfo}) or from a downloaded group ({@link CloudFilterInfo}). */
public interface IFilterInfo extends Parcelable {
    int getId();

    String getName(Context context);

    Drawable getDrawable(Context context);

    Bitmap getBitmap(Context context);

    /**
     * getFilterId returns this value, so two filters with the same order look alike to lookups by
     * filter id.
     */
    int getOrder();

    /** The id that identifies the filter across groups: its order number (FilterGroupInfo.getFilterInfoById and FilterCatalog.groupIdForFilter look filters up by it). */
    default int getFilterId() { return getOrder(); }

    /** The filter's effect type; a local filter's type is its id. */
    default int getType() { return getId(); }

    /** 0 when the filter has no strength to adjust (the original picture), else 1. */
    default int getAdjustType() { return getId() == 0 ? 0 : 1; }
}
