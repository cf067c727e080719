/*
 * Collects share details through chained setters, each returning this same builder, and passes
 * them all to a FeedbackInfo in build(). Any field never set is passed as null, except quality and
 * appName, which start with defaults.
 */
package com.bravonex.baselib.builder;

import java.util.List;

public class ShareBuilder {
    private String appId;
    private String filePath;
    private String quality = "0";

    private String name;
    private String description;
    private String appName = "PhotoGrid";
    private List<String> tags;

    public ShareBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public ShareBuilder setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /**
     * Quality is kept as decimal text, so setQuality(85) stores "85"; "0" is used if this is never
     * called.
     */
    public ShareBuilder setQuality(int quality) {
        this.quality = String.valueOf(quality);
        return this;
    }

    public ShareBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ShareBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public ShareBuilder setTags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public FeedbackInfo build() {
        return new FeedbackInfo(appId, filePath, quality, name, description, appName, tags);
    }
}
