/*
 * Holds every style, text and placement value of one text item as plain fields with default
 * initializers, on top of the placement, alpha and change state inherited from WatermarkAttrib.
 * Gson reads and writes it by field name, so each field's name is its JSON key, and renaming one
 * drops that value from JSON already stored. Accessors only get and set: nothing is checked,
 * clamped or announced until apply or save runs on the inherited side. isCustomized and
 * hasCustomStyle both read the inherited modifed flag: with modifed true and textSize 0 the first
 * is true and the second false, and with textSize 18 both are true.
 */
package com.bravonex.app.release.attrib;

/** Style, text and placement of a text item; stored as JSON in the text history and the watermark settings. */
public class TextAttrib extends WatermarkAttrib {
    /**
     * The class has a no-argument constructor, so Gson runs these initializers before it fills
     * fields, and a key missing from stored JSON keeps its default here, for example alignType 1
     * or layoutType 2.
     */
    private int id = 0;
    /**
     * Strings start empty rather than null, but setters store null as given and a JSON null
     * overwrites the default, so a getter can still return null.
     */
    private String text = "";
    private String name = "";
    private String fontName = "";
    private String fontFamily = "";
    private String fontPath = "";
    private String fontUrl = "";
    /**
     * fontType is the only boxed field: setFontType(null) or a JSON null stores null, and code
     * that unboxes getFontType() then throws NullPointerException. Primitive fields instead keep
     * their default when the JSON holds null.
     */
    private Integer fontType = 0;
    private int fontStyle = 0;
    /**
     * Android colour ints are ARGB, so the default text colour is opaque white, while strokeColor,
     * shadowColor, borderColor and backgroundColor start at 0, which has zero alpha.
     */
    private int textColor = 0xFFFFFFFF;
    /**
     * opacity, strokeAlpha, shadowOpacity, backgroundOpacity and backgroundAlpha default to 255,
     * the top of an 8-bit alpha, and no setter clamps, so 300 or -1 is stored as given. opacity is
     * separate from the inherited alphaValue, and setting one leaves the other unchanged.
     */
    private int opacity = 255;
    /**
     * textSize and textSizeScaled are stored apart and no setter keeps them in step;
     * hasCustomStyle looks only at textSize.
     */
    private float textSize = 0f;
    private float textSizeScaled = 0f;
    /**
     * Factor-like fields (fontScale, scaleRatio, lineSpacingMultiplier, sizeRatio) default to 1,
     * which leaves a value unchanged when it is multiplied, while offsets, spacings and angles
     * default to 0.
     */
    private float fontScale = 1f;
    private float scaleRatio = 1f;
    private float lineSpacing = 0f;
    private float lineSpacingMultiplier = 1f;
    private float lineHeight = 0f;
    private float letterSpacing = 0f;
    private float spacing = 0f;
    private int maxLines = 0;
    /**
     * alignType 1 and layoutType 2 are the only code fields with non-zero defaults, so a new
     * object and one read from JSON without these keys both carry these values, not 0.
     */
    private int alignType = 1;
    private boolean italic = false;
    private int textLayer = 0;
    /**
     * A field here with the same name as one in WatermarkAttrib, such as scale, rotation or flip,
     * would make Gson throw because it would declare the same JSON name twice; textRotation and
     * scaleRatio do not clash.
     */
    private float textRotation = 0f;
    private float tiltAngle = 0f;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float boxWidth = 0f;
    private float boxHeight = 0f;
    private float padding = 0f;
    private float strokeWidth = 0f;
    private int strokeColor = 0;
    private int strokeAlpha = 255;
    private boolean shadowEnabled = false;
    private int shadowColor = 0;
    private int shadowOpacity = 255;
    private float shadowRadius = 0f;
    private float shadowDx = 0f;
    private float shadowDy = 0f;
    private int borderColor = 0;
    private int backgroundColor = 0;
    private int backgroundOpacity = 255;
    private float cornerRadius = 0f;
    private int cornerRadiusPercent = 0;
    private int linkType = 0;
    private String linkedText = "";
    private int editMode = 0;
    private int layoutType = 2;
    private int styleId = 0;
    private int typeId = 0;
    private int sourceType = 0;
    /**
     * Path strings (fontPath, imagePath, backgroundImage) are kept only as text; nothing here
     * checks that the file exists.
     */
    private String imagePath = "";
    private float sizeRatio = 1f;
    private int fromFileFlag = 0;
    private boolean backgroundEnabled = false;
    private int backgroundMode = 0;
    private int backgroundAlpha = 255;
    private String backgroundImage = "";
    private int backgroundIndex = 0;
    private String backgroundPkgId = "";
    private int tileX = 0;
    private int tileY = 0;
    private float floatValue = 0f;
    /**
     * Gson writes fields in declaration order but matches them by name when reading, so moving a
     * field does not affect stored JSON.
     */
    private boolean enableRequested = false;
    private float curveRatio = 0f;

