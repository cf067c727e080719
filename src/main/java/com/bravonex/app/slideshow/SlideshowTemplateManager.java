package com.bravonex.app.slideshow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.bravonex.app.R;
import com.bravonex.app.release.ActivityCleaner;
import com.bravonex.app.release.BitmapPool;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.slideshow.core.BackgroundConfig;
import com.bravonex.app.slideshow.core.SlideshowItem;
import com.bravonex.app.slideshow.core.TemplateConfig;
import com.bravonex.app.video.FileCipherUtil;
import com.bravonex.app.video.onlinemusic.Track;
import com.bravonex.baselib.image.ThumbnailLoader;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.videolib.model.MvType;
import com.bravonex.videolib.core.FeatureGate;
import com.bravonex.videolib.core.MvTypeUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Manages slideshow templates: loads template configs from assets or disk,
 * builds the template list, and provides bitmap and cleanup helpers.
 */
public class SlideshowTemplateManager {
    // Lazily loaded; null until ensureLoaded() runs.
    private static ArrayList<SlideshowItem> templates;

    // Built-in template table: { id, titleRes, thumbRes, type }.
    private final static Object[][] templateTable = {
        {
            0,
            R.string.mv_none,
            R.drawable.img_basic,
            MvType.OFF
        },
        {
            3,
            R.string.mv_xmas,
            R.drawable.mv_thumbnail_xmas,
            MvType.TEMPLATE
        },
        {
            7,
            R.string.mv_2021,
            R.drawable.mv_thumbnail_2021,
            MvType.TEMPLATE
        },
        {
            4,
            R.string.mv_holiday,
            R.drawable.mv_thumbnail_holidays,
            MvType.TEMPLATE
        },
        {
            5,
            R.string.mv_sale,
            R.drawable.mv_thumbnail_sale,
            MvType.TEMPLATE
        },
        {
            6,
            R.string.mv_newyear,
            R.drawable.mv_thumbnail_new_year,
            MvType.TEMPLATE
        }
    };

    /** Ensures templates are loaded (lazy initialization). */
    public static void ensureLoaded(Context context) {
        // The check and assignment are unsynchronized, so two threads calling this at once may
        // each build a list; the later assignment wins.
        if (templates == null) {
            templates = loadTemplates(context);
        }
    }

    /** Releases all cached template data. */
    public static void releaseTemplates() {
        // Clearing before nulling also empties the list for any caller still holding the reference
        // returned by getTemplates.
        if (templates != null) {
            templates.clear();
            templates = null;
        }
        // Deletes the base directory, which also holds the background overlay files whose paths
        // loadTemplateConfig points into.
        clearCacheAsync();
    }

    /** Get the list of available slideshow templates (lazy-loaded). */
    public static ArrayList<SlideshowItem> getTemplates(Context context) {
        // Returns the shared list itself, so callers that modify it change what every later caller
        // sees.
        ensureLoaded(context);
        return templates;
    }

    // Builds the template list from the built-in template table.
    // Non-template entries are marked completed when the feature gate is ready and enabled.
    private static ArrayList<SlideshowItem> loadTemplates(Context context) {
        ArrayList<SlideshowItem> list = new ArrayList<>();
        Object[][] tempArray = templateTable;

        // Preparing first lets the enabled check below see a ready gate on the first load; if
        // preparing fails, featureEnabled stays false.
        if (!FeatureGate.isReady(context)) {
            // Lazy-init FeatureGate if not yet prepared
            FeatureGate.prepare(context);
        }
        boolean featureEnabled = FeatureGate.isReady(context) && FeatureGate.isEnabled(context);

        for (int i = 0; i < tempArray.length; i++) {
            // Casts depend on each table row keeping the order id, titleRes, thumbRes, type;
            // reordering the columns throws ClassCastException here.
            int id = (int) tempArray[i][0];
            int titleRes = (int) tempArray[i][1];
            int thumbRes = (int) tempArray[i][2];
            MvType type = (MvType) tempArray[i][3];
            // Relative asset path, e.g. id 3 gives "slideshowtemplate/3/"; template.json and the
            // background texture are resolved against it.
            String folder = "slideshowtemplate" + File.separator + id + File.separator;

            SlideshowItem item = new SlideshowItem();
            item.setId(id);
            item.setTitleRes(titleRes);
            item.setThumbRes(thumbRes);
            item.setFolder(folder);
            item.setType(type);
            item.setFromAssets(true);

            if (type == MvType.TEMPLATE) {
                loadTemplateConfig(context, item);
            } else if (MvTypeUtils.isAvailableFor(type)) {
                if (featureEnabled) {
                    item.setStatus(SlideshowItem.ItemStatus.COMPLETED);
                }
            }

            list.add(item);
        }
        return list;
    }

