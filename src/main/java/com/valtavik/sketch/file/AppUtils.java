package com.valtavik.sketch.file;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.bravonex.baselib.support.ShareSessionState;
import com.valtavik.imagefilter.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppUtils {
    /**
     * Shared by clearTempDir, saveTempImage and loadTempImage, so changing it moves all three to
     * the same new directory.
     */
    public static String tempDirName = ".temp";
	
    public static void clearTempDir(Context context, String file){
        if (!isStorageMounted(context)){
            return;
        }
        
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file + "/" + tempDirName;
        
        File f = new File(path);
        
        if (!f.exists()){
            return;
        }
        
        // Only entries directly inside the temp directory are deleted. The directory itself stays,
        // and a subdirectory that still has contents cannot be removed this way.
        File[] fileArrs = f.listFiles();
        
        if (fileArrs != null){
            for (int i = 0; i < fileArrs.length; ++i){
                fileArrs[i].delete();
            }
        }        
    }
    
	public static boolean isStorageMounted(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean fileExists(String path)
	{
	    File file = new File(path);
        if (!file.exists()) 
        {            
            return false;
        }
        else
        {
            return true;
        }
	}

	/**
	 * Returns null when external storage is not mounted. Otherwise it returns a newly created
	 * empty file, replacing any existing file of that name.
	 */
	public static File createFile(Context context, String path, String name) throws IOException {
		if (!isStorageMounted(context)){
			return null;
		}
		
		File outFile = null;
		File dir = new File(path);
		
		
		if (!dir.exists()) 
		{
		    if (!dir.mkdirs()) 
		    {
		        // The failure is reported as message code 4354, with the directory path carried as
		        // the cause so that callers can log it.
		        IOException exception = new IOException(String.valueOf(4354));
                Throwable cause = new Throwable(path);
                exception.initCause(cause);
                throw exception;
				
	        }
		}
		
		outFile = new File(path, name);
		if (outFile.exists()){
			outFile.delete();
		}
		
		try{
			outFile.createNewFile();
			
			// Because this check sits inside the try, its exception is caught below and rethrown
			// with code 4354. Callers therefore only ever see 4354 from this method.
			if (!outFile.isFile() || !outFile.canWrite()){
			    IOException exception = new IOException(String.valueOf(4353));
	            Throwable cause = new Throwable(outFile.getAbsolutePath());
	            exception.initCause(cause);
	            throw exception;

			}
		} catch (IOException e) {
		    IOException exception = new IOException(String.valueOf(4354));
            Throwable cause = new Throwable(path);
            exception.initCause(cause);
            throw exception;

		}
		
		return outFile;
	}
	
	public static boolean saveBitmapToFile(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String path, String fileName) throws IOException {

		long start = System.currentTimeMillis();
		
		String filePath = "";
		FileOutputStream fos = null;
		File file = null;
		boolean saved = false;
		
		try {	
			// An IOException from createFile lands in the IOException catch below while filePath
			// is still "", so the rethrown cause carries an empty path.
			file = createFile(context, path, fileName);
			if (file == null){
				return false;
			}
				
			filePath = file.getAbsolutePath();
			
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 only matters for lossy formats such as
			// JPEG.
			bitmap.compress(format, 100, fos);
			fos.flush();		
			fos.close();
			saved = true;
		} catch (FileNotFoundException e){
			e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
            IOException exception = new IOException(String.valueOf(4354));
            Throwable cause = new Throwable(filePath);
            exception.initCause(cause);
            throw exception;
		}  catch (NullPointerException e){
			e.printStackTrace();
		} finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
			
		long end = System.currentTimeMillis();
		Log.d("AppUtils", "save temp image " + fileName + " time=" + (end - start));
		
		return saved;
	}
    
    public static boolean saveTempImage(Context context, Bitmap bitmap, String fileName, String file) throws IOException {
        // Temp images live in the same directory that clearTempDir empties.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file + "/" + tempDirName;

        return saveBitmapToFile(context, bitmap, Bitmap.CompressFormat.PNG, path, fileName);

    }
	
    public static Bitmap loadTempImage(Context context, String fileName, String file, int size) {
		long start = System.currentTimeMillis();
    	
    	Bitmap result = null;
        
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file + "/" + tempDirName + "/" + fileName;
        
        if (!AppUtils.fileExists(path)){
            Log.d("AppUtils", "load temp image " + fileName + " time=" + (System.currentTimeMillis() - start));
            return null;
        }
        
        FileInputStream fis = null;
        try {    
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the width and height, so checking the size costs no pixel
            // memory.
            opt.inJustDecodeBounds = true;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            
            fis = new FileInputStream(path);
            BitmapFactory.decodeStream(fis, null, opt);
            fis.close();   
        
            // Example: a stored 1080x720 image has a short side of 720, so a request for size 720
            // or -1 decodes it, while a request for 1080 returns null.
            int length = Math.min(opt.outHeight, opt.outWidth);
            // only decode when the stored image has the requested short side, or any size is accepted
            if (length == size || size == -1)
            {
                fis = new FileInputStream(path);
                // The stream is reopened because the first decode consumed it. The preferred
                // RGB_565 config applies only to this full decode.
                opt.inJustDecodeBounds = false;       
                result = BitmapFactory.decodeStream(fis, null, opt);
                fis.close();
            }           
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e2) {
        	e2.printStackTrace();
        	return null;
        } finally {            
            if (fis != null) 
            {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
		long end = System.currentTimeMillis();
		Log.d("AppUtils", "load temp image " + fileName + " time=" + (end - start));
        
        return result;
    }
	
	public static String buildFilePath(Context context, String path, String file, String userID){
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + file + "/" +  path + "/" + userID;
	}
	
    public static String getRealPathFromUri(Context context, Uri contentUri) 
    {
    	if(contentUri == null){
    		return null;
    	}
    	
    	String scheme = contentUri.getScheme();
    	
    	// File URIs already carry the path. Other schemes are looked up through the content
    	// resolver's DATA column.
    	if (scheme.equals("file")){
    		return contentUri.getPath();
    	}
    	
    	    	
        try 
        {
			String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME };
			
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			if (cursor == null) 
			{
				return null;
			}
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// With an empty cursor, getString throws. The general catch below then turns this into
			// a null result.
			cursor.moveToFirst();
			String result = cursor.getString(column_index);
			
			cursor.close();
			
			return result;
		} 
        catch (IllegalArgumentException e) 
        {
        	e.printStackTrace();
        } 
        catch (Exception e) {
        	e.printStackTrace();
		}
		
		return null;

    }	

	/**
	 * Used as a cache. A stored "origin.png" whose short side equals length is reused; otherwise
	 * the photo is scaled again from photoUri and saved for next time. A failed save is only
	 * logged, and the freshly loaded bitmap is still returned.
	 */
	public static Bitmap loadOriginBitmap(Activity context, Uri photoUri, String file, int length) {
		Bitmap bitmap = loadTempImage(context, "origin.png", file, length);
		
		if (bitmap == null){
			bitmap = BitmapUtils.loadScaledBitmap(context, photoUri, length, -1, true);
			try {
				saveTempImage(context, bitmap, "origin.png", file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (bitmap != null){
		    Log.d("SketchEdit", "minSideLenght = " + length + ", width * height = " + bitmap.getWidth() + " * " + bitmap.getHeight());
		}
		
		return bitmap;
	}

    public static boolean hasEnoughSpace(int requiredMB)
    {
        // Free space can only be measured when storage is mounted. If it is not mounted, or the
        // measurement throws, the method answers true.
        String sdcard = Environment.MEDIA_MOUNTED;
        try
        {
            if (Environment.getExternalStorageState().equals(sdcard))
            {
                String path = Environment.getExternalStorageDirectory().getPath();
                StatFs stat=new StatFs(path);
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();

                // The result is whole megabytes, rounded down. Example: 10000 blocks of 4096 bytes
                // is 40960000 bytes, which gives 39, so a request for 40 returns false.
                long freeSpace = (availableBlocks * blockSize) / (1024 * 1024);

                return (requiredMB <= freeSpace);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return true;
        }

        return true;
    }
    
    public static String getSketchDirPath(String fileName) 
    {
        // Unlike the other paths here, this one is rooted at the base directory from
        // ShareSessionState rather than at external storage.
        return ShareSessionState.getBaseDirPath() + File.separator + "sketch" + File.separator + fileName;
    }

}
