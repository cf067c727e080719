/*
 * Static helpers that prepare demo material for the sky and silhouette filter groups.
 * saveDemoImage decodes a group's demo drawable and writes it as a JPEG into the external cache
 * directory. getDemoImagePath rebuilds the same "filter_demo_<groupId>.jpg" path, so the two
 * methods must keep the same naming, and saveDemoImage must run before that path is read.
 * findFilterGroup builds the sky and silhouette groups directly from FilterCatalog and searches
 * the catalog's group list for any other id.
 */
package com.bravonex.imagelib.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravonex.imagelib.R;
import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * This helper class to used for filter demo.
 *
 */
public class FilterDemoHelper {

    /**
     * Decodes the drawable resource through BitmapIo, passing size and size * size; for size 512
     * the second argument is 262144.
     */
    public static Bitmap loadDemoBitmap(Context context, int size, int resId) {
        return BitmapIo.decodeSampledResource(context.getResources(), resId, size, size * size);
    }


    /**
     * Filter ids 160 through 165 map one-to-one to the six silhouette background drawables; any
     * other id returns 0.
     */
    public static int getSilhouetteBackgroundResId(int filterId) {
        switch (filterId){
            case 160:
                return R.drawable.silhouette_bg_01;
            case 161:
                return R.drawable.silhouette_bg_02;
            case 162:
                return R.drawable.silhouette_bg_03;
            case 163:
                return R.drawable.silhouette_bg_04;
            case 164:
                return R.drawable.silhouette_bg_05;
            case 165:
                return R.drawable.silhouette_bg_06;
            default:
                return 0;
        }
    }

    /**
     * Writes nothing when the activity is null or finishing, and skips the work once the file
     * exists, so the cached JPEG is created only on the first successful call for a group.
     */
    public static void saveDemoImage(Activity activity, int groupId) {
        if (activity == null || activity.isFinishing()) return;
        File explorDir = activity.getExternalCacheDir();
        String fileName = "filter_demo_" + groupId + ".jpg";
        File file = new File(explorDir, fileName);

        int drawableResId = getDemoResId(groupId);
        if (!file.exists()) {
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            try {

                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);
                // Quality 100 is the highest JPEG quality; any exception while decoding or writing
                // is caught and ignored here.
                BitmapFactory.decodeResource(activity.getResources(), drawableResId)
                        .compress(Bitmap.CompressFormat.JPEG, 100, bos);

            } catch (Exception e) {


            } finally {
                // Closes the buffered stream first so its buffered bytes are flushed into the file
                // stream before that stream is closed.
                try {
                    if (bos != null)
                        bos.close();
                    if (fos != null)
                        fos.close();
                } catch (Exception err) {


                }
            }
        }
    }

    /**
     * Only the sky and silhouette group ids have demo drawables; other ids return 0.
     */
    private static int getDemoResId(int groupId) {
        switch (groupId) {
            case FilterGroupManager.SKY_GROUP_ID:
                return R.drawable.sky_segmentation_demo;
            case FilterGroupManager.SILHOUETTE_GROUP_ID:
                return R.drawable.silhouette_demo;
            default:
                return 0;
        }
    }

    /**
     * Builds the same file name as saveDemoImage without checking that the file exists; a null
     * activity yields an empty string.
     */
    public static String getDemoImagePath(Activity activity, int groupId) {
        if (activity != null) {
            String fileName = "filter_demo_" + groupId + ".jpg";
            File file = new File(activity.getExternalCacheDir(), fileName);
            return file.getAbsolutePath();
        }
        return "";
    }

    public static FilterGroupInfo findFilterGroup(int groupId){
        FilterGroupInfo groupInfo = null;
            if(groupId == FilterGroupManager.SKY_GROUP_ID){
                LocalFilterInfo[] filters = FilterCatalog.createSkyFilters();
                groupInfo = new FilterGroupInfo(R.string.filter_sky_name,R.drawable.thumb_sky_filter, R.color.sky_filter_color, filters, FilterGroupManager.SKY_GROUP_ID);
            }else if(groupId == FilterGroupManager.SILHOUETTE_GROUP_ID){
                LocalFilterInfo[] filters = FilterCatalog.createSilhouetteFilters();
                groupInfo = new FilterGroupInfo(R.string.filter_silhouette_name,R.drawable.thumb_sky_filter, R.color.green_light_color, filters, FilterGroupManager.SILHOUETTE_GROUP_ID);
            }else {
                // Any other id is searched in a fresh FilterCatalog's group list; the first group
                // with a matching id wins, and null is returned when none matches or the list is
                // null.
                FilterCatalog filterCatalog = new FilterCatalog();
                ArrayList<FilterGroupInfo> list = filterCatalog.getGroupList();
                if(list != null){
                    for (FilterGroupInfo info: list) {
                        if(info.getId() == groupId){
                            groupInfo = info;
                            break;
                        }
                    }
                }
            }
        return groupInfo;
    }
}
