/*
 * Builds and sends the result-page event grid_newresultpage_android, with most fields taken from
 * shared app state rather than from arguments. The static build method reads a NewShareInfoItem
 * plus global state from AppConfig, ImageContainer and CameraConfig, derives the page type, ratio
 * and counts, and passes them to the constructor. The constructor then reads NewShareManager for
 * the ad, share-count, stay-time and interstitial fields and, for most acts, resets that manager.
 * report, reportWithExtras and reportShareIcon build and send at once, while create only builds.
 */
package com.bravonex.app.infoc.gridplus;

import android.os.Bundle;

import com.bravonex.app.cloud.share.newshare.NewShareInfoItem;
import com.bravonex.app.cloud.share.newshare.NewShareManager;
import com.bravonex.app.common.AppChannelUtils;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.newhome.model.NewMainPageContent;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.FragmentTextTemplate;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.baselib.gridlog.BaseEvent;
import com.bravonex.baselib.gridlog.CameraReport;
import com.bravonex.baselib.unsplash.UnsplashConfig;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.imagelib.camera.CameraConfig;

public class GridNewResultPage extends BaseEvent {
    /**
     * Shared by every event; 0 means unset, so getDefaultPageType falls back to the page type
     * derived from AppConfig.mode.
     */
    private static byte defaultPageType;
    private byte pageType;
    private byte format;
    private byte source;
    private byte act;
    private int filter;
    private int reserved;
    private int wowStyle;
    private int editFunction;
    private byte share;
    private byte editYN;
    private int filterBarChange;
    private int eyefaceBarChange;
    private byte eyefaceBarYN;
    private byte instafit;
    private byte unsplashNb;
    private byte textIdCount;
    private byte swipeNb;
    private byte videoNb;
    private byte photoNb;
    private String more;
    private String shareLabel;
    private byte face;
    private String posterId;
    private byte faceNb;
    private byte selfie;
    private byte ratio;
    private byte ad;
    private byte shareNb;
    /**
     * Kept in seconds and bounded by the constructor to the range 0 to 32000.
     */
    private short stayTimeSeconds;
    private byte interstitial;
    private byte toolSourceCode;
    private String contentId;
    /**
     * shareState and shareIcon stay 0 unless ShareStateUpdater or reportShareIcon sets them after
     * construction.
     */
    private byte shareState;
    private byte shareIcon;

