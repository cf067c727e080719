/*
 * Describes a filter bundled with the app. It holds an id, a drawable resource used as the icon, a
 * display name given either as a literal string or as a string resource id, and a sort order.
 * getName, getDrawable and getBitmap resolve these against a Context. The Parcelable support
 * writes and reads the five fields in one fixed order, so an instance can be placed in a Parcel
 * and rebuilt from it.
 */
package com.bravonex.imagelib.filter.filterinfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bravonex.baselib.util.AppLog;

public class LocalFilterInfo implements IFilterInfo {

    public int id;
    public int resourceId;
    public int nameResId;
    public String name;

    public int order;

    public LocalFilterInfo() {

    }

    public LocalFilterInfo(int id) {
        this.id = id;
    }

    /**
     * The two four-argument constructors differ only in the type of the name. This one sets the
     * literal name and leaves nameResId at 0.
     */
    public LocalFilterInfo(int id, int icon, String name, int order) {
        this.order = order;
        this.id = id;
        this.resourceId = icon;
        this.name = name;
    }

    public LocalFilterInfo(int id, int icon, int nameId, int order) {
        this.order = order;
        this.id = id;
        this.resourceId = icon;
        this.nameResId = nameId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName(Context context) {
        // A literal name takes precedence. The string resource is looked up only when the name is
        // null or empty.
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        // A missing resource or a null context gives null instead of throwing, so callers must
        // handle a null name. For example, an instance with no literal name and nameResId 0 makes
        // getString throw Resources.NotFoundException and returns null.
        try {
            return context.getString(nameResId);
        } catch (Resources.NotFoundException e) {
            AppLog.verbose(" Resources.NotFoundException ");
            return null;
        } catch (NullPointerException e) {
            AppLog.verbose(" context NullPointerException ");
            return null;
        }
    }



    @Override
    public Drawable getDrawable(Context context) {
        return context.getResources().getDrawable(resourceId);
    }

    @Override
    public Bitmap getBitmap(Context ctx) {
        // Decodes the icon resource into a new bitmap on each call, and returns null if the
        // resource can't be decoded.
        return BitmapFactory.decodeResource(ctx.getResources(), resourceId);
    }

    public static final Parcelable.Creator<IFilterInfo> CREATOR = new Parcelable.Creator<IFilterInfo>() {
        @Override
        public IFilterInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public IFilterInfo[] newArray(int size) {
            // The arrays are typed as LocalFilterInfo, although the creator is declared for
            // IFilterInfo.
            return new LocalFilterInfo[size];
        }

        // Fields are read in the same order writeToParcel writes them: id, resourceId, name,
        // nameResId, order.
        public IFilterInfo readFromParcel(Parcel source) {
            LocalFilterInfo f = new LocalFilterInfo();
            f.id = source.readInt();
            f.resourceId = source.readInt();
            f.name = source.readString();
            f.nameResId = source.readInt();
            f.order = source.readInt();
            return f;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(resourceId);
        // nameResId is parceled too, so a copy read back with no literal name still resolves
        // its name from the string resource.
        dest.writeString(name);
        dest.writeInt(nameResId);
        dest.writeInt(order);
    }

    @Override
    public int getOrder() {
        return order;
    }
}
