/*
 * Shows a detail dialog for one sticker package. It fills a three-column grid with one cell per
 * non-empty archive entry and loads each picture either from the downloaded files or from the
 * package's remote preview URLs. newInstance packs the arguments into a Bundle and sets the
 * listener and ad loader. initTypeState builds the items, after which the adapter calls
 * loadPreviewImage for each cell it shows. When shouldShowPremium holds, onViewCreated swaps the
 * normal button and top areas for a one-step container; downloads unlock the package, and actions
 * map to subscription calls.
 */
package com.bravonex.app.release.sticker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.DecorationItem;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.resources.ResourceInfoHelper;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.BasePGDetailDialog;
import com.bravonex.baselib.gridlog.PremiumPlanLog;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.util.RemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class StickerPreViewDialogFragment extends BasePGDetailDialog<StickerInfo> {
    private PreviewChildAdapter adapter;
    private ArrayList<DecorationItem> stickerItems = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle arguments) {
        super.onActivityCreated(arguments);
    }

    /**
     * The keys resourceInfo, source, is_home_banner and, only when extraTag is non-empty,
     * extra_detail_tag go into the arguments; the listener and ad loader are set on the instance
     * directly and are not in the Bundle.
     */
    public static StickerPreViewDialogFragment newInstance(StickerInfo resInfo, byte source, ToponRewardedAdLoader rewardAdLoader, BaseDetailDialog.SelectListener listener, String extraTag, boolean isHomeBanner) {
        StickerPreViewDialogFragment fragment = new StickerPreViewDialogFragment();
        fragment.setSelectListener(listener);
        fragment.setRewardedAdLoader(rewardAdLoader);
        Bundle bundle = new Bundle();
        bundle.putParcelable("resourceInfo", resInfo);
        bundle.putByte("source", source);
        bundle.putBoolean("is_home_banner", isHomeBanner);
        if (!TextUtils.isEmpty(extraTag)) {
            bundle.putString("extra_detail_tag", extraTag);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupSubviews() {
        // The download button gets a larger bottom margin only when the premium link is showing.
        if (bePremiumLink.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) downloadButton.getLayoutParams();
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.cloudlib_dp9);
            downloadButton.setLayoutParams(params);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The one-step layout and the regular layout are exclusive: each branch shows one pair of
        // areas and hides the other pair, and only the one-step branch logs an operation.
        if (shouldShowPremium()) {
            view.findViewById(R.id.button_area).setVisibility(View.GONE);
            view.findViewById(R.id.top).setVisibility(View.GONE);
            view.findViewById(R.id.one_step_close_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.one_step_container).setVisibility(View.VISIBLE);
            PremiumPlanLog.logOperation((byte) 41, mapSourceType(source), ((StickerInfo) resource).id,(byte) this.getPageType());
        } else {
            view.findViewById(R.id.button_area).setVisibility(View.VISIBLE);
            view.findViewById(R.id.top).setVisibility(View.VISIBLE);
            view.findViewById(R.id.one_step_close_btn).setVisibility(View.GONE);
            view.findViewById(R.id.one_step_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initTypeState() {
        this.titleView.setText(getPremiumTitle());
        // The count comes from the length of previewUrl, which can differ from the number of grid
        // items that populateItems builds from archivesContent.
        String countString = String.format(getResources().getString(R.string.detail_dialog_sticker), getPreviewCount());
        this.descriptionView.setText(countString);
        populateItems(resource);
        // A new adapter is made on each call, wrapping the stickerItems list that populateItems
        // has just refilled.
        adapter = new PreviewChildAdapter(stickerItems);
        gridView.setNumColumns(3);
        gridView.setAdapter(adapter);
        if (this.gridViewParent != null) {
            this.gridViewParent.setBackgroundColor(this.resource.stickerBg);
        }
    }

    /**
     * Returns 0 when the resource or its previewUrl array is null.
     */
    private int getPreviewCount() {
        StickerInfo stickerInfo = resource;
        if (stickerInfo != null && stickerInfo.previewUrl != null) {
            return stickerInfo.previewUrl.length;
        }

        return 0;
    }

    private String getPremiumTitle() {
        return resource != null ? resource.getDisplayName() : "";
    }

    @Override
    protected void startDownload() {
        super.startDownload();
        // The package is unlocked as soon as the download starts, not when onDownloadSuccess runs.
        resource.setLockState(4);
        StickerResourceManager.unlock(((StickerInfo) resource).packageName);
    }

    @Override
    protected String resolveArchivePath() {
        // A null resource yields a null archive path rather than an exception.
        if (resource == null) {
            return null;
        }

        return ResourceInfoHelper.getDownloadPath(resource);
    }

    @Override
    public List<StickerInfo> getResourceList() {
        return StickerResourceManager.getInstance().getResourceList();
    }

    /**
     * Clears and refills stickerItems, and index counts only kept entries. Example:
     * archivesContent {"a.png", "", "b.png"} gives two items with index 0 and 1 and paths
     * downloadPath + "a.png" and downloadPath + "b.png".
     */
    private void populateItems(StickerInfo resourceInfo) {
        stickerItems.clear();
        String[] archivesContent = resourceInfo.archivesContent;
        if (archivesContent != null && archivesContent.length > 0) {
            String iconPathBase = ResourceInfoHelper.getDownloadPath(resourceInfo);
            int index = 0;

            for (String archiveUrl : archivesContent) {

                if (archiveUrl != null && !"".equals(archiveUrl)) {
                    DecorationItem sticker = new DecorationItem();
                    sticker.packageName = resourceInfo.packageName;
                    sticker.path = iconPathBase + archiveUrl;
                    sticker.stickerInfo = resourceInfo;
                    sticker.index = index;
                    sticker.fromPackage = true;
                    sticker.type = 3;
                    sticker.fromPreview = true;
                    stickerItems.add(sticker);
                    index++;
                }
            }
        }

    }

    /**
     * Grid position selects both the item and previewUrl[position], so undownloaded previews line
     * up only while both lists keep the same order.
     */
    public void loadPreviewImage(int position, PreviewViewHolder holder) {
        DecorationItem sticker = (DecorationItem) adapter.getItem(position);
        String url = null;
        // Downloaded packages show the local files, others the remote previews
        if (StickerResourceManager.getInstance().containsResource(resource)) {
            url = sticker.path;
        } else if (!isPreviewIndexValid(sticker.stickerInfo, position)) {
            return;
        } else {
            url = sticker.stickerInfo.previewUrl[position];
        }

        // Loads through this fragment's Glide scope, keeps the source data on disk, crops to fill
        // the cell and turns off the transition animation.
        Glide.with(this).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Leaves the label alone once isInvalidState reports true; returning false still
                // lets Glide set the drawable.
                if (isInvalidState()) {
                    return false;
                }

                // Hides the placeholder label only after an image is ready.
                holder.label.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().dontAnimate().into(holder.image);
    }

    private boolean isPreviewIndexValid(StickerInfo resInfo, int index) {
        return resInfo != null && resInfo.previewUrl != null && index >= 0 && index < resInfo.previewUrl.length;
    }

    @Override
    protected void onDownloadSuccess(Message msg) {
        super.onDownloadSuccess(msg);
        // Sources 21 and 22 close the dialog once the download succeeds; other sources leave it
        // open.
        if (source == 21 || source == 22 ) {
            dismiss();
        }
    }

    @Override
    public void onAction(byte action) {
        if (isInvalidState()) {
            return;
        }

        // Actions 21 and 22 call subscribe with the mapped source and 5; any other action goes to
        // startSubscription.
        if (action == 21 || action == 22) {
            subscribe(mapSourceType(action), 5);
        } else {
            startSubscription(mapSourceType(action));
        }

    }

    @Override
    protected boolean shouldShowPremium() {
        // All four must hold: the remote flag is on, the host is EditorActivity, the user is not
        // premium and the resource is not free material.
        return RemoteConfig.INSTANCE.getOneStepDialogOnSticker() &&
                this.getActivity() instanceof EditorActivity &&
                !IabUtils.isPremiumUser() &&
                !BaseResourcesInfo.isFreeMaterial(this.resource);
    }

    @Override
    protected String loadArguments() {
        return "sticker";
    }

    @Override
    protected int getPageType() {
        return 1;
    }

    /**
     * Serves the shared stickerItems list by reference and uses the position as the item id.
     */
    private class PreviewChildAdapter extends BaseAdapter {
        ArrayList<DecorationItem> items;

        public PreviewChildAdapter(ArrayList<DecorationItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PreviewViewHolder holder;

            // A reused view carries its holder in its tag, so the child lookups run only when a
            // view is first inflated.
            if (convertView != null) {
                holder = (PreviewViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(StickerPreViewDialogFragment.this.getContext()).inflate(R.layout.preview_child_item, parent, false);
                holder = new PreviewViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.icon_item);
                holder.label = (TextView) convertView.findViewById(R.id.default_icon_item);
                convertView.setTag(holder);
            }

            // The label is reset to visible on every bind because a recycled cell may have hidden
            // it during an earlier load.
            holder.label.setVisibility(View.VISIBLE);
            loadPreviewImage(position, holder);
            return convertView;
        }
    }

    static class PreviewViewHolder {
        public ImageView image;
        public TextView label;
    }
}