    public GridNewResultPage(byte pageType, byte format, byte source, byte act,
                             int filter, int reserved, int wowStyle, int editFunction,
                             byte share, byte editYN, int filterBarChange,
                             int eyefaceBarChange, byte eyefaceBarYN, byte instafit,
                             byte swipeNb, byte videoNb, byte photoNb, String more,
                             String shareLabel, byte face, String posterId, byte faceNb,
                             byte selfie, byte ratio) {
        this.pageType = pageType;
        this.format = format;
        this.source = source;
        this.act = act;
        this.filter = filter;
        this.reserved = reserved;
        this.wowStyle = wowStyle;
        this.editFunction = editFunction;
        this.share = share;
        this.editYN = editYN;
        this.filterBarChange = filterBarChange;
        this.eyefaceBarChange = eyefaceBarChange;
        this.eyefaceBarYN = eyefaceBarYN;
        this.instafit = instafit;
        // These two counts come from the current global image and template state, not from the
        // arguments.
        this.unsplashNb = countUnsplashImages();
        this.textIdCount = (byte) FragmentTextTemplate.Companion.getInstalledTemplateIds().size();
        this.swipeNb = swipeNb;
        this.videoNb = videoNb;
        this.photoNb = photoNb;
        this.more = more;
        this.shareLabel = shareLabel;
        this.face = face;
        this.posterId = posterId;
        this.faceNb = faceNb;
        this.selfie = selfie;
        this.ratio = ratio;
        // Must run after pageType is assigned above, because getToolSource falls back to mapping
        // this.pageType.
        this.toolSourceCode = getToolSource();
        this.contentId = getContentId();

        // ad is 1 when sharing is enabled with ads, 2 when sharing is enabled and ad-free, and 3
        // when sharing is disabled.
        if (NewShareManager.getInstance().isShareEnabled()) {
            if (NewShareManager.getInstance().isAdFree()) {
                ad = (byte) 2;
            } else {
                ad = (byte) 1;
            }
        } else {
            ad = (byte) 3;
        }

        // Offset by 2, so a share count of 3 is reported as 5.
        shareNb = (byte) (2 + NewShareManager.getInstance().getShareCount());

        // A negative duration is floored at 0 before dividing, so 45500 ms gives 45; a negative
        // result after the short cast is reset to 0, and the value is then capped at 32000.
        stayTimeSeconds = (short) (Math.max(NewShareManager.getInstance().getShareTimeMillis(), 0) / 1000);
        if (stayTimeSeconds < 0) {
            stayTimeSeconds = 0;
        }
        stayTimeSeconds = (short) Math.min(stayTimeSeconds, 32000);

        interstitial = (byte) (NewShareManager.getInstance().isInterstitialEnabled() ? 1 : 2);

        // The listed acts leave NewShareManager's state in place for later events, and acts 50 and
        // 61 also report a zero stay time. Every other act resets the manager only after the
        // fields above have captured its values, so this event still carries the counts from
        // before the reset.
        if (this.act == 1
                || this.act == 3
                || this.act == 40
                || this.act == 41
                || this.act == 42
                || this.act == 50
                || this.act == 61
                || this.act == 64
                || this.act == 67) {
            if (this.act == 50 || this.act == 61) {
                stayTimeSeconds = (short) 0;
            }
        } else {
            NewShareManager.getInstance().resetShare();
        }
    }

    @Override
    public String getEventName() {
        return "grid_newresultpage_android";
    }

    @Override
    public String toString() {
        // poster_style is always written as 0, and fields go out in this fixed order as key=value
        // pairs separated by ampersands.
        return "pagetype=" + pageType
                + "&format=" + format
                + "&source=" + source
                + "&act=" + act
                + "&filter=" + filter
                + "&wow_style=" + wowStyle
                + "&edit_function=" + editFunction
                + "&share=" + share
                + "&edit_y_n=" + editYN
                + "&filter_bar_change=" + filterBarChange
                + "&eyeface_bar_change=" + eyefaceBarChange
                + "&eyeface_bar_y_n=" + eyefaceBarYN
                + "&instafit=" + instafit
                + "&unsplash_nb=" + unsplashNb
                + "&text_id_count=" + textIdCount
                + "&swipe_nb=" + swipeNb
                + "&video_nb=" + videoNb
                + "&photo_nb=" + photoNb
                + "&more=" + more
                + "&share_label=" + shareLabel
                + "&face=" + face
                + "&poster_style=" + 0
                + "&poster_id=" + posterId
                + "&face_nb=" + faceNb
                + "&selfie=" + selfie
                + "&ratio=" + ratio
                + "&ad=" + ad
                + "&share_nb=" + shareNb
                + "&staytime=" + stayTimeSeconds
                + "&interstitial=" + interstitial
                + "&tool_source=" + toolSourceCode
                + "&share_state=" + shareState
                + "&share_icon=" + shareIcon
                + "&content_id=" + contentId;
    }

    /**
     * Builds without sending, and returns null when info is null.
     */
    public static GridNewResultPage create(byte act, NewShareInfoItem info) {
        return build(act, info, "", "");
    }

    public static void report(byte act, NewShareInfoItem info) {
        reportWithExtras(act, info, "", "");
    }

    /**
     * The first argument reaches build as its act; a null info sends nothing.
     */
    public static void reportWithExtras(byte pageType,
                                        NewShareInfoItem info,
                                        String more,
                                        String shareLabel) {
        if (info == null) {
            return;
        }
        build(pageType, info, more, shareLabel).reportImmediately();
    }

