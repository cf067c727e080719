/*
 * Extends the background editor with what a grid-template collage carries: the chosen template,
 * the music description and its copy, and where the music file came from. applyMusicPath hands the
 * path to the ImageContainer instance and records its origin in one call. checkTemplate scans the
 * template's background and filter lists for paid material.
 */
package com.bravonex.app.release;

import android.app.Activity;

import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.gridtemplate.config.GridTemplateData;
import com.bravonex.app.release.gridtemplate.model.GridTemplate;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

/**
 * The editor of a collage made from a grid template (the template's layout, background, filters
 * and music). The grid modes themselves stay with the subclass; this holds what the draft restore
 * and the save read: the template, the music and whether the template's resources need premium.
 */
public abstract class TemplateGridTask extends BackgroundEditor {
    public GridTemplate templateGrid;
    /** The music description restored from a draft, and the copy kept to tell a later change. */
    public String videoMusicInfo;
    public String videoMusicInfoCopy;
    /** Whether the music file was picked from the device's library rather than the app's music folder. */
    protected boolean musicFromLibrary;

    public TemplateGridTask(Activity activity) {
        super(activity);
    }

    public void applyMusicPath(String path, boolean fromLibrary) {
        ImageContainer.getInstance().setVideoMusicPath(path);
        musicFromLibrary = fromLibrary;
    }

    /** True when a non-premium user saves a template whose background or filters are paid resources. */
    public boolean checkTemplate(GridTemplate template) {
        // A null template or a premium user needs no check, so both return false before the
        // template data is read.
        if (template == null || IabUtils.isPremiumUser()) {
            return false;
        }
        GridTemplateData data = template.getTemplateInfo();
        // Either list may be null, and so may any entry; both cases are skipped. The first paid
        // entry ends the scan, with backgrounds checked before filters.
        if (data.getBgResource() != null) {
            for (BackgroundResourcesInfo info : data.getBgResource()) {
                if (info != null && info.isNeedToPayMaterial()) return true;
            }
        }
        if (data.getFilterGroups() != null) {
            for (FilterGroupInfo group : data.getFilterGroups()) {
                if (group != null && group.isNeedToPayMaterial()) return true;
            }
        }
        return false;
    }
}
