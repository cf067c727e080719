/*
 * An immutable entry of the cloud config that can be passed between Android components as a
 * Parcelable. writeToParcel and CREATOR must keep the same order: the int first, then section,
 * name and content. Changing one without the other would mix up the three strings.
 */
package com.base.cube.deepcloudconfig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the cloud config file: its scene (func_type), tag (section), name and the JSON
 * text of its values (key_value).
 */
public class ConfigInfo implements Parcelable {
    private final int funcType;
    private final String section;
    private final String name;
    /**
     * Raw JSON text; ConfigValueReader parses it again on every lookup.
     */
    private final String content;

    public ConfigInfo(int funcType, String section, String name, String content) {
        this.funcType = funcType;
        this.section = section;
        this.name = name;
        this.content = content;
    }

    public int getFuncType() {
        return funcType;
    }

    public String getSection() {
        return section;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(funcType);
        dest.writeString(section);
        dest.writeString(name);
        dest.writeString(content);
    }

    public static final Creator<ConfigInfo> CREATOR = new Creator<ConfigInfo>() {
        @Override
        public ConfigInfo createFromParcel(Parcel in) {
            // Arguments are read in the order writeToParcel wrote them.
            return new ConfigInfo(in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public ConfigInfo[] newArray(int size) {
            return new ConfigInfo[size];
        }
    };
}