    public static void setDefaultPageType(byte pageType) {
        defaultPageType = pageType;
    }

    /**
     * Always uses act 52, and sets shareIcon on the built event before sending it.
     */
    public static void reportShareIcon(NewShareInfoItem info, byte iconCode) {
        if (info == null) {
            return;
        }
        GridNewResultPage event = build((byte) 52, info, "", "");
        event.shareIcon = iconCode;
        event.reportImmediately();
    }

    public static GridNewResultPage build(byte act,
                                         NewShareInfoItem info,
                                         String more,
                                         String shareLabel) {
        if (info == null) {
            return null;
        }
        // GIF is checked before meme, so an item that is both is reported as 3.
        byte face_type = getFaceType(info);

        int is_poster = info.isDouble() ? 1 : 0;

        int filter_id = info.getFilter();
        int poster_frame = info.getInstafit();
        byte share = info.getShare();
        byte eyeface_bar_yn = info.getEyefaceBarYn();
        // The page type is resolved once here and drives the filter id, the template id and the
        // constructor's tool-source fallback.
        byte pageType = getDefaultPageType();
        byte edit_act = getActFromSettings();

        // Each image with an attachment counts as a video and every other image as a photo; a null
        // or empty array leaves both counts at 0.
        int photo_nb = 0;
        int video_nb = 0;
        EditImage[] images = ImageContainer.getInstance().getImages();
        if (images != null && images.length > 0) {
            for (EditImage image : images) {
                if (image.hasAttachment()) {
                    video_nb++;
                } else {
                    photo_nb++;
                }
            }
        }

        // Non-zero only when the page type is 1 or 3 and a filter with a non-zero type is
        // selected.
        int beauty_level = getCameraCountByType(pageType);
        int photo_sticker_moji = 0;
        int sticker_nb = getFilterCount(false);
        String template_id = getTemplateIdText(pageType);
        // Fixed at CameraConfig.unsetValue rather than read from info.
        int eyeface_bar_change = CameraConfig.unsetValue;
        int poster_style = getLimitedCount(info);
        // The swipe count is only reported for acts 4 to 20.
        int swipe_nb = act >= 4 && act <= 20 ? info.getSwipeNb() : 0;

        int poster_id = 0;
        int photo_nb_poster = 0;
        int ratio = getAspectRatioCode();
        return new GridNewResultPage(pageType, face_type, edit_act, act, beauty_level, photo_sticker_moji,
                sticker_nb, filter_id, share, (byte) is_poster, eyeface_bar_change,
                poster_style, eyeface_bar_yn, (byte) poster_frame, (byte) swipe_nb, (byte) video_nb, (byte) photo_nb, more, shareLabel,
                (byte) poster_id, template_id, (byte) photo_nb_poster, (byte) photo_nb_poster, (byte) ratio);
    }

    /**
     * Reads the two eyeface-bar values from the bundle into a new NewShareInfoItem, then reports
     * it with the given act.
     */
    public static void reportFromBundle(String more, int swipeNb, boolean unused, int insightBarChange, Bundle bundle, byte act) {
        byte eyeface_bar_yn = CameraReport.readEyeFaceBarYn(bundle);
        int poster_style = CameraReport.readEyeFaceBarChange(bundle);
        NewShareInfoItem item = new NewShareInfoItem(more, swipeNb, false, unused, insightBarChange, eyeface_bar_yn, poster_style);
        report(act, item);
    }

    /**
     * Only positive settings are used, and only their low 8 bits survive: 300 becomes 44, and 200
     * becomes the byte -56.
     */
    private static byte getActFromSettings() {
        if (AppConfig.settingAct > 0) {
            return (byte) (AppConfig.settingAct & 0xFF);
        }
        return 0;
    }

    /**
     * A value stored through setDefaultPageType wins; otherwise the type comes from
     * AppConfig.mode.
     */
    public static byte getDefaultPageType() {
        if (defaultPageType != 0) {
            return defaultPageType;
        }
        return getPageTypeFromMode();
    }

