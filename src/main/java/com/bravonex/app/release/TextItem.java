/*
 * Keeps one text element of the editor canvas: its plain and styled text, a fill paint and a
 * stroke paint, the box styling, and its placement through BaseItem's offset, drag translation,
 * scale and rotation. Almost every setter that changes how the text measures ends in measure.
 * measure rebuilds the StaticLayout and sizes the item to it plus padding, stroke, spacing and
 * curve rise. refreshBounds then rebuilds matrix and maps the nine shape points. drawText
 * concatenates matrix and paints background, frame, outline shadow, stroke and fill in that order,
 * or draws the text along a curve instead.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.TextView;

import com.bravonex.app.release.attrib.TextAttrib;
import com.bravonex.app.release.callback.EditableTextItem;
import com.bravonex.baselib.common.PatternRegistry;
import com.bravonex.baselib.watermark.WatermarkInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.UUID;

/**
 * A text on the editor canvas. The text is laid out with a StaticLayout (wrapped at wrapWidth when
 * set) inside a box of padding; background, stroke and shadow are drawn under the fill. matrix places
 * the text, baseMatrix is its placement before user edits and shadowMatrix places the outline shadow.
 * Stroke style 0 is plain fill, 1 adds a stroke. The style fields mirror TextAttrib, which the text
 * panels and drafts store.
 */
public class TextItem extends BaseItem implements EditableTextItem {
    /**
     * Rebuilt from scratch by refreshBounds on every placement change, so anything written into it
     * directly lasts only until the next refreshBounds; applyTransform adds its vertical stretch
     * after that call for this reason.
     */
    public Matrix matrix = new Matrix();
    public Matrix baseMatrix = new Matrix();
    /**
     * Concatenated in drawContent only when outlined is set; nothing in this class changes it, so
     * it stays the identity unless a caller sets it.
     */
    public Matrix shadowMatrix = new Matrix();
    /**
     * Rebuilt in refreshBounds to hold the rotation alone, about the box's centre, with no scale
     * or translation.
     */
    public Matrix rotateMatrix = new Matrix();
    public int fontIndex;
    public String fontPath;
    public int fontType;
    public boolean vertical;
    /**
     * outlineColor and shadowDistance feed the outline pass in drawContent, where shadowDistance
     * is used as both the x and the y offset.
     */
    public int outlineColor;
    public int outlineWidth;
    public float shadowRadius;
    public float shadowDistance;

    /**
     * The plain characters, used for measuring widths, the curve path and the drafts. styledText
     * holds the same characters with any spans and is what the layouts draw; the setters keep the
     * two in step.
     */
    public String content = "";
    public Typeface typeface;
    public String fontName;
    public String fontDir;
    public String templateFontName;
    public int fontStyle;
    public boolean italic;
    /**
     * Kept as a Layout.Alignment; getAlignmentType and setAlignmentType map it to TextAttrib's 1,
     * 2 and 3.
     */
    public Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
    public float spacing;
    public float lineSpacingMultiplier = 1f;
    public float lineSpacingExtra;
    /**
     * 0 means no limit: measure sets a line limit on the builder only when this is positive.
     */
    public int maxLines;
    /**
     * Written by measure from the built layout, so it reads 0 before the first measure.
     */
    public int lineCount;
    public int layoutMode;
    public int styleFlags;
    public int style;
    public boolean flipX;
    public float boxWidth;
    public float boxHeight;
    public float tiltAngle;
    public float cornerRadius;
    /** Corner radius of the background as a percentage of half the box's shorter side (0 uses cornerRadius). */
    public int bgRadius;
    // The placed state of a template text, kept to reset it.
    public int defaultTextColor;
    public float defaultRotation;
    public int defaultBorderColor;
    public float defaultShadowRadius;
    public float defaultShadowDx;
    public int defaultMaxLines;
    public float defaultCenterY;
    public float defaultScale;
    public int borderColor;
    /**
     * Caps the background colour's own alpha when drawn, and the smaller of the two wins: 128 on
     * an opaque colour gives 128.
     */
    public int backgroundOpacity = 255;
    public boolean shadowEnabled;
    public float shadowDx;
    public float shadowDy;
    /**
     * Scales the shadow colour's alpha when drawn; see the worked number in drawContent.
     */
    public int shadowOpacity = 255;
    public int shadowType;
    public float strokeWidth;
    /**
     * Capped against the stroke colour's own alpha in applyPaint, so the smaller of the two is
     * used.
     */
    public int strokeAlpha = 255;
    public int linkType;
    public String linkedText;
    public int textLayer;
    public int source;
    public int sliderValue;

    /** The background: mode 1 draws bgBitmap (from backgroundPath or a built-in pattern), repeated when repeatMode is 1. */
    public int backgroundMode;
    public int repeatMode;
    public boolean bgEnabled = true;
    public int backgroundIndex;
    public String backgroundPath;
    public Bitmap bgBitmap;
    public boolean fallbackActive;
    /** The copy made from this item by the duplicate action; syncFrom keeps the two alike. */
    public TextItem textItem;

    /**
     * At 0 or less the text is laid out at its widest line. A positive value fixes the layout
     * width and wraps the longer lines.
     */
    public float wrapWidth;
    /**
     * The wrap width when a side-handle drag began. applyWrapDelta adds the drag's running delta
     * to it, so the deltas it gets are totals since the drag began, not steps.
     */
    public float lastWrapWidth;
    public float wrapOffset;
    public int anchorX;
    public int originWidth;
    public float anchorWidth;
    public float mOriginalTextSize;
    /** Extra room beside and below the text (slanted italic glyphs reach past their advance). */
    public float spacingX;
    public float spacingY;
    /** The text width the template panel fitted the item to. */
    public float fitScale;
    /**
     * Null until the first measure, or after invalidateLayout; drawText and getTextBitmap measure
     * first when it is null.
     */
    public StaticLayout mTextLayout;
    /**
     * Cleared by every measure because its size follows the item's box; createMaskBitmap makes it
     * again.
     */
    public Bitmap maskBitmap;
    public boolean outOfMemory;

    /**
     * The fill paint, whose size, colour, letter spacing, scale and skew are the item's text
     * style. applyPaint copies it into strokePaint on every measure, so a style goes on textPaint
     * first.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Random for each instance, so an item made by copy gets its own id and not this one.
     */
    private final String uid = UUID.randomUUID().toString();
    private CharSequence styledText = "";
    private TextAttrib textAttrib = new TextAttrib();
    private WatermarkInfo watermarkInfo;
    private TextView boundView;
    private int backgroundResId;
    private int backgroundColor;
    /**
     * Opaque black until a style or draft sets another colour.
     */
    private int shadowColor = 0xFF000000;
    /**
     * 0 draws no stroke; 1 draws it only when getStrokeValue is above 0.
     */
    private int strokeStyle;
    /**
     * Multiplies strokeWidth into the drawn stroke width (getStrokeValue) and into the frame's
     * width.
     */
    private float strokeScale = 1f;
    private int frameStyle;
    private int opacity = 255;
    private int editMode;
    /**
     * Padding in pixels as [x, y], added on both sides of the layout. setPadding replaces the
     * array rather than editing it, and copyTo clones it.
     */
    private int[] paddingXY = new int[2];
    private boolean outlined;
    private boolean editing;
    private boolean visible = true;
    private boolean wrapping;
    private boolean fallback;
    private boolean fromTemplate;
    /**
     * Lets calculateSize change the text size; turned off, calculateSize leaves the size as it is.
     */
    private boolean autoSize = true;
    private boolean needRedraw = true;
    private boolean showMask;
    private int curveValue;
    private String textId = "";
    private boolean movable = true;
    /**
     * The text size right after construction, in pixels. It is final, so later size changes never
     * move it, and getBaseTextSize divides by it.
     */
    private final float baseTextSize;
    /**
     * Set only by setColor and never cleared here; hasFourthOption reports it.
     */
    private boolean colorChanged;
    private int viewWidth;
    private int viewHeight;

