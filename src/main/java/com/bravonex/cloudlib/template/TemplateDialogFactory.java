/*
 * Creates the detail dialog for a template group by passing the template, the source byte and the
 * click listener to PostGroupDetaildialog.newInstance, with its last argument false.
 */
package com.bravonex.cloudlib.template;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.bravonex.app.store.ui.PostGroupDetaildialog;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;

/** Dialogs of the template screens. */
public class TemplateDialogFactory {
    /** The detail dialog of a template group that is not downloaded yet. */
    public static DialogFragment createGroupDialog(Context context, TemplateInfo info, byte source,
                                                   TemplateBundleFragment.OnTemplateClickListener listener) {
        return PostGroupDetaildialog.newInstance(info, source, listener, false);
    }
}