    /**
     * Modes 0 and 20 give 5 when video was chosen for single edit and 4 otherwise. Mode 5 gives 21
     * in batch processing and 5 otherwise, and unlisted modes give 0.
     */
    private static byte getPageTypeFromMode() {
        int type = 0;
        switch (AppConfig.mode) {
            case 0:
                if (ImageContainer.getInstance().isChooseVideoOnSingleEdit()) {
                    type = 5;
                } else {
                    type = 4;
                }
                break;
            case 1:
                type = 7;
                break;
            case 5:
                type = ImageContainer.getInstance().isBatchProcessingMode() ? 21 : 5;
                break;
            case 4:
                type = 8;
                break;
            case 6:
                type = 6;
                break;
            case 2:
            case 3:
                type = 9;
                break;
            case 20:
                if (ImageContainer.getInstance().isChooseVideoOnSingleEdit()) {
                    type = 5;
                } else {
                    type = 4;
                }
                break;
            case 18:
                type = 17;
                break;
            case 14:
                type = 12;
                break;
            case 15:
                type = 13;
                break;
            case 16:
                type = 14;
                break;
            case 11:
                type = 11;
                break;
            default:
                type = 0;
                break;
        }
        return (byte) type;
    }

    /**
     * Returns the selected filter's id for page type 1 (front filter) or 3 (current filter). A
     * missing group or filter, a filter of type 0, or any other page type gives 0.
     */
    private static int getCameraCountByType(byte type) {
        switch (type) {
            case 1:
                if (CameraConfig.frontGroup == null || CameraConfig.frontFilter == null || CameraConfig.frontFilter.getType() == 0) {
                    return 0;
                }
                return CameraConfig.frontFilter.getId();
            case 3:
                if (CameraConfig.currentGroup == null || CameraConfig.currentSelFilter == null || CameraConfig.currentSelFilter.getType() == 0) {
                    return 0;
                }
                return CameraConfig.currentSelFilter.getId();
            default:
                return 0;
        }
    }

    /**
     * Only modes 7 and 10 report lastIndex. With apply3D false, an index of 10000 or more
     * collapses to 999, so 10500 gives 999; build always passes false.
     */
    public static int getFilterCount(boolean apply3D) {
        if (AppConfig.mode == 7 || AppConfig.mode == 10) {
            if (CameraConfig.lastIndex >= 10000 && !apply3D) {
                return 999;
            }
            return CameraConfig.lastIndex;
        }
        return 0;
    }

    /**
     * Only page type 8 reports the current template id; every other type reports the text 0.
     */
    private static String getTemplateIdText(byte type) {
        if (type == 8) {
            return String.valueOf(LocalTemplateChecker.getCurrentTemplateId());
        }
        return "0";
    }

    /**
     * Returns CameraConfig.unselectedIndex in modes 7 and 10, and 0 in any other mode.
     */
    public static int getEyefaceCount() {
        if (AppConfig.mode == 7 || AppConfig.mode == 10) {
            return CameraConfig.unselectedIndex;
        }
        return 0;
    }

    /**
     * A quality of 500 is reported as 9999; a null info is treated as 500, so it also gives 9999.
     */
    private static int getLimitedCount(NewShareInfoItem info) {
        int limit = info != null ? info.getQuality() : 500;
        if (limit == 500) {
            return 9999;
        }
        return limit;
    }

    private static byte getFaceType(NewShareInfoItem info) {
        if (info == null) {
            return 0;
        }
        if (info.isGifType()){
            return 3;
        }
        if (info.isMeme() ){
            return 1;
        }

        return 2;
    }

    /**
     * Sets the share state on an already built event and sends it again, so one event object can
     * be reported several times with different states.
     */
    public static class ShareStateUpdater {
        private byte state;

        public ShareStateUpdater(byte state) {
            this.state = state;
        }

        public void apply(GridNewResultPage event) {
            event.shareState = state;
            event.reportImmediately();
        }
    }

