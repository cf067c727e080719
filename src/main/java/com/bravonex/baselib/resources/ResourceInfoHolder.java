/*
 * Pairs a resource with its local material path; both are set once in the constructor and only
 * read back afterwards.
 */
package com.bravonex.baselib.resources;

import com.bravonex.baselib.bus.TimestampedBase;

public class ResourceInfoHolder extends TimestampedBase {

    BaseResourcesInfo resourceInfo;
    String localPath; //localPath 素材资源路径

    public ResourceInfoHolder(BaseResourcesInfo resourceInfo, String localPath) {
        this.resourceInfo = resourceInfo;
        this.localPath = localPath;
    }

    public BaseResourcesInfo getResourceInfo() {
        return resourceInfo;
    }

    public String getLocalPath() {
        return localPath;
    }

}
