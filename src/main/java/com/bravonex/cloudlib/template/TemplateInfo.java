/*
 * Models one store template as a poster-kind BaseResourcesInfo, adding a numeric id, names, image
 * urls, size, and group and camera flags. Parsing code fills it, TemplateManager decides whether
 * it is downloaded and stores it, and LocalTemplateChecker supplies its archive and unpack paths.
 * Download progress is kept in memory only and pushed to views held through weak references, so a
 * recycled or finished view is not kept alive. Parcelling writes the base fields first, then this
 * class's fields in a fixed order.
 */
package com.bravonex.cloudlib.template;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.BaseResourcesInfo;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A poster template of the template store. localState is the download progress: 0 not downloaded,
 * 1..99 downloading, 100 done; the bound progress bar and labels follow it.
 */
public class TemplateInfo extends BaseResourcesInfo {
    private long templateId;
    private String title;
    private String name;
    private String imageUrl;
    private String thumbnailUrl;
    private int width;
    private int height;
    private boolean group;
    private boolean camera;
    public TemplateInfo[] subTemplates;
    /**
     * transient keeps Gson, and so the downloaded list file, from storing progress or views.
     * volatile makes a write from one thread visible to reads on another.
     */
    private transient volatile int localState;
    private transient WeakReference<ProgressBar> progressBarRef;
    private transient WeakReference<TextView> stateViewRef;
    private transient WeakReference<TextView> actionTextRef;

    public TemplateInfo() {
        super(RESOURCE_KIND_POSTER);
    }

    public long getTemplateId() { return templateId; }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
        // Kept in step with the inherited id string, which getId returns and setProgress compares
        // with view tags: 42 gives "42".
        this.id = String.valueOf(templateId);
    }

    public long getNumericId() { return templateId; }

    public String getId() { return id; }

    /** A non-empty title marks a section header row rather than a template. */
    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getImageUrl() { return imageUrl; }

    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    /**
     * Falls back to imageUrl when the thumbnail is null or empty.
     */
    public String getThumbnailUrl() { return TextUtils.isEmpty(thumbnailUrl) ? imageUrl : thumbnailUrl; }

    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /**
     * Same as getWidth; no separate thumbnail width is stored.
     */
    public int getThumbnailWidth() { return width; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isGroup() { return group; }

    public void setGroup(boolean group) { this.group = group; }

    public boolean isBundle() { return group; }

    public boolean isCameraTemplate() { return camera; }

    public void setCamera(boolean camera) { this.camera = camera; }

    public boolean isCameraSupported() {
        // Asks the platform on every call and ignores this template's own fields; true when the
        // device has any camera.
        return TheApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public int getLocalState() { return localState; }

    /** Records the progress and shows it on the views bound to this template, if still tagged with it. */
    public void setProgress(int state) {
        localState = state;
        ProgressBar bar = progressBarRef == null ? null : progressBarRef.get();
        // The tag check stops a bar recycled for another template from showing this one's
        // progress. An untagged bar always updates. A tag matches either the boxed Long id or its
        // string form, so an Integer tag 42 does not match Long 42.
        if (bar != null && (bar.getTag() == null || bar.getTag().equals(templateId) || bar.getTag().equals(id))) {
            bar.setProgress(state);
        }
        TextView stateView = stateViewRef == null ? null : stateViewRef.get();
        // Enabled only while the state is 0 (not downloaded) and disabled for any progress.
        if (stateView != null) stateView.setEnabled(state == 0);
        TextView action = actionTextRef == null ? null : actionTextRef.get();
        // Progress above 0 disables the action text; state 0 leaves it as it is.
        if (action != null && state > 0) action.setEnabled(false);
    }

    /**
     * Only a weak reference is held, and binding again replaces the previous view.
     */
    public void bindProgressBar(ProgressBar progressBar) { progressBarRef = new WeakReference<>(progressBar); }

    public ProgressBar getProgressBar() { return progressBarRef == null ? null : progressBarRef.get(); }

    public void bindDownloadStateView(TextView view) { stateViewRef = new WeakReference<>(view); }

    public void bindActionText(TextView view) { actionTextRef = new WeakReference<>(view); }

    @Override
    public String getSavePath() { return LocalTemplateChecker.getArchivePath(this); }

    @Override
    public String getDecompressedPath() { return LocalTemplateChecker.getTemplateDir(this); }

    /**
     * Bundled templates count as downloaded. Others need a list entry and a valid unpacked
     * directory.
     */
    public boolean isDownloadedToLocal() { return TemplateManager.getInstance().isDownloaded(this); }

    public boolean deleteResourceInfo() { return TemplateManager.getInstance().deleteResource(this, true); }

    /**
     * Always reports true; saving rewrites the whole downloaded list on disk.
     */
    public boolean addLocalResourceInfo() {
        TemplateManager.getInstance().saveTemplate(this);
        return true;
    }

    /** 0 when the unpacked template is usable, 1 otherwise (unpacking the archive first when asked). */
    public int confirmArchiveValid(boolean decompress) {
        String archive = getSavePath();
        // Unpacks only when the zip exists. The directory check below, not the unpack result,
        // decides the answer.
        if (decompress && new File(archive).exists()) {
            LocalTemplateChecker.unpack(this, archive);
        }
        // 0 means usable, so a directory missing any listed file gives 1.
        return LocalTemplateChecker.isValidArchive(this, getDecompressedPath()) ? 0 : 1;
    }

    public String getResourceDownloadPath() { return getSavePath(); }

    public boolean isNewResource() { return type == RESOURCE_TYPE_NEW; }

    public String getResourceDisplayName() { return name; }

    public boolean isNeedToPayMaterial() { return true; }

    public int getMaterialType() { return RESOURCE_KIND_POSTER; }

    public String getResourceBannerUrl() { return imageUrl; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match createFromParcel field for field. title, localState and the
        // bound views are not written, so a parcelled copy has a null title, progress 0 and no
        // views.
        super.writeToParcel(parcel, flags);
        parcel.writeLong(templateId);
        parcel.writeString(name);
        parcel.writeString(imageUrl);
        parcel.writeString(thumbnailUrl);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(group ? 1 : 0);
        parcel.writeInt(camera ? 1 : 0);
        parcel.writeTypedArray(subTemplates, flags);
    }

    public static final Parcelable.Creator<TemplateInfo> CREATOR = new Parcelable.Creator<TemplateInfo>() {
        @Override
        public TemplateInfo createFromParcel(Parcel in) {
            TemplateInfo info = new TemplateInfo();
            // Reads the base fields first, matching super.writeToParcel, then this class's fields
            // in write order.
            info.baseCreateFromParcel(in);
            // Set on the field directly, bypassing setTemplateId, so the inherited id is not
            // recomputed here.
            info.templateId = in.readLong();
            info.name = in.readString();
            info.imageUrl = in.readString();
            info.thumbnailUrl = in.readString();
            info.width = in.readInt();
            info.height = in.readInt();
            info.group = in.readInt() == 1;
            info.camera = in.readInt() == 1;
            // Nested templates are read with this same CREATOR; a null array written by
            // writeTypedArray reads back as null.
            info.subTemplates = in.createTypedArray(CREATOR);
            return info;
        }

        @Override
        public TemplateInfo[] newArray(int size) {
            return new TemplateInfo[size];
        }
    };
}