    /**
     * Modes 1 and 20 map proportion 0 to 17 and otherwise use getProportionCode. In other modes,
     * only modes 0 and 5, and mode 10 with a non-zero proportion, reach getProportionCode; mode 7,
     * mode 10 with proportion 0, and all remaining modes give 0.
     */
    private static int getAspectRatioCode() {
        if (AppConfig.mode == 1 || AppConfig.mode == 20) {
            if (ImageContainer.getInstance().getProportion() == 0) {
                return 17;
            }
            return getProportionCode();
        }

        if (AppConfig.mode != 7 && (AppConfig.mode != 10 || ImageContainer.getInstance().getProportion() != 0)) {
            if (!isSupportedMode()) {
                return 0;
            }
            return getProportionCode();
        }
        return 0;
    }

    private static boolean isSupportedMode() {
        return AppConfig.mode == 0 || AppConfig.mode == 5 || AppConfig.mode == 7 || AppConfig.mode == 10;
    }

    /**
     * Proportion -2 is first treated as 2 and 0 as 3, so they report 20 and 1; anything left
     * outside 1 to 20 gives 0.
     */
    private static int getProportionCode() {
        int proportion = ImageContainer.getInstance().getProportion();
        if (proportion == -2) {
            proportion = 2;
        } else if (proportion == 0) {
            proportion = 3;
        }
        switch (proportion) {
            case 1:
                return 17;
            case 2:
                return 20;
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 10;
            case 8:
                return 11;
            case 9:
                return 18;
            case 10:
                return 15;
            case 11:
                return 5;
            case 12:
                return 12;
            case 13:
                return 9;
            case 14:
                return 7;
            case 15:
                return 14;
            case 16:
                return 6;
            case 17:
                return 13;
            case 18:
                return 19;
            case 19:
                return 8;
            case 20:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Returns an empty string when the container holds no main-page content.
     */
    private String getContentId() {
        NewMainPageContent content = ImageContainer.getInstance().getNewMainPageContent();
        if (content != null) {
            return content.getContentId();
        }
        return "";
    }

    /**
     * A channel code other than -1 is used as is; -1 falls back to mapping the page type.
     */
    private byte getToolSource() {
        byte channelCode = AppChannelUtils.getChannel();
        if (channelCode != -1) {
            return channelCode;
        }
        return mapToolSource(pageType);
    }

    /**
     * Counts images whose path contains the Unsplash download directory and skips null entries;
     * any exception is logged, and the count reached so far is returned.
     */
    private byte countUnsplashImages() {
        int count = 0;
        try {
            EditImage[] images = ImageContainer.getInstance().getImages();
            if (images == null || images.length <= 0) return 0;
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null && images[i].path.contains(UnsplashConfig.Companion.getAbsoluteDownloadDir())) {
                    count = (byte) (count + 1);
                }
            }
        } catch (Exception e) {
            CrashlyticsUtils.logException(e);
        }
        return (byte) count;
    }

    /**
     * Page types 1 to 10 and 13 map to themselves and 18 maps to 5; anything else, such as 11 or
     * 21, gives 0.
     */
    private static byte mapToolSource(int pageType) {
        int toolSource = 0;
        switch (pageType) {
            case 1:
                toolSource = 1;
                break;
            case 2:
                toolSource = 2;
                break;
            case 3:
                toolSource = 3;
                break;
            case 4:
                toolSource = 4;
                break;
            case 5:
                toolSource = 5;
                break;
            case 6:
                toolSource = 6;
                break;
            case 7:
                toolSource = 7;
                break;
            case 8:
                toolSource = 8;
                break;
            case 9:
                toolSource = 9;
                break;
            case 10:
                toolSource = 10;
                break;
            case 13:
                toolSource = 13;
                break;
            case 18:
                toolSource = 5;
                break;
            default:
                toolSource = 0;
                break;
        }
        return (byte) toolSource;
    }
}
