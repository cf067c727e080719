/*
 * Draws one cell of a grid collage: an image bitmap placed by the EditImage's mirror, rotation,
 * scale and offset plus this view's own grid offset, rotation and scale, then clipped to the
 * cell's polygon or masked by a mask bitmap. Each onDraw rebuilds imageMatrix and may snap the
 * image's edges or center to the view when they fall within snapThreshold. It then draws either
 * through a view-sized cache used as a shader for the cell path, or through a bitmap-sized cache
 * drawn with imageMatrix. When selected it adds thirds lines and a solid inset outline; otherwise
 * a dashed outline is drawn once when needsRedraw is set. updateEdgeFlags, snapToCenter and
 * clampTranslation read the matrix or offsets left by the last draw.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Message;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.ViewAlphaHelper;
import com.bravonex.app.infoc.gridplus.GridElementEvent;
import com.bravonex.app.infoc.gridplus.GridElementEvent.ElementFunctionType;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.bitmap.BitmapUtils;

import java.util.List;

@SuppressWarnings("deprecation")
public class GridOverlayView extends ZoomableImageView
{
	/**
	 * Dot spacing in px, shared by all instances; the constructor multiplies the current value by
	 * density and rounds it.
	 */
	private static int dotSpacing = 2;

	/**
	 * Becomes px after the constructor multiplies it by density; buildInsetPath moves each vertex
	 * by half of it so the outline stays inside the cell.
	 */
	public float strokeWidth = 2.0f; // 描边宽度px
	private float cornerRadius = 0;   // 圆角半径
	// 制作模板的图片边框直接用bitmapshader
	public boolean useBitmapShader = false;

	/**
	 * Turns on anti-aliasing and bitmap filtering for both the screen canvas and the offscreen
	 * cache canvas.
	 */
	private PaintFlagsDrawFilter drawFilter = null;
	public boolean fitMode = false;// 是否是 内切模式
	/**
	 * The constructor replaces this with 6 dp in px, e.g. 18 at density 3; edge and center
	 * snapping, guides and center reports all use it.
	 */
	private float snapThreshold = 20f;//吸附力度
	/**
	 * Rebuilt on every onDraw; updateEdgeFlags and snapToCenter map points through whatever matrix
	 * the last draw left here.
	 */
	private Matrix imageMatrix = new Matrix();
	private Path clipPath = new Path();
	private Paint bitmapPaint = new Paint();
	private Paint strokePaint = new Paint();
	private ShapeDrawable shapeDrawable = new ShapeDrawable();
	/**
	 * setMaskBitmap resets this to identity, and updateMaskMatrix then stretches the mask to the
	 * view size.
	 */
	private Matrix maskMatrix = new Matrix();
	private RectF guideRect = new RectF();
	private Paint centerGuidePaint = new Paint();
	/**
	 * Set in modes 5, 9 and 10, where computeBaseScale records the bitmap's orientation in
	 * ImageContainer.
	 */
	private boolean forceOrientation;
	/**
	 * Intervals alternate on and off lengths, so after an empty pair this gives 2 dp dashes
	 * separated by 2 dp gaps.
	 */
	private DashPathEffect dashEffect;

	/**
	 * Extra px added by getXTranslate after centering and the image offset; getYTranslate uses
	 * gridOffsetY the same way.
	 */
	public float gridOffsetX;
	public float gridOffsetY;
	/**
	 * Applied about the bitmap center after image.degrees; any nonzero value makes
	 * clampTranslation return without moving.
	 */
	public float gridRotationDegrees;
	public String layoutIndex;

	private Paint gridPaint;

	/**
	 * When true, getZoomOutMin returns 1 and clampTranslation keeps the image covering the grid
	 * area.
	 */
	private boolean imageFitView = false;

	/**
	 * Read by onDraw only while unselected: it draws the dashed outline once and clears this flag.
	 */
	public boolean needsRedraw;

	public GridOverlayView(Context context, Bitmap bitmap, GridShape gridShape, EditImage editImage, int width, int height,
			boolean isResized, int layoutWidth, int layoutHeight, String layoutIndex) {
		super(context);
		if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
			ViewAlphaHelper.applyTo(this);
		}
		this.context = context;
		this.maskBitmap = bitmap;
		this.gridShape = gridShape;
		this.image = editImage;
		// 当前应用所在的背景控件大小
		this.viewWidth = width;
		this.viewHeight = height;
		this.keepAspect = isResized;
		// 目标布局大小
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
		this.layoutIndex = layoutIndex;
		float density = context.getResources().getDisplayMetrics().density;
		// 圆点间隔
		GridOverlayView.dotSpacing = (int) (GridOverlayView.dotSpacing * density + 0.5f);
		// 描边宽度px
		strokeWidth *= density;
		this.snapThreshold = 6.0f * density;
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG);
		this.gridOffsetX = 0f;
		this.gridOffsetY = 0f;
		this.gridRotationDegrees = 0f;
		this.gridScale = 1f;
		gridPaint = null;
		// Only modes 5, 9 and 10 create gridPaint, so drawGridLines draws nothing in other modes;
		// in mode 5 fitMode copies isFit only when gridMode is 1, and mode 9 forces fill when
		// gridMode is 4.
		switch(AppConfig.mode){
		case 5:
			forceOrientation = true;
			if (ImageContainer.getInstance().getGridMode() == 1)
				fitMode = image.isFit;
			gridPaint = new Paint();
			break;
		case 9:
			forceOrientation = true;
			fitMode = image.isFit;
			if (ImageContainer.getInstance().getGridMode() == 4){
					fitMode = false;
			}
			gridPaint = new Paint();
			break;
		case 10:
			forceOrientation = true;
			fitMode = image.isFit;
			gridPaint = new Paint();
			break;
		default:
			fitMode = image.isFit;
			break;
		}
		if (gridPaint != null){
			gridPaint.setColor(this.getResources().getColor(R.color.red));
			gridPaint.setAlpha(229);
			gridPaint.setStrokeWidth(1);
			gridPaint.setShadowLayer(1.5f, 0.7f, 0.7f, this.getResources().getColor(R.color.sudoku_line_shadow));
		}
		// 规则图片 使用 BitmapShader
		if (this.fitMode && !gridShape.hasIrRegular){
			this.useBitmapShader = true;
		}else{
		this.useBitmapShader = false;}
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(this.strokeWidth);
		strokePaint.setAntiAlias(true);
		// Intervals are multiplied by density so the dash pattern keeps the same size across
		// screens.
		dashEffect = new DashPathEffect(new float[] { 0.0F, 0.0F, 2.0F * density, 2.0F * density }, 0.0F);
		strokePaint.setColor(0xFF2FBDC7);
	}


	@Override
	public void computeBaseScale(float scaleX, float scaleY, Bitmap bitmap) {
		// Delegates with a max of 2.
		computeBaseScale(scaleX, scaleY, bitmap, 2);
	}

	@Override
	public void computeBaseScale(float scaleX, float scaleY, Bitmap bitmap, int max) {
		if(bitmap != null && !bitmap.isRecycled()){
			float layoutAspectRatio = (float) ( viewWidth*1.0f/viewHeight);
			float sourceAspectRatio = bitmap.getWidth()*1.0f/bitmap.getHeight();

			if(forceOrientation){
				// A square bitmap, aspect 1.0, is recorded as orientation 1 together with portrait
				// ones.
				if(sourceAspectRatio<= 1.0f){
					ImageContainer.getInstance().setBitmapOrientitation(1);
				}else
					ImageContainer.getInstance().setBitmapOrientitation(2);
			}

			if(fitMode){
				baseScale = (layoutAspectRatio> sourceAspectRatio)? 1.0f*viewHeight / bitmap.getHeight(): 1.0f*viewWidth / bitmap.getWidth();
			}else{//fill
				baseScale = (layoutAspectRatio> sourceAspectRatio)? 1.0f*viewWidth / bitmap.getWidth(): 1.0f*viewHeight / bitmap.getHeight();
			}
			AppLog.verbose("VideoGrid  gridViewReSize base_scale: "+baseScale);
		}

	}
	/**
	 * 更新布局 shape viewWidth viewHeight layoutWidth layoutHeight
	 * @param shape
	 * @param viewWidth
	 * @param viewHeight
	 * @param layoutWidth
	 * @param layoutHeight
	 */
	@Override
	public void updateLayout(GridShape shape, int viewWidth, int viewHeight, int layoutWidth, int layoutHeight){
		// Only stores the values: onMeasure reports the new size on the next measure pass, and
		// maskMatrix keeps its old scale until updateMaskMatrix runs.
		this.gridShape = shape;
		// 当前应用所在的背景控件大小
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		// 目标布局大小
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and always reports viewWidth by viewHeight.
		super.setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Centers the scaled bitmap in the view and then adds both offsets; with zero offsets, a 400
	 * px bitmap at scale 1 and baseScale 2.5 in a 1000 px view gives 500 - 500 = 0, so its left
	 * edge sits at the view's left edge.
	 */
	private float getXTranslate() {
		return image.offsetX
				- bitmap.getWidth() * image.scale * baseScale/2f
				+ viewWidth / 2f
				+ gridOffsetX;
	}

	private float getYTranslate() {
		return image.offsetY
				- bitmap.getHeight() * image.scale * baseScale/2f
				+ viewHeight / 2f
				+ gridOffsetY;
	}

	private float getScale(){
		return image.scale * baseScale * gridScale;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (!ready || bitmap == null || bitmap.isRecycled()) {
			super.onDraw(canvas);
			return;
		}

		// Mirroring (scale by plus or minus 1) and both rotations pivot on the bitmap center in
		// bitmap coordinates, so they leave the center in place before the uniform scale about the
		// origin and the final translation.
		imageMatrix.reset();
		imageMatrix.postScale(image.mirror,image.vmirror,
				bitmap.getWidth()  / 2f,
				bitmap.getHeight() / 2f);
		imageMatrix.postRotate(image.degrees,
				bitmap.getWidth()  / 2f,
				bitmap.getHeight() / 2f);
		imageMatrix.postRotate(gridRotationDegrees,
				bitmap.getWidth()  / 2f,
				bitmap.getHeight() / 2f);
		float scale = getScale();
		imageMatrix.postScale(scale, scale);
		imageMatrix.postTranslate(getXTranslate(), getYTranslate());

		// translateX and translateY start at the image offset and collect any snap shift applied
		// below.
		translateX = image.offsetX;
		translateY = image.offsetY;

		// Top-left, bottom-right and center in bitmap coordinates; the center uses integer
		// division.
		float[] src = new float[] {0f, 0f,
								   bitmap.getWidth(),
								   bitmap.getHeight(),
								   bitmap.getWidth() / 2,
								   bitmap.getHeight() / 2};
		float[] dst = new float[6];

		// Edge snapping applies only at multiples of 90 degrees; on each axis the near edge wins
		// over the far edge, which wins over the center. With a threshold of 18 and a left edge at
		// 10, transX is -10 and the image becomes flush with the left side.
		if(snapEnabled && !gridShape.hasIrRegular){
			AppLog.verbose("VideoGrid  onDraw image.degrees % 90 == 0");
			imageMatrix.mapPoints(dst, src);
			float transX = 0;
			float transY = 0;

			float left = Math.min(dst[0], dst[2]);
			float top  = Math.min(dst[1], dst[3]);
			float right = Math.max(dst[0], dst[2]);
			float bottom = Math.max(dst[1], dst[3]);
			float centerX = dst[4] - getWidth() / 2;
			float centerY = dst[5] - getHeight() / 2;

			if(image.degrees % 90 == 0 && left > 0 && left < snapThreshold){
				transX = -left;
			} else if(image.degrees % 90 == 0 && right < viewWidth && viewWidth - right < snapThreshold){
				transX = viewWidth - right;
			} else if(Math.abs(centerX) < snapThreshold){
				transX = -centerX;
			}else{
				transX = 0;
			}

			if(image.degrees % 90 == 0 && top > 0 && top < snapThreshold){
				transY = -top;
			}
			else if(image.degrees % 90 == 0 && bottom < viewHeight && viewHeight - bottom < snapThreshold){
				transY = viewHeight - bottom;
			}
			else if(Math.abs(centerY) < snapThreshold){
				transY = -centerY;
			}else{
				transY = 0;
			}

			translateX += transX;
			translateY += transY;
			// The snap shift is added to the matrix and the points are mapped again, so the center
			// guides use the snapped position.
			imageMatrix.postTranslate(transX, transY);
			imageMatrix.mapPoints(dst, src);
		}

		canvas.setDrawFilter(drawFilter);

		// The corner radius comes from shared ImageContainer state and rounds both the filled cell
		// and its outline.
		cornerRadius = ImageContainer.getInstance().getCorner_radious();
		CornerPathEffect cornerPathEffect = new CornerPathEffect(cornerRadius);
		Bitmap drawcache = null;
		try {
			// Fill mode or an irregular shape: the transformed image goes into a view-sized cache,
			// which then serves as the shader for the cell path.
			if (!useBitmapShader && ( !fitMode||gridShape.hasIrRegular) ) {
				int cacheWidth = viewWidth;
				int cacheHeight = viewHeight;
				drawcache = BitmapPool.getInstance().obtain(cacheWidth,
						cacheHeight, AppConfig.BITMAP_CONFIG);
				// 申请不到缓存时 改用一半大小
				boolean halfSize = false;
				// If the pool cannot supply a full-size cache, a half-size one is tried, and the
				// matrix and path are halved to match.
				if (drawcache == null) {
					cacheWidth = viewWidth / 2;
					cacheHeight = viewHeight / 2;
					drawcache = BitmapPool.getInstance()
							.obtain(cacheWidth, cacheHeight,
									AppConfig.BITMAP_CONFIG);
					halfSize = true;
				}
				Canvas tempCanvas = new Canvas(drawcache);
				tempCanvas.setDrawFilter(drawFilter);
				// 显示内切区域图片 在屏幕上

				if (halfSize) {
					imageMatrix.postScale(0.5f, 0.5f);
				}
				bitmapPaint.reset();
				bitmapPaint.setAntiAlias(true);
				bitmapPaint.setFilterBitmap(true);

				tempCanvas.drawBitmap(bitmap, imageMatrix,
						bitmapPaint);
				tempCanvas.save();
				// DST_IN keeps the cache's image pixels only where the mask bitmap has alpha.
				if (maskBitmap != null) {
					bitmapPaint
							.setXfermode(new PorterDuffXfermode(
									PorterDuff.Mode.DST_IN));
					tempCanvas.drawBitmap(maskBitmap, maskMatrix,
							bitmapPaint);
				}
				BitmapShader bitmapShader = new BitmapShader(drawcache,
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				Path insetPath = gridShape.path;
				// The path is rebuilt from the percent points at half the layout size so it lines
				// up with the half-size cache.
				if (halfSize) {
					insetPath = buildLayoutPath(gridShape,
							layoutWidth / 2.0f, layoutHeight / 2.0f);
				}
				// PathShape scales from its standard size, the cache size, to the view-sized
				// bounds, which stretches a half-size cache and its path back to full view size.
				shapeDrawable.setShape(new PathShape(insetPath,
						cacheWidth, cacheHeight));
				shapeDrawable.getPaint().setPathEffect(cornerPathEffect);
				shapeDrawable.getPaint().setShader(bitmapShader);
				shapeDrawable.setBounds(0, 0, viewWidth, viewHeight);
				shapeDrawable.draw(canvas);
			} else {
				// Fit mode on a regular shape: the corner effect rounds the bitmap's own rectangle
				// in bitmap pixels, and that result is drawn with imageMatrix.
				AppLog.verbose("onDraw if");
				BitmapShader bitmapShader = new BitmapShader(bitmap,
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				drawcache = BitmapPool.getInstance().obtain(
						bitmap.getWidth(), bitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				Canvas tempCanvas = new Canvas(drawcache);
				clipPath.reset();
				clipPath.moveTo(0, 0);
				clipPath.lineTo(bitmap.getWidth(), 0);
				clipPath.lineTo(bitmap.getWidth(),
						bitmap.getHeight());
				clipPath.lineTo(0, bitmap.getHeight());
				clipPath.close();
				shapeDrawable.setShape(new PathShape(clipPath, bitmap
						.getWidth(), bitmap.getHeight()));
				shapeDrawable.getPaint().setPathEffect(cornerPathEffect);
				shapeDrawable.getPaint().setShader(bitmapShader);
				shapeDrawable.setBounds(0, 0, bitmap.getWidth(),
						bitmap.getHeight());
				shapeDrawable.draw(tempCanvas);
				canvas.drawBitmap(drawcache, imageMatrix, null);
			}
			// Selected cells get the thirds grid and a solid outline, with no corner rounding for
			// fit mode on a regular shape.
			if(isSelected()){// 显示内切框
				drawGridLines(canvas);
				if (fitMode && !gridShape.hasIrRegular)
					strokePaint.setPathEffect(null);
				else
					strokePaint.setPathEffect(cornerPathEffect);
				canvas.drawPath(buildInsetPath(gridShape, strokeWidth,
						layoutWidth, layoutHeight), strokePaint);
			}else if (needsRedraw) {
				needsRedraw = false;
				if (fitMode && !gridShape.hasIrRegular)
					strokePaint.setPathEffect(dashEffect);
				else
					strokePaint.setPathEffect(new ComposePathEffect(
							dashEffect, cornerPathEffect));
				canvas.drawPath(buildInsetPath(gridShape, strokeWidth,
						layoutWidth, layoutHeight), strokePaint);
			}
		} catch (OutOfMemoryError e) {
			// Any context that is not an EditorActivity is cast to ImageEditor, so the view must
			// be hosted by one of the two.
			if (context instanceof EditorActivity) {
				Message msg = Message.obtain();
				msg.what = EditorActivity.MSG_DRAW_ERROR;
				msg.arg1 = 201;
				((EditorActivity) context).handler.sendMessage(msg);
			} else {
				Message msg_oom = Message.obtain();
				msg_oom.what = ImageEditor.UPDATE_PROGRESS;
				msg_oom.obj = false;
				((ImageEditor) context).handler.sendMessage(msg_oom);
				((ImageEditor) context).handler.sendEmptyMessage(ImageEditor.SAVE_FAILED);
			}
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			if (context instanceof EditorActivity) {
				Message msg = Message.obtain();
				msg.what = EditorActivity.MSG_DRAW_ERROR;
				msg.arg1 = 202;
				((EditorActivity) context).handler.sendMessage(msg);
			} else {
				Message msg_oom = Message.obtain();
				msg_oom.what = ImageEditor.UPDATE_PROGRESS;
				msg_oom.obj = false;
				((ImageEditor) context).handler.sendMessage(msg_oom);
				((ImageEditor) context).handler.sendEmptyMessage(ImageEditor.SAVE_FAILED);
			}
			e.printStackTrace();
		} finally {
			// Whichever branch ran and whether or not it threw, the cache is recycled at the end
			// of every frame.
			BitmapUtils.recycleBitmap(drawcache);
		}

		// draw the center lines.
		if(snapEnabled)
			drawCenterGuides(canvas, dst[4], dst[5]);

		// The superclass draws last, on top of the cell content.
		super.onDraw(canvas);
	}
// 画9个区域
	private void drawGridLines(Canvas canvas) {
		// Integer division places the lines; a 1000 px height gives rows at 333 and 333*2 = 666.
		if (gridPaint != null) {
			canvas.drawLine(0, viewHeight / 3 , viewWidth, viewHeight/3, gridPaint); // 横线
			canvas.drawLine(0, viewHeight / 3 *2,   viewWidth , viewHeight/3*2 , gridPaint); //横线
			canvas.drawLine(viewWidth / 3, 0, viewWidth/3, viewHeight, gridPaint); // 竖线
			canvas.drawLine(viewWidth / 3*2, 0,   viewWidth/3*2 , viewHeight , gridPaint); //竖线
		}
	}

	private void drawCenterGuides(Canvas canvas, float centerX, float centerY) {
		// Each axis gets a 1 dp bar through the view center when the image center lies within
		// snapThreshold of it: a horizontal bar for vertical nearness and a vertical bar for
		// horizontal nearness.
		if(Math.abs(centerY - getHeight() / 2) < snapThreshold){
			centerGuidePaint.setColor(this.getResources().getColor(R.color.pg_aqua_300));
			guideRect.left = 0;
			guideRect.top = getHeight() / 2 
					- this.getResources().getDimension(R.dimen.cloudlib_dp1) / 2.0f;
			guideRect.right = getWidth();
			guideRect.bottom = getHeight() / 2 
					+ this.getResources().getDimension(R.dimen.cloudlib_dp1) / 2.0f;
			canvas.drawRect(guideRect, centerGuidePaint);
		}
		if(Math.abs(centerX - getWidth() / 2) < snapThreshold){
			centerGuidePaint.setColor(this.getResources().getColor(R.color.pg_aqua_300));
			guideRect.left = getWidth() / 2 
					- this.getResources().getDimension(R.dimen.cloudlib_dp1) / 2.0f;
			guideRect.top = 0;
			guideRect.right = getWidth() / 2 
					+ this.getResources().getDimension(R.dimen.cloudlib_dp1) / 2.0f;
			guideRect.bottom = getHeight();
			canvas.drawRect(guideRect, centerGuidePaint);
		}

	}
	// 建立布局路径
	private Path buildLayoutPath(GridShape shape, float scaleX, float scaleY) {
		Path path = new Path();
		List<PointF> pointList = shape.pointList;
		path.moveTo(pointList.get(0).x * scaleX / 100.0f, pointList.get(0).y * scaleY / 100.0f);
		int pointCount = pointList.size();
		for (int i = 1; i < pointCount; ++i) {
			path.lineTo(pointList.get(i).x * scaleX / 100.0f, pointList.get(i).y * scaleY / 100.0f);
		}
		path.close();
		return path;
	}

	/**
	 * Each point is moved half a stroke toward rectCenter so the stroke stays inside the shape.
	 */
	private Path buildInsetPath(GridShape shape, float strokeWidth,
			float scaleX, float scaleY) {
		Path path = new Path();
		List<PointF> pointList = shape.pointList;
		PointF rotPoint = shape.rectCenter;
		float centerX = rotPoint.x;
		float centerY = rotPoint.y;

		// Points are compared with rectCenter before scaling, so both are in the same percent
		// units; a point exactly at the center moves by +offset. With stroke 6 and center (50,
		// 50), point (100, 0) in an 800 px square layout maps to (797, 3).
		float offset = strokeWidth / 2.0f;

		float dx0 = pointList.get(0).x > centerX ? -offset : offset;
		float dy0 = pointList.get(0).y > centerY ? -offset : offset;
		path.moveTo(pointList.get(0).x * scaleX / 100.0f + dx0, pointList.get(0).y * scaleY / 100.0f + dy0);
		int pointCount = pointList.size();
		for (int i = 1; i < pointCount; ++i) {
			PointF point = pointList.get(i);
			float dx = point.x > centerX ? -offset : offset;
			float dy = point.y > centerY ? -offset : offset;
			path.lineTo(point.x * scaleX / 100.0f + dx, point.y * scaleY / 100.0f + dy);
		}

		path.close();
		return path;
	}

	@Override
	public void setFitMode(boolean mode)
	{
		image.scale     = 1;
		image.offsetX   = 0;
		image.offsetY   = 0;
		image.degrees   = 0;
		image.zoomStatus = 0;
		image.mirror 	= 1;
		image.vmirror   = 1;
		fitMode = mode;
		this.useBitmapShader = mode && !gridShape.hasIrRegular;
		this.image.isFit=mode;
	}
	@Override
	public void setMaskBitmap(Bitmap bitmap) {
		if (this.maskBitmap != null && !this.maskBitmap.isRecycled()) {
			this.maskBitmap.recycle();
		}
		this.maskMatrix.reset();
		this.maskBitmap = bitmap;
	}
	@Override
	public void updateMaskMatrix() {
		if (maskBitmap != null && !maskBitmap.isRecycled()) {
			// Stretches the mask to the view on each axis; a 200x100 mask in a 1000x500 view gets
			// a scale of 5 by 5.
			maskMatrix.reset();
			maskMatrix.postScale((viewWidth *1.0f)/ maskBitmap.getWidth(),
					(viewHeight*1.0f) / maskBitmap.getHeight());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Writes the snap flags into the EditImage before detaching so they outlive this view.
		updateEdgeFlags();
		super.onDetachedFromWindow();
	}

	@Override
	public void updateEdgeFlags() {
		// Clears all six flags, then repeats onDraw's snap tests on the last matrix using
		// int-truncated coordinates and inclusive bounds; as written, horizontal center nearness
		// sets magnetCenterY, and vertical nearness sets magnetCenterX.
		if (image != null && gridShape != null && bitmap != null) {
			image.magnetLeft    = false;
			image.magnetTop     = false;
			image.magnetRight   = false;
			image.magnetBottom  = false;
			image.magnetCenterX = false;
			image.magnetCenterY = false;
			if (!(gridShape.hasIrRegular)) {
				float[] src = new float[] {0f, 0f,
										   bitmap.getWidth(),
										   bitmap.getHeight(),
										   bitmap.getWidth() / 2,
										   bitmap.getHeight() / 2};
				float[] dst = new float[6];
				imageMatrix.mapPoints(dst, src);

				int left = (int)Math.min(dst[0], dst[2]);
				int top  = (int)Math.min(dst[1], dst[3]);
				int right = (int)Math.max(dst[0], dst[2]);
				int bottom = (int)Math.max(dst[1], dst[3]);
				int centerX = (int)dst[4] - getWidth() / 2;
				int centerY = (int)dst[5] - getHeight() / 2;

				if(image.degrees % 90 == 0 && left >= 0 && left < snapThreshold){
					image.magnetLeft = true;
				}
				else if(image.degrees % 90 == 0 && right <= viewWidth && viewWidth - right < snapThreshold){
					image.magnetRight = true;
				}
				else if(Math.abs(centerX) < snapThreshold){
					image.magnetCenterY = true;
				}
				else if(Math.abs(centerY) < snapThreshold){
					image.magnetCenterX = true;
				}

				if(image.degrees % 90 == 0 && top >= 0 && top < snapThreshold){
					image.magnetTop = true;
				}
				else if(image.degrees % 90 == 0 && bottom <= viewHeight && viewHeight - bottom < snapThreshold){
					image.magnetBottom = true;
				}
				else if(Math.abs(centerY) < snapThreshold){
					image.magnetCenterX = true;
				}
			}
		}
	}

	public void setIsImageFitView(boolean isFit) {
		imageFitView = isFit;
	}

	@Override
	public float getZoomOutMin() {

		if (imageFitView) {
			return 1.0f;
		}
		return super.getZoomOutMin();
	}

	@Override
	public void onTransform(float offsetX, float offsetY, float scale,
			float rotation) {
		// The superclass applies the gesture first, and clampTranslation then corrects any gap it
		// left.
		super.onTransform(offsetX, offsetY, scale, rotation);

		clampTranslation();
	}

	@Override
	public void clampTranslation() {
		// Runs only for fit-view images with no grid rotation; the unrotated bounds computed below
		// would not match a rotated image.
		if (!imageFitView || gridRotationDegrees != 0) {
			return;
		}

		float sc = getScale();
		int left_x = (int) getXTranslate();
		int right_x = (int) (bitmap.getWidth() * sc) + left_x;
		int top_y = (int) getYTranslate();
		int bot_y = (int) (bitmap.getHeight() * sc) + top_y;
		int tran_x = 0;
		int tran_y = 0;

		// A gap on the leading side takes precedence: a left edge at 20 gives a shift of -20;
		// otherwise a right edge short of gridWidth is pulled out to it. The vertical axis follows
		// the same order.
		if (left_x > 0) {
			tran_x = -left_x;
		} else if (right_x < image.gridWidth) {
			tran_x = image.gridWidth - right_x;
		}

		if (top_y > 0) {
			tran_y = -top_y;
		} else if (bot_y < image.gridHeight) {
			tran_y = image.gridHeight - bot_y;
		}

		super.translate(tran_x, tran_y);
	}

	@Override
	public void setMoving(boolean isMoving) {
		super.setMoving(isMoving);

		// Reports only when a drag ends, using the matrix from the last draw.
		if (!isMoving) {
			// 拖动结束时 若图片中心靠近视图中心则上报
			snapToCenter(ElementFunctionType.CENTER_ALIGNED);
		}
	}


	// 图片中心靠近视图中心时上报
	private void snapToCenter(ElementFunctionType type) {
		if (bitmap == null || imageMatrix == null) 
			return;

		float[] src = new float[] { bitmap.getWidth() / 2,
				bitmap.getHeight() / 2 };
		float[] dst = new float[2];
		imageMatrix.mapPoints(dst, src);

		// One axis within snapThreshold of the view center is enough to send the report.
		if (Math.abs(dst[0] - getWidth() / 2) < snapThreshold
				|| Math.abs(dst[1] - getHeight() / 2) < snapThreshold) {
			// report
			GridElementEvent event = new GridElementEvent(this, type.getValue());
			event.report();
		}
	}
	/**
	 * 获取有图片显示的view大小(左上角为00点)
	 */
	@Override
	public int getViewWidth(){
		return viewWidth;
	}

	@Override
	public int getViewHeight(){
		return viewHeight;
	}

	@Override
	public Bitmap getBitmap(){
		return bitmap;
	}

	@Override
	public float getGridOffsetX() {
		return this.gridOffsetX;
	}
	@Override
	public void setGridOffsetX(float offsetX) {
		this.gridOffsetX = offsetX;
	}
	@Override
	public float getGridOffsetY() {
		return this.gridOffsetY;
	}
	@Override
	public void setGridOffsetY(float offsetY) {
		this.gridOffsetY = offsetY;
	}
	@Override
	public float getGridRotationDegrees() {
		return this.gridRotationDegrees;
	}
	@Override
	public void setGridRotationDegrees(float degrees) {
		// A nonzero value also disables clampTranslation.
		this.gridRotationDegrees = degrees;
	}
	@Override
	public float getGridScale() {
		return this.gridScale;
	}
	@Override
	public void setGridScale(float scale) {
		// Multiplies getScale, but the centering terms in getXTranslate and getYTranslate use only
		// image.scale and baseScale.
		this.gridScale = scale;
	}
	@Override
	public String getLayoutIndex() {
		return layoutIndex;
	}

	@Override
	public void setLayoutIndex(String layoutIndex) {
		this.layoutIndex = layoutIndex;
	}
	
	@Override
	public int getLayoutWidth(){
		return layoutWidth;
	}
	
	@Override
	public int getLayoutHeight(){
		return layoutHeight;
	}

	@Override
	public void setImage(EditImage image) {
		// onDraw, setFitMode and updateEdgeFlags all read or write this object, so replacing it
		// swaps the whole transform state.
		this.image = image;
	}

	@Override
	public void setNeedsRedraw(boolean redraw){
		this.needsRedraw = redraw;
	}

	@Override
	public void onReset() {

	}

}
