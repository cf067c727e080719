/*
 * Shows a copy of the selected text item's text so the user can select a range, with a row of
 * colour swatches below. Tapping a swatch puts a foreground colour span on that range and writes
 * the styled text back to the item. The row is built from a colour list stored in preferences as
 * JSON, followed by the default colours. When enabled, a colour-pick entry goes in front and
 * requires a valid purchase. setSelectionSaved can freeze the selection bounds so later colours
 * use them instead of the live selection.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.gson.Gson;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.release.bgcolor.BgSelectedColor;
import com.bravonex.app.release.callback.EditableTextItem;
import com.bravonex.baselib.common.BgResources;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.prefs.AppPreferences;

import java.util.ArrayList;

public class FragmentHighLightColor extends CommonBaseFragment{
    private EditorActivity activity;
    private HorizontalScrollView colorPanelScroll;
    private ViewGroup colorPanel;
    /**
     * View id of the marked swatch, or null when none is marked; ids are the palette index plus
     * 10000.
     */
    private Integer selectedColorId;
    /**
     * Holds a copy of the item's text; spans are added to its editable text and then applied to
     * the item.
     */
    private TextView selectionText;
    private int selectionStartSaved, selectionEndSaved; // save selection for color applying
    /**
     * When true, applyColorToSelection uses the saved bounds instead of the live selection.
     */
    private boolean hasSavedSelection = false;

    @Override
    public void onAttach(Activity activity) {
        this.activity = (EditorActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View childView = inflater.inflate(R.layout.fragment_text_highlight, null);

        // An empty click listener makes the root clickable, so taps on empty areas are consumed
        // here.
        childView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        colorPanelScroll = (HorizontalScrollView) childView.findViewById(R.id.cb_right_panel);

        // init palette
        colorPanel = (ViewGroup) childView.findViewById(R.id.textcolorthumb_panel);
        populateColorPanel(inflater, colorPanel);

        // init selection text
        selectionText = childView.findViewById(R.id.highlight_selection_text);
        // Text can be selected without the soft keyboard appearing.
        selectionText.setShowSoftInputOnFocus(false);
        // The callback keeps the selection mode but empties its menu, so selecting text offers no
        // cut, copy, share or select-all actions.
        selectionText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.removeItem(android.R.id.selectAll);
                menu.removeItem(android.R.id.cut);
                menu.removeItem(android.R.id.copy);
                menu.removeItem(android.R.id.shareText);
                menu.clear();
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        // Fills the selection view with the current item's text once the views exist.
        loadSelectedText();

        return (View) childView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A long toast hint appears each time the view is created.
        Toast.makeText(activity.getApplicationContext(), R.string.highlight_text_toast, Toast.LENGTH_LONG).show();
    }

    private void populateColorPanel(LayoutInflater inflater, final ViewGroup colorPanel) {
        // Remove all old views.
        colorPanel.removeAllViews();

        // The colour-pick entry is added only when the activity's feature config enables it; it
        // starts picking for a valid purchase and shows the premium prompt otherwise.
        if (activity != null && activity.getFeatureConfig() != null && activity.getFeatureConfig().isColorAbsorptionEnabled()) {
            View colorAbsorption = inflater.inflate(R.layout.color_absorption_item_layout, null);
            colorAbsorption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity == null) {
                        return;
                    }
                    IabManager.PremiumPayInfo payInfo = IabManager.getInstance().getPayInfo();
                    EditorActivity.ColorTarget colorTarget = EditorActivity.ColorTarget.text_rainbow_color;
                    if (payInfo.hasPurchase() && payInfo.isValid()) {
                        activity.startColorAbsorption(colorTarget);
                    } else {
                        activity.showPremiumPrompt(colorTarget);
                    }
                }
            });
            colorPanel.addView(colorAbsorption);
        }

        // Half of this dimension is the margin kept between a clicked swatch and either screen
        // edge.
        final int centerOffset = (int) getResources().getDimension(R.dimen.grid_thumbnail_bg_item);
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Stored colours come first and every default colour is appended after them; repeated
        // colours are kept, each with its own swatch.
        BgSelectedColor texColorlist = loadColorPalette();
        for (int i : BgResources.defaultColors ) {
            texColorlist.getColorList().add(i);
        }

        // No swatch is marked right after a rebuild; refreshColorPanel marks the first one itself.
        selectedColorId = null;
        for (int icount = 0; icount < texColorlist.getColorList().size(); icount++) {
            final int color = texColorlist.getColorList().get(icount);

            // Ids start at 10000, while the tag holds the plain index that refreshColorPanel looks
            // up.
            final int id = icount + 10000;
            final View item = inflater.inflate(R.layout.thumbnail_bgcolor_item, null);
            final ImageView thumb = item.findViewById(R.id.bgthumb);
            View bottom = item.findViewById(R.id.bgColorBottom);
            bottom.setVisibility(View.GONE);
            item.setId(id);
            // Black gets a one-pixel grey outline; other colours are drawn as plain ovals.
            if (color == Color.BLACK) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(ColorStateList.valueOf(color));
                drawable.setStroke(1, ContextCompat.getColor(thumb.getContext(), R.color.pg_grey_700));
                ViewCompat.setBackground(thumb, drawable);
            } else {
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.getPaint().setColor(color);
                ViewCompat.setBackground(thumb, drawable);
            }
            item.setTag(icount);

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the activity is processing.
                    if(activity.isProcessing) {
                        return;
                    }
                    if (colorPanelScroll != null) {
                        // scroll so the clicked option stays fully visible
                        int itemRightPos = screenWidth - colorPanelScroll.getLeft()
                                - (v.getRight()-colorPanelScroll.getScrollX());
                        // The row scrolls when the swatch's right edge is closer to the screen
                        // edge than half the margin, e.g. 20 px with a half margin of 50 scrolls
                        // right by 30; otherwise, a left edge within half the margin scrolls left
                        // by the shortfall.
                        if (itemRightPos < (centerOffset >> 1)) {
                            colorPanelScroll.smoothScrollBy((centerOffset >> 1) - itemRightPos, 0);
                        } else {
                            int itemLeftPos = v.getLeft() - colorPanelScroll.getScrollX();
                            if (itemLeftPos < (centerOffset >> 1)) {
                                colorPanelScroll.smoothScrollBy(itemLeftPos - (centerOffset >> 1), 0);
                            }
                        }
                    }
                    // Only one swatch is marked at a time: the previous mark is hidden before the
                    // new one is shown.
                    if (selectedColorId != null) {
                        colorPanel.findViewById(selectedColorId).findViewById(R.id.gridselected)
                                .setVisibility(View.GONE);
                    }
                    item.findViewById(R.id.gridselected).setVisibility(View.VISIBLE);
                    selectedColorId = id;
                    applyColor(color);
                }
            };
            item.setOnClickListener(click);
            colorPanel.addView(item);
        }

        if (selectedColorId != null) {
            colorPanel.findViewById(selectedColorId).findViewById(R.id.gridselected).setVisibility(View.VISIBLE);
        }
    }

    private void loadSelectedText() {
        // Text is loaded only when the photo view's selected item is an EditableTextItem; anything
        // else leaves the view empty.
        BaseItem item = activity.getPhotoView() != null ? activity.getPhotoView().getSelectedItem() : null;
        if (item == null || !(item instanceof EditableTextItem)) {
            return;
        }
        EditableTextItem textItem = ((EditableTextItem) item);
        textItem.copyTextTo(selectionText);
    }

    /**
     * Public entry point; does nothing unless an editable text item is selected.
     */
    public void applyColor(int color) {
        BaseItem item = activity.getPhotoView() != null ? activity.getPhotoView().getSelectedItem() : null;
        if (item == null || !(item instanceof EditableTextItem)) {
            return;
        }
        applyColorToSelection(color, (EditableTextItem) item);
    }

    private void applyColorToSelection(int color, EditableTextItem item) {
        // Live selection, replaced by the saved bounds when hasSavedSelection is set.
        int selectionStart = selectionText.getSelectionStart();
        int selectionEnd = selectionText.getSelectionEnd();

        if (hasSavedSelection) {
            selectionStart = selectionStartSaved;
            selectionEnd = selectionEndSaved;
        }
        // A selection dragged backwards has its end before its start; the bounds are ordered so
        // setSpan gets start <= end.
        if (selectionEnd < selectionStart) {
            //swap value
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }
        // With exclusive-exclusive spans, text later inserted at either edge does not take the
        // colour; the whole editable text, including earlier spans, is written back to the item
        // and the photo view is redrawn.
        selectionText.getEditableText().setSpan(new ForegroundColorSpan(color),
                selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.applyText(selectionText.getEditableText());
        activity.getPhotoView().invalidate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Parses the stored colour list with Gson; any exception or a null result gives an empty list,
     * so the caller can always append the defaults.
     */
    private BgSelectedColor loadColorPalette(){
        BgSelectedColor bgColortList = null;
        try {
            Gson gs = new Gson();
            String strcolor = AppPreferences.getInstance().getLastColorPickerColorListForBg();
            bgColortList = gs.fromJson(strcolor, BgSelectedColor.class);
        } catch (Exception e) {
        }
        if (bgColortList==null) {
            bgColortList = new BgSelectedColor(new ArrayList<Integer>());
        }
        return bgColortList;
    }

    /**
     * Rebuilds the row and marks the swatch tagged 0, the first stored or default colour, without
     * applying it to the text.
     */
    public void refreshColorPanel() {
        populateColorPanel(LayoutInflater.from(activity), colorPanel);
        View selected = colorPanel.findViewWithTag(0);
        selected.findViewById(R.id.gridselected).setVisibility(View.VISIBLE);
        selectedColorId = selected.getId();
    }

    /**
     * Passing true captures the current selection bounds for later colours; false returns to the
     * live selection and leaves the old bounds unused.
     */
    public void setSelectionSaved(boolean isSaved) {
        hasSavedSelection = isSaved;
        if (isSaved) {
            selectionStartSaved = selectionText.getSelectionStart();
            selectionEndSaved = selectionText.getSelectionEnd();
        }
    }
}
