/*
 * Binds a template tile that can show download progress. bindInfo attaches the click listener and
 * a group ID tag to the image and options button, and sizes the image to the template's aspect
 * ratio. It loads the picture from a bundled resource for local templates or from the URL
 * otherwise, and shows the camera icon for supported camera templates. Unless the caller handles
 * progress itself, bindProgress turns the template's local state into the progress overlay and
 * download label. Premium users viewing crown items see the premium flag instead of either.
 */
package com.bravonex.cloudlib.template.adapter.viewholder;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.image.ImageLoadOptions;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.TemplateBaseAdapter;

public class DownloadViewHolder extends BaseTemplateViewHolder {
    public View imageGroup;
    public ProgressBar progressBar;
    public ImageView cameraIcon;
    public ImageView hotIcon;
    public ImageView hotNewIcon;
    public TextView actionText;

    public DownloadViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void findViews(View itemView) {
        imageGroup = itemView.findViewById(R.id.template_image_group);
        image = itemView.findViewById(R.id.template_pic);
        downloadedText = itemView.findViewById(R.id.template_downloaded);
        optionsButton = itemView.findViewById(R.id.template_options_btn);
        progressBar = itemView.findViewById(R.id.template_progress_bar);
        cameraIcon = itemView.findViewById(R.id.template_camera);
        hotIcon = itemView.findViewById(R.id.template_hot);
        hotNewIcon = itemView.findViewById(R.id.template_hot_new);
        placeHolder = itemView.findViewById(R.id.place_holder);
        actionText = itemView.findViewById(R.id.template_action);
        premiumFlag = itemView.findViewById(R.id.poster_premium_flag);
    }

    public void bindInfo(TemplateInfo info, final int itemWidth, Rect optionsButtonHitRect,
                         boolean showProgressBarLayoutByUpperLevel,
                         View.OnClickListener clickListener, int groupID) {
        long templateID = info.getTemplateId();
        // Height keeps the template's aspect ratio. For example, width 468 with a 600x900 template
        // gives 702.
        int itemHeight = Math.round((float) itemWidth * info.getHeight() / info.getWidth());

        imageGroup.setOnClickListener(clickListener);
        optionsButton.setOnClickListener(clickListener);

        // Both clickable views carry the same group ID, so the shared listener gets it from
        // whichever view was tapped.
        imageGroup.setTag(groupID);
        optionsButton.setTag(groupID);

        setTouchArea(optionsButtonHitRect);

        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        // The placeholder is shown before the load starts, and the listener hides it when the
        // image is ready.
        placeHolder.setVisibility(View.VISIBLE);

        // Local templates are drawn from a bundled drawable looked up by template ID; all other
        // templates go through the URL in loadImage.
        if (LocalTemplateChecker.isLocalTemplate(templateID)) {
            loadPicture(templateID, itemWidth, itemHeight);
        } else {
            loadImage(info, itemWidth, itemHeight);
        }

        // When the caller is showing progress itself, this holder leaves the progress overlay and
        // label alone.
        if (!showProgressBarLayoutByUpperLevel) {
            bindProgress(info, params);
        }

        if (info.isCameraTemplate() && info.isCameraSupported()) {
            cameraIcon.setVisibility(View.VISIBLE);
        } else {
            cameraIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Widens the options button's touch area through a TouchDelegate on its parent. The rect is in
     * the parent's coordinates. A null rect leaves any earlier delegate in place.
     */
    private void setTouchArea(Rect optionsButtonHitRect) {
        if (optionsButtonHitRect == null)
            return;

        ((View) optionsButton.getParent()).setTouchDelegate(new TouchDelegate(optionsButtonHitRect, optionsButton));
    }

    public void bindProgress(TemplateInfo info, ViewGroup.LayoutParams params) {
        if (info == null) return;
        // Expects the progress bar's parent to be a RelativeLayout. It is given the image's own
        // params object so that the overlay covers the picture at the same size.
        RelativeLayout pLayout = (RelativeLayout) progressBar.getParent();
        pLayout.setLayoutParams(params);
        // Tags the bar with the ID of the template it now shows. The tag is unboxed from a Long
        // for the comparison.
        if (progressBar.getTag() == null || info.getTemplateId() != (long) progressBar.getTag()) {
            progressBar.setTag(info.getTemplateId());
        }

        // The state is read before the template binds itself to the progress bar, and the branches
        // below use that earlier value.
        int localState = info.getLocalState();
        info.bindProgressBar(progressBar);

        // For premium users on crown items, the label and progress are both hidden and only the
        // premium flag is shown.
        if (IabUtils.isPremiumUser() && BaseResourcesInfo.needToShowCrownIcon(info)) {
            downloadedText.setVisibility(View.GONE);
            pLayout.setVisibility(View.GONE);
            premiumFlag.setVisibility(View.VISIBLE);
        } else {
            //Bind DownloadState of the TextView text
            info.bindDownloadStateView(downloadedText);

            // State 0 means not downloaded and 100 means done. Any other value is treated as
            // downloading and used directly as the progress. For example, 45 shows the bar at 45
            // and a disabled label.
            if (localState == 0) {
                pLayout.setVisibility(View.GONE);
                DownloadViewHolder.setDownloadState(downloadedText, TemplateBaseAdapter.DownloadState.UNDOWNLOAD);
            } else if (localState == 100) {
                pLayout.setVisibility(View.GONE);
                DownloadViewHolder.setDownloadState(downloadedText, TemplateBaseAdapter.DownloadState.DOWNLOADED);
            } else if (localState == 1) {
                progressBar.setProgress(localState);
                pLayout.setVisibility(View.VISIBLE);
                DownloadViewHolder.setDownloadState(downloadedText, TemplateBaseAdapter.DownloadState.DOWNLOADING);
            } else {
                progressBar.setProgress(localState);
                pLayout.setVisibility(View.VISIBLE);
                DownloadViewHolder.setDownloadState(downloadedText, TemplateBaseAdapter.DownloadState.DOWNLOADING);
            }
        }
    }

    /**
     * Loads a bundled drawable for a local template. The resource ID is looked up by template ID
     * in TemplateManager's map, and the placeholder is toggled the same way as in loadImage.
     */
    public void loadPicture(long id, final int itemWidth, final int itemHeight) {
        if (itemView.getContext() == null) {
            return;
        }
        Glide.with(itemView.getContext())
                .load((Integer) TemplateManager.getInstance().getLocalTemplateResIds().get(id))
                .apply(ImageLoadOptions.getDefaultOptions())
                .centerCrop()
                .override(itemWidth, itemHeight)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (placeHolder != null) {
                            placeHolder.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .into(image);
    }

    /**
     * UNDOWNLOAD gives a visible, enabled label and DOWNLOADING a visible, disabled one.
     * DOWNLOADED hides the label. A null view or state changes nothing.
     */
    public static void setDownloadState(TextView downloadState, TemplateBaseAdapter.DownloadState stateViewType) {
        if (downloadState == null)
            return;

        if (stateViewType == TemplateBaseAdapter.DownloadState.UNDOWNLOAD) {
            downloadState.setVisibility(View.VISIBLE);
            downloadState.setEnabled(true);

        } else if (stateViewType == TemplateBaseAdapter.DownloadState.DOWNLOADING) {
            downloadState.setVisibility(View.VISIBLE);
            downloadState.setEnabled(false);

        } else if (stateViewType == TemplateBaseAdapter.DownloadState.DOWNLOADED) {
            downloadState.setVisibility(View.GONE);
        }
    }
}
