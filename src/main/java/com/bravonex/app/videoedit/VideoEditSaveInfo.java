/*
 * Parcelable dialog host that, when asked to show, opens a VideoGridSaveDialog with all three grid
 * parameters set to zero under the tag returned by getFragmentTag. Its parcel round trip carries
 * no fields: CREATOR builds a fresh instance and hands the parcel to readFromParcel, and
 * writeToParcel writes nothing, so an unparcelled copy behaves like a newly constructed one.
 */
package com.bravonex.app.videoedit;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.release.VideoGridSaveDialog;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.dialogs.DialogHost;

public class VideoEditSaveInfo implements Parcelable, DialogHost {
    public void readFromParcel(Parcel parcel) {

    }

    @Override
    public void onDlgShow(FragmentActivity fragmentActivity) {
        //显示保存弹窗
        VideoGridSaveDialog dialog = new VideoGridSaveDialog();
        dialog.setGridParams(0, 0, 0);
        // Passing getFragmentTag here means the dialog is registered under the same name the host
        // reports.
        DialogUtils.showDialog(fragmentActivity.getSupportFragmentManager(), dialog, getFragmentTag());
    }

    @Override
    public String getFragmentTag() {
        return "VideoGridSaveDialog";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    /**
     * createFromParcel and newArray delegate to the two helpers below; newArray returns an array
     * of nulls of the requested size.
     */
    public static final Creator<VideoEditSaveInfo> CREATOR = new Creator<VideoEditSaveInfo>() {
        @Override
        public VideoEditSaveInfo createFromParcel(Parcel in) {
            return createInstance(in);
        }

        @Override
        public VideoEditSaveInfo[] newArray(int size) {
            return createArray(size);
        }

        VideoEditSaveInfo createInstance(Parcel in) {
            VideoEditSaveInfo ret = new VideoEditSaveInfo();
            ret.readFromParcel(in);
            return ret;
        }

        VideoEditSaveInfo[] createArray(int size) {
            return new VideoEditSaveInfo[size];
        }
    };
}
