/*
 * Reads and writes the EXIF orientation tag of images and turns it into a rotation in degrees.
 * rotateBitmap asks getRotationFromPath for the angle of a file and, when it is positive, redraws
 * the bitmap through a rotation Matrix. getOrientationFromUri reads the raw tag from a content Uri
 * stream, and writeOrientation stores a raw value back into a JPEG file. The two readers fall back
 * to 0 on exceptions instead of throwing, reporting some through CrashlyticsUtils.
 */
package com.bravonex.baselib.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.bravonex.baselib.util.CrashlyticsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {


    /**
     * Returns null for a missing or recycled bitmap; otherwise returns the input itself when the
     * angle is 0, and a newly created rotated bitmap for 90, 180 or 270, e.g. a 400x300 bitmap
     * tagged ROTATE_90 comes back 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String imagePath) {
        try {
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }

            int rotateDegree = 0;
            // An empty path skips the EXIF read, so the bitmap comes back unrotated.
            if (imagePath.length() > 0) {
                rotateDegree = getRotationFromPath(imagePath);
            }

            if (rotateDegree > 0) {
                // 旋转图片 动作
                Matrix matrix = new Matrix();
                matrix.setRotate(rotateDegree);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, false);
            }
        } catch (VerifyError e) {
            // A VerifyError raised while rotating is only printed, and the bitmap as it stood is
            // returned.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A missing tag defaults to ORIENTATION_NORMAL and, like the mirrored and transposed values,
     * gives 0, as does any failure to open or parse the file.
     */
    public static int getRotationFromPath(String imagePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);

            int imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            switch (imageOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
        }
        return rotate;
    }

    /**
     * @return the raw EXIF orientation value, or 0 if it cannot be read
     */
    public static int getOrientationFromUri(Context context, Uri uri) {
        // Declared outside the try so the finally block can close it on every path, including the
        // early return.
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(stream);
            // Returns the raw tag value, not degrees, and 1 when the tag is absent; callers must
            // map it themselves.
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (RuntimeException e) {
            // Only runtime failures are reported; a missing file or a read error falls through
            // silently to the 0 below.
            CrashlyticsUtils.logException(new Throwable("A problem happened when requriring EXIF for image-rotation: " + e.getMessage()));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        // 0 is ORIENTATION_UNDEFINED, so a failed read differs from an untagged image, which gives
        // 1.
        return 0;
    }

    /**
     * Stores the value as a decimal string and rewrites the file with saveAttributes; an
     * IOException is swallowed, so the caller gets no sign of failure.
     */
    public static void writeOrientation(File jpgFile, int orientation) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(jpgFile.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(orientation));
            exif.saveAttributes();
        } catch (IOException e) {
        }
    }
}
