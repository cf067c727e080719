/*
 * Describes one downloadable filter and finds its files on disk. Each file name, whether the icon
 * or a name the creator reads from extra or chains, is joined onto the group folder derived from
 * packageName and versionCode. A group's files are therefore found only while both fields match
 * the installed folder. getBitmap decodes the icon from there and getDrawable wraps that bitmap,
 * giving null when the name is empty or decoding fails. The object crosses screens as a
 * Parcelable, with writeToParcel and CREATOR keeping one field order.
 */
package com.bravonex.imagelib.filter.filterinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.bravonex.imagelib.resources.filter.FilterFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A filter from a downloaded filter group: its files (icon, lookup tables, curves, textures) sit in the group's
 * folder, {@code type} picks the creator and {@code extra} holds the creator's parameters.
 */
public class CloudFilterInfo implements IFilterInfo {
    public int id;
    public int type;
    public String icon;
    public String name;
    public String packageName;
    public int versionCode;
    public double minValue, maxValue, defaultValue;
    public Bundle extra = new Bundle();
    public ArrayList<HashMap<String, String>> chains;

    public CloudFilterInfo() {
    }

    @Override public int getId() { return id; }

    public int getType() { return type; }

    @Override public String getName(Context context) { return name; }

    /**
     * The id doubles as the order, and IFilterInfo.getFilterId returns the order, so a cloud
     * filter's filter id is its id field.
     */
    @Override public int getOrder() { return id; }

    /** Folder of the group this filter belongs to. */
    public String getGroupDirectory() { return FilterFileUtils.groupDirectory(packageName, versionCode); }

    /** Full path of a file of the group; empty for an empty name. */
    public String resolvePath(String fileName) {
        if (TextUtils.isEmpty(fileName)) return "";
        // Plain concatenation adds no separator, so the group folder string has to end with one
        // for the result to name a file inside it.
        return getGroupDirectory() + fileName;
    }

    public String getFilePath(String fileName) { return resolvePath(fileName); }

    public InputStream openStream(Context context, String fileName) {
        String path = resolvePath(fileName);
        // An empty name or a missing file gives null instead of an exception; a non-null stream is
        // the caller's to close.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return null;
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    @Override public Bitmap getBitmap(Context context) {
        String path = resolvePath(icon);
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, so null here
        // covers both an empty icon name and a bad file.
        return TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
    }

    @Override public Drawable getDrawable(Context context) {
        Bitmap bitmap = getBitmap(context);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static final Creator<CloudFilterInfo> CREATOR = new Creator<CloudFilterInfo>() {
        @Override public CloudFilterInfo createFromParcel(Parcel in) {
            CloudFilterInfo f = new CloudFilterInfo();
            f.id = in.readInt();
            f.type = in.readInt();
            f.icon = in.readString();
            f.name = in.readString();
            f.packageName = in.readString();
            f.versionCode = in.readInt();
            f.minValue = in.readDouble();
            f.maxValue = in.readDouble();
            f.defaultValue = in.readDouble();
            // The class loader lets the bundle unpack values of the app's own classes.
            f.extra = in.readBundle(CloudFilterInfo.class.getClassLoader());
            // Unchecked cast: whatever writeSerializable wrote, including null, comes back as it
            // was.
            f.chains = (ArrayList<HashMap<String, String>>) in.readSerializable();
            return f;
        }

        @Override public CloudFilterInfo[] newArray(int size) { return new CloudFilterInfo[size]; }
    };

    @Override public int describeContents() { return 0; }

    /**
     * The write order must match the read order in createFromParcel field for field; a new field
     * has to go at the same spot in both.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(icon);
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeDouble(minValue);
        dest.writeDouble(maxValue);
        dest.writeDouble(defaultValue);
        dest.writeBundle(extra);
        dest.writeSerializable(chains);
    }
}
