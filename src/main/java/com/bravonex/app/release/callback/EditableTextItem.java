/*
 * Declares the calls through which text panels read and change a text item: its content and
 * editing state, its TextAttrib, type and paragraph settings, stroke and shadow, geometry and
 * scale, and its listeners, copies and draft JSON. Panels use any implementer the same way,
 * whether it draws the text itself or passes the calls to a wrapped item, so every implementing
 * class must write each method added here.
 */
package com.bravonex.app.release.callback;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.widget.TextView;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.attrib.TextAttrib;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import kotlin.Pair;


/**
 * A canvas item whose text and style the text panels edit: TextItem itself, and the watermark items
 * that wrap one and pass these calls on to it.
 */
public interface EditableTextItem {
    String getText();
    void setText(String text, int labelWidth);
    String getTextContent();
    void updateText(String text);
    void applyTextAt(String text, int layer);
    void applyText(CharSequence text);
    void copyTextTo(TextView target);
    void setEditableText(Editable text);
    void bindTextView(TextView textView);
    void attachTo(TextView textView);
    boolean isEditing();
    void setEditing(boolean editing);
    boolean isReadOnly();
    String getRecycleSource();
    int getTextStyleId();
    int getEditMode();
    boolean isTextMode();
    boolean isVisible();
    void setVisible(boolean visible);
    /** The font's name and its file's name, as the font list matches them. */
    Pair<String, String> getFontInfo();
    boolean isLocked();
    void setLocked(boolean locked);

    /**
     * getTextAttrib and applyAttrib both work with TextAttrib, the style object stored as JSON, so
     * values read back from history or settings can be passed to applyAttrib together with a
     * Context.
     */
    TextAttrib getTextAttrib();
    void applyAttrib(Context context, TextAttrib attrib, boolean updateSize, boolean updateTransform, boolean updateStyle);

    Layout.Alignment getAlignment();
    void setAlignment(Layout.Alignment alignment);
    int getGravity();
    float getLetterSpacing();
    void setLetterSpacing(float spacing, boolean apply);
    float getLineSpacing();
    void setLineSpacing(float multiplier, boolean apply);
    float getPadding();
    void setItalic(boolean italic);
    void setFont(Typeface typeface, boolean backup, String name);
    int getFontSize();
    void setColor(int color);
    int getTextAlpha();
    void setTextAlpha(int alpha);
    /**
     * setTextAlpha, setAlpha and setOpacity each take the same int, and the contract does not say
     * how they differ, so check the implementer before swapping one call for another.
     */
    void setAlpha(int alpha);
    void setOpacity(int alpha);
    void setBlur(float intensity, boolean blur);

    int getStrokeColor();
    float getStrokeValue();
    void onStrokeChanged(int strokeType);
    void resetStroke();
    int getShadowType();
    boolean isShadowEnabled();
    boolean isShadowVisible();
    float getShadowRadius();
    void setShadowRadius(float radius);
    float getShadowOffset();
    void setShadowOffset(float x, float y);
    int getShadowColor();
    void setShadowColor(int color);
    void resetShadow();

    float getTextWidth();
    float getTextHeight();
    float getMinWidth();
    int getWidth();
    int getHeight();
    float[] getPoints();
    void setBounds(PointF start, PointF end);
    void translateBy(PointF start, PointF end);
    float getBaseScale();
    float getMinScale();
    float getMaxScale();
    float getSizeValue();
    void onSizeChanged(float size, boolean isAbsolute);
    void onScaleChanged(float scale, boolean isAbsolute);
    void onAngleChanged(float angle, boolean isAbsolute);
    float getTextLineHeight();
    void setFlipped(boolean flipped);
    void updateLayout();
    void invalidateLayout();

    /**
     * Listeners are of the listener type nested in BaseItem.
     */
    void addListener(BaseItem.ItemListener listener);
    void removeListener(BaseItem.ItemListener listener);
    /**
     * All three copy calls return BaseItem rather than EditableTextItem, so a caller that needs
     * these text calls on the copy must check its type and cast it.
     */
    BaseItem copy(Context context);
    BaseItem duplicate(Context context);
    BaseItem duplicateObject(Context context);
    /**
     * Writes into a Gson stream writer, and an IOException from that writer passes to the caller.
     */
    void toDraftJson(JsonWriter out) throws IOException;
}