    public TextItem(Context context) {
        super(context);
        setItemType(ItemType.TextType.INSTANCE);
        // Passes BaseItem this item's own matrix instance; refreshBounds rebuilds it in place with
        // reset rather than assigning a new one.
        setMatrix(matrix);
        strokePaint.setStyle(Paint.Style.STROKE);
        // 20dp in pixels: at density 3 the size is 60. With a null context there are no resources
        // to read, and it is 40.
        textPaint.setTextSize(context == null ? 40f : 20f * context.getResources().getDisplayMetrics().density);
        // Read after the size above is set, so it records the creation size in pixels.
        baseTextSize = textPaint.getTextSize();
    }

    /** The text size in the stored sizes' units, where 48 is the size the item was created with (20dp): a stored size over it draws the text at that share of 20dp, the same share of the canvas on every density. */
    public float getBaseTextSize() { return 48f * getTextSize() / baseTextSize; }

    /** Lays the text out again after its style changed. */
    public void refreshStyle() { measure(); }

    /** Lets the text run over as many lines as it has. */
    public void setMultiLine() {
        // 0 removes the line limit in measure; measure does not read layoutMode.
        maxLines = 0;
        layoutMode = 2;
        measure();
    }

    /** Sizes the item's box to w x h. */
    public void setBitmapSize(float w, float h) {
        // Rounded to whole pixels, and refreshBounds maps the shape points of the new size. A
        // later measure replaces this size with the layout's.
        setWidth(Math.round(w));
        setHeight(Math.round(h));
        refreshBounds();
    }

    /**
     * setText measures at once, so this form builds the layout on the calling thread.
     */
    public TextItem(Context context, String text) {
        this(context);
        setText(text);
    }

    /** On a worker thread only the text is set; the caller builds the layout when it is placed. */
    public TextItem(Context context, String text, boolean isWorkerThread) {
        this(context);
        content = text == null ? "" : text;
        styledText = content;
        // Without measure the layout stays null until drawText or getTextBitmap builds it on first
        // use.
        if (!isWorkerThread) {
            measure();
        }
    }

    // ---- text ----

    @Override
    public String getText() { return content; }

    /**
     * A null text becomes empty. Any spans are dropped, because styledText is reset to the plain
     * string.
     */
    public void setText(String text) {
        content = text == null ? "" : text;
        styledText = content;
        measure();
    }

    /** Sets the text, wrapped at labelWidth where it is wider (no wrap when labelWidth is 0 or less). */
    @Override
    public void setText(String text, int labelWidth) {
        // Cleared first so that setText measures the unwrapped text and widestLine gives the
        // natural width. Example: with labelWidth 300, a widest line of 420 px wraps at 300, while
        // one of 250 stays unwrapped.
        wrapWidth = 0;
        setText(text);
        if (labelWidth > 0 && widestLine() > labelWidth) setTextWidth(labelWidth, true);
    }

    @Override
    public String getTextContent() { return content; }

    @Override
    public void updateText(String text) {
        // Unlike setText, this also tells the listeners.
        setText(text);
        notifyListeners(true);
    }

    /** Sets the text and, for a layer of 0 or more, the layer it is drawn on. */
    @Override
    public void applyTextAt(String text, int layer) {
        // A negative layer leaves textLayer as it was.
        if (layer >= 0) textLayer = layer;
        updateText(text);
    }

    /** Takes a styled text (highlight colours are ForegroundColorSpans) and lays it out. */
    @Override
    public void applyText(CharSequence text) {
        // A null text becomes empty in both fields; the spans of a styled text stay only in
        // styledText.
        content = text == null ? "" : text.toString();
        styledText = text == null ? "" : text;
        measure();
    }

    @Override
    public void copyTextTo(TextView target) { target.setText(styledText); }

    @Override
    public void setEditableText(Editable text) { applyText(text); }

    @Override
    public void bindTextView(TextView textView) {
        // Copies the text, the resolved typeface (fallback and bold applied) and the colour.
        textView.setText(styledText);
        textView.setTypeface(currentTypeface());
        textView.setTextColor(getTextColor());
    }

    /** Binds the view and keeps it, so later text changes show in it while editing. */
    @Override
    public void attachTo(TextView textView) {
        // measure binds boundView again after every layout, so the editing view follows later
        // style changes.
        boundView = textView;
        bindTextView(textView);
    }

    @Override
    public boolean isEditing() { return editing; }

    @Override
    public void setEditing(boolean editing) {
        this.editing = editing;
        // Leaving edit mode drops the view, so later measures stop updating it.
        if (!editing) boundView = null;
    }

    @Override
    public boolean isReadOnly() { return isLocked(); }

    public boolean isEditButtonHidden() { return isLocked(); }

    /** The file the background bitmap is decoded from, released with it. */
    @Override
    public String getRecycleSource() { return backgroundPath; }

    @Override
    public int getTextStyleId() { return textAttrib == null ? 0 : textAttrib.getStyleId(); }

    @Override
    public int getEditMode() { return editMode; }

    public void setEditMode(int editMode) { this.editMode = editMode; }

    /** The kind of text (TextModeConstants): the layer the template panel set it on. */
    public int getMode() { return textLayer; }

    @Override
    public boolean isVisible() { return visible; }

    @Override
    public void setVisible(boolean visible) { this.visible = visible; }

    public String getUid() { return uid; }

    /** The id of the style template the text took its look from (reported as the custom id). */
    public void setTextId(String id) { textId = id; }

    public String getCustomId() { return textId; }

    /** A text wrapped in an image text item is not dragged on its own. */
    public void setMovable(boolean movable) { this.movable = movable; }

    public boolean isMovable() { return movable; }

    /**
     * Spans arrive only through applyText and setEditableText. setText, applyAttrib and
     * fromDraftJson reset styledText to plain text, which ends any highlight.
     */
    public boolean isHighLighted() {
        return styledText instanceof Spanned
                && ((Spanned) styledText).getSpans(0, styledText.length(), ForegroundColorSpan.class).length > 0;
    }

    public boolean isTextReady() { return mTextLayout != null; }

    // What the save report counts (TextSaveEvent): curve, template, font, colour, border, shadow,
    // background, highlight, path.
    public boolean hasFirstOption() { return curveValue != 0; }
    public boolean hasSecondOption() { return fromTemplate; }
    public boolean hasThirdOption() { return fontName != null && !fontName.isEmpty(); }
    public boolean hasFourthOption() { return colorChanged; }
    /**
     * The same condition drawContent uses to decide whether the stroke is drawn.
     */
    public boolean hasFifthOption() { return strokeStyle == 1 && getStrokeValue() > 0f; }
    public boolean hasSixthOption() { return shadowEnabled; }
    /**
     * A chosen pattern or file counts only once refreshBackground has decoded bgBitmap.
     */
    public boolean hasSeventhOption() { return backgroundColor != 0 || bgBitmap != null; }
    public boolean hasEighthOption() { return isHighLighted(); }
    public boolean hasNinthOption() { return hasPath(); }

    /** Curve from -1000 (bent down) to 1000 (bent up); 0 is a straight line. Only one-line texts bend. */
    public int getCurveValue() { return curveValue; }

    /**
     * Clamped: 1500 becomes 1000 and -2000 becomes -1000. With apply false the height, which
     * includes the rise, stays stale until the next measure.
     */
    public void setCurveValue(int value, boolean apply) {
        curveValue = Math.max(-1000, Math.min(1000, value));
        if (apply) measure();
    }

    /**
     * Only an explicit newline makes the text multi-line here; wrapping at wrapWidth does not.
     */
    public boolean isCurveSupported() { return !content.contains("\n"); }

    public boolean isCurveLocked() { return isLocked(); }

    /** True when the text is drawn along a curved path. */
    public boolean hasPath() { return curveValue != 0 && isCurveSupported(); }

