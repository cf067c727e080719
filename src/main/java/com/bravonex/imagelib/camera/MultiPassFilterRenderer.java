/*
 * Draws a frame from an external OES texture into an offscreen RGBA texture through a framebuffer,
 * and also builds three two-texture shader programs. initFilters compiles all four programs
 * through setupProgram and createProgram, and stores each program handle and its attribute and
 * uniform locations in one map per pass in programParams. It then allocates the framebuffer and
 * its texture through initFramebuffer and setupTexture. setTextureRotation must run before
 * renderTexture, because renderTexture reads textureBuffer, which is only allocated there.
 * renderTexture draws pass 0 into the framebuffer and returns its color texture; after destroy or
 * releaseFramebuffer it returns -2.
 */
package com.bravonex.imagelib.camera;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

public class MultiPassFilterRenderer {
	/**
	 * One map per pass, indexed 0 to 3 in the order initFilters builds them. Each key is a shader
	 * variable name mapped to its GL location, preset to -1 (GL's value for an unknown location)
	 * and program 0 until setupProgram overwrites them.
	 */
	private ArrayList<HashMap<String, Integer>> programParams = new ArrayList<HashMap<String,Integer>>(2){{
		for (int i = 0; i < 4; i ++) {
			HashMap<String, Integer> params = new HashMap<String, Integer>();
			params.put("program", 0);
			params.put("position", -1);
			params.put("inputImageTexture", -1);
			params.put("inputTextureCoordinate", -1);
			params.put("inputImageTexture2", -1);
			params.put("inputTextureCoordinate2", -1);
			params.put("filterWidth", -1);
			params.put("filterHeight", -1);
			params.put("navigationSize", -1);
			params.put("radiusRatio", -1);
			params.put("radiusRightRatio", -1);
			params.put("vShift", -1);
			params.put("hShift", -1);
			params.put("onoff", -1);
			add(params);
		}
	}};

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer noRotationTextureBuffer;
    /**
     * Allocated on the first setTextureRotation call and refilled on later calls; renderTexture
     * dereferences it without a null check, so setTextureRotation has to run first.
     */
    private FloatBuffer textureBuffer;
    /**
     * Allocated on the first scaleVertices call and refilled in place afterwards, so it always
     * holds exactly eight floats.
     */
    private FloatBuffer scaledVertexBuffer;
    
    /**
     * Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right), so
     * GL_TRIANGLE_STRIP with 4 vertices covers the whole viewport with two triangles.
     */
    public static final float vertexCoords[] = {
    		-1.0f, -1.0f,
    		 1.0f, -1.0f,
    		-1.0f,  1.0f,
    		 1.0f,  1.0f, };
    /**
     * GPUImage coordinates for an unrotated, unflipped image, in the same corner order as
     * vertexCoords.
     */
    public static final float textureCoords[] = TextureRotationUtil.TEXTURE_NO_ROTATION;
    /**
     * Same corners as textureCoords but flipped vertically, built from getRotation with
     * flipVertical true.
     */
    private final FloatBuffer flippedTextureBuffer;
    /**
     * One-element arrays for the offscreen framebuffer and its color texture; null until
     * initFramebuffer runs and again after releaseFramebuffer, which renderTexture uses as its
     * not-ready test.
     */
    private int[] framebufferIds;
    private int[] textureIds;
    /**
     * Offscreen target size, stored by initFilters and used as the viewport in renderTexture so
     * the draw fills the whole attached texture.
     */
    private int width, height;

    /**
     * Set true only at the end of initFilters and false at the start of destroy.
     */
    private boolean initialized = false;

    public MultiPassFilterRenderer() {
    	// GL reads vertex data straight from native memory, so each buffer is direct and in native
    	// byte order; position(0) after put rewinds it so glVertexAttribPointer starts at the
    	// first float.
    	vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);
    	