    // Loads template.json (assets or disk), parses TemplateConfig, and
    // rewrites background texture/overlay paths to local file locations.
    private static void loadTemplateConfig(Context context, SlideshowItem item) {
        String json = null;
        String path = item.getFolder() + "template.json";
        InputStream is = null;
        try {
            if (item.isFromAssets()) {
                is = context.getAssets().open(path);
            } else {
                File file = new File(path);
                is = new FileInputStream(file);
            }
            json = StoragePaths.readString(is, "utf-8");
        } catch (Exception e) {
            AppLog.error("Failed to parse config: " + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty or missing file skips parsing entirely rather than failing.
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            TemplateConfig config = null;
            try {
                config = gson.fromJson(json, TemplateConfig.class);
            } catch (Exception e) {
                AppLog.error("Exception e :" + e);
            }
            // A parse failure also leaves config null, so the item is added without config and is
            // never marked completed here.
            if (config != null) {
                // Fix background paths
                BackgroundConfig bgConf = config.getBackground();
                if (bgConf != null) {
                    ensureDirectory(StoragePaths.getBaseDir());
                    // The texture stays inside the template folder, so it is read from wherever
                    // the template came from.
                    bgConf.setTexturePath(item.getFolder() + bgConf.getName());
                    // Overlay name is prefixed with the template id, e.g. id 4 and name "bg.png"
                    // give "4_bg.png", so templates sharing a background name don't overwrite each
                    // other.
                    bgConf.setOverlayPath(StoragePaths.getBaseDir() + item.getId() + "_" + bgConf.getName());
                }
                // Fix music path and check download status
                Track music = config.getMusic();
                if (music != null) {
                    String musicName = music.mp3_url;
                    String musicArtist = music.artist_name;
                    // Music without a URL or artist is treated as needing no download, so the item
                    // counts as completed.
                    if (!TextUtils.isEmpty(musicName) && !TextUtils.isEmpty(musicArtist)) {
                        String datetime = StoragePaths.getPhotoEditorAppMusicPath() + File.separator;
                        ensureDirectory(datetime);
                        music.setDiskPath(datetime + buildMusicFileName(music));

                        // Only a file whose MD5 matches the config marks the template ready;
                        // otherwise the status stays NONE so the music is fetched.
                        if (isMusicDownloaded(music)) {
                            item.setStatus(SlideshowItem.ItemStatus.COMPLETED);
                        }
                    } else {
                        item.setStatus(SlideshowItem.ItemStatus.COMPLETED);
                    }
                } else {
                    item.setStatus(SlideshowItem.ItemStatus.COMPLETED);
                }

                item.setConfig(config);
            }
        }
    }

    // Builds the cached music file name: "<title>_<url basename>".
    private static String buildMusicFileName(Track music) {
        // Example: title "Jingle Bells" and URL ".../song.mp3?x=1" give "Jingle_Bells_song.mp3"; a
        // null title throws in sanitizeFileName.
        return sanitizeFileName(music.track_title) + "_" + fileNameFromUrl(music.mp3_url);
    }

    // Replaces characters unsafe for file names; truncates to 50 chars.
    private static String sanitizeFileName(String fileName) {
        // Null input throws NullPointerException; other characters, such as '/', pass through
        // unchanged.
        fileName = fileName.replace('-', '_')
                .replace(' ', '_')
                .replace('.', '_')
                .replace(':', '_')
                .replace('&', '_')
                .replace('(', '_')
                .replace(')', '_')
                .replace('\'', '_')
                .replace(',', '_');

        if (fileName.length() > 50) {
            fileName = fileName.substring(0, 50);
        }

        return fileName;
    }

    /**
     * Returns the text after the last '/', dropping a query string that follows it; with no '/',
     * start is -1 and the whole string (minus query) is used.
     */
    private static String fileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.lastIndexOf("?");
        int start = url.lastIndexOf("/");
        // A '?' before the last '/' belongs to the path, not a query, so it is kept.
        if (end != -1 && end > start) {
            return url.substring(start + 1, end);
        } else {
            return url.substring(start + 1);
        }
    }

