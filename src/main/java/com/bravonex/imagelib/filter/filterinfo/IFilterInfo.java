package com.bravonex.imagelib.filter.filterinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

/** A filter the user can pick: built in ({@link LocalFilterInfo}) or from a downloaded group ({@link CloudFilterInfo}). */
public interface IFilterInfo extends Parcelable {
    int getId();

    String getName(Context context);

    Drawable getDrawable2(Context context);

    Bitmap getBitmap(Context context);

    int getOrder();

    /** The id that identifies the filter across groups; the plain id unless the kind says otherwise. */
    default int getFilterId() { return getId(); }
}
