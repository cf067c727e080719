/*
 * Builds a save-popup event whose page type always comes from the global main page type, while
 * quality and format are either given by the caller or derived from device save settings. The
 * three-argument constructor derives quality and format only when act is 3 and sets slideshow
 * quality to 0; the six-argument constructor and the static report take them as given. toString
 * joins the seven fields as key=value pairs.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.DeviceInfo;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.BaseEvent;

public class SavePopupReport extends BaseEvent
{
    private final byte pageType;
    private final byte act;
    private final byte quality;
    private final byte format;
    private final byte noshowType;
    private final byte savePath;
    private final byte slideshowQuality;

    public SavePopupReport(byte act, byte noshowType, byte savePath)
    {
        this.pageType = resolvePageType();
        // act must be set before resolveQuality and resolveFormat run, since both read it and
        // return 0 for any act other than 3.
        this.act = act;

        this.quality = resolveQuality();
        this.format = resolveFormat();

        this.noshowType = noshowType;
        this.savePath = savePath;
        this.slideshowQuality = 0;
    }

    public SavePopupReport(byte act, byte quality, byte format, byte noshowType, byte savePath, byte slideshowQuality)
    {
        this.pageType = resolvePageType();
        this.act = act;

        this.quality = quality;
        this.format = format;

        this.noshowType = noshowType;
        this.savePath = savePath;
        this.slideshowQuality = slideshowQuality;
    }

    public static void report(byte act, byte quality)
    {
            // Fixed values are quality 0, format 3, noshow type 0 and save path 0; the quality
            // argument becomes the slideshow quality.
            new SavePopupReport(act, (byte) 0, (byte) 3, (byte) 0, (byte) 0, quality).report();
    }

    @Override
    public String toString()
    {
        return "pagetype=" + pageType + "&act=" + act + "&quality=" + quality + "&format=" + format + "&noshow_type="
                + noshowType + "&savepath=" + savePath + "&slideshowquality=" + slideshowQuality;
    }

    /**
     * Main page type 0 gives 2 when a video was chosen in single edit and 1 otherwise; 2 and 3
     * both give 8; unlisted types give 0.
     */
    private byte resolvePageType()
    {
        byte pageType = 0;

        switch (AppConfig.mainPageType)
        {
        case 0:
            pageType = 1;
            if (ImageContainer.getInstance().isChooseVideoOnSingleEdit())
            {
                pageType = 2;
            }
            break;
        case 1:
            pageType = 6;
            break;
        case 2:
        case 3:
            pageType = 8;
            break;
        case 4:
            pageType = 7;
            break;
        case 5:
            pageType = 2;
            break;
        case 6:
            pageType = 5;
            break;
        case 14:
            pageType = 10;
            break;
        default:
            break;
        }

        return pageType;
    }

    private byte resolveFormat()
    {
        byte format = 0;
        if (act != 3)
        {
            return format;
        }
        // With a PNG save format the expression is 1, so format is 2; otherwise it is 2, so format
        // is 1.
        if (2 == (DeviceInfo.isPngSaveFormat(TheApplication.getAppContext()) ? 1 : 2))
        {
            format = 1;
        }
        else
        {
            format = 2;
        }
        return format;
    }

    private byte resolveQuality()
    {
        byte quality = 0;
        if (act != 3)
        {
            return quality;
        }

        // Main page types 2 and 3 report quality 1 whatever the saved resolution.
        if (AppConfig.mainPageType == 2
                || AppConfig.mainPageType == 3)
        {
            return 1;
        }

        // Unlisted resolutions leave quality at 0. Example: 1080 gives 4 and 1660 gives 5.
        switch (DeviceInfo.getSaveResolution(TheApplication.getAppContext()))
        {
        case 480:
            quality = 1;
            break;
        case 720:
            quality = 2;
            break;
        case 1024:
            quality = 3;
            break;
        case 1080:
            quality = 4;
            break;
        case 1660:
            quality = 5;
            break;
        case 1920:
            quality = 6;
            break;
        case 2048:
            quality = 7;
            break;
        case 2560:
            quality = 8;
            break;
        }
        return quality;
    }

    @Override
    public String getEventName()
    {
        return "grid_savepopup";
    }
}