    /** The rise of the curve's middle above its ends, in pixels. */
    private float curveRise() {
        // Example: curve 500 with a widest line of 400 px rises 500/1000 * 400 / 2 = 100 px, and
        // -500 gives -100. measure adds the absolute rise to the height.
        return hasPath() ? curveValue / 1000f * widestLine() / 2f : 0f;
    }

    // ---- watermark info (watermark text items override) ----

    public void setWatermarkInfo(WatermarkInfo info) { watermarkInfo = info; }

    public WatermarkInfo getWatermarkInfo() { return watermarkInfo; }

    /** The watermark id this text stands for, 0 for a plain text. */
    public int getWatermarkMode() { return watermarkInfo == null ? 0 : watermarkInfo.getId(); }

    // ---- attrib ----

    @Override
    public TextAttrib getTextAttrib() { return textAttrib; }

    /**
     * Replaces the attrib without copying its values onto the item or measuring; applyAttrib does
     * both.
     */
    public void setTextAttrib(TextAttrib attrib) { textAttrib = attrib; }

    /** Copies the stored style onto the item; updateSize also moves, rotates and (unless updateTransform) scales it. */
    @Override
    public void applyAttrib(Context context, TextAttrib attrib, boolean updateSize, boolean updateTransform, boolean updateStyle) {
        // A null or empty stored text keeps the current content. Either way styledText is reset to
        // plain text, which drops any highlight spans.
        if (attrib.getText() != null && !attrib.getText().isEmpty()) content = attrib.getText();
        styledText = content;
        fontName = attrib.getFontName();
        // An empty font path likewise keeps the current one, but fontName is always taken, even
        // when it is null.
        if (attrib.getFontPath() != null && !attrib.getFontPath().isEmpty()) fontPath = attrib.getFontPath();
        fontStyle = attrib.getFontStyle();
        textPaint.setColor(attrib.getTextColor());
        opacity = attrib.getOpacity();
        // A size of 0 or less keeps the current size. Only textPaint gets the size; applyPaint
        // copies it into strokePaint at the measure below.
        if (attrib.getTextSize() > 0f) textPaint.setTextSize(attrib.getTextSize());
        lineSpacingMultiplier = attrib.getLineSpacingMultiplier();
        lineSpacingExtra = attrib.getLineSpacing();
        textPaint.setLetterSpacing(attrib.getLetterSpacing());
        spacing = attrib.getSpacing();
        maxLines = attrib.getMaxLines();
        setAlignmentType(attrib.getAlignType());
        italic = attrib.isItalic();
        textLayer = attrib.getTextLayer();
        tiltAngle = attrib.getTiltAngle();
        boxWidth = attrib.getBoxWidth();
        boxHeight = attrib.getBoxHeight();
        // Scale, offset and rotation are passed as the ratio or the difference from the current
        // values, so that the item lands on the stored ones.
        if (updateSize) {
            // With updateTransform set the scale is left alone, while position and rotation still
            // move.
            if (!updateTransform && attrib.getScale() > 0f) scaleBy(attrib.getScale() / getScale());
            moveBy(attrib.getPositionX() - getOffsetX(), attrib.getPositionY() - getOffsetY());
            rotateBy(attrib.getRotation() - getRotation());
        }
        if (updateStyle) {
            strokeWidth = attrib.getStrokeWidth();
            strokePaint.setColor(attrib.getStrokeColor());
            strokeAlpha = attrib.getStrokeAlpha();
            // The stroke is on exactly when the stored width is positive.
            strokeStyle = strokeWidth > 0f ? 1 : 0;
            shadowEnabled = attrib.isShadowEnabled();
            shadowColor = attrib.getShadowColor();
            shadowOpacity = attrib.getShadowOpacity();
            shadowRadius = attrib.getShadowRadius();
            shadowDx = attrib.getShadowDx();
            shadowDy = attrib.getShadowDy();
            borderColor = attrib.getBorderColor();
            backgroundColor = attrib.getBackgroundColor();
            backgroundOpacity = attrib.getBackgroundOpacity();
            cornerRadius = attrib.getCornerRadius();
            linkType = attrib.getLinkType();
            linkedText = attrib.getLinkedText();
            editMode = attrib.getEditMode();
            setPadding(attrib.getPadding());
        }
        // The onChanged callback of the attrib being replaced moves to the new one before the
        // swap, so the callback is not lost.
        if (textAttrib != null && attrib != textAttrib) attrib.setOnChanged(textAttrib.getOnChanged());
        textAttrib = attrib;
        measure();
    }

    /** Writes the item's current style and placement into its attrib, for saving. */
    public TextAttrib syncAttrib() {
        // Creates and keeps an attrib when none is set, then overwrites it in place; the returned
        // object is the item's own attrib, not a copy.
        TextAttrib a = textAttrib == null ? (textAttrib = new TextAttrib()) : textAttrib;
        a.setText(content);
        a.setFontName(fontName);
        // A null font path is written as empty, which applyAttrib reads as keeping the current
        // path.
        a.setFontPath(fontPath == null ? "" : fontPath);
        a.setFontStyle(fontStyle);
        a.setTextColor(getTextColor());
        a.setOpacity(opacity);
        a.setTextSize(getTextSize());
        a.setLineSpacing(lineSpacingExtra);
        a.setLineSpacingMultiplier(lineSpacingMultiplier);
        a.setLetterSpacing(getLetterSpacing());
        a.setSpacing(spacing);
        a.setMaxLines(maxLines);
        a.setAlignType(getAlignmentType());
        a.setItalic(italic);
        a.setStrokeWidth(strokeWidth);
        a.setStrokeColor(getStrokeColor());
        a.setShadowEnabled(shadowEnabled);
        a.setShadowColor(shadowColor);
        a.setShadowRadius(shadowRadius);
        a.setShadowDx(shadowDx);
        a.setShadowDy(shadowDy);
        a.setBorderColor(borderColor);
        a.setBackgroundColor(backgroundColor);
        a.setBackgroundOpacity(backgroundOpacity);
        a.setCornerRadius(cornerRadius);
        // The position is the offset alone, without the drag translation that copyTo adds into a
        // copy's offset.
        a.setPositionX(getOffsetX());
        a.setPositionY(getOffsetY());
        a.setRotation(getRotation());
        a.setScale(getScale());
        return a;
    }

    // ---- style ----

    public float getTextSize() { return textPaint.getTextSize(); }

    /**
     * Both paints are set here, and the measure below copies textPaint into strokePaint again in
     * any case.
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        strokePaint.setTextSize(size);
        measure();
    }

    public float getTextSizeValue() { return getTextSize(); }

    /**
     * Rounded to whole pixels: 20.5 becomes 21.
     */
    @Override
    public int getFontSize() { return Math.round(getTextSize()); }

    public void setFontSize(int size) { setTextSize(size); }

    @Override
    public float getSizeValue() { return getTextSize(); }

    /** Sets the text size; listeners hear of it when notify is set. */
    @Override
    public void onSizeChanged(float size, boolean notify) {
        setTextSize(size);
        if (notify) notifyListeners(true);
    }

    public int getTextColor() { return textPaint.getColor(); }

    public void setTextColor(int color) { textPaint.setColor(color); }

    @Override
    public void setColor(int color) {
        // Only this path marks the colour as a user pick for the save report. setTextColor alone,
        // and the colour writes in applyAttrib, applyStyle and fromDraftJson, leave colorChanged
        // as it is.
        setTextColor(color);
        colorChanged = true;
    }

    public int getOpacity() { return opacity; }

    /**
     * Clamped to 0..255, so 300 becomes 255 and -5 becomes 0. The paint is not touched;
     * drawContent applies the opacity as a layer alpha.
     */
    @Override
    public void setOpacity(int alpha) { opacity = Math.max(0, Math.min(255, alpha)); }

    @Override
    public int getTextAlpha() { return opacity; }

    @Override
    public void setTextAlpha(int alpha) { setOpacity(alpha); }

    @Override
    public void setAlpha(int alpha) { setOpacity(alpha); }

