/*
 * Visibility callback that sends one analytics report per instance, the first time its item
 * becomes visible while not selected. onVisible forwards to reportExposure, which maps pageType 1
 * through 13 each to a fixed code for GridEditClickReport.reportNoImageClick. Any other pageType
 * sends nothing, yet still marks the instance as reported. The remaining callbacks do nothing, and
 * position and flag are stored only for their getters.
 */
package com.bravonex.app.videoedit.adapter;

import android.view.View;

import com.bravonex.app.infoc.gridplus.GridEditClickReport;
import com.bravonex.baselib.sns.view.visibility.item.ShareCallback;

public class ExposureReporter implements ShareCallback {
    private int pageType;
    private int position;
    private int flag;
    /**
     * Latch that makes reportExposure effective once per instance; it is never reset.
     */
    private boolean reported = false;

    public ExposureReporter(int pageType, int position, int flag) {
        this.pageType = pageType;
        this.position = position;
        this.flag = flag;
    }

    public int getPageType()
    {
        return pageType;
    }

    public int getPosition()
    {
        return position;
    }

    public int getFlag()
    {
        return flag;
    }

    // 每个实例只上报一次
    protected void reportExposure() {
        if(!reported) {
            switch (pageType) {
                case 1:
                    GridEditClickReport.reportNoImageClick(203);
                    break;
                case 2:
                    GridEditClickReport.reportNoImageClick(103);
                    break;
                case 3:
                    GridEditClickReport.reportNoImageClick(120);
                    break;
                case 4:
                    GridEditClickReport.reportNoImageClick(108);
                    break;
                case 5:
                    GridEditClickReport.reportNoImageClick(109);
                    break;
                case 6:
                    GridEditClickReport.reportNoImageClick(105);
                    break;
                case 7:
                    GridEditClickReport.reportNoImageClick(107);
                    break;
                case 8:
                    GridEditClickReport.reportNoImageClick(104);
                    break;
                case 9:
                    GridEditClickReport.reportNoImageClick(202);
                    break;
                case 10:
                    GridEditClickReport.reportNoImageClick(119);
                    break;
                case 11:
                    GridEditClickReport.reportNoImageClick(102);
                    break;
                case 12:
                    GridEditClickReport.reportNoImageClick(116);
                    break;
                case 13:
                    GridEditClickReport.reportNoImageClick(124);
                    break;
            }
            // Set outside the switch, so an unmapped pageType also uses up the single report.
            reported = true;
        }
    }

    @Override
    public String getUniqueTag() {
        // No unique tag is provided; the method returns null.
        return null;
    }

    @Override
    public void onVisible(boolean selected, int position) {
        // A selected item does not report, so a later unselected onVisible can still send the
        // report.
        if(!selected) {
            reportExposure();
        }
    }

    @Override
    public void onInvisible() {

    }

    @Override
    public void deactivate(View currentView, int position) {

    }

    @Override
    public void setActive(View newActiveView, int position) {

    }
}