    public int getId() { return id; }
    public void setId(int v) { id = v; }
    public String getText() { return text; }
    public void setText(String v) { text = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getFontName() { return fontName; }
    public void setFontName(String v) { fontName = v; }
    public String getFontFamily() { return fontFamily; }
    public void setFontFamily(String v) { fontFamily = v; }
    public String getFontPath() { return fontPath; }
    public void setFontPath(String v) { fontPath = v; }
    public String getFontUrl() { return fontUrl; }
    public void setFontUrl(String v) { fontUrl = v; }
    /**
     * Returns the boxed value, which can be null as described at the field.
     */
    public Integer getFontType() { return fontType; }
    public void setFontType(Integer v) { fontType = v; }
    public int getFontStyle() { return fontStyle; }
    public void setFontStyle(int v) { fontStyle = v; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int v) { textColor = v; }
    public int getOpacity() { return opacity; }
    public void setOpacity(int v) { opacity = v; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float v) { textSize = v; }
    public float getTextSizeScaled() { return textSizeScaled; }
    public void setTextSizeScaled(float v) { textSizeScaled = v; }
    public float getFontScale() { return fontScale; }
    public void setFontScale(float v) { fontScale = v; }
    public float getScaleRatio() { return scaleRatio; }
    public void setScaleRatio(float v) { scaleRatio = v; }
    public float getLineSpacing() { return lineSpacing; }
    public void setLineSpacing(float v) { lineSpacing = v; }
    public float getLineSpacingMultiplier() { return lineSpacingMultiplier; }
    public void setLineSpacingMultiplier(float v) { lineSpacingMultiplier = v; }
    public float getLineHeight() { return lineHeight; }
    public void setLineHeight(float v) { lineHeight = v; }
    public float getLetterSpacing() { return letterSpacing; }
    public void setLetterSpacing(float v) { letterSpacing = v; }
    public float getSpacing() { return spacing; }
    public void setSpacing(float v) { spacing = v; }
    public int getMaxLines() { return maxLines; }
    public void setMaxLines(int v) { maxLines = v; }
    public int getAlignType() { return alignType; }
    public void setAlignType(int v) { alignType = v; }
    public boolean isItalic() { return italic; }
    public void setItalic(boolean v) { italic = v; }
    public int getTextLayer() { return textLayer; }
    public void setTextLayer(int v) { textLayer = v; }
    public float getTextRotation() { return textRotation; }
    public void setTextRotation(float v) { textRotation = v; }
    public float getTiltAngle() { return tiltAngle; }
    public void setTiltAngle(float v) { tiltAngle = v; }
    public float getOffsetX() { return offsetX; }
    public void setOffsetX(float v) { offsetX = v; }
    public float getOffsetY() { return offsetY; }
    public void setOffsetY(float v) { offsetY = v; }
    public float getBoxWidth() { return boxWidth; }
    public void setBoxWidth(float v) { boxWidth = v; }
    public float getBoxHeight() { return boxHeight; }
    public void setBoxHeight(float v) { boxHeight = v; }
    public float getPadding() { return padding; }
    public void setPadding(float v) { padding = v; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float v) { strokeWidth = v; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int v) { strokeColor = v; }
    public int getStrokeAlpha() { return strokeAlpha; }
    public void setStrokeAlpha(int v) { strokeAlpha = v; }
    public boolean isShadowEnabled() { return shadowEnabled; }
    public void setShadowEnabled(boolean v) { shadowEnabled = v; }
    public int getShadowColor() { return shadowColor; }
    public void setShadowColor(int v) { shadowColor = v; }
    public int getShadowOpacity() { return shadowOpacity; }
    public void setShadowOpacity(int v) { shadowOpacity = v; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(float v) { shadowRadius = v; }
    public float getShadowDx() { return shadowDx; }
    public void setShadowDx(float v) { shadowDx = v; }
    public float getShadowDy() { return shadowDy; }
    public void setShadowDy(float v) { shadowDy = v; }
    public int getBorderColor() { return borderColor; }
    public void setBorderColor(int v) { borderColor = v; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int v) { backgroundColor = v; }
    public int getBackgroundOpacity() { return backgroundOpacity; }
    public void setBackgroundOpacity(int v) { backgroundOpacity = v; }
    public float getCornerRadius() { return cornerRadius; }
    public void setCornerRadius(float v) { cornerRadius = v; }
    public int getCornerRadiusPercent() { return cornerRadiusPercent; }
    public void setCornerRadiusPercent(int v) { cornerRadiusPercent = v; }
    public int getLinkType() { return linkType; }
    public void setLinkType(int v) { linkType = v; }
    public String getLinkedText() { return linkedText; }
    public void setLinkedText(String v) { linkedText = v; }
    public int getEditMode() { return editMode; }
    public void setEditMode(int v) { editMode = v; }
    public int getLayoutType() { return layoutType; }
    public void setLayoutType(int v) { layoutType = v; }
    public int getStyleId() { return styleId; }
    public void setStyleId(int v) { styleId = v; }
    public int getTypeId() { return typeId; }
    public void setTypeId(int v) { typeId = v; }
    public int getSourceType() { return sourceType; }
    public void setSourceType(int v) { sourceType = v; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String v) { imagePath = v; }
    public float getSizeRatio() { return sizeRatio; }
    public void setSizeRatio(float v) { sizeRatio = v; }
    public int getFromFileFlag() { return fromFileFlag; }
    public void setFromFileFlag(int v) { fromFileFlag = v; }
    public boolean isBackgroundEnabled() { return backgroundEnabled; }
    public void setBackgroundEnabled(boolean v) { backgroundEnabled = v; }
    public int getBackgroundMode() { return backgroundMode; }
    public void setBackgroundMode(int v) { backgroundMode = v; }
    public int getBackgroundAlpha() { return backgroundAlpha; }
    public void setBackgroundAlpha(int v) { backgroundAlpha = v; }
    public String getBackgroundImage() { return backgroundImage; }
    public void setBackgroundImage(String v) { backgroundImage = v; }
    public int getBackgroundIndex() { return backgroundIndex; }
    public void setBackgroundIndex(int v) { backgroundIndex = v; }
    public String getBackgroundPkgId() { return backgroundPkgId; }
    public void setBackgroundPkgId(String v) { backgroundPkgId = v; }
    public int getTileX() { return tileX; }
    public void setTileX(int v) { tileX = v; }
    public int getTileY() { return tileY; }
    public void setTileY(int v) { tileY = v; }
    public float getFloatValue() { return floatValue; }
    public void setFloatValue(float v) { floatValue = v; }
    /** Extra width per density unit given to an italic template text (TextItem.spacingX). */
    public float getCurveRatio() { return curveRatio; }
    public void setCurveRatio(float v) { curveRatio = v; }
    public boolean isEnableRequested() { return enableRequested; }
    public void setEnableRequested(boolean v) { enableRequested = v; }

    /** A stored attrib counts as the user's own once a change to it was saved. */
    public boolean isCustomized() { return isModifed(); }

    /** True when the saved style carries a text size to restore. */
    public boolean hasCustomStyle() { return isModifed() && textSize > 0f; }
}
