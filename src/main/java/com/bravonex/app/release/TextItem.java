package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * A text on the editor canvas. matrix places the text, baseMatrix is its placement before user
 * edits and shadowMatrix places the outline shadow. Stroke style 0 is plain fill, 1 adds a stroke.
 */
public class TextItem extends BaseItem {
    public Matrix matrix = new Matrix();
    public Matrix baseMatrix = new Matrix();
    public Matrix shadowMatrix = new Matrix();
    public int fontIndex;
    public String fontPath;
    public int fontType;
    public boolean vertical;
    public int outlineColor;
    public int outlineWidth;
    public float shadowRadius;
    public float shadowDistance;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint strokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int strokeStyle;
    private int alignment;
    private int[] paddingXY = new int[2];
    private float lineSpacing;
    private int letterSpacing;
    private boolean outlined;

    public TextItem(Context context) {
        super(context);
        setItemType(ItemType.TextType.INSTANCE);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public TextItem(Context context, String text) {
        this(context);
        setText(text);
    }

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        measure();
    }

    public float getTextSize() { return textPaint.getTextSize(); }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        strokePaint.setTextSize(size);
        measure();
    }

    public int getTextColor() { return textPaint.getColor(); }

    public void setTextColor(int color) { textPaint.setColor(color); }

    public int getStrokeStyle() { return strokeStyle; }

    public void setStrokeStyle(int style) { strokeStyle = style; }

    /** Turns the stroke on, with a width that follows the text size. */
    public void enableStroke() {
        strokeStyle = 1;
        strokePaint.setStrokeWidth(Math.max(1f, getTextSize() / 12f));
    }

    public int getStrokeColor() { return strokePaint.getColor(); }

    public void setStrokeColor(int color) { strokePaint.setColor(color); }

    /** 0 left, 1 centre, 2 right. */
    public int getAlignment() { return alignment; }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        Paint.Align align = alignment == 1 ? Paint.Align.CENTER
                : alignment == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT;
        textPaint.setTextAlign(align);
        strokePaint.setTextAlign(align);
    }

    public int[] getPaddingXY() { return paddingXY; }

    public void setPadding(int x, int y) {
        paddingXY = new int[] {x, y};
        measure();
    }

    public float getLineSpacing() { return lineSpacing; }

    public void setLineSpacing(float spacing) {
        lineSpacing = spacing;
        measure();
    }

    public float getTextScale() { return textPaint.getTextScaleX(); }

    /** Stretches the glyphs horizontally by sx; the line height follows sy through the text size. */
    public void setScale(float sx, float sy) {
        textPaint.setTextScaleX(sx);
        strokePaint.setTextScaleX(sx);
        measure();
        setHeight(Math.round(getHeight() * sy));
    }

    /** In hundredths of an em. */
    public int getLetterSpacing() { return letterSpacing; }

    public void setLetterSpacing(int spacing) {
        letterSpacing = spacing;
        textPaint.setLetterSpacing(spacing / 100f);
        strokePaint.setLetterSpacing(spacing / 100f);
        measure();
    }

    public float getSkew() { return textPaint.getTextSkewX(); }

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

    private String[] lines() {
        return text.split("\n", -1);
    }

    private float lineHeight() {
        return textPaint.getFontSpacing() + lineSpacing;
    }

    /** Sizes the item to its widest line and its line count, plus padding on both sides. */
    private void measure() {
        float w = 0f;
        for (String line : lines()) {
            w = Math.max(w, textPaint.measureText(line));
        }
        setWidth(Math.round(w + paddingXY[0] * 2));
        setHeight(Math.round(lines().length * lineHeight() + paddingXY[1] * 2));
    }

    @Override
    public void drawItem(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        float x = alignment == 1 ? getWidth() / 2f
                : alignment == 2 ? getWidth() - paddingXY[0] : paddingXY[0];
        float y = paddingXY[1] - textPaint.ascent();
        for (String line : lines()) {
            if (outlined) {
                Paint shadow = new Paint(textPaint);
                shadow.setStyle(Paint.Style.STROKE);
                shadow.setStrokeWidth(outlineWidth);
                shadow.setColor(outlineColor);
                shadow.setShadowLayer(shadowRadius, shadowDistance, shadowDistance, outlineColor);
                canvas.save();
                canvas.concat(shadowMatrix);
                canvas.drawText(line, x, y, shadow);
                canvas.restore();
            }
            if (strokeStyle == 1) {
                canvas.drawText(line, x, y, strokePaint);
            }
            canvas.drawText(line, x, y, textPaint);
            y += lineHeight();
        }
        canvas.restore();
    }
}
