/*
 * A strip for one background resource package that turns a BackgroundResourcesInfo into the kind
 * of item that fits its state. Two package names map to built-in pattern lists. Otherwise the
 * strip shows remote previews, locally extracted files or nothing, and the adapter reports the
 * matching callback for each. Only the constructor that takes resourcesInfo builds the list and
 * the recycler.
 */
package com.bravonex.app.videoedit.backgroud.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.bg.ResourceDownloadChecker;
import com.bravonex.app.videoedit.backgroud.BgAdapter;
import com.bravonex.app.videoedit.backgroud.model.BgItem;
import com.bravonex.app.videoedit.backgroud.model.ImageItem;
import com.bravonex.app.videoedit.backgroud.model.PresetItem;
import com.bravonex.app.videoedit.backgroud.model.ResourceItem;
import com.bravonex.baselib.common.LocalBgItem;
import com.bravonex.baselib.common.PatternRegistry;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.view.decoration.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class BgViewPage extends BgBasePage {

    private BackgroundResourcesInfo resourcesInfo;

    public BgViewPage(Context context, BackgroundResourcesInfo resourcesInfo, BgAdapter.Callback callback) {
        super(context, callback);
        // Must be set before setupRecycler, which calls getBgList.
        this.resourcesInfo = resourcesInfo;
        setupRecycler();
    }

    @Override
    protected void setupRecycler() {
        super.setupRecycler();

        // Spacing of 27dp and 22dp, converted to pixels.
        recyclerView.addItemDecoration(new SpaceItemDecoration(
                DensityUtils.dpToPx(TheApplication.getAppContext(), 27.0F), DensityUtils.dpToPx(TheApplication.getAppContext(), 22.0F)));
    }


    /**
     * Leaves resourcesInfo null and skips setupRecycler, so recyclerView and bgList stay null and
     * the selection methods do nothing.
     */
    public BgViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgViewPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BackgroundResourcesInfo getResourcesInfo() {
        return resourcesInfo;
    }

    @Override
    protected List<BgItem> getBgList() {
        if (resourcesInfo == null) {
            // A null list gives the adapter zero items.
            return null;
        }
        List<BgItem> resultList = new ArrayList<>();
        LocalBgItem[] localBgItems = null;
        // Group sent with each preset: 2 for bg_p1 and 3 for bg_p2.
        int group = 2;
        if ("bg_p1".equals(resourcesInfo.packageName)) {
            localBgItems = PatternRegistry.Companion.getWallpaperList();
            group = 2;
        } else if ("bg_p2".equals(resourcesInfo.packageName)) {
            localBgItems = PatternRegistry.Companion.getDotList();
            group = 3;
        }

        if (localBgItems != null) {
            for (int j = 0; j < localBgItems.length; j++) {
                // The thumbnail id becomes the PresetItem value that Glide loads.
                PresetItem presetItem = new PresetItem(j, group, localBgItems[j].getThumbId());
                resultList.add(presetItem);
            }
        } else {
            // Checked first, so a package reported as downloadable shows remote previews even if
            // it is also in the downloaded list.
            if (ResourceDownloadChecker.INSTANCE.isDownloadable(resourcesInfo)) {
                for (int i = 0; i < resourcesInfo.previewUrl.length; i++) {
                    ResourceItem resourceItem = new ResourceItem(i, resourcesInfo.previewUrl[i], resourcesInfo);
                    resultList.add(resourceItem);
                }
            } else if (isDownloadedInfo(resourcesInfo)) {
                for (int i = 0; i < resourcesInfo.archivesContent.length; i++) {
                    String fileName = resourcesInfo.archivesContent[i];
                    // For example, archivesPath /a and file x.jpg give /a/thumbnail/x.jpg as the
                    // thumbnail and /a/x.jpg as the file.
                    String thumbnailPath = resourcesInfo.archivesPath + "/thumbnail/" + fileName;
                    String path = resourcesInfo.archivesPath + "/" + fileName;
                    ImageItem imageItem = new ImageItem(i, resourcesInfo.id,thumbnailPath, path);
                    resultList.add(imageItem);
                }
            }
            else if (resourcesInfo.type == 2) {
                // Reached only for type 2 when the package is neither downloadable nor downloaded;
                // any other type gives an empty list.
                for (int i = 0; i < resourcesInfo.previewUrl.length; i++) {
                    ResourceItem resourceItem = new ResourceItem(i, resourcesInfo.previewUrl[i], resourcesInfo);
                    resultList.add(resourceItem);
                }
            }
        }

        return resultList;
    }

    private boolean isDownloadedInfo(BackgroundResourcesInfo resourcesInfo) {
        List<?> downloadList = BackgroundResourcesManager.getInstance().getResourceList();
        // contains relies on the equals method of BackgroundResourcesInfo; a null manager list
        // counts as not downloaded.
        return (downloadList != null && downloadList.contains(resourcesInfo));
    }
}