    public String getFontName() { return fontName; }

    @Override
    public kotlin.Pair<String, String> getFontInfo() {
        // The file part is the last segment of fontPath, or fontName when no path is set: a path
        // ending in a.ttf gives a.ttf.
        String file = fontPath == null || fontPath.isEmpty() ? fontName : new java.io.File(fontPath).getName();
        return new kotlin.Pair<>(fontName, file);
    }

    @Override
    public void setFont(Typeface typeface, boolean backup, String name) {
        // With backup, the current fontName is remembered as the template font, but only when a
        // typeface was already set.
        if (backup && this.typeface != null) templateFontName = fontName;
        this.typeface = typeface;
        fontName = name;
        // Choosing a font turns the fallback off.
        fallback = false;
        measure();
    }

    /** With fallback on, the default typeface stands in for a font that is not available. */
    public void setFallback(boolean fallback) {
        this.fallback = fallback;
        measure();
    }

    private Typeface currentTypeface() {
        // Only the BOLD bit of fontStyle is read. Italic comes from the italic flag, as a skew in
        // applyPaint.
        Typeface base = fallback || typeface == null ? Typeface.DEFAULT : typeface;
        return (fontStyle & Typeface.BOLD) != 0 ? Typeface.create(base, Typeface.BOLD) : base;
    }

    @Override
    public void setItalic(boolean italic) {
        this.italic = italic;
        measure();
    }

    public int getStrokeStyle() { return strokeStyle; }

    public void setStrokeStyle(int style) { strokeStyle = style; }

    /** Turns the stroke on, with a width that follows the text size. */
    public void enableStroke() {
        // Example: text size 60 gives width 5, and below 12 px the width stays at the floor of 1.
        // No measure runs here, so the box grows only at the next measure.
        strokeStyle = 1;
        strokeWidth = Math.max(1f, getTextSize() / 12f);
    }

    @Override
    public int getStrokeColor() { return strokePaint.getColor(); }

    public void setStrokeColor(int color) { strokePaint.setColor(color); }

    public float getStrokeScale() { return strokeScale; }

    public void setStrokeScale(float scale) { strokeScale = scale; }

    /**
     * The drawn stroke width: width 4 at strokeScale 1.5 gives 6. measure adds it once to the
     * width and to the height, and drawContent shifts the text by half of it.
     */
    @Override
    public float getStrokeValue() { return strokeWidth * strokeScale; }

    @Override
    public void onStrokeChanged(int strokeType) {
        // Type 0 removes the stroke. Any other value turns it on with the size-based width,
        // replacing any width set before.
        if (strokeType == 0) resetStroke(); else enableStroke();
    }

    @Override
    public void resetStroke() {
        strokeStyle = 0;
        strokeWidth = 0f;
    }

    /** The Frame tab's colour: 0 draws no frame; any other draws the box outline in that colour (the border colour). */
    public void setFrameStyle(int frameStyle) { this.frameStyle = frameStyle; borderColor = frameStyle; }

    @Override
    public int getShadowType() { return shadowType; }

    @Override
    public boolean isShadowEnabled() { return shadowEnabled; }

    @Override
    public boolean isShadowVisible() { return shadowEnabled && shadowRadius > 0f; }

    @Override
    public float getShadowRadius() { return shadowRadius; }

    /**
     * A radius of 0 or less turns the shadow off, and any positive radius turns it on.
     */
    @Override
    public void setShadowRadius(float radius) {
        shadowRadius = radius;
        shadowEnabled = radius > 0f;
    }

    @Override
    public float getShadowOffset() { return shadowDx; }

    @Override
    public void setShadowOffset(float x, float y) {
        shadowDx = x;
        shadowDy = y;
    }

    @Override
    public int getShadowColor() { return shadowColor; }

    @Override
    public void setShadowColor(int color) { shadowColor = color; }

    @Override
    public void resetShadow() {
        shadowEnabled = false;
        shadowRadius = 0f;
        shadowDx = 0f;
        shadowDy = 0f;
    }

    @Override
    public void setBlur(float intensity, boolean blur) {
        // The blur goes on the fill paint only. applyPaint clears the mask filter on its stroke
        // copy, so the stroke stays sharp.
        textPaint.setMaskFilter(blur && intensity > 0f ? new BlurMaskFilter(intensity, BlurMaskFilter.Blur.NORMAL) : null);
    }

    public int getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    /** A built-in pattern as background: its group and position in PatternRegistry, as the background panels pass them. */
    public void setBackgroundResource(int resId, int itemId) {
        // Clears the file path, which refreshBackground would otherwise prefer. Nothing is decoded
        // here: refreshBackground must run before the pattern shows.
        backgroundResId = resId;
        backgroundIndex = itemId;
        backgroundPath = null;
        backgroundMode = 1;
    }

    /** An image file as background; layoutType 1 repeats it, styleId is kept as the background index. */
    public void setBackgroundImage(String path, int layoutType, int styleId, String pkgId) {
        backgroundPath = path;
        backgroundResId = 0;
        backgroundMode = 1;
        repeatMode = layoutType == 1 ? 1 : 0;
        backgroundIndex = styleId;
    }

    /**
     * Drops bgBitmap too, so no image is drawn. backgroundColor is kept and is still drawn by
     * drawContent.
     */
    public void clearBackground() {
        backgroundResId = 0;
        backgroundIndex = 0;
        backgroundMode = 0;
        backgroundPath = null;
        bgBitmap = null;
    }

