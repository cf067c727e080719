/*
 * Declares what every downloadable material offers: whether it is on the device, registering or
 * deleting its local record, validating and unpacking its archive, and its store display data.
 */
package com.bravonex.app.resources;

/** What the store and the resource managers ask of every downloadable material. */
public interface ResourceRepository {
    boolean isDownloadedToLocal();

    boolean deleteResourceInfo();

    boolean addLocalResourceInfo();

    /** 0 when the local files are usable; expandArchive unpacks the downloaded archive first. */
    int confirmArchiveValid(boolean expandArchive);

    String getResourceDownloadPath();

    boolean isNewResource();

    String getResourceDisplayName();

    boolean isNeedToPayMaterial();

    int getMaterialType();

    String getResourceBannerUrl();
}
