package com.bravonex.app.videogrid;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.points.util.CountdownUtils;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.cloudlib.sns.SnsUtils;

/**
 * Utility methods for the Video Grid feature.
 */
public class VideoGridUtils {

    /**
     * Persist user's resolution choice for video grid export.
     */
    public static void setGridPosition(int position) {
        AppPreferences.getInstance().setSaveResolutionVideoGrid(position);
    }

    /**
     * Read user's last selected resolution for video grid export.
     */
    public static int getGridPosition() {
        return AppPreferences.getInstance().getSaveResolutionVideoGrid();
    }

    /**
     * Convert a duration (in ms) to seconds against the duration limit.
     * If duration exceeds the limit, returns the limit in seconds.
     * If duration is within 500ms below the limit, rounds to the nearest whole second.
     * Otherwise adds 500ms before converting to seconds.
     */
    public static float roundDurationToLimit(float durationMs) {
        // Worked values with the 30 000 ms limit: 40 000 gives 30.0, 29 700 gives round(29.7) =
        // 30.0, and 12 000 gives 12.5.
        float maxMs = getMaxDurationMs();
        if (durationMs > maxMs) {
            // Exceeds limit — clamp to max
            return maxMs / 1000f;
        } else if (durationMs > maxMs - 500 && durationMs <= maxMs) {
            // Just under the limit (within 500ms) — round to the nearest whole second
            return Math.round(durationMs / 1000f);
        } else {
            // Adding 500 ms here always raises the value by half a second; it does not round it.
            return (durationMs + 500) / 1000f;
        }
    }

    /**
     * Returns the maximum duration among all video items in grid (seconds),
     * passed through roundDurationToLimit.
     */
    public static float getMaxVideoDuration() {
        float maxVideoTime = 0;
        EditImage[] images = ImageContainer.getInstance().getImages();
        // With no video items the maximum stays 0, and roundDurationToLimit turns that into 0.5
        // seconds.
        if (images != null && images.length > 0) {
            for (EditImage img : images) {
                if(img.hasAttachment()) {
                    // the trimmed length is compared as milliseconds, matching the ms input of
                    // roundDurationToLimit.
                    if ((img.attachment.trimEnd - img.attachment.trimStart) > maxVideoTime) {
                        maxVideoTime = (img.attachment.trimEnd - img.attachment.trimStart);
                    }
                }
            }
        }
        // Convert the longest video duration against the limit (ms -> s)
        maxVideoTime = roundDurationToLimit(maxVideoTime);
        return maxVideoTime;
    }

    /**
     * Get total play time of all videos in seconds.
     */
    public static float getTotalVideoDuration() {
        float totalTime = 0;
        EditImage[] images = ImageContainer.getInstance().getImages();
        if (images != null && images.length > 0) {
            for (EditImage image : images) {
                if (image.hasAttachment()) {
                    totalTime += (image.attachment.trimEnd - image.attachment.trimStart);
                }
            }
        }
        // Unlike getMaxVideoDuration, the total is neither clamped to the limit nor offset, only
        // divided from ms to seconds.
        return totalTime / 1000f;
    }

    /**
     * Count how many items have video content.
     */
    public static int getVideoCount() {
        int count = 0;
        EditImage[] images = ImageContainer.getInstance().getImages();
        if (images != null && images.length > 0) {
            for (EditImage image : images) {
                if (image.hasAttachment()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Check if any item has video content.
     */
    public static boolean hasAnyVideo() {
        EditImage[] images = ImageContainer.getInstance().getImages();
        if (images != null) {
            for (EditImage image : images) {

                // Only this check skips null entries; the other loops here call hasAttachment on
                // every element.
                if (image != null && image.hasAttachment()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Extract the first frame bitmap from a video item.
     * Returns null if the frame cannot be read.
     */
    public static Bitmap extractFirstFrame(EditImage item) {
        Bitmap bitmap = null;
        // The retriever is always released, and any failure, including a missing attachment
        // path, returns null.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(item.path);
            // Time 0 asks for the frame at the very start of the video.
            bitmap = mmr.getFrameAtTime(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * True when AppConfig.videoGridMode is 0 and the grid holds exactly one item, which is a video.
     */
    public static boolean isSingleVideoOnly() {
        // Requires all three: videoGridMode 0, exactly one item, and that item carrying an
        // attachment.
        return AppConfig.videoGridMode == 0 && isSingleImage()
                && getVideoCount() == 1;
    }

    public static boolean isSingleImage() {
        EditImage[] images = ImageContainer.getInstance().getImages();
        return images != null
                && images.length == 1;
    }

    /**
     * Total length limit for video grid feature.
     * - Premium → 3 min (180 000 ms)
     * - Free with an extended time purchase that has not expired → 3 min
     * - Free otherwise → 30 s (30 000 ms)
     */
    public static long getMaxDurationMs() {
        if (IabUtils.isPremiumUser())
            return 180000;

        // The extended limit is looked up by the last login time, so a value of 0 or less (no
        // login recorded) always gives the free 30 s limit.
        long lastLogin = SnsUtils.getLastLoginTime();
        return (lastLogin > 0 && AppPreferences.getInstance().getVideoGridTimeExtendedPurchasedTime(lastLogin) > 0
                && !CountdownUtils.isExpired()) ? 180000 : 30000;
    }

    /**
     * User is a premium user.
     */
    public static boolean isPremium() {
        return IabUtils.isPremiumUser();
    }

    /**
     * Device reports more than 3072 MB of memory.
     */
    public static boolean hasHighMemory() {
        // Dividing by 1048576 (1024 × 1024) converts the returned figure to MB before comparing it
        // with 3 × 1024 = 3072.
        long totalMemory = com.facebook.device.yearclass.DeviceInfo.getTotalMemory(TheApplication.getAppContext())/1048576;
        return totalMemory > 3 * 1024;
    }
}
