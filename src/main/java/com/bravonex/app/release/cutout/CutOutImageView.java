/*
 * Lets the user paint foreground or background strokes over an image and shows the resulting
 * cut-out live. setImageBitmap shrinks the source, then prepareBuffers allocates display-size
 * pixel and alpha buffers and seeds the native Inpaint handle with a square workSize copy.
 * onTouchEvent builds a DoodleItem stroke, and each move runs applyStroke. applyStroke shrinks the
 * stroke and the current mask to the work size, lets the native side update the mask, and scales
 * the result back into maskBitmap and displayBitmap. Undo and redo swap whole ALPHA_8 mask
 * snapshots, and getCutOutBitmap applies the final mask to the full-resolution source.
 */
package com.bravonex.app.release.cutout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import com.bravonex.app.R;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.release.DoodleItem;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.bitmap.BitmapUtils;
import com.bravonex.imagelib.retouch.Inpaint;
import com.bravonex.imagelib.retouch.ShareInfo;

import io.a.i.b_2;
import io.a.k;

import java.nio.ByteBuffer;
import java.util.Stack;

/**
 * 可以快速抠图的图像控件
 */
public class CutOutImageView extends AppCompatImageView implements View.OnLongClickListener {
	/**
	 * These are the screen-width limits and the three work sizes chosen from them in initView. A
	 * screen wider than sizeLimitHigh gets sizeLarge, one narrower than sizeLimitLow gets
	 * sizeSmall, and anything from 640 to 1080 inclusive gets sizeMedium.
	 */
	final int sizeLimitHigh = 1080;
	final int sizeLimitLow = 640;
	final int sizeLarge = 256;
	final int sizeMedium = 192;
	final int sizeSmall = 128;
	/**
	 * Reused two-element scratch array: it holds view coordinates until inverseMatrix maps them to
	 * bitmap pixels, and later the last stroke point.
	 */
	private final float[] touchPoint;

	// 取整数的缩小比例，便于计算
	private final int[][] scaleLevels = {
			{2000, 4},
			{1500, 3},
			{1000, 2},
	};

	/**
	 * Factors from display-bitmap pixels to the square work image; width and height are scaled
	 * separately, so the work image does not keep the aspect ratio.
	 */
	private double scaleX = 1.0;
	private double scaleY = 1.0;
	private ShareInfo touchHandler;
	private Activity hostActivity;
	private CutOutCallback callback;

	/**
	 * Stroke being drawn; created on ACTION_DOWN and nulled on ACTION_UP once it holds points.
	 */
	protected DoodleItem brushStroke;
	/**
	 * Set by a second pointer; while true, moves are ignored and the next ACTION_UP only clears it
	 * instead of finishing a stroke.
	 */
	private boolean multiTouch;
	private int workSize;
	private Matrix baseMatrix;
	private Matrix imageMatrix;
	private Matrix inverseMatrix;

	private boolean eraseMode = false;
	private Paint paint;
	private float paintWidth;
	private float featherValue = 0.3f;

	/**
	 * Whole-mask snapshots; undo keeps at most five, with the oldest at index 0.
	 */
	private Stack<Bitmap> undoStack;
	private Stack<Bitmap> redoStack;

	private Inpaint inpainter;
	private Bitmap spareMaskBitmap;
	private long nativeHeapSize = 0;
	/**
	 * Native Inpaint handle; 0 means none exists, which makes applyStroke return without touching
	 * the mask.
	 */
	private long nativeHandle;
	/**
	 * Image under a white veil, drawn behind the cut-out when no checkerboard background is set.
	 */
	private Bitmap dimmedBitmap;
	private Bitmap strokeBitmap;
	/**
	 * Current selection as ALPHA_8; its bytes are the alpha values fed to the native calls and
	 * taken back from them.
	 */
	private Bitmap maskBitmap;
	private int[] boundary;
	private Bitmap scaledBitmap;
	/**
	 * What onDraw paints over the dimmed image: scaledBitmap colours carrying the mask as alpha.
	 */
	private Bitmap displayBitmap;
	private Bitmap sourceBitmap;
	private BitmapDrawable checkerDrawable;

