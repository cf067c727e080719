/*
 * A stateless singleton of bitmap helpers: creation, scaling, rotation, decoding from files,
 * assets and resources, and path, storage and size utilities. Decoders can refill a caller's
 * mutable bitmap through inBitmap, and decode again without it when the platform rejects the
 * reuse. The sampled photo path reads the bounds first, picks a power-of-two sample size and
 * decodes. It then scales down once more when an exact fit or a cap on the longer side asks for
 * it. The recycling scale overload frees its input once a new bitmap exists, so callers must keep
 * only the returned one.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bitmap creation and decoding for the editor. Every call returns null instead of failing when
 * memory runs out, so callers can fall back to a smaller size.
 */
public final class BitmapPool {
    private static final BitmapPool INSTANCE = new BitmapPool();

    public static BitmapPool getInstance() {
        return INSTANCE;
    }

    private BitmapPool() {
    }

    // ---- creation ----

    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        // Zero or negative sizes return null instead of letting createBitmap throw.
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            return Bitmap.createBitmap(width, height, config == null ? Bitmap.Config.ARGB_8888 : config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    public Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    public Bitmap get(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    // ---- transforms ----

    public Bitmap scaleBitmap(Bitmap src, float sx, float sy) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        // Each side is rounded and held at 1 pixel or more: a 100x3 bitmap at 0.1 becomes 10x1,
        // since 0.3 rounds to 0.
        int w = Math.max(1, Math.round(src.getWidth() * sx));
        int h = Math.max(1, Math.round(src.getHeight() * sy));
        try {
            // createScaledBitmap hands back the source itself when the size is unchanged, which is
            // why the recycling overload below compares the result with the source.
            return Bitmap.createScaledBitmap(src, w, h, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap scaleBitmap(Bitmap src, float scale) {
        return scaleBitmap(src, scale, scale);
    }

    /** Scales the bitmap; with recycle set the source is recycled when a new bitmap was made. */
    public Bitmap scaleBitmap(Bitmap src, float scale, boolean recycle) {
        Bitmap out = scaleBitmap(src, scale, scale);
        // Recycles only when a distinct bitmap came back; when scaling fails with null, the source
        // stays usable for another attempt.
        if (recycle && out != null && out != src) {
            src.recycle();
        }
        return out;
    }

    public Bitmap scale(Bitmap src, float sx, float sy) {
        return scaleBitmap(src, sx, sy);
    }

    public Bitmap scale(Bitmap src, float scale) {
        return scaleBitmap(src, scale, scale);
    }

    public Bitmap zoomBitmap(Bitmap src, float scale) {
        return scaleBitmap(src, scale, scale);
    }

    public Bitmap rotateBitmap(Bitmap src, int degrees) {
        // Multiples of 360, including 0 and negatives such as -360, return the source unchanged.
        // Running out of memory also returns the source unrotated, so callers cannot tell the two
        // cases apart.
        if (src == null || degrees % 360 == 0) {
            return src;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        try {
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            return src;
        }
    }

    // ---- decoding ----

    private static void reuse(BitmapFactory.Options options, Bitmap reuse) {
        // Only a live, mutable bitmap can be reused; inMutable is set as well so that the decoded
        // result stays mutable.
        if (options != null && reuse != null && !reuse.isRecycled() && reuse.isMutable()) {
            options.inMutable = true;
            options.inBitmap = reuse;
        }
    }

    /** Decodes a file; a reusable bitmap of a matching size is filled instead of a new one. */
    public Bitmap decodeFile(Context context, String path, BitmapFactory.Options options, Bitmap reuseBitmap) {
        if (path == null) {
            return null;
        }
        // Without options there is nothing to reuse into, and the decode runs with the defaults.
        reuse(options, reuseBitmap);
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (IllegalArgumentException e) {
            if (options != null) {
                options.inBitmap = null;
            }
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap decodeBitmap(Context context, String path, BitmapFactory.Options options, Bitmap reuseBitmap) {
        return decodeFile(context, path, options, reuseBitmap);
    }

    /** Decodes an asset; a path under file:///android_asset/ or a plain asset name. */
    public Bitmap decodeAssetBitmap(Context context, String path, BitmapFactory.Options options, Bitmap reuseBitmap) {
        if (path == null) {
            return null;
        }
        String name = path.startsWith("file:///android_asset/") ? path.substring("file:///android_asset/".length()) : path;
        // A path that is absolute after the prefix is removed is read from disk instead, so this
        // method also serves plain files.
        if (new File(name).isAbsolute()) {
            return decodeFile(context, name, options, reuseBitmap);
        }
        reuse(options, reuseBitmap);
        // Each attempt opens a fresh stream because the first one was partly consumed;
        // try-with-resources closes both.
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IllegalArgumentException e) {
            if (options != null) {
                options.inBitmap = null;
            }
            try (InputStream in = context.getAssets().open(name)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException | OutOfMemoryError e2) {
                return null;
            }
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap decode(Context context, String path, BitmapFactory.Options options, Bitmap reuseBitmap) {
        return decodeAssetBitmap(context, path, options, reuseBitmap);
    }

    public Bitmap decodeResource(Context context, int resId, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public Bitmap decodeResourceReusing(Context context, int resId, BitmapFactory.Options options, Bitmap reuseBitmap) {
        reuse(options, reuseBitmap);
        // decodeResource catches only OutOfMemoryError, so a rejected inBitmap surfaces here and
        // the decode runs again without it.
        try {
            return decodeResource(context, resId, options);
        } catch (IllegalArgumentException e) {
            if (options != null) {
                options.inBitmap = null;
            }
            return decodeResource(context, resId, options);
        }
    }

    /** Decodes a drawable resource scaled to the given width, keeping its aspect ratio. */
    public Bitmap decodeResourceToWidth(Context context, int resId, int width, Bitmap reuseBitmap) {
        Bitmap bmp = decodeResource(context, resId, null);
        // The decoded bitmap is returned as is when decoding failed, when it already has the
        // width, or when no positive width was asked for.
        if (bmp == null || bmp.getWidth() == width || width <= 0) {
            return bmp;
        }
        // Example: a resource 300 pixels wide with width 150 gives scale 0.5, and the full-size
        // decode is recycled.
        return scaleBitmap(bmp, (float) width / bmp.getWidth(), true);
    }

    /** Power-of-two sample size so that the decoded image is not smaller than the target. */
    static int sampleSize(int srcW, int srcH, int reqW, int reqH) {
        int sample = 1;
        if (reqW <= 0 || reqH <= 0) {
            return sample;
        }
        // Doubles while both halved sides still reach the target. For 4000x3000 with a target of
        // 1000x700, it passes at 2 and at 4 (1000x750) and stops at 8 (500 < 1000), giving 4.
        while (srcW / (sample * 2) >= reqW && srcH / (sample * 2) >= reqH) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes a photo file sampled down to about height x width. maxSide, when positive, caps the
     * longer side; with exact set the result is scaled to fit inside the target.
     */
    public Bitmap decodeBitmap(String path, int height, int width, int maxSide, boolean exact) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header; a missing or undecodable file leaves the sizes non-positive, and
        // the method returns null.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Note the order: sampleSize takes width before height, while this method's own parameters
        // list height first.
        op.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(path, op);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (bmp == null) {
            return null;
        }
        float scale = 1f;
        // Fits inside the target: a 1000x750 sample with a target of 800x600 gives min(0.8, 0.8) =
        // 0.8.
        if (exact && width > 0 && height > 0) {
            scale = Math.min((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
        }
        if (maxSide > 0) {
            // The cap can only shrink the scale further: a 1000x750 sample with maxSide 500 gets
            // 0.5.
            scale = Math.min(scale, (float) maxSide / Math.max(bmp.getWidth(), bmp.getHeight()));
        }
        // Never enlarges. When a smaller copy is made the sampled bitmap is recycled, and when
        // scaling runs out of memory the result is null.
        return scale < 1f ? scaleBitmap(bmp, scale, true) : bmp;
    }

    /** Loads a drawable resource with its longer side scaled to edge pixels. */
    public Bitmap loadAssetBitmap(Context context, int resId, float edge) {
        Bitmap bmp = decodeResource(context, resId, null);
        return fitLongSide(bmp, edge);
    }

    public Bitmap loadBitmap(Context context, int resId, float edge) {
        return loadAssetBitmap(context, resId, edge);
    }

    /** Loads a photo file sampled to fit width x height. */
    public Bitmap loadBitmap(String path, int width, int height) {
        // Width and height swap places here to match the height-first parameters of decodeBitmap.
        return decodeBitmap(path, height, width, -1, true);
    }

    /** Loads an image file with its longer side scaled to edge pixels. */
    public Bitmap loadFileBitmap(String path, float edge) {
        int e = Math.round(edge);
        // Samples against an edge-by-edge box, then scales the longer side to edge: 4000x3000 at
        // edge 500 samples by 4 to 1000x750, then scales by 0.5 to 500x375.
        return fitLongSide(decodeBitmap(path, e, e, -1, false), edge);
    }

    private Bitmap fitLongSide(Bitmap bmp, float edge) {
        if (bmp == null || edge <= 0) {
            return bmp;
        }
        // Unlike decodeBitmap, this can enlarge: a longer side of 200 pixels with edge 400 gives
        // scale 2.
        float scale = edge / Math.max(bmp.getWidth(), bmp.getHeight());
        return scale == 1f ? bmp : scaleBitmap(bmp, scale, true);
    }

    /** Whether a background image file is still available at the path. */
    /** Whether the collage needs the GL views: any photo with an attachment (video or GIF), as LayoutViewFactory decides per cell. */
    public static boolean needsGlView(EditImage[] images) {
        // A null array or null entries count as no attachment.
        if (images != null) {
            for (EditImage image : images) {
                if (image != null && image.hasAttachment()) return true;
            }
        }
        return false;
    }

    /**
     * The start shapes of a free collage: the app's own layout generator cuts the canvas into cells
     * pieces, and each of the first count pieces gives one photo its centre (shapeX/shapeY) and
     * size (maxEdge, its longer side) as fractions of the canvas, unrotated.
     */
    public List<GridShape> getGridParams(Context context, int cells, int count) {
        // Region values are treated as percentages of the canvas, hence the division by 100, and
        // at least one cell is always requested.
        List<GridShape> regions = new CollageLayoutGenerator(Math.max(cells, 1)).splitRegions(0);
        List<GridShape> shapes = new ArrayList<>();
        // Stops at count or at the number of regions produced, whichever is smaller, so the list
        // can be shorter than count.
        for (int i = 0; i < count && i < regions.size(); i++) {
            GridShape region = regions.get(i);
            GridShape shape = new GridShape();
            // Example: a region at 0,0 sized 50 by 100 gives a centre of (0.25, 0.5) and a maxEdge
            // of 1.0.
            shape.shapeX = (region.shapeX + region.shapeWidth / 2f) / 100f;
            shape.shapeY = (region.shapeY + region.shapeHeight / 2f) / 100f;
            shape.maxEdge = Math.max(region.shapeWidth, region.shapeHeight) / 100f;
            shape.rotation = 0;
            shapes.add(shape);
        }
        return shapes;
    }

    /** Whether a photo file is at the path (a null path or a folder is not). */
    public static boolean checkPath(String path) {
        return path != null && new File(path).isFile();
    }

    public boolean isCached(String path) {
        // Answers from the file system alone with the same test as checkPath; BitmapCache is not
        // consulted.
        return path != null && new File(path).isFile();
    }

    // ---- helpers ----

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Whether the external files storage has at least the given megabytes free. */
    public static boolean hasFreeSpace(Activity activity, int megabytes) {
        File dir = activity.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is measured instead.
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        StatFs stat = new StatFs(dir.getPath());
        // The long arithmetic keeps large requests from overflowing an int: 4096 MB is 4294967296
        // bytes.
        return stat.getAvailableBytes() >= megabytes * 1024L * 1024L;
    }

    /** Size for display: bytes up to 1 KB, then KB, MB or GB with one decimal. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double v = bytes / 1024.0;
        int i = 0;
        // Stops at GB, so larger sizes stay in GB: 2 TB prints as 2048.0 GB, while 1536 bytes
        // prints as 1.5 KB.
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language.
        return String.format(Locale.US, "%.1f %s", v, units[i]);
    }

    private static final String[] VIDEO_EXT = {".mp4", ".3gp", ".mov", ".mkv", ".webm", ".avi", ".m4v"};

    public static boolean isVideoPath(String path) {
        if (path == null) {
            return false;
        }
        // A case-insensitive suffix test on the name only; the file's contents are never read.
        String p = path.toLowerCase(Locale.US);
        for (String ext : VIDEO_EXT) {
            if (p.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideo(String path) {
        return isVideoPath(path);
    }
}
