/*
 * Shows a trial dialog with an optional title and description, a two-column grid of image
 * previews, two action buttons and a cancel view. FilterTrialBuilder collects the settings, and
 * build() hands them to a new fragment. onCreateView inflates the layout, and bindViews applies
 * that configuration through the public setters. Those setters change only views that are already
 * bound, so before onCreateView or after onDestroyView they have no visible effect; setItems and
 * setCancelListener still store their values. Each item string is passed to Glide as the image
 * source for one grid cell.
 */
package com.bravonex.baselib.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bravonex.baselib.R;
import com.bravonex.baselib.common.TheApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 功能介绍：filter试用dialog
 *
 */

public class DialogFilterTrial extends DialogFragment {

    /**
     * Null when the fragment is created other than through build(); bindViews then leaves every
     * view as the layout defines it.
     */
    private FilterTrialBuilder config;

    private TextView titleView;
    private TextView descriptionView;
    private GridView gridView;
    private TextView cta1View;
    private TextView cta2View;
    private View cancelView;

    private FilterAdapter adapter;

    /**
     * Set only by setItems; bindViews builds the adapter from it when items arrived before the
     * view existed.
     */
    private String items[];
    private DialogInterface.OnCancelListener cancelListener;

    private static DialogFilterTrial create(FilterTrialBuilder config) {
        DialogFilterTrial f = new DialogFilterTrial();
        f.config = config;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout_* attributes on the root view are ignored.
        View v = inflater.inflate(R.layout.dialog_filter_trial, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View view) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        titleView = view.findViewById(R.id.title);
        descriptionView = view.findViewById(R.id.description);
        gridView = view.findViewById(R.id.grid_view);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setNumColumns(2);
        if (items != null && items.length > 0) {
            adapter = new FilterAdapter(this, Arrays.asList(items));
            gridView.setAdapter(adapter);
        }
        cta1View = view.findViewById(R.id.cta1);
        cta2View = view.findViewById(R.id.cta2);
        cancelView = view.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click here is not a system cancel, so onCancel is called by hand to notify the
                // cancel listener before the fragment is removed. Allowing state loss lets the
                // click work even after the activity has saved its state.
                DialogFilterTrial.this.onCancel(getDialog());
                DialogFilterTrial.this.dismissAllowingStateLoss();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallow clicks on the content view
            }
        });

        if (config != null) {
            setTitleText(config.title);
            setDescriptionText(config.description);
            // a text resource takes precedence over plain text
            if (config.cta1ResId == 0) {
                setCta1(config.cta1Text, config.cta1Listener);
            } else {
                setCta1(config.cta1ResId, config.cta1Listener);
            }
            if (config.cta2ResId == 0) {
                setCta2(config.cta2Text, config.cta2Listener);
            } else {
                setCta2(config.cta2ResId, config.cta2Listener);
            }
            // config.items may be null here; setItems passes it to Arrays.asList, which throws on
            // a null array, so it is only called when items were given.
            if (config.items != null) {
                setItems(config.items);
            }
            setCancelListener(config.cancelListener);
            // Takes a View visibility constant; if left unset in the builder it is 0, which is
            // View.VISIBLE.
            setCancelVisibility(config.cancelVisibility);
            if (getDialog() != null) {
                // Outside taps are ignored, so the dialog stays until the cancel view, the back
                // key or a listener closes it.
                getDialog().setCanceledOnTouchOutside(false);
            }
        }
    }

    public void setTitleText(String title) {
        if (titleView != null) {
            if (TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            }
        }
    }

    public void setDescriptionText(String description) {
        if (descriptionView != null) {
            if (TextUtils.isEmpty(description)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                descriptionView.setText(description);
            }
        }
    }

    public void setCta1(int ctaResId, DialogInterface.OnClickListener listener) {
        if (cta1View != null) {
            // Resource id 0 means no label: the button is hidden, though its click handler is
            // still attached.
            if (ctaResId == 0) {
                cta1View.setVisibility(View.GONE);
            } else {
                cta1View.setVisibility(View.VISIBLE);
                cta1View.setText(ctaResId);
            }
            cta1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click does not dismiss the dialog: the listener receives the dialog with
                    // BUTTON_POSITIVE, and closing it is up to the listener.
                    if (listener != null) {
                        listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
    }

    public void setCta1(String cta, DialogInterface.OnClickListener listener) {
        if (cta1View != null) {
            if (TextUtils.isEmpty(cta)) {
                cta1View.setVisibility(View.GONE);
            } else {
                cta1View.setVisibility(View.VISIBLE);
                cta1View.setText(cta);
            }
            cta1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }
    }

    public void setCta2(int ctaResId, DialogInterface.OnClickListener listener) {
        if (cta2View != null) {
            if (ctaResId == 0) {
                cta2View.setVisibility(View.GONE);
            } else {
                cta2View.setVisibility(View.VISIBLE);
                cta2View.setText(ctaResId);
            }
            cta2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The second button reports BUTTON_NEGATIVE, so one shared listener can
                        // tell the buttons apart by its which argument.
                        listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
    }

    public void setCta2(String cta, DialogInterface.OnClickListener listener) {
        if (cta2View != null) {
            if (TextUtils.isEmpty(cta)) {
                cta2View.setVisibility(View.GONE);
            } else {
                cta2View.setVisibility(View.VISIBLE);
                cta2View.setText(cta);
            }
            cta2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(getDialog(), DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs both for a system cancel, such as the back key, and for the cancel view's manual
        // call, so the listener hears both.
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void setCancelVisibility(int visibility) {
        if (cancelView != null) {
            cancelView.setVisibility(visibility);
        }
    }

    public void setItems(String items[]) {
        this.items = items;
        if (adapter != null) {
            // Arrays.asList wraps the array without copying, so the adapter now reads the caller's
            // array; notifyDataSetChanged makes the grid rebind its visible cells.
            adapter.items = Arrays.asList(items);
            adapter.notifyDataSetChanged();
        }else {
            // With no grid bound yet, only the stored array remains, and bindViews picks it up
            // later.
            if (gridView != null) {
                adapter = new FilterAdapter(this, Arrays.asList(items));
                gridView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter and dropping the view references keeps the fragment from holding
        // the destroyed view tree. config and items survive, so a new view is rebuilt from them.
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        if (titleView != null) {
            titleView = null;
        }
        if (descriptionView != null) {
            descriptionView = null;
        }
        if (gridView != null) {
            gridView = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        if (cta1View != null) {
            cta1View = null;
        }
        if (cta2View != null) {
            cta2View = null;
        }
        if (cancelView != null) {
            cancelView = null;
        }
        if (adapter != null) {
            adapter = null;
        }
    }

    /**
     * The constructor copies the given list into the adapter's own list.
     */
    public static class FilterAdapter extends BaseAdapter {

        List<String> items = new ArrayList<>();
        /**
         * Uses the application context, so cells inflate with the application theme, not the
         * activity's.
         */
        LayoutInflater inflater = LayoutInflater.from(TheApplication.getAppContext());
        private Fragment fragment;

        public FilterAdapter(Fragment fragment, List<String> items) {
            this.items.addAll(items);
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        public String getItemText(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when the items change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ImageView preview = null;
            // The cell's ImageView is kept in its tag, so recycled cells skip findViewById.
            if (view == null) {
                view = inflater.inflate(R.layout.dialog_filter_trial_item, parent, false);
                preview = view.findViewById(R.id.image);
                view.setTag(preview);
            } else {
                preview = (ImageView) view.getTag();
            }
            try {
                // Glide.with(fragment) ties the load to the fragment's lifecycle. Any exception
                // from starting the load is dropped and the cell is returned anyway, so a recycled
                // cell may keep its previous image.
                Glide.with(fragment)
                        .load(getItemText(position))
                        .into(preview);
            }catch (Exception e){
            }
            return view;
        }
    }

    public static class FilterTrialBuilder {
        private Context context;
        /**
         * Empty by default, which setTitleText turns into a hidden title.
         */
        private String title = "";
        private String description = "";
        private int cta1ResId = 0;
        private int cta2ResId = 0;
        private String cta1Text;
        private String cta2Text;
        private DialogInterface.OnClickListener cta1Listener;
        private DialogInterface.OnClickListener cta2Listener;
        private DialogInterface.OnCancelListener cancelListener;
        private String items[];
        private int cancelVisibility;

        public FilterTrialBuilder() {
        }

        public FilterTrialBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public FilterTrialBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The string is resolved at once through context, so setContext must be called first.
         */
        public FilterTrialBuilder setDescription(int resId) {
            this.description = context.getResources().getString(resId);
            return this;
        }

        /**
         * The first button takes only a resource id here and the second only text; bindViews uses
         * the resource form when the id is non-zero and the text form otherwise.
         */
        public FilterTrialBuilder setCta1(int resId, DialogInterface.OnClickListener listener) {
            this.cta1ResId = resId;
            this.cta1Listener = listener;
            return this;
        }

        public FilterTrialBuilder setCta2(String text, DialogInterface.OnClickListener listener) {
            this.cta2Text = text;
            this.cta2Listener = listener;
            return this;
        }

        public FilterTrialBuilder setCancelListener(DialogInterface.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public FilterTrialBuilder setItems(String items[]) {
            this.items = items;
            return this;
        }

        public DialogFilterTrial build() {
            // The builder itself becomes the fragment's config, which is read when the view is
            // created.
            return DialogFilterTrial.create(this);
        }

    }
}
