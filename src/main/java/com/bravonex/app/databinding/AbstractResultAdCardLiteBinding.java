/*
 * Holds typed references to the views of the save dialog's lite ad card, so code that fills the
 * card reaches them without findViewById. The constructor receives every view from a subclass that
 * has already found them and stores each in a final public field. It does no lookup or data
 * binding itself. The card has an ad area with a media view, a big image and an icon inside an
 * image area, a title area with title and call-to-action text, a separator, native and video
 * containers, and an icon-font placeholder.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.bravonex.baselib.view.CircleImageView;
import com.bravonex.baselib.view.IconFontTextView;
import com.google.android.gms.ads.formats.MediaView;

/**
 * Base binding for the lite ad card of the save dialog (save_dialog_ad_view_layout).
 */
public abstract class AbstractResultAdCardLiteBinding extends ViewDataBinding {
    // views
    public final IconFontTextView imageViewPlaceHolder;
    public final RelativeLayout resultAdCardAdArea;
    public final MediaView resultAdCardAdmobInstallMediaView;
    public final ImageView resultAdCardBigImg;
    public final CircleImageView resultAdCardIcon;
    public final RelativeLayout resultAdCardImgArea;
    public final RelativeLayout resultAdCardNative;
    public final RelativeLayout rootLayout;
    public final View resultAdCardSep1;
    public final TextView resultAdCardTitle;
    public final LinearLayout resultAdCardTitleArea;
    public final TextView resultAdCardTitleCta;
    public final RelativeLayout resultAdCardVideo;

    protected AbstractResultAdCardLiteBinding(Object _bindingComponent, View _root, int _localFieldCount
        , IconFontTextView imageViewPlaceHolder, RelativeLayout resultAdCardAdArea, MediaView resultAdCardAdmobInstallMediaView
        , ImageView resultAdCardBigImg, CircleImageView resultAdCardIcon, RelativeLayout resultAdCardImgArea
        , RelativeLayout resultAdCardNative, RelativeLayout rootLayout, View resultAdCardSep1, TextView resultAdCardTitle
        , LinearLayout resultAdCardTitleArea, TextView resultAdCardTitleCta, RelativeLayout resultAdCardVideo
    ) {
        // _localFieldCount tells ViewDataBinding how many observed fields the subclass tracks.
        super(_bindingComponent, _root, _localFieldCount);
        // Each field keeps exactly what the subclass passed, with no null check.
        this.imageViewPlaceHolder = imageViewPlaceHolder;
        this.resultAdCardAdArea = resultAdCardAdArea;
        this.resultAdCardAdmobInstallMediaView = resultAdCardAdmobInstallMediaView;
        this.resultAdCardBigImg = resultAdCardBigImg;
        this.resultAdCardIcon = resultAdCardIcon;
        this.resultAdCardImgArea = resultAdCardImgArea;
        this.resultAdCardNative = resultAdCardNative;
        this.rootLayout = rootLayout;
        this.resultAdCardSep1 = resultAdCardSep1;
        this.resultAdCardTitle = resultAdCardTitle;
        this.resultAdCardTitleArea = resultAdCardTitleArea;
        this.resultAdCardTitleCta = resultAdCardTitleCta;
        this.resultAdCardVideo = resultAdCardVideo;
    }
}
