/*
 * Null-tolerant static wrappers around ResourceRepository, plus a collector of every known
 * resource. Each wrapper returns a fixed default for a null argument (false, an empty string, 0,
 * or 1 for confirmArchiveValid) and otherwise forwards to the instance method. getAllResources
 * concatenates the lists held by the sticker, free-crop face sticker, face sticker, filter group
 * and background managers, then appends templates that are not local, in that order.
 */
package com.bravonex.app.resources;

import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.imagelib.resources.facesticker.FaceStickerManager;
import com.bravonex.imagelib.resources.facesticker.FreeCropFaceStickerManager;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.ArrayList;
import java.util.List;

public class ResourceInfoHelper {
    public static boolean isDownloadedToLocal(ResourceRepository info) {
        if (info == null) return false;
        return info.isDownloadedToLocal();
    }

    public static boolean deleteLocalResource(ResourceRepository info) {
        if (info == null) return false;
        return info.deleteResourceInfo();
    }

    public static boolean addLocalResource(ResourceRepository info) {
        if (info == null) return false;
        return info.addLocalResourceInfo();
    }

    public static int confirmArchiveValid(ResourceRepository info, boolean decompress) {
        // A null info gives 1 here, unlike the 0 that getMaterialType returns for null.
        if (info == null) return 1;
        return info.confirmArchiveValid(decompress);
    }

    public static String getDownloadPath(ResourceRepository info) {
        // A null info yields an empty string rather than null.
        if (info == null) return "";
        return info.getResourceDownloadPath();
    }

    public static boolean isNewResource(ResourceRepository info) {
        if (info == null) return false;
        return info.isNewResource();
    }

    public static String getDisplayName(ResourceRepository info) {
        if (info == null) return "";
        return info.getResourceDisplayName();
    }

    public static boolean isNeedToPayMaterial(ResourceRepository info) {
        if (info == null) return false;
        return info.isNeedToPayMaterial();
    }

    public static int getMaterialType(ResourceRepository info) {
        // A null info yields 0; a real background, for example, reports 2.
        if (info == null) return 0;
        return info.getMaterialType();
    }

    public static String getBannerUrl(ResourceRepository info) {
        if (info == null) return "";
        return info.getResourceBannerUrl();
    }

    /**
     * Returns a new list on each call. Managers whose list is null are skipped, and each getter is
     * called twice, once for the check and once to copy.
     */
    public static List<BaseResourcesInfo> getAllResources() {
        List<BaseResourcesInfo> infoList = new ArrayList<>();
        if (StickerResourceManager.getInstance().getResourceList() != null) {
            infoList.addAll(StickerResourceManager.getInstance().getResourceList());
        }
        if (FreeCropFaceStickerManager.getInstance().getResourceList() != null) {
            infoList.addAll(FreeCropFaceStickerManager.getInstance().getResourceList());
        }
        if (FaceStickerManager.getInstance().getResourceList() != null) {
            infoList.addAll(FaceStickerManager.getInstance().getResourceList());
        }
        if (FilterGroupManager.getInstance().getResourceList() != null) {
            infoList.addAll(FilterGroupManager.getInstance().getResourceList());
        }
        if (BackgroundResourcesManager.getInstance().getResourceList() != null) {
            infoList.addAll(BackgroundResourcesManager.getInstance().getResourceList());
        }
        // Templates are added one at a time so that LocalTemplateChecker can filter out those
        // whose id is local. TemplateInfo must be a BaseResourcesInfo to go into this list.
        if (TemplateManager.getInstance().getTemplateList() != null) {
            for (TemplateInfo templateInfo: TemplateManager.getInstance().getTemplateList()) {
                if (!LocalTemplateChecker.isLocalTemplate(templateInfo.getTemplateId())) {
                    infoList.add(templateInfo);
                }
            }
        }
        return infoList;
    }
}
