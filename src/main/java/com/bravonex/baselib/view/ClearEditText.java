/*
 * Keeps the right compound drawable that is present at construction as the clear icon. A
 * TextWatcher on the view's own text adds or removes that icon after every edit. A touch released
 * over the right strip, as wide as the icon plus the right padding, empties the text; that edit
 * fires the watcher again, which hides the icon. Every other touch goes to the normal edit
 * handling.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/** Edit text whose right drawable, shown only while there is text, clears the text when tapped. */
public class ClearEditText extends AppCompatEditText implements TextWatcher {
    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read after the superclass has applied the XML drawables. When no right drawable is set
        // this is null, and both the icon toggle and the tap test then do nothing.
        clearIcon = getCompoundDrawables()[2];
        addTextChangedListener(this);
        // Run once here so a view that starts empty hides the icon at once.
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        // The icon is put back with the bounds it already has; the tap test below reads those same
        // bounds.
        setCompoundDrawables(d[0], d[1], length() > 0 ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearIcon != null && event.getAction() == MotionEvent.ACTION_UP && length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearIcon();
    }
}
