/*
 * Builds the "grid_social_template_android" event from a page type, post id and act; string
 * concatenation writes a null postId as the text "null". The static report helper constructs one
 * and sends it.
 */
package com.bravonex.baselib.gridlog;

public class SocialTemplateReport extends BaseEvent {
    private final byte pageType;
    private final String postId;
    private final byte act;

    public SocialTemplateReport(byte pageType, String postId, byte act) {
        this.pageType = pageType;
        this.postId = postId;
        this.act = act;
    }

    @Override
    public String getEventName() {
        return "grid_social_template_android";
    }

    @Override
    public String toString() {
        return "pagetype=" + pageType + "&post_id=" + postId + "&act=" + act;
    }

    public static void report(byte pageType, String postId, byte act) {
        (new SocialTemplateReport(pageType, postId, act)).report();
    }
}
