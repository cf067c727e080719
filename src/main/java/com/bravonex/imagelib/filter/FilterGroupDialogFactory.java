package com.bravonex.imagelib.filter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

/**
 * Factory method for the detail dialog
 *
 */

public class FilterGroupDialogFactory {

    /**
     * Create filter group detail dialog
     *
     * @param context use context to create fragment instance
     * @param info group info
     * @param source logging source
     * @return filter group dialog instance
     */
    public static DialogFragment createDetailDialog(Context context, FilterGroupInfo info, byte source) {
        // The dialog class is named by string, so renaming it or its argument keys breaks this
        // silently.
        final Bundle args = new Bundle();
        args.putParcelable("resourceInfo", info);
        args.putByte("source", source);
        args.putBoolean("extra_from_promotion", true);
        final Fragment fragment = Fragment.instantiate(context, "com.bravonex.app.release.filter.FilterGroupDetailDialog", args);
        // Returns null when the named fragment is not a DialogFragment, so callers must check.
        if (fragment instanceof DialogFragment) {
            return (DialogFragment)fragment;
        }
        return null;
    }
}
