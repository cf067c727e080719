/*
 * Builds and sends editor menu-click events, counting how many loaded items are photos and how
 * many are videos. The four public entry points differ in two flags only. The image versions count
 * the ImageContainer contents, while the no-image versions report a single video. Click versions
 * send action 1 and Action versions send action 2. The app channel fills tool_source.
 */
package com.bravonex.app.infoc.gridplus;

import com.bravonex.app.common.AppChannelUtils;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.baselib.gridlog.BaseEvent;

public class GridEditClickReport extends BaseEvent {
    //应用程序渠道ID
    private final byte toolSource;
    //用户点击的编辑器菜单ID
    private final int menu;
    //用户加载的图片数量
    private final byte photoNb;
    // 用户加载的视频数量
    private final byte videoNb;
    //菜单意图动作
    private final byte action;


    public GridEditClickReport(byte toolSource, int menu, byte photoNb, byte videoNb, byte action) {
        this.toolSource = toolSource;
        this.menu = menu;
        this.photoNb = photoNb;
        this.videoNb = videoNb;
        this.action = action;
    }

    @Override
    public String toString() {
        StringBuilder toStringBuffer = new StringBuilder();
        toStringBuffer.append("tool_source=").append(toolSource);
        toStringBuffer.append("&menu=").append(menu);
        toStringBuffer.append("&photo_nb=").append(photoNb);
        toStringBuffer.append("&video_nb=").append(videoNb);
        toStringBuffer.append("&act=").append(action);
        return toStringBuffer.toString();
    }

    @Override
    public String getEventName() {
        return "grid_editclick_android";
    }

    public static void reportImageClick(int menu) {
        report(false, menu, (byte) 1);
    }

    public static void reportImageAction(int menu) {
        report(false, menu, (byte) 2);
    }

    /**
     * Counts are bytes, so more than 127 items of one kind wrap to negative numbers. A null array,
     * an empty array or null slots leave the counts at zero.
     */
    private static void report(boolean isVideo, int menu, byte action) {
        byte picCount = 0;
        byte videoCount = 0;
        if (isVideo) {
            // The container is not read on this path, so the payload always carries photo_nb=0 and
            // video_nb=1.
            videoCount = 1;
        } else {
            EditImage[] editImages = ImageContainer.getInstance().getImages();
            if (editImages != null && editImages.length > 0) {
                for (EditImage image : editImages) {
                    if (image != null) {
                        // An image with an attachment is tallied as a video, so three images of
                        // which one has an attachment give photo_nb=2 and video_nb=1.
                        if (image.hasAttachment()) {
                            ++videoCount;
                        } else {
                            ++picCount;
                        }
                    }
                }
            }
        }
        GridEditClickReport report = new GridEditClickReport(AppChannelUtils.getChannel(), menu, picCount, videoCount, action);
        report.report();
    }

    /**
     * The No Images Version uses a video solution
     */
    public static void reportNoImageClick(int menu) {
        report(true, menu, (byte) 1);
    }

    public static void reportNoImageAction(int menu) {
        report(true, menu, (byte) 2);
    }

}