    /** Decodes the chosen background (pattern or file) for drawing. */
    public void refreshBackground() {
        // A file path wins over a pattern. A file that fails to decode leaves bgBitmap null, so no
        // image is drawn.
        if (backgroundPath != null) {
            bgBitmap = BitmapFactory.decodeFile(backgroundPath);
        } else if (backgroundResId != 0) {
            bgBitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    PatternRegistry.Companion.getPatternItem(backgroundResId, backgroundIndex).getPatternResId());
        } else {
            bgBitmap = null;
        }
    }

    // ---- layout ----

    /** Alignment 1 normal, 2 centre, 3 opposite (TextAttrib's alignType). */
    public int getAlignmentType() {
        // Any alignment other than centre or opposite reads as 1.
        return align == Layout.Alignment.ALIGN_CENTER ? 2 : align == Layout.Alignment.ALIGN_OPPOSITE ? 3 : 1;
    }

    public void setAlignmentType(int type) {
        // Any other value leaves the alignment unchanged.
        if (type == 1) setAlignment(Layout.Alignment.ALIGN_NORMAL);
        else if (type == 2) setAlignment(Layout.Alignment.ALIGN_CENTER);
        else if (type == 3) setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
    }

    @Override
    public Layout.Alignment getAlignment() { return align; }

    @Override
    public void setAlignment(Layout.Alignment alignment) {
        align = alignment;
        measure();
    }

    @Override
    public int getGravity() {
        return align == Layout.Alignment.ALIGN_CENTER ? Gravity.CENTER_HORIZONTAL
                : align == Layout.Alignment.ALIGN_OPPOSITE ? Gravity.RIGHT : Gravity.LEFT;
    }

    public int[] getPaddingXY() { return paddingXY; }

    public void setPadding(int x, int y) {
        // Example: padding 10, 6 adds 20 to the width and 12 to the height at the next measure.
        paddingXY = new int[] {x, y};
        measure();
    }

    /**
     * Returns the horizontal padding only.
     */
    @Override
    public float getPadding() { return paddingXY[0]; }

    public void setPadding(float padding) { setPadding(Math.round(padding), Math.round(padding)); }

    /** The line spacing multiplier (1 is single spacing). */
    @Override
    public float getLineSpacing() { return lineSpacingMultiplier; }

    public void setLineSpacing(float multiplier) { setLineSpacing(multiplier, true); }

    @Override
    public void setLineSpacing(float multiplier, boolean apply) {
        lineSpacingMultiplier = multiplier;
        if (apply) measure();
    }

    public void setLineSpacingMultiplier(float multiplier, boolean apply) { setLineSpacing(multiplier, apply); }

    public void setLineSpacingExtra(float extra, boolean apply) {
        lineSpacingExtra = extra;
        if (apply) measure();
    }

    /**
     * Font spacing scaled by the multiplier, plus the extra: a spacing of 50 px at 1.2 with an
     * extra of 4 gives 64.
     */
    public float getLineHeight() { return textPaint.getFontSpacing() * lineSpacingMultiplier + lineSpacingExtra; }

    /** In ems. */
    @Override
    public float getLetterSpacing() { return textPaint.getLetterSpacing(); }

    public void setLetterSpacing(float spacing) { setLetterSpacing(spacing, true); }

    @Override
    public void setLetterSpacing(float spacing, boolean apply) {
        textPaint.setLetterSpacing(spacing);
        strokePaint.setLetterSpacing(spacing);
        if (apply) measure();
    }

    /** Hundredths of an em, as the cached text sections store it. */
    public void setLetterSpacing(int hundredths) { setLetterSpacing(hundredths / 100f, true); }

    public float getTextScale() { return textPaint.getTextScaleX(); }

    /** Stretches the glyphs horizontally by sx; the line height follows sy through the text size. */
    public void setScale(float sx, float sy) {
        // After measure sets the height from the layout, the height is multiplied by sy and
        // rounded, so height 100 with sy 1.5 gives 150. The next measure puts the layout's height
        // back.
        textPaint.setTextScaleX(sx);
        strokePaint.setTextScaleX(sx);
        measure();
        setHeight(Math.round(getHeight() * sy));
    }

    public float getSkew() { return textPaint.getTextSkewX(); }

    /**
     * No measure runs here. applyPaint keeps any skew other than -0.25, so this skew survives
     * later measures while italic is off.
     */
    public void setSkew(float skew) {
        textPaint.setTextSkewX(skew);
        strokePaint.setTextSkewX(skew);
    }

    public boolean isBold() { return textPaint.isFakeBoldText(); }

    public void setBold(boolean bold) {
        textPaint.setFakeBoldText(bold);
        strokePaint.setFakeBoldText(bold);
        measure();
    }

    public boolean isOutlined() { return outlined; }

    public void setOutlined(boolean outlined) { this.outlined = outlined; }

    public void setStyle(int style) { this.style = style; }

    public void setFromTemplate(boolean fromTemplate) { this.fromTemplate = fromTemplate; }

    public boolean isFromTemplate() { return fromTemplate; }

    public void setAutoSize(boolean autoSize) { this.autoSize = autoSize; }

    public void setNeedsUpdate(boolean update) { needRedraw = update; }

    public void setNeedRedraw(boolean redraw) { needRedraw = redraw; }

    public void setShowMask(boolean show) { showMask = show; }

    /** Wrapping follows drags of the side handle: applyWrapDelta widens or narrows from lastWrapWidth. */
    public void setWrapping(boolean wrapping) {
        // Starting a wrap with no width set takes the current text width, so the first drag starts
        // from the laid-out width. Ending a wrap leaves wrapWidth as it is.
        this.wrapping = wrapping;
        if (wrapping && wrapWidth <= 0f) wrapWidth = getTextWidth();
        if (wrapping) lastWrapWidth = wrapWidth;
    }

    /**
     * Example: lastWrapWidth 300 and a drag of -120 give 180, unless the widest word is wider, in
     * which case the word's width is used.
     */
    public void applyWrapDelta(float deltaW) {
        wrapOffset = deltaW;
        wrapWidth = Math.max(getMinWidth(), lastWrapWidth + deltaW);
        measure();
    }

    /** The width of the widest word: the text cannot wrap narrower. */
    @Override
    public float getMinWidth() {
        // Split on runs of whitespace; an empty text gives 0.
        float min = 0f;
        for (String word : content.split("\\s+")) min = Math.max(min, textPaint.measureText(word));
        return min;
    }

    /** Wraps the text at width; apply lays it out again now. */
    public void setTextWidth(int width, boolean apply) {
        // A negative width becomes 0, which means no wrap.
        wrapWidth = Math.max(0, width);
        if (apply) measure();
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void initSize(int width, int height) {
        setCanvasWidth(width);
        setCanvasHeight(height);
        setViewSize(width, height);
    }

    public void setLayoutSize(int width, int height) {
        setLayoutWidth(width);
        setLayoutHeight(height);
    }

    /** Fits the text size so that the text fills the view width when a view size is set. */
    public void calculateSize() {
        // Example: view width 600, padding 20 and a widest line of 280 at size 40 give a size of
        // 40 * 560 / 280 = 80. No measure follows, so the box keeps its old size until one runs.
        if (autoSize && viewWidth > 0 && !content.isEmpty()) {
            float w = widestLine();
            if (w > 0f) textPaint.setTextSize(textPaint.getTextSize() * (viewWidth - paddingXY[0] * 2) / w);
            strokePaint.setTextSize(textPaint.getTextSize());
        }
    }

    /**
     * createTextLayout, buildLayout, rebuildLayout, refreshLayout and updateLayout all run measure
     * and differ only in name.
     */
    public void createTextLayout() { measure(); }

    public void buildLayout() { measure(); }

    public void rebuildLayout() { measure(); }

    public void refreshLayout() { measure(); }

    @Override
    public void updateLayout() { measure(); }

    @Override
    public void invalidateLayout() {
        // Drops the layout without building a new one; the next drawText or getTextBitmap rebuilds
        // it. Until then getTextWidth falls back to widestLine and getTextHeight reads 0.
        mTextLayout = null;
        needRedraw = true;
    }

    public void updateBounds() { refreshBounds(); }

    /** Before a canvas resize re-places the item: reloads the background and lays the text out. */
    public void prepareLayout() {
        refreshBackground();
        measure();
    }

    /** After the resize: maps the shape points again and tells the listeners. */
    public void finishLayout() {
        refreshBounds();
        notifyListeners(true);
    }

    /** Maps the nine shape points (corners, edge midpoints, centre) through the matrix. */
    public void refreshBounds() {
        // The points are 18 floats of x,y pairs in this order: top-left, top-middle, top-right,
        // right-middle, bottom-right, bottom-middle, bottom-left, left-middle, centre.
        float w = getWidth(), h = getHeight();
        float[] src = {0, 0, w / 2, 0, w, 0, w, h / 2, w, h, w / 2, h, 0, h, 0, h / 2, w / 2, h / 2};
        System.arraycopy(src, 0, getSrcPoints(), 0, 18);
        matrix.reset();
        // Scale and rotation are about the box's centre, then the box is moved by the offset plus
        // the drag translation. flipX mirrors with a negative x scale, so the centre stays put.
        // Example: a 200x100 box at scale 2 maps corner (0,0) to (-100,-50) before rotation and
        // translation.
        matrix.postScale(flipX ? -getScale() : getScale(), getScale(), w / 2, h / 2);
        matrix.postRotate(getRotation(), w / 2, h / 2);
        matrix.postTranslate(getOffsetX() + getTranslateX(), getOffsetY() + getTranslateY());
        rotateMatrix.reset();
        rotateMatrix.postRotate(getRotation(), w / 2, h / 2);
        matrix.mapPoints(getDstPoints(), getSrcPoints());
    }

    @Override
    public float[] getPoints() { return getDstPoints(); }

    public float getTextRotation() { return getRotation(); }

    public void setPositionX(float x) { setOffsetX(x); }

    public void setPositionY(float y) { setOffsetY(y); }

    public void setPosition(float x, float y) {
        setOffsetX(x);
        setOffsetY(y);
        refreshBounds();
    }

    /** Places the item so that its centre is at (x, y). */
    public void moveTo(float x, float y) {
        // Uses the unscaled size. Because scale is about the centre, the drawn centre lands on (x,
        // y) plus the drag translation.
        setPosition(x - getWidth() / 2f, y - getHeight() / 2f);
    }

    public void setZoom(float zoom) {
        setScale(zoom);
        refreshBounds();
    }

    public float getRotationDegrees() { return getRotation(); }

    /** The left edge of the item on the canvas (its leftmost mapped corner). */
    public float getItemX() {
        // Indices 0, 4, 8 and 12 are the x values of the four corners, in the order refreshBounds
        // maps them.
        float[] d = getDstPoints();
        return Math.min(Math.min(d[0], d[4]), Math.min(d[8], d[12]));
    }

    public void setAngle(float angle) {
        setRotation(angle);
        refreshBounds();
    }

    public void rotateTo(float angle, boolean notify) {
        setAngle(angle);
        if (notify) notifyListeners(true);
    }

    public void scaleTo(float scale, boolean notify) {
        setScale(scale);
        refreshBounds();
        if (notify) notifyListeners(true);
    }

    /** Scales the item so its width is ratio of the canvas width. */
    public void setSizeRatio(float ratio) {
        // Example: canvas width 1080, ratio 0.5 and a box 270 wide give scale 2. When either width
        // is 0 the scale stays as it was.
        if (getWidth() > 0 && getCanvasWidth() > 0) setScale(getCanvasWidth() * ratio / getWidth());
        refreshBounds();
    }

    /** Moves the item so that its centre lands on (x, y) plus half its size: x, y name the unscaled box's top-left (the matrix scales about the middle). */
    public void translateAnchored(float x, float y) {
        setPosition(x, y);
    }

    /**
     * Sets scale, rotation and translation at once (a canvas resize re-places the item by its translation). The offset
     * (setPosition, moveTo) and the box's middle move by the ratio the scale changes by, so the item's centre keeps its
     * place relative to the canvas.
     */
    public void applyTransform(float scaleX, float scaleY, float rotation, float transX, float transY) {
        // Example: offset 100, width 200 and scale 1 going to scaleX 2 move the centre from 200 to
        // 400, so the offset becomes 300. The current scale is read before setScale replaces it,
        // so these lines must stay in this order.
        setOffsetX((getOffsetX() + getWidth() / 2f) * scaleX / getScale() - getWidth() / 2f);
        setOffsetY((getOffsetY() + getHeight() / 2f) * scaleY / getScale() - getHeight() / 2f);
        setScale(scaleX);
        setRotation(rotation);
        setTranslateX(transX);
        setTranslateY(transY);
        refreshBounds();
        // refreshBounds builds a uniform scale, so a different y scale is added afterwards as a
        // vertical stretch about the centre: scaleX 2 with scaleY 3 adds 1.5. The next
        // refreshBounds discards it.
        if (scaleY != scaleX) matrix.preScale(1f, scaleY / scaleX, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public void setBounds(PointF start, PointF end) {
        translate(start.x - end.x, start.y - end.y);
        refreshBounds();
    }

    @Override
    public void translateBy(PointF start, PointF end) {
        translate(end.x - start.x, end.y - start.y);
        refreshBounds();
    }

    /**
     * The widest word's share of the box width, at most 1: a 100 px word in a 400 px box gives
     * 0.25. A zero width gives 1.
     */
    @Override
    public float getMinScale() { return getWidth() == 0 ? 1f : Math.min(1f, getMinWidth() / getWidth()); }

    /** Large enough for the text to cover the longer canvas side. */
    @Override
    public float getMaxScale() {
        // Example: a longer canvas side of 1920 and a 240 px box give 8. The result is never below
        // 1, and is 1 when either size is 0.
        int side = Math.max(getCanvasWidth(), getCanvasHeight());
        return getWidth() == 0 || side == 0 ? 1f : Math.max(1f, side / (float) getWidth());
    }

    @Override
    public void onScaleChanged(float scale, boolean notify) {
        setScale(scale);
        refreshBounds();
        if (notify) notifyListeners(true);
    }

    @Override
    public void onAngleChanged(float angle, boolean notify) {
        setRotation(angle);
        refreshBounds();
        if (notify) notifyListeners(true);
    }

    /** The height of one text line, the unit the watermark layouts size their icon and frame by. */
    @Override
    public float getTextLineHeight() { return getLineHeight(); }

    @Override
    public float getTextWidth() { return mTextLayout == null ? widestLine() : mTextLayout.getWidth(); }

    @Override
    public float getTextHeight() { return mTextLayout == null ? 0f : mTextLayout.getHeight(); }

    /**
     * At least 1, so the bitmap built in getTextBitmap never gets a zero size.
     */
    public int getContentWidth() { return Math.max(1, getWidth()); }

    public int getContentHeight() { return Math.max(1, getHeight()); }

    public float[] getDisplaySize() { return new float[] {getWidth() * getScale(), getHeight() * getScale()}; }

    private float widestLine() {
        // Split with limit -1, which keeps empty lines at the end. Widths come from textPaint as
        // it stands, which is why measure runs applyPaint first.
        float w = 0f;
        for (String line : content.split("\n", -1)) w = Math.max(w, textPaint.measureText(line));
        return w;
    }

    private void applyPaint() {
        // The stroke colour is saved first because set(textPaint) below overwrites it with the
        // fill colour.
        int strokeColor = strokePaint.getColor();
        Typeface tf = currentTypeface();
        textPaint.setTypeface(tf);
        // Italic is drawn as a skew of -0.25. Turning italic off removes exactly that skew and
        // keeps any other skew set through setSkew.
        textPaint.setTextSkewX(italic ? -0.25f : textPaint.getTextSkewX() == -0.25f ? 0f : textPaint.getTextSkewX());
        strokePaint.set(textPaint);
        // The stroke copy drops the fill's blur and becomes an outline of the stroke width.
        strokePaint.setMaskFilter(null);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getStrokeValue());
        strokePaint.setColor(strokeColor);
        // Alpha is the smaller of strokeAlpha and the colour's own alpha: 128 on an opaque colour
        // gives 128.
        strokePaint.setAlpha(Math.min(strokeAlpha, android.graphics.Color.alpha(strokeColor)));
    }

    /** Lays the text out (wrapped at wrapWidth when set) and sizes the item to it plus padding. */
    private void measure() {
        applyPaint();
        // Example: a widest line of 301.2 px with no wrap gives 302, and a positive wrap width is
        // used instead when set. At least 1 px is passed, so an empty text still builds a layout.
        int width = (int) Math.ceil(wrapWidth > 0f ? wrapWidth : widestLine());
        StaticLayout.Builder b = StaticLayout.Builder.obtain(styledText, 0, styledText.length(), textPaint, Math.max(1, width))
                .setAlignment(align)
                .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                .setIncludePad(false);
        if (maxLines > 0) b.setMaxLines(maxLines);
        mTextLayout = b.build();
        lineCount = mTextLayout.getLineCount();
        // Box width is the layout width, plus padding on both sides, plus one stroke width, plus
        // spacingX: 302 + 2*10 + 4 + 0 = 326.
        setWidth(Math.round(width + paddingXY[0] * 2 + getStrokeValue() + spacingX));
        // The curve's rise is added as an absolute value, so bent text fits whether it bends up or
        // down.
        setHeight(Math.round(mTextLayout.getHeight() + Math.abs(curveRise()) + paddingXY[1] * 2 + getStrokeValue() + spacingY));
        maskBitmap = null;
        needRedraw = true;
        // Keeps an attached editing view in step with the new text and style.
        if (boundView != null) bindTextView(boundView);
    }

    // ---- drawing ----

    @Override
    public void drawItem(Canvas canvas) { drawText(canvas); }

    public void drawText(Canvas canvas) {
        if (!visible) return;
        if (mTextLayout == null) measure();
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
    }

    private void drawContent(Canvas canvas) {
        RectF box = new RectF(0, 0, getWidth(), getHeight());
        // A decoded image wins over the background colour; the colour is drawn only when no image
        // is.
        if (bgEnabled && backgroundMode == 1 && bgBitmap != null) {
            if (repeatMode == 1) {
                boxPaint.setStyle(Paint.Style.FILL);
                boxPaint.setShader(new android.graphics.BitmapShader(bgBitmap,
                        android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT));
                // A tiled image gets rounded corners, while the stretched branch below draws it as
                // a plain rectangle.
                canvas.drawRoundRect(box, cornerRadius, cornerRadius, boxPaint);
                boxPaint.setShader(null);
            } else {
                canvas.drawBitmap(bgBitmap, null, box, null);
            }
        } else if (backgroundColor != 0) {
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(backgroundColor);
            boxPaint.setAlpha(Math.min(backgroundOpacity, android.graphics.Color.alpha(backgroundColor)));
            // Example: a 300x100 box with bgRadius 50 gives 100 / 2 * 50 / 100 = 25 px.
            float r = bgRadius > 0 ? Math.min(box.width(), box.height()) / 2f * bgRadius / 100f : cornerRadius;
            canvas.drawRoundRect(box, r, r, boxPaint);
        }
        // Both a frame style and a border colour are needed; setFrameStyle sets both to the same
        // value.
        if (frameStyle != 0 && borderColor != 0) {
            boxPaint.setStyle(Paint.Style.STROKE);
            // The frame's width follows the text size (as the stroke's does), scaled by the Frame tab's bar.
            boxPaint.setStrokeWidth(Math.max(1f, Math.max(strokeWidth, getTextSize() / 12f) * strokeScale));
            // Example for the width above: text size 60, no stroke width and strokeScale 1 give
            // max(1, 5 * 1) = 5 px.
            boxPaint.setColor(borderColor);
            canvas.drawRoundRect(box, cornerRadius, cornerRadius, boxPaint);
        }
        // Moves the origin past the padding and half the stroke, so the stroke's outer half stays
        // inside the box that measure sized.
        canvas.translate(paddingXY[0] + getStrokeValue() / 2, paddingXY[1] + getStrokeValue() / 2);
        // Saved so that both exits below can put the colour back and clear the shadow, leaving
        // textPaint as they found it.
        int color = textPaint.getColor();
        // The opacity fades the text as a whole (FragmentTextAlpha): its letters' colour spans would paint over a paint's alpha.
        int layer = opacity < 255 ? canvas.saveLayerAlpha(null, opacity) : canvas.save();
        // The outline pass draws the layout once under shadowMatrix, with an outline-coloured
        // shadow offset by shadowDistance both ways. The radius is raised to at least 0.1, because
        // a radius of 0 removes the shadow layer.
        if (outlined) {
            textPaint.setShadowLayer(Math.max(shadowRadius, 0.1f), shadowDistance, shadowDistance, outlineColor);
            canvas.save();
            canvas.concat(shadowMatrix);
            mTextLayout.draw(canvas);
            canvas.restore();
        }
        if (shadowEnabled) {
            // Shadow alpha is the colour's alpha scaled by shadowOpacity: opaque black at opacity
            // 128 gives 255 * 128 / 255 = 128 as the new top byte.
            int sc = (shadowColor & 0x00FFFFFF) | (shadowOpacity * android.graphics.Color.alpha(shadowColor) / 255 << 24);
            textPaint.setShadowLayer(Math.max(shadowRadius, 0.1f), shadowDx, shadowDy, sc);
        } else {
            textPaint.clearShadowLayer();
        }
        // On a curve the plain content is drawn once along a path, so the layout's wrapping, line
        // spacing and spans are not used.
        if (hasPath()) {
            drawOnCurve(canvas);
            textPaint.setColor(color);
            textPaint.clearShadowLayer();
            canvas.restoreToCount(layer);
            return;
        }
        if (strokeStyle == 1 && getStrokeValue() > 0f) {
            // Built from the plain text at the fill layout's width, so the outline breaks lines
            // where the fill does. Spans are not carried over, so highlight colours show only in
            // the fill.
            StaticLayout strokeLayout = StaticLayout.Builder.obtain(styledText.toString(), 0, styledText.length(), strokePaint, mTextLayout.getWidth())
                    .setAlignment(align).setLineSpacing(lineSpacingExtra, lineSpacingMultiplier).setIncludePad(false).build();
            strokeLayout.draw(canvas);
        }
        // The fill is drawn after the stroke so it covers the stroke's inner half.
        mTextLayout.draw(canvas);
        textPaint.setColor(color);
        textPaint.clearShadowLayer();
        canvas.restoreToCount(layer);
    }

    private void drawOnCurve(Canvas canvas) {
        // Example: rise 100 with ascent -40 puts the baseline at 140 and the control point at -60.
        // The curve's middle then sits 100 px above its ends, half way to the control point.
        float rise = curveRise();
        float w = mTextLayout.getWidth();
        float base = (rise > 0 ? rise : 0) - textPaint.ascent();
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(0, base);
        path.quadTo(w / 2, base - 2 * rise, w, base);
        // Both paints go back to the fill paint's earlier align after drawing.
        Paint.Align old = textPaint.getTextAlign();
        textPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        // A centred paint centres the text on the path by itself (no offset along it).
        if (strokeStyle == 1 && getStrokeValue() > 0f) canvas.drawTextOnPath(content, path, 0, 0, strokePaint);
        canvas.drawTextOnPath(content, path, 0, 0, textPaint);
        textPaint.setTextAlign(old);
        strokePaint.setTextAlign(old);
    }

    /** The dashed box drawn for the item when only outlines are shown. */
    public void drawWatermarkOutline(Canvas canvas) {
        // A 2 px white rectangle in item coordinates. Because it is drawn under matrix, the line
        // grows thicker as the item is enlarged.
        canvas.save();
        canvas.concat(matrix);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2f);
        boxPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, getWidth(), getHeight(), boxPaint);
        canvas.restore();
    }

    /** A bitmap of the item's box, tinted, drawn over the text while it is selected. */
    public void createMaskBitmap() {
        // An empty box makes no bitmap and leaves maskBitmap as it was.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(maskBitmap);
        // showMask picks between the two fixed tints.
        c.drawColor(showMask ? 0x66000000 : 0x22FFFFFF);
    }

    /** The text drawn alone on a bitmap of the item's size (used as a texture). */
    public Bitmap getTextBitmap() {
        if (mTextLayout == null) measure();
        // Drawn without matrix, so the bitmap holds the unscaled, unrotated box; opacity still
        // applies through drawContent's layer.
        Bitmap bitmap = Bitmap.createBitmap(getContentWidth(), getContentHeight(), Bitmap.Config.ARGB_8888);
        drawContent(new Canvas(bitmap));
        return bitmap;
    }

    public Bitmap getBitmap() { return getTextBitmap(); }

    /** Draws the text scaled to fit canvas (keeping its ratio) and returns the text bitmap drawn. */
    public Bitmap drawTo(Canvas canvas, boolean hardware) {
        Bitmap text = getTextBitmap();
        // Example: a 400x200 text bitmap on a 1000x300 canvas gives s = min(2.5, 1.5) = 1.5. It is
        // drawn at the top-left, not centred.
        float s = Math.min(canvas.getWidth() / (float) text.getWidth(), canvas.getHeight() / (float) text.getHeight());
        canvas.save();
        canvas.scale(s, s);
        canvas.drawBitmap(text, 0f, 0f, null);
        canvas.restore();
        return text;
    }

    public int getAlpha() { return opacity; }

    // ---- copy and drafts ----

    @Override
    public BaseItem copy(Context context) {
        // Always builds a plain TextItem, then fills it through copyTo.
        TextItem t = new TextItem(context);
        copyTo(context, t);
        return t;
    }

    @Override
    public TextItem cloneItem(Context context) { return (TextItem) copy(context); }

    /**
     * Sets typeface, colour and the attrib's stroke, shadow and background; a null part goes back
     * to the plain default (default typeface, black, no stroke, shadow or background).
     */
    public void applyStyle(Typeface typeface, Integer color, TextAttrib attrib, boolean relayout) {
        // A null typeface is kept as null, and currentTypeface draws it with the default typeface.
        this.typeface = typeface;
        textPaint.setColor(color == null ? 0xFF000000 : color);
        if (attrib == null) {
            resetStroke();
            resetShadow();
            clearBackground();
            // clearBackground keeps the colour, so the colour is zeroed separately.
            backgroundColor = 0;
        } else {
            // Only the style part is applied to the placement, but applyAttrib also takes the
            // attrib's text, font, size and colour. That is why the given colour is set again
            // after it.
            applyAttrib(getContext(), attrib, false, false, true);
            if (color != null) textPaint.setColor(color);
        }
        // With relayout false the layout is only dropped, and it is rebuilt at the next draw.
        if (relayout) measure(); else invalidateLayout();
    }

    /** Takes text and style from other (not its placement). */
    public void syncFrom(TextItem other) {
        // The placement is saved first because copyTo overwrites offset, rotation and scale.
        // copyTo also folds other's drag translation into the offset, and that offset is then
        // replaced by this item's own.
        float x = getOffsetX(), y = getOffsetY(), r = getRotation(), sc = getScale();
        other.copyTo(getContext(), this);
        setOffsetX(x);
        setOffsetY(y);
        setRotation(r);
        setScale(sc);
        refreshBounds();
    }

    /** Copies text, style and placement onto target. */
    protected void copyTo(Context context, TextItem t) {
        t.content = content;
        t.styledText = styledText;
        t.typeface = typeface;
        t.fontName = fontName;
        t.fontDir = fontDir;
        t.fontPath = fontPath;
        t.fontStyle = fontStyle;
        t.italic = italic;
        t.align = align;
        t.spacing = spacing;
        t.lineSpacingMultiplier = lineSpacingMultiplier;
        t.lineSpacingExtra = lineSpacingExtra;
        t.maxLines = maxLines;
        t.wrapWidth = wrapWidth;
        // Paint.set copies the whole paint (size, colour, typeface, spacing, filters), so the copy
        // needs no field-by-field paint setup.
        t.textPaint.set(textPaint);
        t.strokePaint.set(strokePaint);
        t.strokeStyle = strokeStyle;
        t.strokeWidth = strokeWidth;
        t.strokeAlpha = strokeAlpha;
        t.strokeScale = strokeScale;
        t.opacity = opacity;
        t.shadowEnabled = shadowEnabled;
        t.shadowColor = shadowColor;
        t.shadowOpacity = shadowOpacity;
        t.shadowRadius = shadowRadius;
        t.shadowDx = shadowDx;
        t.shadowDy = shadowDy;
        t.backgroundColor = backgroundColor;
        t.backgroundOpacity = backgroundOpacity;
        t.backgroundPath = backgroundPath;
        t.backgroundMode = backgroundMode;
        t.repeatMode = repeatMode;
        t.bgEnabled = bgEnabled;
        t.backgroundResId = backgroundResId;
        t.backgroundIndex = backgroundIndex;
        // The bitmap object is shared with the copy, not decoded again.
        t.bgBitmap = bgBitmap;
        t.borderColor = borderColor;
        t.frameStyle = frameStyle;
        t.cornerRadius = cornerRadius;
        t.bgRadius = bgRadius;
        // Cloned so the two items do not share one padding array.
        t.paddingXY = paddingXY.clone();
        t.textAttrib = textAttrib == null ? null : textAttrib.deepCopy(TextAttrib.class);
        t.setCanvasWidth(getCanvasWidth());
        t.setCanvasHeight(getCanvasHeight());
        // The place the text is drawn at: its offset and the drag's translation (the copy a draft writes keeps it).
        t.setOffsetX(getOffsetX() + getTranslateX());
        t.setOffsetY(getOffsetY() + getTranslateY());
        t.setRotation(getRotation());
        t.setScale(getScale());
        t.setLocked(isLocked());
        // The copy is measured from the copied fields, so its box size follows from them and not
        // from this item's width and height.
        t.measure();
        t.refreshBounds();
    }

    @Override
    public void toDraftJson(JsonWriter out) throws IOException {
        // Only these keys are written. The text goes out as plain content, so highlight spans do
        // not survive a draft.
        out.beginObject();
        out.name("class").value("TextItem");
        out.name("text").value(content);
        // A null font name or path is written as JSON null; fromDraftJson skips nulls and leaves
        // the current values.
        out.name("fontName").value(fontName);
        out.name("fontPath").value(fontPath);
        out.name("textSize").value(getTextSize());
        out.name("textColor").value(getTextColor());
        out.name("opacity").value(opacity);
        out.name("alignType").value(getAlignmentType());
        out.name("letterSpacing").value(getLetterSpacing());
        out.name("lineSpacing").value(lineSpacingMultiplier);
        out.name("italic").value(italic);
        out.name("strokeWidth").value(strokeWidth);
        out.name("strokeColor").value(getStrokeColor());
        out.name("shadowEnabled").value(shadowEnabled);
        out.name("shadowColor").value(shadowColor);
        out.name("shadowRadius").value(shadowRadius);
        out.name("shadowDx").value(shadowDx);
        out.name("shadowDy").value(shadowDy);
        out.name("backgroundColor").value(backgroundColor);
        out.name("wrapWidth").value(wrapWidth);
        out.name("offsetX").value(getOffsetX());
        out.name("offsetY").value(getOffsetY());
        out.name("rotation").value(getRotation());
        out.name("scale").value(getScale());
        out.endObject();
    }

    /** Reads what toDraftJson wrote; unknown keys (an enclosing item's own) are skipped. */
    public TextItem fromDraftJson(JsonObject obj) {
        // Keys are applied in whatever order the object holds them, each setting a field without
        // measuring. The single measure and refreshBounds at the end build the layout and the
        // matrix.
        for (String key : obj.keySet()) {
            JsonElement v = obj.get(key);
            // A missing or null value leaves that field as it was.
            if (v == null || v.isJsonNull()) continue;
            switch (key) {
                case "text": content = v.getAsString(); styledText = content; break;
                case "fontName": fontName = v.getAsString(); break;
                case "fontPath": fontPath = v.getAsString(); break;
                // Size, colour and letter spacing go on textPaint only; measure's applyPaint
                // copies them to strokePaint, which keeps its own colour.
                case "textSize": textPaint.setTextSize(v.getAsFloat()); break;
                case "textColor": textPaint.setColor(v.getAsInt()); break;
                case "opacity": opacity = v.getAsInt(); break;
                case "alignType": setAlignmentType(v.getAsInt()); break;
                case "letterSpacing": textPaint.setLetterSpacing(v.getAsFloat()); break;
                case "lineSpacing": lineSpacingMultiplier = v.getAsFloat(); break;
                case "italic": italic = v.getAsBoolean(); break;
                // A stored width of 0 turns the stroke off.
                case "strokeWidth": strokeWidth = v.getAsFloat(); strokeStyle = strokeWidth > 0f ? 1 : 0; break;
                case "strokeColor": strokePaint.setColor(v.getAsInt()); break;
                case "shadowEnabled": shadowEnabled = v.getAsBoolean(); break;
                case "shadowColor": shadowColor = v.getAsInt(); break;
                case "shadowRadius": shadowRadius = v.getAsFloat(); break;
                case "shadowDx": shadowDx = v.getAsFloat(); break;
                case "shadowDy": shadowDy = v.getAsFloat(); break;
                case "backgroundColor": backgroundColor = v.getAsInt(); break;
                case "wrapWidth": wrapWidth = v.getAsFloat(); break;
                case "offsetX": setOffsetX(v.getAsFloat()); break;
                case "offsetY": setOffsetY(v.getAsFloat()); break;
                case "rotation": setRotation(v.getAsFloat()); break;
                case "scale": setScale(v.getAsFloat()); break;
                default: break;
            }
        }
        measure();
        refreshBounds();
        return this;
    }

    @Override
    public Object draftFromJson(JsonObject json) { return fromDraftJson(json); }
}