    /**
     * The mkdirs result is ignored; a failed create only shows up later when files are written.
     */
    private static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
    }

    /**
     * Returns null if the asset cannot be opened or decoded; the stream is not closed when
     * decoding throws.
     */
    public static Bitmap loadAssetBitmap(String filename) {
        Context context = TheApplication.getApplication().getBaseContext();
        InputStream paragraph = null;
        Bitmap bitmap = null;

        try {
            paragraph = context.getAssets().open(filename);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(paragraph, null, options);
            paragraph.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Render a thumbnail for the given EditImage component.
     * @param comp    the image to render
     * @param size    the square size in px
     * @param isVideo whether to return the loaded thumbnail directly
     * @return a square bitmap, or null on failure
     */
    public static Bitmap renderThumbnail(EditImage comp, int size, boolean isVideo) {
        if (comp == null) {
            return null;
        }
        // Video thumbnails skip the square canvas and keep the loader's own dimensions.
        if (isVideo) {
            return ThumbnailLoader.loadThumbnail(comp.getDisplayPath(), size, size, false, isVideo);
        }
        Bitmap cover;
        try {
            // The square bitmap comes from the pool; the return paths below leave it unused and
            // not handed back.
            cover = BitmapPool.getInstance().obtain(size, size, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            return null;
        }

        if (cover == null) {
            return null;
        }

        Canvas canvas = new Canvas(cover);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // Load a thumbnail bounded by the square size
        Bitmap tmp = ThumbnailLoader.loadThumbnail(comp.getDisplayPath(), size, size, false, isVideo);
        if (tmp == null) {
            return null;
        }

        // Determine scale factor to fit the longer side into the square
        final int maxSize = tmp.getWidth() > tmp.getHeight() ? tmp.getWidth() : tmp.getHeight();
        final float fs = (float) size / (float) maxSize;
        final Matrix m = new Matrix();
        final float cPt = size / 2.0f;
        // Translating first centers the bitmap, then scaling about the center keeps it centered
        // while shrinking or growing.
        m.postTranslate(cPt - tmp.getWidth() / 2.0f, cPt - tmp.getHeight() / 2.0f);
        m.postScale(fs, fs, cPt, cPt);

        // Fill background with transparent white then draw the scaled bitmap
        canvas.drawARGB(0, 255, 255, 255);
        canvas.drawBitmap(tmp, m, new Paint());
        // The temporary thumbnail is recycled right after drawing, so it must not be cached or
        // reused by the loader.
        tmp.recycle();

        return cover;
    }

    /** Write a bitmap as JPEG to path/filename. */
    public static void saveBitmap(Bitmap bmp, String filename, String path) {
        if (bmp == null) {
            return;
        }

        // Always uses '/' as separator; a trailing slash in path yields a double slash, which File
        // tolerates.
        String filepath = path + "/" + filename;
        File sampleDir = new File(path);
        // Create directory if it doesn't exist
        if (!sampleDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            if (!sampleDir.mkdirs()) {
                // Gives up silently when the directory cannot be created.
                return;
            }
        }

        File file = new File(filepath);
        // Delete existing file
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        try {
            //noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        OutputStream fos;
        try {
            fos = new FileOutputStream(file);
            // Quality 100 is maximum JPEG quality; the stream is not closed if compress or flush
            // throws.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Clear cached slideshow template files asynchronously. */
    public static void clearCacheAsync() {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                // Runs on the io scheduler with no error handler, so a failure here goes to
                // RxJava's global error handler.
                StoragePaths.deleteFile(new File(StoragePaths.getBaseDir()));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Parse an MvType from its name.
     */
    public static MvType parseResourceType(String sourceType) {
        // Throws IllegalArgumentException for unknown names and NullPointerException for null.
        return MvType.valueOf(sourceType);
    }

    /**
     * Count visible (non-cover) images in the given EditImage array.
     * @param clips array to inspect
     * @return number of images excluding cover placeholders
     */
    public static int countVisible(EditImage[] clips) {
        // Starts from the total and subtracts covers; a null array or element throws.
        int count = clips.length;
        for ( int i = 0; i < clips.length; ++i ) {
            if (clips[i].isCover()) {
                -- count;
            }
        }
        return count;
    }

    /**
     * Return a copy of the given array with the element inserted at head or tail.
     * @param clipArray original EditImage array
     * @param cover     element to insert
     * @param front     whether to insert at the front (true) or end (false)
     * @return new array with the element inserted
     */
    public static EditImage[] insertClip(EditImage[] clipArray, EditImage cover, boolean front) {
        // Arrays.asList is copied into an ArrayList because the fixed-size view does not support
        // add.
        ArrayList<EditImage> imgList = new ArrayList<>(Arrays.asList(clipArray));
        if (front) {
            imgList.add(0, cover);
        } else {
            imgList.add(cover);
        }
        return imgList.toArray(new EditImage[imgList.size()]);
    }

    /**
     * Run ActivityCleaner on the activity in the background, unless it is null or finishing.
     * @param act activity used
     */
    public static void cleanupActivity(final Activity act) {
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                // Checked on the background thread, so the activity may start finishing right
                // after this check.
                if ( act != null && ! act.isFinishing() ) {
                    ActivityCleaner.cleanup(act);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .subscribe();
    }

    // Determines whether the preset Track Music has been downloaded.
    private static boolean isMusicDownloaded(Track track) {
        if (track == null) {
            return false;
        }
        String path = track.getDiskPath();
        File file = new File(path);
        // Computed even when the file is absent; the exists check below decides the result.
        String md5 = FileCipherUtil.computeMd5(path);

        // The comparison ignores case, so upper- or lower-case hex in the config both match.
        return file.exists() && md5 != null && md5.equalsIgnoreCase(track.file_md5);
    }
}
