/*
 * Holds one text layer of a template as Gson reads it from JSON. Private fields keep the raw
 * serialized values under their JSON keys, and public getters turn them into numbers, colors,
 * pairs and selection ranges, with fallbacks when a value is missing or malformed. Center, color,
 * background color and selection ranges are parsed on first read and kept in cache fields; the
 * other getters recompute on every call. Typeface, display name and owner are runtime state set
 * through plain setters, and they play no part in equality, hashing or toString, which cover only
 * the deserialized fields.
 */
package com.bravonex.app.release.gridtemplate.config

import android.graphics.Color
import android.graphics.Typeface
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.PageState
import com.bravonex.baselib.grid.TextSelection
import com.bravonex.app.release.gridtemplate.config.GridValueParser.parseColor
import com.bravonex.app.release.gridtemplate.config.GridValueParser.parseHexColor
import com.bravonex.app.release.gridtemplate.config.GridValueParser.parsePair

class TextItem2 {

    /**
     * Only Gson, through the "viewIndex" key, or code in this class can write it, since the setter
     * is private.
     */
    @SerializedName("viewIndex")
    var viewIndex: Int = 0
        private set

    val fontName: String?
        get() = _fontName

    val contentString: String?
        get() = _contentString
    val alignment: Int
        get() = _alignment

    val groupAlignment: Int?
        get() = _groupAlignment

    fun setOwner(owner: PageState?) {
        this.owner = owner
    }

    /**
     * Like displayName and owner, this is kept out of equals and hashCode, so two items with
     * different typefaces still compare equal.
     */
    private var typeface: Typeface? = null
    fun getTypeface(): Typeface? {
        return typeface
    }

    fun setTypeface(typeface: Typeface?) {
        this.typeface = typeface
    }

    private var displayName: String? = null
    fun getDisplayName(): String? {
        return displayName
    }

    fun setDisplayName(displayName: String?) {
        this.displayName = displayName
    }

    /**
     * Read from the "isBubble" key as an int; here only equals, hashCode and toString use it.
     */
    @SerializedName("isBubble")
    private var _bubble: Int = 0

    @SerializedName("centerStringV2")
    private var _centerStringV2: String? = null

    /**
     * _scaleV2 and _scaleV3 are read only through scale, which prefers V3.
     */
    @SerializedName("scaleV2")
    private var _scaleV2: Float? = null

    @SerializedName("scaleV3")
    private var _scaleV3: Float? = null

    @SerializedName("angle")
    private var _angle: Float? = null
    /**
     * A missing "angle" key reads as 0.
     */
    val angle: Float
        get() = _angle ?: 0f

    @SerializedName("maxWidth")
    private var maxWidth: Float = 0f

    @SerializedName("fontName")
    private var _fontName: String? = null

    @SerializedName("contentString")
    private var _contentString: String? = null

    @SerializedName("colorString")
    private var _colorString: String? = null

    @SerializedName("colorType")
    private var colorType: Int = 0

    @SerializedName("textSelectionColorStr")
    private var _textSelectionColorStr: String? = null

    @SerializedName("textBackgroundColor")
    private var _textBackgroundColor: String? = null

    /**
     * Gson matches the annotation string, not the field name, so the key must stay exactly as
     * written to keep loading existing data.
     */
    @SerializedName("textBackgroungAlpha")
    private var textBackgroundAlpha: Float = 0f

    @SerializedName("borderWidth")
    private var _borderWidth: Float? = null
    /**
     * A missing "borderWidth" reads as 0.
     */
    val borderWidth: Float
        get() {
            return try {
                _borderWidth ?: 0f
            } catch (e: Exception) {
                0f
            }
        }

    @SerializedName("borderColorString")
    private var _borderColorString: String? = null
    /**
     * Passes -21 as parseHexColor's fallback and also returns -21 if parsing throws, so either
     * failure path yields -21.
     */
    val borderColor: Int
        get() {
            return try {
                parseHexColor(_borderColorString, -21)
            } catch (e: Exception) {
                -21
            }
        }

    @SerializedName("borderJoinType")
    private var borderJoinType: Int = 0

    @SerializedName("shadowSize")
    private var _shadowSize: String? = null

    @SerializedName("shadowColorString")
    private var _shadowColorString: String? = null
    /**
     * True whenever a shadow color string is present; size and blur are not checked, so a shadow
     * can be reported with size (0f, 0f) and blur 0.
     */
    fun hasShadow(): Boolean {
        return _shadowColorString != null
    }