	private boolean inputEnabled;
	private boolean foregroundMode;
	private boolean strokeInProgress;

	/**
	 * Record whether each brush and mode combination has been used; each is set on the first move
	 * in that combination and never cleared here.
	 */
	private boolean backgroundTouched;
	private boolean eraseBackgroundTouched;
	private boolean foregroundTouched;
	private boolean eraseForegroundTouched;

	/**
	 * maskPixels holds the colour pixels of scaledBitmap. The byte arrays are display-size and
	 * work-size alpha buffers reused on every stroke.
	 */
	private int[] maskPixels;
	private int[] resultPixels;
	private byte[] fullAlpha;
	private byte[] maskAlpha;
	private byte[] scaledMask;
	private byte[] scaledSource;
	private byte[] scaledResult;
	private b_2<RedrawSignal> updateSubject;

	/**
	 * Adds antialias, dither and bitmap filtering to every draw in onDraw.
	 */
	private final DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

	public CutOutImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inverseMatrix = new Matrix();
		this.touchPoint = new float[2];
		this.workSize = 256;
		initView();
	}

	public CutOutImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.inverseMatrix = new Matrix();
		this.touchPoint = new float[2];
		this.workSize = 256;
		initView();
	}

	private void initView() {
		this.foregroundMode = true;

		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		touchHandler = new ShareInfo(this);
		setClickable(true);
		setLongClickable(true);
		setOnTouchListener(touchHandler);
		setOnLongClickListener(this);
		// Picks the work size from screen width; for example, a 720 px wide screen falls between
		// the limits and gets 192.
		int screenSize = DensityUtils.getScreenWidth(this.getContext());
		if (screenSize > sizeLimitHigh) {
			workSize = sizeLarge;
		} else if (screenSize < sizeLimitLow) {
			workSize = sizeSmall;
		} else {
			workSize = sizeMedium;
		}

		// Class.cast throws ClassCastException unless the context is an Activity that also
		// implements CutOutCallback.
		hostActivity = (Activity) Activity.class.cast(getContext());
		callback = (CutOutCallback) CutOutCallback.class.cast(getContext());

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		inpainter = new Inpaint();
		AppLog.info("CutOutImageView constructor");
		paintWidth = getResources().getDimension(R.dimen.cut_out_paint_width_4x);

		undoStack = new Stack<>();
		redoStack = new Stack<>();

		// Every redraw request goes through this stream. The subscriber asks for Long.MAX_VALUE
		// items and answers each signal with invalidate().
		updateSubject = b_2.g();
		updateSubject.b(io.a.h.a_2.a()).a(io.a.a.b.a_2.a()).a(io.a.a_2.DROP).a(new k<RedrawSignal>() {
			@Override public void onSubscribe(org.b.c_2 s) {
				s.request(Long.MAX_VALUE);
			}

			@Override public void onNext(RedrawSignal signal) {
				redraw(signal);
			}

			@Override public void onError(Throwable t) {
			}

			@Override public void onComplete() {
			}

			private void redraw(RedrawSignal signal) {
				invalidate();
			}
		});
	}

	/**
	 * Keeps inverseMatrix in step so touches can be mapped from view to bitmap coordinates.
	 */
	@Override public void setImageMatrix(Matrix matrix) {
		super.setImageMatrix(matrix);
		imageMatrix = matrix;
		imageMatrix.invert(inverseMatrix);
	}

	private int getScaleLevel(Bitmap bitmap) {
		int bitmapWidth = Math.max(bitmap.getWidth(), bitmap.getHeight());
		for (int[] level : scaleLevels) {
			if (bitmapWidth >= level[0]) {
				return level[1];
			}
		}
		return  1;
	}

	@Override public void setImageBitmap(Bitmap bitmap) {
		sourceBitmap = bitmap;

		// The view shows the reduced copy, while sourceBitmap stays at full resolution for
		// getCutOutBitmap.
		int scale = getScaleLevel(bitmap);
		scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
				sourceBitmap.getWidth() / scale,
				sourceBitmap.getHeight() / scale,
				true);
		super.setImageBitmap(scaledBitmap);

		// The image matrix is read after super.setImageBitmap so it matches the new drawable. Then
		// touchHandler is told, and the buffers are rebuilt for the new size.
		baseMatrix = new Matrix(getMatrix());
		imageMatrix = getImageMatrix();
		baseMatrix = imageMatrix;
		imageMatrix.invert(inverseMatrix);

		touchHandler.onImageSet();

		prepareBuffers();
	}

	private void prepareBuffers() {
		nativeHeapSize = Debug.getNativeHeapSize();

		// The native handle is created once and reused across images until releaseNative clears
		// it.
		if (nativeHandle == 0) {
			nativeHandle = inpainter.createPGWant();
			AppLog.info("CutOutImageView createPGWant");
		}
		if (scaledBitmap == null) return;

		int width = scaledBitmap.getWidth();
		int height = scaledBitmap.getHeight();

		// 算工作图像的缩放比例
		scaleX = workSize / (double) width;
		scaleY = workSize / (double) height;

		int bitmapSize = width * height;
		maskPixels = new int[bitmapSize];
		resultPixels = new int[bitmapSize];
		fullAlpha = new byte[bitmapSize];
		maskAlpha = new byte[bitmapSize];

		scaledMask = new byte[workSize * workSize];
		scaledSource = new byte[workSize * workSize];
		scaledResult = new byte[workSize * workSize];

		scaledBitmap.getPixels(maskPixels, 0, width, 0, 0, width, height);

		// The native side is seeded with a square workSize x workSize copy of the colour image.
		Bitmap scaled = Bitmap.createScaledBitmap(scaledBitmap, workSize, workSize, true);
		int[] scaledPixels = new int[workSize * workSize];
		scaled.getPixels(scaledPixels, 0, workSize, 0, 0, workSize, workSize);
		inpainter.initializePGWant(nativeHandle, workSize, workSize, scaledPixels);

		dimmedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dimmedBitmap);
		canvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, null);
		// 原图像的置灰版本
		canvas.drawARGB(200, 255, 255, 255);

		strokeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		spareMaskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		checkerDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.img_checkerboard_no_alpha_bg));
		checkerDrawable.setBounds(0, 0, width, height);
		checkerDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		displayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.drawBitmap(dimmedBitmap,0,0,null);

		updateSubject.onNext(RedrawSignal.INSTANCE);
	}

	public byte[] getPixelBytes(Bitmap bitmap) {
		// The buffer is sized as row bytes times height, so it holds the whole pixel block
		// including any row padding.
		ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
		bitmap.copyPixelsToBuffer(buffer);
		return buffer.array();
	}

	/**
	 * Copies the bitmap's raw pixels into the array; the array must be big enough for that pixel
	 * data or the copy throws.
	 */
	public void readPixels(Bitmap bitmap, byte[] pixels) {
		bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels));
	}

	/**
	 * Inverse of readPixels: the array's bytes become the bitmap's pixels, with the same size
	 * requirement.
	 */
	public void writePixels(Bitmap bitmap, byte[] pixels) {
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
	}

	/**
	 * Redraws the whole current stroke, updates the mask around its last point and rebuilds
	 * displayBitmap; called on every move.
	 */
	private void applyStroke() {
		if (nativeHandle == 0) return;

		final int width = displayBitmap.getWidth();
		final int height = displayBitmap.getHeight();

		// 1. 画笔的稀疏图像（不含alpha）
		strokeBitmap.eraseColor(0x00000000);
		Canvas canvas = new Canvas(strokeBitmap);
		PointF lastPoint = brushStroke.drawPath(canvas, paint);

		touchPoint[0] = lastPoint.x;
		touchPoint[1] = lastPoint.y;
		// A last point outside the bitmap only triggers a redraw and leaves the mask as it is.
		if (!(touchPoint[0] >= 0 && touchPoint[0] < width && touchPoint[1] >= 0 && touchPoint[1] < height)) {
			updateSubject.onNext(RedrawSignal.INSTANCE);
			return;
		}

		// 2. 压缩二值图像
		readPixels(strokeBitmap, maskAlpha);
		readPixels(maskBitmap, fullAlpha);
		inpainter.doScale(width, height, maskAlpha, workSize, workSize, scaledMask);
		inpainter.doScale(width, height, fullAlpha, workSize, workSize, scaledSource);

		// 计算当前点在工作图像中对应的坐标。（此处可能有整数取整误差）
		double x = (double) touchPoint[0] * scaleX;
		double y = (double) touchPoint[1] * scaleY;

		// Both branches scale the native result from workSize back to display size and overwrite
		// maskBitmap, so the mask is requantised at work resolution on every move.
		if (eraseMode) {
			inpainter.erasePGWant(nativeHandle, scaledSource, scaledMask, (int) (x), (int) (y), foregroundMode, scaledResult);
			// 重新放大数据
			inpainter.doScale(workSize, workSize, scaledResult, width, height, fullAlpha);
			writePixels(maskBitmap, fullAlpha);
		} else {
			inpainter.applyPGWant(nativeHandle, scaledSource, scaledMask, (int) (x), (int) (y), foregroundMode, scaledResult);
			// 重新放大数据
			inpainter.doScale(workSize, workSize, scaledResult, width, height, fullAlpha);
			writePixels(maskBitmap, fullAlpha);
		}

		// 全屏patch
		inpainter.setAlpha(width, height, maskPixels, fullAlpha, resultPixels);
		displayBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
		updateSubject.onNext(RedrawSignal.INSTANCE);
	}

	enum RedrawSignal { INSTANCE }

	/**
	 * The dimmed image is skipped while a background such as the checkerboard is set, letting it
	 * show through the transparent parts of displayBitmap.
	 */
	@Override protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);

		if (dimmedBitmap != null && !dimmedBitmap.isRecycled() && null == getBackground()) {
			canvas.drawBitmap(dimmedBitmap, imageMatrix, null);
		}

		if (displayBitmap != null && !displayBitmap.isRecycled()) {
			canvas.drawBitmap(displayBitmap, imageMatrix, null);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		if (hostActivity == null || hostActivity.isFinishing()) return false;
		if (!inputEnabled) return false;

		float x = event.getX();
		float y = event.getY();

		touchPoint[0] = x;
		touchPoint[1] = y;
		// Touch coordinates become bitmap pixels before any branch uses them.
		inverseMatrix.mapPoints(touchPoint);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!multiTouch) {
				strokeInProgress = true;
				if (null != callback) {
					callback.setCheckerboardVisible(false);
				}
				brushStroke = new DoodleItem ();
				brushStroke.strokeWidth = paintWidth;
				brushStroke.addPoint(new PointF(touchPoint[0],touchPoint[1]));
				// The mask is snapshotted before the stroke changes it; a sixth entry pushes out
				// the oldest one, which is recycled.
				undoStack.add(maskBitmap.copy(Bitmap.Config.ALPHA_8, true));
				// restrict the undo size, 应该很少会撤回到5次以前
				while (undoStack.size() > 5) {
					BitmapUtils.recycleBitmap(undoStack.remove(0));
				}
				redoStack.clear();  // once we draw something new, then we can no longer redo

				callback.setRedoEnabled(!redoStack.isEmpty());
				callback.setUndoEnabled(!undoStack.isEmpty());
				ViewCompat.setBackground(this,null);
			}
			break;

		case MotionEvent.ACTION_UP:
			// Lifting after a multi-touch gesture only re-arms single-finger drawing; no feather
			// pass runs.
			if (multiTouch) {
				multiTouch = false;
			} else {
				strokeInProgress = false;
				if (brushStroke != null && inputEnabled) {
					if (brushStroke.getPointCount() > 0) {
						brushStroke.addPoint(new PointF(touchPoint[0],touchPoint[1]));
						brushStroke = null;
					}
					// Feathering runs once at the end of a stroke rather than on each move.
					applyFeather();
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			multiTouch = true;
			break;

		case MotionEvent.ACTION_MOVE:
			if (inputEnabled && !multiTouch) {
				if (!eraseMode) {
					if (!backgroundTouched && !foregroundMode)
						backgroundTouched = true;
					if (!foregroundTouched && foregroundMode)
						foregroundTouched = true;
				} else {
					if (!eraseBackgroundTouched && !foregroundMode)
						eraseBackgroundTouched = true;
					if (!eraseForegroundTouched && foregroundMode)
						eraseForegroundTouched = true;
				}
				brushStroke.addPoint(new PointF(touchPoint[0],touchPoint[1]));
				applyStroke();
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * The current mask moves to the redo stack and the latest snapshot becomes the mask. The
	 * display is rebuilt by drawing the mask and then scaledBitmap with SRC_IN, so colour remains
	 * only where the mask has alpha, without the feather pass that applyFeather adds.
	 */
	public void undo() {
		if (undoStack.isEmpty()) return;

		redoStack.add(maskBitmap);
		maskBitmap = undoStack.pop();
		callback.setUndoEnabled(!undoStack.isEmpty());
		callback.setRedoEnabled(!redoStack.isEmpty());

		displayBitmap.eraseColor(0x00000000);
		Canvas canvas = new Canvas(displayBitmap);
		canvas.drawBitmap(maskBitmap, 0 , 0, null);

		Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaledBitmap, 0, 0, paint);
        paint.setXfermode(null);

		updateSubject.onNext(RedrawSignal.INSTANCE);
	}

	/**
	 * Null until getCutOutBitmap has produced a cut-out; after that, the four values the native
	 * getBoundary filled for the last output size.
	 */
	public int[] getBoundary() {
		return boundary;
	}

	/**
	 * An empty mask returns the untouched source. Otherwise each try divides the source size by
	 * scale: a 4000x3000 source is built at 4000x3000, then at 2000x1500 after an
	 * OutOfMemoryError, and so on up to scale 9, after which the source is returned.
	 */
	public Bitmap getCutOutBitmap() {
		if (inpainter.isMaskEmpty(displayBitmap.getWidth(), displayBitmap.getHeight(), getPixelBytes(maskBitmap))) {
			return sourceBitmap;
		}

		for (int scale = 1; scale < 10; scale++) {
			try {
				int scaledWidth = sourceBitmap.getWidth() / scale;
				int scaledHeight = sourceBitmap.getHeight() / scale;
				byte[] featheredPixels = new byte[scaledWidth * scaledHeight];
				boundary = new int[4];
				// Built from the current mask, enlarged to output size.
				readPixels(this.maskBitmap, fullAlpha);
				inpainter.doScale(displayBitmap.getWidth(), displayBitmap.getHeight(), fullAlpha, scaledWidth, scaledHeight, featheredPixels);
				// This feathering runs at output size, separately from the on-screen feather.
				inpainter.doFeather(nativeHandle, scaledWidth, scaledHeight, featheredPixels, featherValue);
				AppLog.info("CutOutImageView start getBoundary");
				inpainter.getBoundary(scaledWidth, scaledHeight, featheredPixels, boundary);
				AppLog.info("CutOutImageView end getBoundary");

				Bitmap foregroundBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
				Bitmap maskBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ALPHA_8);
				writePixels(maskBitmap, featheredPixels);
				Canvas canvas = new Canvas(foregroundBitmap);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				canvas.drawBitmap(maskBitmap, 0, 0, null);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				// The source is stretched into the output rect through SRC_IN, keeping its colour
				// only where the feathered mask has alpha.
				canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, scaledWidth, scaledHeight), paint);
				paint.setXfermode(null);

				return foregroundBitmap;
			} catch (OutOfMemoryError e) {
				// retry at a smaller size
			}
		}
		return sourceBitmap;
	}

	/**
	 * Mirror of undo: the current mask goes back on the undo stack and the display is rebuilt the
	 * same way.
	 */
	public void redo() {
		if (redoStack.isEmpty()) return;
		undoStack.add(maskBitmap);
		maskBitmap = redoStack.pop();
		callback.setUndoEnabled(!undoStack.isEmpty());
		callback.setRedoEnabled(!redoStack.isEmpty());

		displayBitmap.eraseColor(0x00000000);
		Canvas canvas = new Canvas(displayBitmap);
		canvas.drawBitmap(maskBitmap, 0, 0, null);

		Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaledBitmap, 0, 0, paint);
		paint.setXfermode(null);

		updateSubject.onNext(RedrawSignal.INSTANCE);
	}

	public void setPaintWidth(int width) {
		paintWidth = (float)width;
	}

	public void setEraseMode(boolean eraseMode) {
		this.eraseMode = eraseMode;
	}

	/**
	 * Drops all history and clears the mask, then paints the dimmed image over displayBitmap
	 * without erasing it first.
	 */
	public void reset() {
		undoStack.clear();
		redoStack.clear();
		callback.setUndoEnabled(!undoStack.isEmpty());
		callback.setRedoEnabled(!redoStack.isEmpty());

		maskBitmap.eraseColor(0);
		Canvas canvas = new Canvas(displayBitmap);
		canvas.drawBitmap(dimmedBitmap,0,0,null);
		touchHandler.reset();
		updateSubject.onNext(RedrawSignal.INSTANCE);
	}

	public void setFeatherValue(float feather) {
		featherValue = feather;
	}

	/**
	 * Feathers a copy of the mask in fullAlpha with featherValue (0.3 by default) and rebuilds
	 * displayBitmap from it; maskBitmap itself keeps the unfeathered values.
	 */
	public void applyFeather() {
		if (maskBitmap == null) return;
		displayBitmap.eraseColor(0);
		int width = displayBitmap.getWidth();
		int height = displayBitmap.getHeight();
		readPixels(maskBitmap, fullAlpha);
		inpainter.doFeather(nativeHandle, width, height, fullAlpha, featherValue);
		inpainter.setAlpha(width, height, maskPixels, fullAlpha, resultPixels);
		displayBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
		ViewCompat.setBackground(this,null);
		updateSubject.onNext(RedrawSignal.INSTANCE);
	}

	public void setForegroundMode(boolean foregroundMode) {
		this.foregroundMode = foregroundMode;
	}

	/**
	 * Afterwards nativeHandle is 0, so applyStroke does nothing and the next prepareBuffers
	 * creates a new handle.
	 */
	public void releaseNative() {
		if (nativeHandle != 0) {
			inpainter.deletePGWant(nativeHandle);
			nativeHandle = 0;
		}
	}

	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
	}

	public boolean isStrokeInProgress() {
		return strokeInProgress;
	}

	/**
	 * Only the background changes here; onDraw then decides whether to paint the dimmed image.
	 */
	public void setCheckerboardVisible(boolean visible) {
		if (visible) {
			ViewCompat.setBackground(this,checkerDrawable);
		} else {
			ViewCompat.setBackground(this,null);
		}
		updateSubject.onNext(RedrawSignal.INSTANCE);
	}

	public boolean isForegroundTouched() {
		return backgroundTouched;
	}

	public boolean isBackgroundTouched() {
		return foregroundTouched;
	}

	public boolean isEraseForegroundTouched() {
		return eraseBackgroundTouched;
	}

	public boolean isEraseBackgroundTouched() {
		return eraseForegroundTouched;
	}
}
