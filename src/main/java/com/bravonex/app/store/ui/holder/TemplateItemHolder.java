/*
 * Shows one template tile in the store grid, with a download-state label, an optional get label or
 * crown flag, a progress bar and a cropped preview image. The constructor reads owned templates,
 * premium status and ads-free status once. bind combines those with live checks on TemplateManager
 * and IabUtils. setSize is expected before bind, because loadImage asks Glide for the width and
 * height that setSize stores, and both fields are zero until then. The clicked template reaches
 * the shared listener as the tag of the image group.
 */
package com.bravonex.app.store.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.config.UserConfig;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.ads.AdManager;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.TemplateBaseAdapter;
import com.bravonex.cloudlib.template.adapter.viewholder.DownloadViewHolder;

import java.util.ArrayList;

public class TemplateItemHolder extends BaseViewHolder {

    private View imageGroup;
    private ImageView picture;
    public TextView actionText;
    private TextView downloadedText;
    private ProgressBar progressBar;
    private View placeHolder;
    public ImageView hotNewBadge;

    private ArrayList<TemplateInfo> ownedTemplates;
    /**
     * premiumUser and adsFree are read once in the constructor and no shown code refreshes them,
     * so a holder keeps the state it was built with.
     */
    private boolean premiumUser;
    private boolean adsFree;
    private View premiumFlag;

    private int width;
    private int height;

    public TemplateItemHolder(View rootView, Context context) {
        super(rootView);
        ownedTemplates = new ArrayList<>();
        // The list is copied only when the manager returns one; otherwise it stays empty and
        // contains finds nothing.
        if (TemplateManager.getInstance().getOwnedTemplates() != null) {
            ownedTemplates.clear();
            ownedTemplates.addAll(TemplateManager.getInstance().getOwnedTemplates());
        }
        premiumUser = UserConfig.isPremiumUser();
        adsFree = AdManager.isAdsFree();
    }

    @Override
    protected void initViews(View rootView) {
        imageGroup = rootView.findViewById(R.id.template_image_group);
        picture = (ImageView)rootView.findViewById(R.id.template_pic);
        downloadedText = (TextView) rootView.findViewById(R.id.template_downloaded);
        progressBar = (ProgressBar) rootView.findViewById(R.id.template_progress_bar);
        placeHolder = rootView.findViewById(R.id.place_holder);
        hotNewBadge = rootView.findViewById(R.id.template_hot_new);
        actionText = (TextView) rootView.findViewById(R.id.template_action);
        premiumFlag = rootView.findViewById(R.id.poster_premium_flag);
    }

    @Override
    public void bind(BaseResourcesInfo infoData, String path, View.OnClickListener listener) {
        if(infoData != null && infoData instanceof TemplateInfo) {
            TemplateInfo tempInfo = (TemplateInfo) infoData;
            final boolean downloaded = TemplateManager.getInstance().isDownloaded(tempInfo);
            if (downloaded) {
                DownloadViewHolder.setDownloadState(downloadedText, TemplateBaseAdapter.DownloadState.DOWNLOADED);
            } else {
                DownloadViewHolder.setDownloadState(downloadedText, TemplateBaseAdapter.DownloadState.UNDOWNLOAD);
            }
            // The get label qualifies only for a template that neither owned check reports, has
            // value type 0, and is shown to a user who is neither premium nor ads free. Any one
            // failing condition hides it.
            boolean showGetButton = !ownedTemplates.contains(tempInfo) && !premiumUser
                    && tempInfo.getValueType() == 0
                    && !TemplateManager.getInstance().isOwned(tempInfo)
                    && !adsFree;
            // The crown branch takes priority: a premium user on a crowned template sees the flag
            // and never the action text. premiumFlag is null-checked since findViewById may have
            // found nothing.
            if(IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(infoData)) {
                if(premiumFlag != null)
                    premiumFlag.setVisibility(View.VISIBLE);
                actionText.setVisibility(View.GONE);
            } else {
                if(premiumFlag != null)
                    premiumFlag.setVisibility(View.GONE);
                if (!showGetButton) {
                    actionText.setVisibility(View.GONE);
                } else {
                    actionText.setText(R.string.get_word);
                    actionText.setVisibility(View.VISIBLE);
                }
            }
            // The progress bar carries the template id as its tag, and the template is then handed
            // this row's progress bar and action text through its own bind methods.
            progressBar.setTag(tempInfo.getId());
            tempInfo.bindProgressBar(progressBar);
            tempInfo.bindActionText(actionText);
            imageGroup.setTag(tempInfo);
            imageGroup.setOnClickListener(listener);
            // The placeholder is shown on every bind and only onResourceReady hides it, so a
            // failed load leaves it visible.
            placeHolder.setVisibility(View.VISIBLE);
            loadImage(picture, path);
        }
    }

    @Override
    public void loadImage(ImageView view, String path) {
        // The request is sized by the width and height from setSize, caches source data on disk
        // and center crops into the view.
        Glide.with(TheApplication.getAppContext()).asBitmap().load(path).override(width, height)
                .diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().apply(ImageLoadOptions.getDefaultOptions())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false in both callbacks lets Glide carry on with its usual
                        // handling of the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.GONE);
                        }
                        return false;
                    }
                }).into(view);
    }

    public void setSize(BaseResourcesInfo info, int width) {
        if(info instanceof TemplateInfo) {
            TemplateInfo tempInfo = (TemplateInfo) info;
            int w = tempInfo.getWidth();
            int h = tempInfo.getHeight();
            int height;
            // Height follows the template's aspect ratio: width 300 with a 600 by 800 template
            // gives round(300 * 800 / 600) = 400. A missing or non-positive dimension falls back
            // to a square.
            if (w > 0 && h > 0) {
                height = Math.round(((float) width * h) / w);
            } else {
                height = width;
            }
            // The picture's own params object is changed in place and then set on the progress
            // bar's parent, so both views share one instance. The cast requires that parent to be
            // a RelativeLayout.
            ViewGroup.LayoutParams params = picture.getLayoutParams();
            params.width = width;
            params.height = height;
            setHeight(height);
            setWidth(width);
            RelativeLayout parentLayout = (RelativeLayout)progressBar.getParent();
            parentLayout.setLayoutParams(params);
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
