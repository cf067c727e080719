/*
 * Decodes, resizes, composites and recolors Android bitmaps. loadScaledBitmap reads a content Uri
 * twice: first for bounds only, then with a sample size from calculateInSampleSize (which rounds
 * computeRawSampleSize). The decoded bitmap goes through ExifUtils.rotateBitmap when a file path
 * is found, and scaleToMinSide can then shrink it. The draw methods paint one bitmap stretched
 * over another with a PorterDuff mode, and the apply methods return new ARGB_8888 bitmaps with
 * changed alpha, hue or saturation. applyHueRotation and applySaturation recycle their input, so
 * callers must not reuse it.
 */
package com.valtavik.imagefilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import com.bravonex.baselib.common.ExifUtils;
import com.valtavik.sketch.file.AppUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
/**
 * Rounds the raw factor up to a power of two when it is at most 8, and up to a multiple of 8 above
 * that: raw 3 gives 4, raw 8 stays 8, raw 10 gives 16.
 */
public static int calculateInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		
		int initialSize = computeRawSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			// smallest power of two not below the raw size
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			// Integer division truncates, so adding 7 first rounds up: (10 + 7) / 8 * 8 = 2 * 8 =
			// 16.
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * A value of -1 disables either limit. lowerBound is the smallest factor that keeps the pixel
	 * count within maxNumOfPixels, and upperBound is the largest that keeps the shorter side at
	 * least minSideLength. Example: for 4000x3000 with 1,000,000 pixels and side 500, lower is
	 * ceil(sqrt(12)) = 4 and upper is min(8, 6) = 6, so 6 is returned (then rounded to 8).
	 */
	private static int computeRawSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength), Math.floor(h/minSideLength));
		
		// When the two limits conflict, the pixel budget wins.
		if(upperBound < lowerBound) {
			return lowerBound;
		}
		if((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if(minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}	
	}
	/**
	 * Returns null for a null uri and when opening or decoding fails with one of the caught
	 * exceptions. RGB_565 halves memory against ARGB_8888 but drops alpha.
	 */
	public static Bitmap loadScaledBitmap(Context context, Uri uri,
			int minSize, int maxPixels, boolean isScale) {
		if(uri == null) {
			return null;
		}

		Bitmap result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, which the
		// sample size calculation needs.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		InputStream is = null;
		try {

			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null; 
		} catch (NullPointerException e) { 
			e.printStackTrace();
			return null; 
		}
		catch(SecurityException se) {
			se.printStackTrace();
			return null; 
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Must be reset before the second pass, or the decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateInSampleSize(options, minSize, maxPixels);
		
		if(isScale)
		{
			// If sampling would push the shorter side below minSize, the factor is lowered by one
			// so that scaleToMinSide shrinks the image rather than leaving it too small. Example:
			// a shorter side of 3000 with minSize 500 gives sample 8, and 3000 / 8 = 375 < 500, so
			// the sample becomes 7.
			if((Math.min(options.outHeight,options.outWidth)>minSize)
				&&((Math.min(options.outHeight,options.outWidth)/options.inSampleSize)<minSize)
				&&(minSize!=-1))
			{
				if(options.inSampleSize>1)
					options.inSampleSize--;
			}
		}
		
		
		// The stream is opened again because the bounds pass has already consumed the first one.
		try {
			is = context.getContentResolver().openInputStream(uri);
			result = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null; 
		} catch (IOException e) {
			e.printStackTrace();
			return null; 
		} catch (NullPointerException e) { 
			e.printStackTrace();
			return null; 
		}finally {
			if(is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		 // When no file path can be resolved, rotation is skipped and the bitmap is returned as
		 // decoded.
		 String sourcePath = AppUtils.getRealPathFromUri(context, uri);
		 
		if(null!=sourcePath){
			result= ExifUtils.rotateBitmap(result, sourcePath);
		}
		
		// Final resizing happens only when both isScale is set and minSize is not -1.
		if((minSize!=-1)&&(isScale))
			return scaleToMinSide(result, minSize);
		else
			return result;
	}
	/**
	 * Decodes the file as RGB_565 and stretches it over all of srcbitmap, which must be mutable
	 * for Canvas.setBitmap. Returns silently when the file can't be read or decoded. The decoded
	 * bitmap is recycled after drawing.
	 */
	public static void drawFileWithMode(String file,Bitmap srcbitmap,PorterDuff.Mode mode)
	{
		
		Canvas canvas;
		InputStream is = null;
		Bitmap bitmap = null;
		try {	
			is = new FileInputStream(file);
			BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			return;
		} finally {
			if(is != null) { 
				try {
					is.close();
				} catch (IOException e) {} 
			}
		}
		if(bitmap == null) {
			return;
		}
		
		canvas = new Canvas();
		canvas.setBitmap(srcbitmap);

		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(mode));
		p.setAntiAlias(true);
		p.setFilterBitmap(true); 
		 
		// The destination is the whole target, so the source is stretched to fit whatever its
		// aspect ratio.
		Rect dst_rect = new Rect(0, 0, srcbitmap.getWidth(),srcbitmap.getHeight());
		Rect src_rect = new Rect(0,0,
				bitmap.getWidth(),bitmap.getHeight());

		canvas.drawBitmap(bitmap, src_rect, dst_rect,p);
		
		if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
		}
	}
	/**
	 * Same compositing as drawFileWithMode but with a caller-supplied bitmap, which is left
	 * unrecycled.
	 */
	public static void drawBitmapWithMode(Bitmap topbitmap,Bitmap srcbitmap,PorterDuff.Mode mode)
	{
		Canvas canvas;
		
		canvas = new Canvas();
		canvas.setBitmap(srcbitmap);
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(mode));
		p.setAntiAlias(true);
		p.setFilterBitmap(true); 
		int fw = topbitmap.getWidth();
		int fh = topbitmap.getHeight();
		Rect dst_rect = new Rect(0, 0, srcbitmap.getWidth(),srcbitmap.getHeight());
		Rect src_rect = new Rect(0,0,
				fw,fh);

		canvas.drawBitmap(topbitmap, src_rect, dst_rect,p);
	}
	/**
	 * Returns the same instance when the shorter side is already at most minSide. Otherwise both
	 * sides shrink by one factor: 1000x750 with minSide 500 gives factor 1.5, so the result is
	 * 666x500.
	 */
	public static Bitmap scaleToMinSide(Bitmap bitmap, int minSide) {
		if(bitmap == null) {
			return null;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int min = Math.min(w, h);
		if(min <= minSide) {
			return bitmap;
		}
		double factor = (double)min * 1.0 / (double)minSide;
		int newW = (int)Math.floor(w / factor);
		int newH = (int)Math.floor(h / factor); 
		return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
	}

	/**
	 * Only shrinks: a factor of 1 or less returns the input unchanged. With factor 2.5, 1000x600
	 * becomes 400x240.
	 */
	public static Bitmap scaleByFactor(Bitmap bitmap, double factor)
	{
		if(factor <= 1)
		{
			return bitmap;
		}
		int w = bitmap.getWidth(),h = bitmap.getHeight();
		int newW = (int)Math.floor(w/factor),newH = (int)Math.floor(h/factor);
		return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
	}
	
	/**
	 * alpha is a percentage from 0 to 100 and gray is used for all three channels. The default
	 * SrcOver paint blends the rectangle over the existing content: alpha 50 gives (int) 127.5 =
	 * 127.
	 */
	public static void fillWithAlpha(Bitmap bitmap,int gray,float alpha)
	{
		Canvas canvas = new Canvas();
		canvas.setBitmap(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb((int)(alpha/100.0*255),gray,gray,gray));
		Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		canvas.drawRect(rect, paint);
	}
	
	/**
	 * Replaces every pixel's alpha with one value and keeps RGB, writing into a new bitmap and
	 * leaving the input intact. Percent 40 gives 40 * 255 / 100 = 102.
	 */
	public static Bitmap applyAlphaPercent(Bitmap bitmap,int alphapercent)
	{
	    int size=bitmap.getWidth()*bitmap.getHeight();
	    int[] colors=new int[size];
	    bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	    int alpha = alphapercent*255/100;
	    for(int i=0;i<colors.length;i++){
	        // Shift binds tighter than &, and & binds tighter than |, so this reads (color &
	        // 0x00FFFFFF) | (alpha << 24).
	        colors[i]=colors[i]&0x00FFFFFF|alpha<<24;
	    }
	    Bitmap bitmapDst=Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    
	    bitmapDst.setPixels(colors, 0, bitmapDst.getWidth(), 0, 0, bitmapDst.getWidth(), bitmapDst.getHeight());
		return bitmapDst;
	}
	
	/**
	 * hue is in degrees, clamped to ±180 by setHueRotateMatrix. The source is recycled after
	 * drawing.
	 */
	public static Bitmap applyHueRotation(Bitmap bitmap,float hue)
	{
		Bitmap bmOut = Bitmap.createBitmap(
				bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
		ColorMatrix mat = new ColorMatrix();
		setHueRotateMatrix(mat,hue);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(mat));
		Canvas canvas = new Canvas(
				bmOut );
		canvas.drawBitmap (bitmap, 0, 0, paint);
		bitmap.recycle();
		return bmOut;
	}

	/**
	 * Converts degrees to radians after clamping. At zero it leaves cm untouched; otherwise it
	 * post-concatenates a matrix whose rows mix R, G and B using luminance weights, so that gray
	 * stays gray. Example: 90 degrees gives cos 0 and sin 1.
	 */
	public static void setHueRotateMatrix( ColorMatrix cm, float value )
	{
		value = clampValue( value, 180f ) / 180f * (float) Math.PI;
		if ( value == 0 )
		{
			return;
		}
		float cosVal = (float) Math.cos( value );
		float sinVal = (float) Math.sin( value );
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		float[] mat = new float[]
				{
						lumR + cosVal * ( 1 - lumR ) + sinVal * ( -lumR ), lumG + cosVal
						* ( -lumG ) + sinVal * ( -lumG ), lumB + cosVal * ( -lumB ) +
						sinVal * ( 1 - lumB ), 0, 0,
						lumR + cosVal * ( -lumR ) + sinVal * ( 0.143f ), lumG + cosVal *
						( 1 - lumG ) + sinVal * ( 0.140f ), lumB + cosVal * ( -lumB ) +
						sinVal * ( -0.283f ), 0, 0,
						lumR + cosVal * ( -lumR ) + sinVal * ( -( 1 - lumR ) ), lumG +
						cosVal * ( -lumG ) + sinVal * ( lumG ), lumB + cosVal * ( 1 -
						lumB ) + sinVal * ( lumB ), 0, 0,
						0f, 0f, 0f, 1f, 0f,
						0f, 0f, 0f, 0f, 1f };
		cm.postConcat( new ColorMatrix( mat ) );
	}

	/**
	 * Symmetric clamp to [-limit, limit]: (200, 180) gives 180 and (-250, 180) gives -180.
	 */
	public static float clampValue( float value, float limit )
	{
		return Math.min( limit, Math.max( -limit, value ) );
	}
	
	/**
	 * The step factor is scaled by (percent + 100) / 200: percent -100 gives 0 (grayscale), 0
	 * gives 2.0 * 0.5 = 1.0 (unchanged), 50 gives 2.8 * 0.75 = 2.1, and 100 gives 4.0. The source
	 * is recycled.
	 */
	public static Bitmap applySaturation(Bitmap bitmap,int percent)
	{
		float f = toSaturationFactor(percent);
		f = (float)((percent + 100.0) / 200.0 * f);
		Bitmap bmOut = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bmOut );
		Paint paint = new Paint();
		paint.setAntiAlias( true );
		paint.setFilterBitmap ( true );
		ColorMatrix matrix = new ColorMatrix(); 
		matrix.reset();
		matrix.setSaturation(f);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));    
		canvas.drawBitmap( bitmap, 0, 0, paint );
		bitmap.recycle();
		return bmOut;
	}
	
	/**
	 * Steps: up to 0 gives 2.0, (0, 20] gives 2.4, (20, 50] gives 2.8, (50, 80] gives 3.4, and
	 * above 80 gives 4.0.
	 */
	public static float toSaturationFactor(int percent)
	{
		if(percent<=0)
			return 2.0f;
		else if((percent>0)&&(percent<=20))
		    return 2.4f;
		else if((percent>20)&&(percent<=50))
		    return 2.8f;
		else if((percent>50)&&(percent<=80))
		    return 3.4f;
		else
		    return 4.0f;
	}
}
