/*
 * Shows the current save format or resolution as a label, offers a list dialog to change it, and
 * writes the pick to the default shared preferences before refreshing the label. The resolution
 * list is built once in the constructor. It always holds 720 and 1080, and adds 1660 and 2048 only
 * when DeviceInfo allows them (2048 also needs largeScreen). A size above 1080 picked without
 * hdEnabled shows a toast and stores nothing.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bravonex.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One option of the save dialog, shown in its TextView and changed through a list: the picture's
 * format (JPG or PNG) or its resolution (sizes above 1080 need the HD feature and enough memory).
 */
public class SaveOptionPicker {
    private final Activity activity;
    private final TextView view;
    private final boolean format;
    private final boolean hdEnabled;
    private final List<Integer> sizes = new ArrayList<>();

    public SaveOptionPicker(Activity activity, TextView view, boolean format) {
        // The short form passes hdEnabled and largeScreen as false, so 1660 can be listed (when
        // the device allows it) but never chosen, and 2048 is never listed.
        this(activity, view, format, false, false, 0, false);
    }

    public SaveOptionPicker(Activity activity, TextView view, boolean format, boolean hdEnabled, boolean formatEnabled,
                            int screenWidth, boolean largeScreen) {
        this.activity = activity;
        this.view = view;
        this.format = format;
        this.hdEnabled = hdEnabled;
        sizes.add(720);
        sizes.add(1080);
        if (DeviceInfo.canSave1660(activity)) sizes.add(1660);
        if (largeScreen && DeviceInfo.canSave2048(activity)) sizes.add(2048);
        show();
    }

    private void show() {
        view.setText(format ? (DeviceInfo.isPngSaveFormat(activity) ? "PNG" : "JPG")
                : DeviceInfo.getSaveResolution(activity) + "P");
    }

    public void showPicker() {
        final String[] labels;
        if (format) {
            labels = new String[]{"JPG", "PNG"};
        } else {
            labels = new String[sizes.size()];
            // Labels follow the order of sizes, so the index the dialog reports picks the same
            // entry in choose.
            for (int i = 0; i < labels.length; i++) labels[i] = sizes.get(i) + "P";
        }
        new AlertDialog.Builder(activity).setItems(labels, (dialog, which) -> choose(which)).show();
    }

    private void choose(int which) {
        if (format) {
            // which is the label index: 1 is the second label, PNG, and any other index stores
            // jpg.
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                    .putString(DeviceInfo.KEY_FORMAT, which == 1 ? "png" : "jpg").apply();
        } else {
            int size = sizes.get(which);
            // Example: with 1660 listed and hdEnabled false, picking it shows the toast and
            // returns before the preference or the label changes.
            if (size > 1080 && !hdEnabled) {
                Toast.makeText(activity, R.string.save_hd_locked, Toast.LENGTH_SHORT).show();
                return;
            }
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                    .putInt(DeviceInfo.KEY_RESOLUTION, size).apply();
        }
        // Reached only after a stored change; the rejected HD pick returned above and keeps the
        // old label.
        show();
    }
}
