/*
 * Draws a solid-colour outline on the GPU along the edges of the opaque region of an image that
 * has alpha. The constructor picks one of two fragment shaders. The inner shader paints the
 * outline on opaque pixels that touch transparency. The outer shader paints it on non-opaque
 * pixels that lie near opaque ones. onInit looks up the uniform locations and sends the starting
 * values, and onOutputSizeChanged sends the width and the aspect ratio again, because both depend
 * on the output size.
 */
package jp.co.cyberagent.android.gpuimage

import android.opengl.GLES20

class GPUImageOutlineFilter constructor(
    private var outlineWidth: Float,
    private var outlineColor: Int,
    private val keepOriginalImage: Boolean = false,
    outerOutline: Boolean = false,
) : GPUImageFilter(
    NO_FILTER_VERTEX_SHADER,
    if (outerOutline) OUTER_OUTLINE_FRAGMENT_SHADER else INNER_OUTLINE_FRAGMENT_SHADER
) {
    companion object {
        /**
         * Opaque pixels (alpha above 0.5) take the outline colour if they lie within outlineWidth
         * of the image border, or if any of the four samples taken outlineWidth left, right, above
         * or below has alpha exactly 0. Other opaque pixels keep their colour or become
         * transparent, as keepOriginalImage says. The vertical offset is multiplied by aspectRatio
         * so that both directions span the same number of pixels.
         */
        const val INNER_OUTLINE_FRAGMENT_SHADER = "" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform highp float outlineWidth;\n" +
                "uniform highp float outlineColorInRed;\n" +
                "uniform highp float outlineColorInGreen;\n" +
                "uniform highp float outlineColorInBlue;\n" +
                "uniform int keepOriginalImage;\n" +
                "uniform highp float aspectRatio;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "       lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                " \n" +
                "       if (color.a > 0.5) {\n" +
                "           if (textureCoordinate.x + outlineWidth >= 1.0 ||" +
                "               textureCoordinate.y + outlineWidth * aspectRatio >= 1.0 ||" +
                "               textureCoordinate.x - outlineWidth <= 0.0 ||" +
                "               textureCoordinate.y - outlineWidth * aspectRatio <= 0.0 ) {\n" +
                "               gl_FragColor = vec4(outlineColorInRed, outlineColorInGreen, outlineColorInBlue, 1.0);\n" +
                "           } else {\n" +
                "               lowp float aXPlusOffset = texture2D(inputImageTexture, vec2(textureCoordinate.x + outlineWidth, textureCoordinate.y)).a;\n" +
                "               lowp float aXMinusOffset = texture2D(inputImageTexture, vec2(textureCoordinate.x - outlineWidth, textureCoordinate.y)).a;\n" +
                "               lowp float aYPlusOffset = texture2D(inputImageTexture, vec2(textureCoordinate.x, textureCoordinate.y + outlineWidth * aspectRatio)).a;\n" +
                "               lowp float aYMinusOffset = texture2D(inputImageTexture, vec2(textureCoordinate.x, textureCoordinate.y - outlineWidth * aspectRatio)).a;\n" +
                "               if (aXPlusOffset == 0.0 || \n" +
                "                   aXMinusOffset == 0.0 || \n" +
                "                   aYPlusOffset == 0.0 || \n" +
                "                   aYMinusOffset == 0.0) { \n" +
                "                   gl_FragColor = vec4(outlineColorInRed, outlineColorInGreen, outlineColorInBlue, 1.0);\n" +
                "               } else {\n" +
                "                   if (keepOriginalImage > 0) {\n" +
                "                       gl_FragColor = color;\n" +
                "                   } else {\n" +
                "                       gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "                   }\n" +
                "               }\n" +
                "           }\n" +
                "       }\n" +
                "}\n"

        /**
         * Here the outline grows outward. Opaque pixels take the outline colour only at the image
         * border. A pixel with alpha at or below 0.5 becomes outline-coloured when the alphas of
         * its four offset neighbours sum above 0, that is, when any neighbour is not fully
         * transparent. Pixels that get no outline keep their sampled colour or become transparent,
         * per keepOriginalImage.
         */
        const val OUTER_OUTLINE_FRAGMENT_SHADER = "" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform highp float outlineWidth;\n" +
                "uniform highp float outlineColorInRed;\n" +
                "uniform highp float outlineColorInGreen;\n" +
                "uniform highp float outlineColorInBlue;\n" +
                "uniform int keepOriginalImage;\n" +
                "uniform highp float aspectRatio;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "       lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                " \n" +
                "       if (color.a > 0.5) {\n" +
                "           if (textureCoordinate.x + outlineWidth >= 1.0 ||" +
                "               textureCoordinate.y + outlineWidth * aspectRatio >= 1.0 ||" +
                "               textureCoordinate.x - outlineWidth <= 0.0 ||" +
                "               textureCoordinate.y - outlineWidth * aspectRatio <= 0.0 ) {\n" +
                "               gl_FragColor = vec4(outlineColorInRed, outlineColorInGreen, outlineColorInBlue, 1.0);\n" +
                "           } else {\n" +
                "               if (keepOriginalImage > 0) {\n" +
                "                   gl_FragColor = color;\n" +
                "               } else {\n" +
                "                   gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "               }\n" +
                "           }\n" +
                "       } else {\n" +
                "           lowp float a = texture2D(inputImageTexture, vec2(textureCoordinate.x + outlineWidth, textureCoordinate.y)).a +\n" +
                "               texture2D(inputImageTexture, vec2(textureCoordinate.x - outlineWidth, textureCoordinate.y)).a +\n" +
                "               texture2D(inputImageTexture, vec2(textureCoordinate.x, textureCoordinate.y + outlineWidth * aspectRatio)).a +\n" +
                "               texture2D(inputImageTexture, vec2(textureCoordinate.x, textureCoordinate.y - outlineWidth * aspectRatio)).a;\n" +
                "           if (a > 0.0) {\n" +
                "               gl_FragColor = vec4(outlineColorInRed, outlineColorInGreen, outlineColorInBlue, 1.0);\n" +
                "           } else {\n" +
                "               if (keepOriginalImage > 0) {\n" +
                "                   gl_FragColor = color;\n" +
                "               } else {\n" +
                "                   gl_FragColor = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "               }\n" +
                "           }\n" +
                "       }\n" +
                "}\n"
    }

    /**
     * Uniform locations in program, which stay 0 until onInit looks them up.
     */
    private var aspectRatioLocation = 0
    private var outlineWidthLocation = 0
    private var outlineColorInRedLocation = 0
    private var outlineColorInGreenLocation = 0
    private var outlineColorInBlueLocation = 0
    private var keepOriginalImageLocation = 0

    /**
     * The lookups read program, so they come after super.onInit. The setters then send the
     * constructor values. setOutlineWidth sends nothing while mOutputWidth is still 0 and leaves
     * that to onOutputSizeChanged.
     */
    override fun onInit() {
        super.onInit()
        aspectRatioLocation = GLES20.glGetUniformLocation(program, "aspectRatio")
        outlineWidthLocation = GLES20.glGetUniformLocation(program, "outlineWidth")
        outlineColorInRedLocation = GLES20.glGetUniformLocation(
            program,
            "outlineColorInRed"
        )
        outlineColorInGreenLocation = GLES20.glGetUniformLocation(
            program,
            "outlineColorInGreen"
        )
        outlineColorInBlueLocation = GLES20.glGetUniformLocation(
            program,
            "outlineColorInBlue"
        )
        keepOriginalImageLocation = GLES20.glGetUniformLocation(
            program,
            "keepOriginalImage"
        )
        setOutlineWidth(outlineWidth)
        setOutlineColor(outlineColor)
        // The shader declares keepOriginalImage as an int and tests it with > 0, so the Boolean
        // goes over as 1 or 0.
        setInteger(keepOriginalImageLocation, if (keepOriginalImage) 1 else 0)
    }

    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        // the size-dependent uniforms are recomputed for the new output size
        setOutlineWidth(outlineWidth)
        // Width over height, which the shaders use to scale the vertical offset. Example: a
        // 1000x500 output with a 10-pixel outline gives 10 / 1000 = 0.01 across and 0.01 * 2 =
        // 0.02 down, which is 10 of the 500 rows.
        setAspectRatio(width, height)
    }

    private fun setAspectRatio(width: Int, height: Int) {
        val aspectRatio = width.toFloat() / height
        setFloat(aspectRatioLocation, aspectRatio)
    }

    /**
     * The field keeps the width in pixels so that it can be re-sent for a new output size. The
     * uniform gets it as a fraction of the output width, the unit of horizontal texture
     * coordinates. Before any output size is known, only the field changes.
     */
    fun setOutlineWidth(outlineWidth: Float) {
        this.outlineWidth = outlineWidth
        if (mOutputWidth > 0) {
            // the width of the outline is defined in pixel and the whole image's side length is 1
            setFloat(outlineWidthLocation, this.outlineWidth / mOutputWidth)
        }
    }

    /**
     * Splits an ARGB int into three 0..1 floats. The 0xFFFFFF mask drops the alpha byte, and the
     * shaders always draw the outline with alpha 1.0. Example: 0xFF3366CC gives red 0x33 = 51, or
     * 0.2, green 0x66 = 102, or 0.4, and blue 0xCC = 204, or 0.8.
     */
    fun setOutlineColor(outlineColor: Int) {
        this.outlineColor = outlineColor
        val rgb = outlineColor and 0xFFFFFF
        val red = rgb ushr 16
        val green = rgb ushr 8 and 0xFF
        val blue = rgb and 0xFF
        setFloat(outlineColorInBlueLocation, (blue and 0xFF) / 255.0f)
        setFloat(outlineColorInGreenLocation, (green and 0xFF) / 255.0f)
        setFloat(outlineColorInRedLocation, (red and 0xFF) / 255.0f)
    }
}
