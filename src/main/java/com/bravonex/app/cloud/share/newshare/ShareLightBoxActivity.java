/*
 * Lightbox viewer for a share result. It reads the NewShareInfoItem from "share_info" while
 * preparing and reports event 40 with it, then reports event 41 on reset; both reports are skipped
 * when no item came in. launch builds the intent, adds the file path as an image-path extra only
 * when isNscreen is true, and hands it to the base-class launcher together with the starting image
 * view.
 */
package com.bravonex.app.cloud.share.newshare;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bravonex.app.infoc.gridplus.GridNewResultPage;
import com.bravonex.cloudlib.sns.activity.BaseLightBoxActivity;

public  class ShareLightBoxActivity extends BaseLightBoxActivity implements View.OnClickListener {

    private NewShareInfoItem shareInfo = null;

    @Override
    protected void onPrepare() {
        super.onPrepare();
        shareInfo = (NewShareInfoItem)getIntent().getSerializableExtra("share_info");
        if (shareInfo != null) {
            GridNewResultPage.report((byte) 40, shareInfo);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (shareInfo != null) {
            GridNewResultPage.report((byte) 41, shareInfo);
        }
    }

    public static void launch(Activity activity, ImageView startImage,
                              NewShareInfoItem shareInfoItem){
        launch(activity, startImage, shareInfoItem, false);
    }
    public static void launch(Activity activity, ImageView startImage,
                              NewShareInfoItem shareInfoItem, boolean isNscreen){
        Intent intent = new Intent(activity, ShareLightBoxActivity.class);
        intent.putExtra("share_info",shareInfoItem);
        intent.putExtra("extra_using_image_path", isNscreen);
        if (isNscreen) {
            intent.putExtra("extra_image_path", shareInfoItem.getPath());
        }
        launch(activity, startImage, intent);
    }

}