        noRotationTextureBuffer = ByteBuffer.allocateDirect(textureCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        noRotationTextureBuffer.put(textureCoords).position(0);

        flippedTextureBuffer = ByteBuffer.allocateDirect(textureCoords.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, false, true)).position(0);
    }

	/**
	 * Must run on a thread with a current GL context. Each call builds new programs for all four
	 * passes and recreates the framebuffer at the given size; initialized is set only after
	 * everything exists.
	 */
	public void initFilters(int width, int height) {
		// default filter
        String vertexStr = "attribute vec4 position;\n" +
        		"attribute vec4 inputTextureCoordinate;\n" +
        		"\n" +
        		"varying vec2 textureCoordinate;\n" +
        		"\n" +
        		"void main()\n" +
        		"{\n" +
        		"\ttextureCoordinate = inputTextureCoordinate.xy;\n" +
        		"\tgl_Position = position;\n" +
        		"}";
        // samplerExternalOES is only available with the OES_EGL_image_external extension, so that
        // directive must stay ahead of the other lines.
        String fragmentStr = "#extension GL_OES_EGL_image_external : require\n" +
        		"\n" +
        		"precision mediump float;\n" +
        		"varying vec2 textureCoordinate;\n" +
        		"uniform samplerExternalOES inputImageTexture;\n" +
        		"\n" +
        		"void main()\n" +
        		"{\n" +
        		"\tgl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
        		"}";
        // Each setupProgram call fills one programParams entry; the index is the pass number that
        // renderTexture and destroy read back.
        setupProgram(vertexStr, fragmentStr, programParams.get(0));

        // Remaps y so the band from navigationSize/filterHeight up to 1 fills 0 to 1: with
        // filterHeight 1920 and navigationSize 120, realVerticalSize is 1800, y 0.0625 becomes 0
        // and y 1 becomes 0.9375*1920/1800 = 1. filterHeight must exceed navigationSize or the
        // divide has no finite result. The second coordinate becomes x*radiusRightRatio and
        // y*radiusRatio + twoTextureScale*(1-radiusRatio); with radiusRatio 0.5 and
        // twoTextureScale 0.9375, y 0 maps to 0.46875 and y 1 to 0.96875.
        vertexStr = "attribute vec4 position;\n" +
        		"attribute vec4 inputTextureCoordinate;\n" +
        		"attribute vec4 inputTextureCoordinate2;\n" +
        		"\n" +
        		"varying vec2 textureCoordinate;\n" +
        		"varying vec2 textureCoordinate2;\n" +
        		"uniform highp float navigationSize;\n" +
        		"uniform highp float filterWidth;\n" +
        		"uniform highp float filterHeight;\n" +
        		"uniform highp float radiusRatio;\n" +
        		"uniform highp float radiusRightRatio;\n" +
        		"\n" +
        		"void main()\n" +
        		"{\n" +
        		"\tgl_Position = position;\n" +
        		"\ttextureCoordinate = inputTextureCoordinate.xy;\n" +
    			"    float realVerticalSize = filterHeight - navigationSize;\n" +
        		"    textureCoordinate.y = textureCoordinate.y -navigationSize/filterHeight;\n" +
        		"    textureCoordinate.y = textureCoordinate.y *filterHeight/realVerticalSize;\n" +
        		"\ttextureCoordinate2 = inputTextureCoordinate2.xy;\n" +
        		"    float twoTextureScale = realVerticalSize/filterHeight;\n" +
        		"    if(radiusRightRatio > 0.0) ;\n" +
        		"        textureCoordinate2.x = textureCoordinate2.x *radiusRightRatio ;\n" +
        		"    if(radiusRatio > 0.0) ;\n" +
        		"        textureCoordinate2.y = textureCoordinate2.y *radiusRatio -radiusRatio*twoTextureScale +twoTextureScale;\n" +
        		"}";
        // Pass 1 declares the second sampler and coordinate but outputs only the first texture at
        // the remapped coordinate.
        fragmentStr = "precision mediump float;\n" +
        		"varying highp vec2 textureCoordinate;\n" +
        		"varying highp vec2 textureCoordinate2;\n" +
        		" \n" +
        		"uniform sampler2D inputImageTexture;\n" +
        		"uniform sampler2D inputImageTexture2;\n" +
        		" \n" +
        		"void main()\n" +
        		"{\n" +
        		"   gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
        		"}";
        setupProgram(vertexStr, fragmentStr, programParams.get(1));

        vertexStr = "attribute vec4 position;\n" +
        		"attribute vec4 inputTextureCoordinate;\n" +
        		"attribute vec4 inputTextureCoordinate2;\n" +
        		"\n" +
        		"varying vec2 textureCoordinate;\n" +
        		"varying vec2 textureCoordinate2;\n" +
        		"uniform highp float navigationSize;\n" +
        		"uniform highp float filterWidth;\n" +
        		"uniform highp float filterHeight;\n" +
        		"uniform highp float radiusRatio;\n" +
        		"uniform highp float radiusRightRatio;\n" +
        		"\n" +
        		"void main()\n" +
        		"{\n" +
        		"\tgl_Position = position;\n" +
        		"\ttextureCoordinate = inputTextureCoordinate.xy;\n" +
    			"    float realVerticalSize = filterHeight - navigationSize;\n" +
        		"    textureCoordinate.y = textureCoordinate.y -navigationSize/filterHeight;\n" +
        		"    textureCoordinate.y = textureCoordinate.y *filterHeight/realVerticalSize;\n" +
        		"\ttextureCoordinate2 = inputTextureCoordinate2.xy;\n" +
        		"    float twoTextureScale = realVerticalSize/filterHeight;\n" +
        		"    if(radiusRightRatio > 0.0) ;\n" +
        		"        textureCoordinate2.x = textureCoordinate2.x *radiusRightRatio ;\n" +
        		"    if(radiusRatio > 0.0) ;\n" +
        		"        textureCoordinate2.y = textureCoordinate2.y *radiusRatio -radiusRatio*twoTextureScale +twoTextureScale;\n" +
        		"}";
        // Pass 2 draws the second texture over the first, offset by (-hShift, vShift), only when
        // onoff is above 1.0, the shifted coordinate lies within 0..1 on both axes, and the
        // overlay alpha is at least 1/255. Each channel is c1*a + c2*(1-a) with output alpha 1;
        // overlay (1,0,0,0.5) over base (0,0,1,1) gives (0.5,0,0.5,1). Every other case outputs
        // the base pixel unchanged.
        fragmentStr = "precision mediump float;\n" +
            		"varying highp vec2 textureCoordinate;\n" +
            		"varying highp vec2 textureCoordinate2;\n" +
            		" \n" +
            		"uniform sampler2D inputImageTexture;\n" +
            		"uniform sampler2D inputImageTexture2;\n" +
            		"uniform highp float vShift;\n" +
            		"uniform highp float hShift;\n" +
            		"uniform lowp float onoff;\n" +
            		" \n" +
            		"void main()\n" +
            		"{\n" +
            		"   float diffX = -hShift;\n" +
            		"   float diffY = vShift;\n" +
            		"   vec2 shift = vec2(diffX,diffY);\n" +
            		"   lowp vec4 c2 = texture2D(inputImageTexture, textureCoordinate);\n" +
            		"\t lowp vec4 c1 = texture2D(inputImageTexture2, textureCoordinate2+shift);\n" +
                	"    if (onoff > 1.0 )\n" + 
            		"        if (textureCoordinate2.x * 1.0 +diffX <= 1.0 &&\n" +
            		"           textureCoordinate2.x * 1.0 +diffX >= 0.0 &&\n" +
            		"           textureCoordinate2.y * 1.0 +diffY <=1.0 &&\n" +
            		"           textureCoordinate2.y * 1.0 +diffY >= 0.0)\n" +
            		"        {\n" +
            		"            if (c1[3]>=1.0/255.0)\n" +
            		"            {\n" +
            		"                highp vec4 color_f = vec4(0.0,0.0,0.0,0.0);\n" +
            		"                color_f[0] = c1[0]*c1[3]+c2[0]-c1[3]*c2[0];\n" +
            		"                color_f[1] = c1[1]*c1[3]+c2[1]-c1[3]*c2[1];\n" +
            		"                color_f[2] = c1[2]*c1[3]+c2[2]-c1[3]*c2[2];\n" +
            		"                color_f[3] = 1.0;\n" +
            		"                gl_FragColor = color_f;\n" +
            		"            } else {\n" +
            		"                gl_FragColor = c2;\n" +
            		"            }\n" +
            		"        } else\n" +
            		"            gl_FragColor = c2;\n" +
                	"    else\n" +
                	"        gl_FragColor = c2;\n" +
            		"}";
        setupProgram(vertexStr, fragmentStr, programParams.get(2));

        // Pass 3 applies the same remapping as passes 1 and 2 and adds a third coordinate that is
        // passed through unchanged.
        vertexStr = "attribute vec4 position;\n" +
        		"attribute vec4 inputTextureCoordinate;\n" +
        		"attribute vec4 inputTextureCoordinate2;\n" +
        		"attribute vec4 inputTextureCoordinate3;\n" +
        		"\n" +
        		"varying vec2 textureCoordinate;\n" +
        		"varying vec2 textureCoordinate2;\n" +
        		"varying vec2 textureCoordinate3;\n" +
        		"uniform highp float navigationSize;\n" +
        		"uniform highp float filterWidth;\n" +
        		"uniform highp float filterHeight;\n" +
        		"uniform highp float radiusRatio;\n" +
        		"uniform highp float radiusRightRatio;\n" +
        		"\n" +
        		"void main()\n" +
        		"{\n" +
        		"\tgl_Position = position;\n" +
        		"\ttextureCoordinate = inputTextureCoordinate.xy;\n" +
    			"    float realVerticalSize = filterHeight - navigationSize;\n" +
        		"    textureCoordinate.y = textureCoordinate.y -navigationSize/filterHeight;\n" +
        		"    textureCoordinate.y = textureCoordinate.y *filterHeight/realVerticalSize;\n" +
        		"\ttextureCoordinate2 = inputTextureCoordinate2.xy;\n" +
        		"    float twoTextureScale = realVerticalSize/filterHeight;\n" +
        		"    if(radiusRightRatio > 0.0) ;\n" +
        		"        textureCoordinate2.x = textureCoordinate2.x *radiusRightRatio ;\n" +
        		"    if(radiusRatio > 0.0) ;\n" +
        		"        textureCoordinate2.y = textureCoordinate2.y *radiusRatio -radiusRatio*twoTextureScale +twoTextureScale;\n" +
        		"\ttextureCoordinate3 = inputTextureCoordinate3.xy;\n" +
        		"}";
        // Same blend and conditions as pass 2; a third texture is sampled at textureCoordinate3,
        // but the output still comes from the first two textures.
        fragmentStr = "precision mediump float;\n" +
    			"varying highp vec2 textureCoordinate;\n" +
    			"varying highp vec2 textureCoordinate2;\n" +
    			"varying highp vec2 textureCoordinate3;\n" +
    			" \n" +
    			"uniform sampler2D inputImageTexture;\n" +
    			"uniform sampler2D inputImageTexture2;\n" +
    			"uniform sampler2D inputImageTexture3;\n" +
    			"uniform highp float vShift;\n" +
    			"uniform highp float hShift;\n" +
    			"uniform lowp float onoff;\n" +
    			" \n" +
    			"void main()\n" +
    			"{\n" +
        		"   float diffX = -hShift;\n" +
        		"   float diffY = vShift;\n" +
        		"   vec2 shift = vec2(diffX,diffY);\n" +
    			"   lowp vec4 c2 = texture2D(inputImageTexture, textureCoordinate);\n" +
    			"\t lowp vec4 c1 = texture2D(inputImageTexture2, textureCoordinate2+shift);\n" +
    			"   lowp vec4 c3 = texture2D(inputImageTexture3, textureCoordinate3);\n" +
            	"    if (onoff > 1.0 )\n" + 
    			"        if (textureCoordinate2.x * 1.0 +diffX <= 1.0 && textureCoordinate2.x * 1.0 +diffX >= 0.0 && textureCoordinate2.y * 1.0 +diffY <=1.0 && textureCoordinate2.y * 1.0 +diffY >= 0.0)\n" +
        		"        {\n" +
            	"            if (c1[3]>=1.0/255.0)\n" +
            	"            {\n" +
            	"                highp vec4 color_f = vec4(0.0,0.0,0.0,0.0);\n" +
            	"                color_f[0] = c1[0]*c1[3]+c2[0]-c1[3]*c2[0];\n" +
            	"                color_f[1] = c1[1]*c1[3]+c2[1]-c1[3]*c2[1];\n" +
            	"                color_f[2] = c1[2]*c1[3]+c2[2]-c1[3]*c2[2];\n" +
            	"                color_f[3] = 1.0;\n" +
            	"                gl_FragColor = color_f;\n" +
            	"            } else {\n" +
            	"                gl_FragColor = c2;\n" +
            	"            }\n" +
        		"        } else\n" +
            	"            gl_FragColor = c2;\n" +
            	"    else\n" +
            	"        gl_FragColor = c2;\n" +
    			"}";
        setupProgram(vertexStr, fragmentStr, programParams.get(3));
        
		// Stored before initFramebuffer so the viewport in renderTexture matches the texture
		// allocated there.
		this.width = width;
        this.height = height;
        
		initFramebuffer(width, height);
		this.initialized = true;
	}

    /**
     * A return of 0 means the compile failed. The failed shader object is not deleted here.
     */
    private static int compileShader(String source, int type) {
        int[] status = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(shader));
            return 0;
        }
        return shader;
    }
    /**
     * The function returns 0 on any failure. Callers then query locations on program 0, which
     * yields -1 for each.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int[] status = new int[1];
        int vertexShader = compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vertexShader == 0) {
            Log.d("Load Program", "Vertex Shader Failed");
            return 0;
        }
        int fragmentShader = compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader == 0) {
            Log.d("Load Program", "Fragment Shader Failed");
            return 0;
        }
        // Linking only starts once both shaders have compiled.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // GL_LINK_STATUS is GL_TRUE (1) on success, so any value of 0 or below counts as a failed
        // link.
        if (status[0] <= 0) {
            Log.d("Load Program", "Linking Failed");
            return 0;
        }
        // Deleting after a successful link only flags the shaders; GL keeps them while they are
        // attached to the program and frees them when the program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

	/**
	 * Rebuilds the program and refreshes every location in params from it. A name that is not an
	 * active variable of the linked program gets -1, so pass 0, for instance, stores -1 for every
	 * two-texture and shift entry.
	 */
	private void setupProgram(String vertexSource, String fragmentSource, HashMap<String, Integer> params) {
		int program = params.get("program");
		
		program = MultiPassFilterRenderer.createProgram(vertexSource, fragmentSource);
		params.put("program", program);
		params.put("position", GLES20.glGetAttribLocation(program, "position"));
		params.put("inputImageTexture", GLES20.glGetUniformLocation(program, "inputImageTexture"));
		params.put("inputTextureCoordinate", GLES20.glGetAttribLocation(program, "inputTextureCoordinate"));
		params.put("inputImageTexture2", GLES20.glGetUniformLocation(program, "inputImageTexture2"));
		params.put("inputTextureCoordinate2", GLES20.glGetAttribLocation(program, "inputTextureCoordinate2"));
		params.put("filterWidth", GLES20.glGetUniformLocation(program, "filterWidth"));
		params.put("filterHeight", GLES20.glGetUniformLocation(program, "filterHeight"));
		params.put("navigationSize", GLES20.glGetUniformLocation(program, "navigationSize"));
		params.put("radiusRatio", GLES20.glGetUniformLocation(program, "radiusRatio"));
		params.put("radiusRightRatio", GLES20.glGetUniformLocation(program, "radiusRightRatio"));
		params.put("vShift", GLES20.glGetUniformLocation(program, "vShift"));
		params.put("hShift", GLES20.glGetUniformLocation(program, "hShift"));
		params.put("onoff", GLES20.glGetUniformLocation(program, "onoff"));
	}

    /**
     * Fills textureBuffer with GPUImage's unrotated, unflipped coordinates; clear() then put()
     * overwrites the same eight floats on repeat calls, and position(0) rewinds the buffer for
     * glVertexAttribPointer.
     */
    public void setTextureRotation() {
        float[] textureCords = TextureRotationUtil.getRotation(Rotation.NORMAL, false, false);
        if(textureBuffer == null)
            textureBuffer = ByteBuffer.allocateDirect(textureCords.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    /**
     * Scales the image by the larger of the two size ratios so it covers the target, then divides
     * the unit quad by the overshoot. Example: target 1000x1000 and image 500x1000 give ratios 2
     * and 1, a scaled size of 1000x2000, ratioWidth 1 and ratioHeight 2; x corners are divided by
     * ratioHeight and become ±0.5, and y corners are divided by ratioWidth and stay ±1.
     */
    public void scaleVertices(final int width, final int height, final int imageWidth, final int imageHeight) {
        float[] vertexCords;

        float ratio1 = (float) width / imageWidth;
        float ratio2 = (float) height / imageHeight;
        float ratioMax = Math.max(ratio1, ratio2);
        int imageWidthNew = Math.round(imageWidth * ratioMax);
        int imageHeightNew = Math.round(imageHeight * ratioMax);

        float ratioWidth = imageWidthNew / (float) width;
        float ratioHeight = imageHeightNew / (float) height;
        vertexCords = new float[] {
                MultiPassFilterRenderer.vertexCoords[0] / ratioHeight,
                MultiPassFilterRenderer.vertexCoords[1] / ratioWidth,
                MultiPassFilterRenderer.vertexCoords[2] / ratioHeight,
                MultiPassFilterRenderer.vertexCoords[3] / ratioWidth,
                MultiPassFilterRenderer.vertexCoords[4] / ratioHeight,
                MultiPassFilterRenderer.vertexCoords[5] / ratioWidth,
                MultiPassFilterRenderer.vertexCoords[6] / ratioHeight,
                MultiPassFilterRenderer.vertexCoords[7] / ratioWidth,
        };

        // clear() resets position and limit so put writes all eight floats from the start of the
        // reused buffer.
        if(scaledVertexBuffer == null)
            scaledVertexBuffer = ByteBuffer.allocateDirect(vertexCords.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        scaledVertexBuffer.clear();
        scaledVertexBuffer.put(vertexCords).position(0);
    }
    
	/**
	 * Returns -2 before initFilters or after destroy or releaseFramebuffer. Otherwise it draws the
	 * input through pass 0 into the offscreen framebuffer and returns the texture attached to it.
	 * Passing -1 skips the bind, so unit 0 keeps whatever external texture is already bound there.
	 */
	public int renderTexture(int textureId) {
		if (this.framebufferIds == null || !this.initialized)
			return -2;
		
		GLES20.glUseProgram(programParams.get(0).get("program"));

		vertexBuffer.position(0);
		int i = programParams.get(0).get("position");
		GLES20.glVertexAttribPointer(i, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(i);
		
		textureBuffer.position(0);
		i = programParams.get(0).get("inputTextureCoordinate");
		GLES20.glVertexAttribPointer(i, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
		GLES20.glEnableVertexAttribArray(i);

		if (textureId != -1) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			// GL_TEXTURE_EXTERNAL_OES matches the sampler type in the pass 0 shader.
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
			GLES20.glUniform1i(programParams.get(0).get("inputImageTexture"), 0);
		}
		
		// Binding the framebuffer sends the draw into textureIds[0] instead of the screen; the
		// viewport must match that texture's size or only part of it is written.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
		GLES20.glViewport(0, 0, this.width, this.height);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Resets attributes, the external texture binding, the framebuffer and the program so
		// later GL code in the same context doesn't inherit this pass's bindings.
		GLES20.glDisableVertexAttribArray(programParams.get(0).get("position"));
		GLES20.glDisableVertexAttribArray(programParams.get(0).get("inputTextureCoordinate"));
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glUseProgram(0);
		
		return this.textureIds[0];
	}
	
	/**
	 * Nulling each array after deleting makes repeat calls do nothing, and makes renderTexture
	 * return -2 until initFramebuffer runs again.
	 */
	public void releaseFramebuffer() {
		if (this.textureIds != null) {
			GLES20.glDeleteTextures(1, this.textureIds, 0);
			this.textureIds = null;
		}
		if (this.framebufferIds != null) {
			GLES20.glDeleteFramebuffers(1, this.framebufferIds, 0);
			this.framebufferIds = null;
		}
	}

	/**
	 * Frees any previous target first, so calling initFilters again with a new size replaces the
	 * old framebuffer and texture.
	 */
	private void initFramebuffer(int width, int height) {
		releaseFramebuffer();
		
		if (this.framebufferIds == null) {
			framebufferIds = new int[1];
			textureIds = new int[1];
			
			GLES20.glGenFramebuffers(1, framebufferIds, 0);
			GLES20.glGenTextures(1, textureIds, 0);
			
			setupTexture(textureIds[0], framebufferIds[0], width, height);
		}
	}

	/**
	 * Allocates width x height RGBA storage with no initial pixels and attaches it as color
	 * attachment 0. Clamp-to-edge wrapping and non-mipmapped filtering are what GLES 2.0 allows
	 * for textures whose sides aren't powers of two. Both bindings are reset to 0 at the end so
	 * the caller's draw state is unchanged.
	 */
	private void setupTexture(int textureId, int framebufferId, int width, int height) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	/**
	 * Clears initialized first so renderTexture returns -2 from then on. glDeleteProgram ignores a
	 * handle of 0, which is what a failed build stores.
	 */
	public final void destroy() {
		this.initialized = false;
		releaseFramebuffer();
		GLES20.glDeleteProgram(programParams.get(0).get("program"));
		GLES20.glDeleteProgram(programParams.get(1).get("program"));
		GLES20.glDeleteProgram(programParams.get(2).get("program"));
		GLES20.glDeleteProgram(programParams.get(3).get("program"));
	}
}
