/*
 * Shows a dialog with an optional title, image and description, two action buttons and a close
 * view. Template08Builder stores the settings. build() passes them into a new fragment, and show()
 * also hands that fragment to DialogUtils.showDialog under a tag. onCreateView inflates the
 * layout, and bindViews applies the builder through the public setters, which change only views
 * that are already bound.
 */
package com.bravonex.baselib.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravonex.baselib.R;
import com.bravonex.baselib.common.DialogUtils;

/**
 * 功能介绍：template dialog, containing a title, an image resource, a description text and two call to actions
 */

public class DialogTemplate08 extends DialogFragment {

    /**
     * Null when the system re-creates the fragment without build(); such a fragment shows no
     * dialog and removes itself.
     */
    private Template08Builder config;

    private TextView titleView;
    private TextView descriptionView;
    private ImageView imageView;
    private TextView positiveView;
    private TextView negativeView;

    private DialogInterface.OnCancelListener cancelListener;

    private static DialogTemplate08 create(Template08Builder config) {
        DialogTemplate08 f = new DialogTemplate08();
        f.config = config;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) {
            // Turning off showsDialog here keeps the fragment from creating its dialog window, and
            // dismissAllowingStateLoss removes it even if state has already been saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_dialog_08, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.title);
        descriptionView = view.findViewById(R.id.description);
        imageView = view.findViewById(R.id.image);
        positiveView = view.findViewById(R.id.btn_positive);
        negativeView = view.findViewById(R.id.btn_negative);
        // A dismissal does not go through onCancel, so closing from this view never reaches the
        // cancel listener, which hears only cancels the dialog itself reports, such as the back
        // key.
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        if (config != null) {
            setTitle(config.titleResId);
            if (config.descriptionResId != 0) {
                setDescription(config.descriptionResId);
            }
            setDescription(config.descriptionText);
            setImage(config.imageResId);
            setPositive(config.positiveResId, config.positiveListener);
            setNegative(config.negativeResId, config.negativeListener);
            setCancelListener(config.cancelListener);
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setTitle(int titleResId) {
        if (titleView != null) {
            // Resource id 0 means no title, so the view is hidden.
            if (titleResId == 0) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(titleResId);
            }
        }
    }

    public void setDescription(int descriptionResId) {
        if (descriptionView != null) {
            if (descriptionResId == 0) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(descriptionResId);
            }
        }
    }

    public void setDescription(String description) {
        if (descriptionView != null) {
            // Null and empty text both hide the description.
            if (TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(description);
            }
        }
    }

    public void setImage(int imageResId) {
        if (imageView != null) {
            // Resource id 0 hides the image instead of clearing it.
            if (imageResId == 0) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(imageResId);
            }
        }
    }

    public void setPositive(int positiveResId, DialogInterface.OnClickListener listener) {
        if (positiveView != null) {
            if (positiveResId == 0) {
                positiveView.setVisibility(View.GONE);
            } else {
                positiveView.setVisibility(View.VISIBLE);
                positiveView.setText(positiveResId);
            }
            // The handler is attached even when the button is hidden, and a click leaves the
            // dialog open; the listener gets the dialog and must dismiss it itself.
            positiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
    }

    public void setNegative(int negativeResId, DialogInterface.OnClickListener listener) {
        if (negativeView != null) {
            if (negativeResId == 0) {
                negativeView.setVisibility(View.GONE);
            } else {
                negativeView.setVisibility(View.VISIBLE);
                negativeView.setText(negativeResId);
            }
            negativeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reported as BUTTON_NEGATIVE, against BUTTON_POSITIVE for the other
                        // button, so a shared listener can tell them apart.
                        listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
    }

    /**
     * The only setters here are for the description text and the two buttons. Title, image,
     * description resource and cancel listener keep their defaults of 0 or null, so bindViews
     * hides the title and the image.
     */
    public static class Template08Builder {
        private int titleResId = 0;
        /**
         * Empty by default, which setDescription(String) turns into a hidden description.
         */
        private String descriptionText = "";
        private int descriptionResId = 0;
        private int imageResId = 0;
        private int positiveResId = 0;
        private int negativeResId = 0;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Template08Builder setDescription(String description) {
            this.descriptionText = description;
            return this;
        }

        public Template08Builder setPositive(int textResId, DialogInterface.OnClickListener listener) {
            this.positiveResId = textResId;
            this.positiveListener = listener;
            return this;
        }

        public Template08Builder setNegative(int textResId, DialogInterface.OnClickListener listener) {
            this.negativeResId = textResId;
            this.negativeListener = listener;
            return this;
        }

        /**
         * The builder is kept as the fragment's config and read when the view is created, not
         * here.
         */
        public DialogTemplate08 build() {
            return DialogTemplate08.create(this);
        }

        /**
         * Builds a fresh fragment on each call and returns it, so the caller can still reach it,
         * for example to dismiss it.
         */
        public DialogTemplate08 show(FragmentManager fragmentManager, String tag) {
            DialogTemplate08 dialog = build();
            DialogUtils.showDialog(fragmentManager, dialog, tag);
            return dialog;
        }

    }
}