    /**
     * Parsed on every read, not cached. A missing string falls back to opaque black, and the alpha
     * is replaced with 255, so a parsed 0x80FF0000 becomes 0xFFFF0000.
     */
    val shadowColor: Int
        get() {
            // the shadow color is always used fully opaque
            val color = parseHexColor(_shadowColorString, 0xff000000.toInt())
            return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color))
        }

    /**
     * Expects "{w,h}": braces are stripped and the text is split on commas, so "{2,3.5}" gives
     * (2f, 3.5f) and any extra parts are ignored. A null string, fewer than two parts or an
     * unparsable number all end as (0f, 0f). Unlike center, nothing is cached.
     */
    val shadowSize: Pair<Float, Float>
        get() {
            return try {
                _shadowSize?.run {
                    val strs =
                        replace("{", "").replace("}", "").split(",")
                    Pair(strs[0].toFloat(), strs[1].toFloat())
                }
            }catch (e:Exception){null} ?: Pair(0f, 0f)
        }

    @SerializedName("shadowBlur")
    private var _shadowBlur: Float? = null
    /**
     * A missing blur reads as 0.
     */
    val shadowBlur: Float
        get() {
            return _shadowBlur ?: 0f
        }

    @SerializedName("characterSpacing")
    private var characterSpacing: Float = 0f

    @SerializedName("alignment")
    private var _alignment: Int = 0

    @SerializedName("lineSpacing")
    private var lineSpacing: Float = 0f

    @SerializedName("bubbleIdentifier")
    private var bubbleIdentifier: String? = null

    @SerializedName("bubbleFontSize")
    private var bubbleFontSize: Float = 0f

    @SerializedName("canvasWidth")
    private var canvasWidth: Int = 0

    @SerializedName("canvasHeight")
    private var canvasHeight: Int = 0

    @SerializedName("groupAlignment")
    private var _groupAlignment: Int? = null

    /**
     * Filled from the "curveTextArcDegree" key and read only through curveTextArcDegree below.
     */
    @SerializedName("curveTextArcDegree")
    private var _curveTextArcDegreeIOS: Float? = null

    /**
     * Filled from the "fontSize" key and read only through fontSize below.
     */
    @SerializedName("fontSize")
    private var _fontSizeIOS: Float? = null

    @SerializedName("appVersion")
    private var appVersion: String? = null


    /**
     * V3 wins whenever it is present, even at 0. With V3 = 0 and V2 = 2 the result is 1, not 2,
     * because 0 is mapped to 1 before the V2 fallback is tried. With V3 absent and V2 = 2 it is 2;
     * with both absent it is 1.
     */
    val scale: Float
        get() {
            return _scaleV3?.let { if (it == 0f) 1f else it } ?: _scaleV2?.let { if (it == 0f) 1f else it } ?: 1f
        }


    /**
     * Parses "{x,y}" once and caches the pair: "{120.5,80}" gives (120.5f, 80f). Malformed text or
     * fewer than two numbers caches (0f, 0f). A null string returns null and caches null, so that
     * case is retried on each read. The cache is never cleared.
     */
    val center: Pair<Float, Float>?
        get() {
            return cachedCenter ?: try {
                _centerStringV2?.run {
                    val strs =
                        replace("}", "").replace("{", "").split(",").map { it.toFloat() }
                    Pair(strs[0], strs[1])
                }.also { cachedCenter = it }
            } catch (e: Exception) {
                Pair(0f, 0f).also { cachedCenter = it }
            }
        }

    /**
     * The raw value is a JSON array whose first element goes to parseHexColor with fallback 0.
     * Malformed text, a non-array or an empty array throws, and the catch caches opaque black.
     * Despite the nullable type, every path returns a value.
     */
    val color: Int?
        get() {
            return cachedColor ?: try {
                val array = JsonParser().parse(_colorString).asJsonArray
                val color = parseHexColor(array?.get(0)?.asString, 0)
                color.also { cachedColor = it }
            } catch (e: Exception) {
                0xff000000.toInt().also { cachedColor = it }
            }
        }

    /**
     * Parses the raw string with transparent 0 as the fallback and caches the result; a thrown
     * error caches 0 too. If Gson has already filled the cache from "textBackgroundColorValue",
     * that value is returned and the raw string is never parsed.
     */
    val backgroundColor: Int?
        get() {
            return cachedBackgroundColor ?: try {
                parseColor(_textBackgroundColor, 0x00000000).also { cachedBackgroundColor = it }
            } catch (e: Exception) {
                0x00000000.also { cachedBackgroundColor = it }
            }
        }


    /**
     * The raw value is a JSON array of strings. An entry becomes a TextSelection, marked true,
     * only when its color parses to nonzero and its range parses to a pair; other entries are
     * skipped. A null raw string returns null and is not cached. Unparsable or non-array text
     * gives an empty list, which is cached. Later reads return the same list instance, so any
     * change a caller makes to it persists.
     */
    val selectionRanges: ArrayList<TextSelection>?
        get() {
            return cachedSelectionRanges ?:
            _textSelectionColorStr?.let {
                // A parse failure leaves element null, which yields the empty list below.
                val element = try {
                    Gson().fromJson(
                        it,
                        JsonElement::class.java)
                } catch (e: Exception) {
                    null
                }
                ArrayList<TextSelection>().apply {
                    element?.takeIf { el -> el.isJsonArray }?.asJsonArray?.let { elementArray ->
                        for (cur in elementArray) {
                            // Each entry has its own try, so a malformed entry is dropped without
                            // losing the entries before or after it.
                            try {
                                val elementCur = Gson().fromJson(
                                    cur.asString,
                                    JsonElement::class.java)
                                // each entry is a JSON string holding "colorString" and "colorRange"
                                parseColor(elementCur.asJsonObject.get("colorString").asString, 0).let { color ->
                                    if (color != 0) {
                                        // A null result from parsePair drops the entry. Inside
                                        // apply, this is the parsed pair, while add resolves to
                                        // the list from the outer apply.
                                        parsePair<Int>(elementCur.asJsonObject.get("colorRange").asString, Int::class.java.name)?.apply {
                                            add(TextSelection(color, this, true))
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }.also { cachedSelectionRanges = it }
            }
        }

    /**
     * Divides the degrees by 360, scales by 1000 and truncates toward zero: 90 gives 250, 100
     * gives 277 and -45 gives -125. An absent value gives 0.
     */
    val curveTextArcDegree: Int
        get() {
            return (_curveTextArcDegreeIOS?.let { (it / 360 * 1000).toInt() } ?: 0)
        }

    /**
     * Truncates the stored size, so 12.9 gives 12; an absent "fontSize" gives 37.
     */
    val fontSize: Int
        get() {
            return _fontSizeIOS?.toInt() ?: 37
        }


    private var owner: PageState? = null

    // parsed values, computed once on first access
    private var cachedCenter: Pair<Float, Float>? = null
    private var cachedColor: Int? = null

    /**
     * Gson can fill this cache directly from the "textBackgroundColorValue" key, which makes
     * backgroundColor skip parsing.
     */
    @SerializedName("textBackgroundColorValue")
    private var cachedBackgroundColor: Int? = null
    private var cachedSelectionRanges: ArrayList<TextSelection>? = null

    /**
     * Compares every deserialized field and nothing else; caches, typeface, displayName and owner
     * are ignored. Non-null float fields use compareTo, so NaN equals NaN and 0.0 differs from
     * -0.0. Any field added here must also be added to hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is TextItem2) return false

        if (viewIndex != other.viewIndex) return false
        if (_bubble != other._bubble) return false
        if (_centerStringV2 != other._centerStringV2) return false
        if (_scaleV2 != other._scaleV2) return false
        if (_scaleV3 != other._scaleV3) return false
        if (_angle != other._angle) return false
        if (maxWidth.compareTo(other.maxWidth) != 0) return false
        if (_fontName != other._fontName) return false
        if (_contentString != other._contentString) return false
        if (_colorString != other._colorString) return false
        if (colorType != other.colorType) return false
        if (_textSelectionColorStr != other._textSelectionColorStr) return false
        if (_textBackgroundColor != other._textBackgroundColor) return false
        if (textBackgroundAlpha.compareTo(other.textBackgroundAlpha) != 0) return false
        if (_borderWidth != other._borderWidth) return false
        if (_borderColorString != other._borderColorString) return false
        if (borderJoinType != other.borderJoinType) return false
        if (_shadowSize != other._shadowSize) return false
        if (_shadowColorString != other._shadowColorString) return false
        if (_shadowBlur != other._shadowBlur) return false
        if (characterSpacing.compareTo(other.characterSpacing) != 0) return false
        if (_alignment != other._alignment) return false
        if (lineSpacing.compareTo(other.lineSpacing) != 0) return false
        if (bubbleIdentifier != other.bubbleIdentifier) return false
        if (bubbleFontSize.compareTo(other.bubbleFontSize) != 0) return false
        if (canvasWidth != other.canvasWidth) return false
        if (canvasHeight != other.canvasHeight) return false
        if (_groupAlignment != other._groupAlignment) return false
        if (_curveTextArcDegreeIOS != other._curveTextArcDegreeIOS) return false
        if (_fontSizeIOS != other._fontSizeIOS) return false
        if (appVersion != other.appVersion) return false

        return true
    }

    /**
     * Mixes the same fields as equals with a multiplier of 31, so equal items hash equally;
     * Float.hashCode agrees with the compareTo checks in equals.
     */
    override fun hashCode(): Int {
        var result = viewIndex
        result = 31 * result + _bubble
        result = 31 * result + (_centerStringV2?.hashCode() ?: 0)
        result = 31 * result + (_scaleV2?.hashCode() ?: 0)
        result = 31 * result + (_scaleV3?.hashCode() ?: 0)
        result = 31 * result + (_angle?.hashCode() ?: 0)
        result = 31 * result + maxWidth.hashCode()
        result = 31 * result + (_fontName?.hashCode() ?: 0)
        result = 31 * result + (_contentString?.hashCode() ?: 0)
        result = 31 * result + (_colorString?.hashCode() ?: 0)
        result = 31 * result + colorType
        result = 31 * result + (_textSelectionColorStr?.hashCode() ?: 0)
        result = 31 * result + (_textBackgroundColor?.hashCode() ?: 0)
        result = 31 * result + textBackgroundAlpha.hashCode()
        result = 31 * result + (_borderWidth?.hashCode() ?: 0)
        result = 31 * result + (_borderColorString?.hashCode() ?: 0)
        result = 31 * result + borderJoinType
        result = 31 * result + (_shadowSize?.hashCode() ?: 0)
        result = 31 * result + (_shadowColorString?.hashCode() ?: 0)
        result = 31 * result + (_shadowBlur?.hashCode() ?: 0)
        result = 31 * result + characterSpacing.hashCode()
        result = 31 * result + _alignment
        result = 31 * result + lineSpacing.hashCode()
        result = 31 * result + (bubbleIdentifier?.hashCode() ?: 0)
        result = 31 * result + bubbleFontSize.hashCode()
        result = 31 * result + canvasWidth
        result = 31 * result + canvasHeight
        result = 31 * result + (_groupAlignment?.hashCode() ?: 0)
        result = 31 * result + (_curveTextArcDegreeIOS?.hashCode() ?: 0)
        result = 31 * result + (_fontSizeIOS?.hashCode() ?: 0)
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the raw serialized strings, not the parsed colors, center or scale.
     */
    override fun toString(): String {
        return "Text(viewIndex=$viewIndex, isBubble=$_bubble, _centerStringV2=$_centerStringV2, _scaleV2=$_scaleV2, _scaleV3=$_scaleV3, _angle=$_angle, maxWidth=$maxWidth, fontName=$_fontName, contentString=$_contentString, _colorString=$_colorString, colorType=$colorType, _textSelectionColorStr=$_textSelectionColorStr, _textBackgroundColor=$_textBackgroundColor, textBackgroungAlpha=$textBackgroundAlpha, _borderWidth=$_borderWidth, _borderColorString=$_borderColorString, borderJoinType=$borderJoinType, _shadowSize=$_shadowSize, _shadowColorString=$_shadowColorString, _shadowBlur=$_shadowBlur, characterSpacing=$characterSpacing, alignment=$_alignment, lineSpacing=$lineSpacing, bubbleIdentifier=$bubbleIdentifier, bubbleFontSize=$bubbleFontSize, canvasWidth=$canvasWidth, canvasHeight=$canvasHeight, groupAlignment=$_groupAlignment, _curveTextArcDegreeIOS=$_curveTextArcDegreeIOS, _fontSizeIOS=$_fontSizeIOS, appVersion=$appVersion)"
    }
}
