/*
 * Detail page for a template group, which the preview dialog creates for detail type 4. It fills
 * the hooks of BasePGDetailDialog: a title, a note with the number of sub-templates, and a
 * two-column grid of their thumbnails, with the template list taken from TemplateManager and the
 * archive path from LocalTemplateChecker. It registers itself as its own select listener. When a
 * download finishes it calls TemplateManager.removeTemplate and posts the resource and path on the
 * RxBus, and using the template opens a TemplateBundleFragment that reports clicks through the
 * listener given at creation. A download counts as successful only when the path is non-empty and
 * passes the archive check.
 */
package com.bravonex.app.store.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.resources.ResourceInfoHolder;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.cloudlib.template.LocalTemplateChecker;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.ui.TemplateBundleFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PostGroupDetaildialog extends BasePGDetailDialog<TemplateInfo> implements BaseDetailDialog.SelectListener<TemplateInfo> {

    /**
     * The click listener is set on the instance because it cannot go into a Bundle; the resource,
     * source and banner flag use the same argument keys as the preview dialog.
     */
    public static PostGroupDetaildialog newInstance(TemplateInfo resourcesInfo, byte source, TemplateBundleFragment.OnTemplateClickListener bundleItemListener, boolean isHomeBanner) {
        final PostGroupDetaildialog dlg = new PostGroupDetaildialog();
        dlg.setBundleItemListener(bundleItemListener);

        Bundle arg = new Bundle();
        arg.putParcelable("resourceInfo", resourcesInfo);
        arg.putByte("source", source);
        arg.putBoolean("is_home_banner", isHomeBanner);
        dlg.setArguments(arg);

        return dlg;
    }

    public PostGroupDetaildialog() {
        // Registering in the constructor means the listener is in place before any lifecycle call,
        // including when the framework recreates the fragment.
        setSelectListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() == null) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener releases the pager fragment's click handler along with this page.
        bundleItemListener = null;
    }

    @Override
    protected String loadArguments() {
        return null;
    }

    @Override
    protected void setupSubviews() {
    }

    @Override
    protected void initTypeState() {
        // With 4 sub-templates the note is formatted with 4 and the grid shows 2 rows of 2; when
        // there are no previews the grid gets no adapter.
        titleView.setText(resource.getTitle());
        String note = String.format(getResources().getString(R.string.poster_detail_note), getItemCount());
        descriptionView.setText(note);
        gridView.setNumColumns(2);
        String[] previews = previewUrls();
        if (previews != null && previews.length != 0) {
            gridView.setAdapter(new TemplateImageAdapter(Arrays.asList(previews)));

        }
    }

    private int getItemCount() {
        String[] previews = previewUrls();
        return previews != null ? previews.length : 0;
    }

    /**
     * Returns one thumbnail URL per sub-template, in their order, or null when there is no
     * resource or no sub-template array.
     */
    private String[] previewUrls() {
        if (resource == null || resource.subTemplates == null) return null;
        String[] urls = new String[resource.subTemplates.length];
        for (int i = 0; i < urls.length; i++) urls[i] = resource.subTemplates[i].getThumbnailUrl();
        return urls;
    }

    @Override
    protected int getPageType() {
        return 2;
    }

    /**
     * Copies the given URLs and inflates from the application context, so it holds no reference to
     * the dialog's context.
     */
    public class TemplateImageAdapter extends BaseAdapter {
        List<String> items = new ArrayList<>();

        LayoutInflater inflater =  LayoutInflater.from(TheApplication.getAppContext());
        public TemplateImageAdapter(List<String> strings) {
            items.addAll(strings);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public String getItemUrl(int position) {
            // An index out of range gives null, which loadPreviewImage treats as nothing to load.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getItemUrl(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PreviewViewHolder holder;
            if (view == null) {
                holder = new PreviewViewHolder();
                view = inflater.inflate(R.layout.detail_dialog_item_common, parent ,false);
                holder.imageView = view.findViewById(R.id.image);
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.defaultImageView = view.findViewById(R.id.default_image);
                view.setTag(holder);
            } else {
                holder = (PreviewViewHolder) view.getTag();
            }
            // The placeholder is shown again on every bind because a recycled row may have hidden
            // it for an earlier URL; it stays visible until this URL loads.
            holder.defaultImageView.setVisibility(View.VISIBLE);
            String url = getItemUrl(position);
            loadPreviewImage(url, holder);
            return view;
        }
    }

    @Override
    protected List getResourceList() {
        return TemplateManager.getInstance().getTemplateList();
    }

    @Override
    protected String resolveArchivePath() {
        return LocalTemplateChecker.getArchivePath(resource);
    }

    @Override
    public void onDownloaded(TemplateInfo resource, String path) {
        // Removal uses the dialog's own resource, while the event carries the resource passed to
        // this callback together with its path.
        TemplateManager.getInstance().removeTemplate(this.resource);
        RxBus.getInstance().post(new ResourceInfoHolder(resource, path));
    }

    @Override
    protected DownloadProgressForwarder createDownloadListener() {
        // Wraps the base forwarder so that an empty path or an archive that fails
        // LocalTemplateChecker is reported as failure code 18 instead of success.
        return new DownloadProgressForwarder(handler) {
            @Override
            public void onSuccess(String path) {
                if (TextUtils.isEmpty(path)) {
                    CrashlyticsUtils.log("path null after download ok.." + PostGroupDetaildialog.this.resource.getTitle());
                    super.onFailed(18, null);
                    return;
                }
                if (!LocalTemplateChecker.isValidArchive(PostGroupDetaildialog.this.resource, path)) {
                    super.onFailed(18, null);
                } else {
                    super.onSuccess(path);
                }

            }

            @Override
            public void onFailed(int error, Exception e) {
                super.onFailed(error, e);
            }

            @Override
            public void onProgress(int progress) {
                super.onProgress(progress);
            }
        };
    }

    private TemplateBundleFragment.OnTemplateClickListener bundleItemListener;

    public void setBundleItemListener(TemplateBundleFragment.OnTemplateClickListener bundleItemListener) {
        this.bundleItemListener = bundleItemListener;
    }

    @Override
    public void onUse(TemplateInfo resource) {
        if (resource != null) {
            TemplateBundleFragment fragment = TemplateBundleFragment.newInstance(resource, bundleItemListener);
            DialogUtils.showDialog(getChildFragmentManager(), fragment, "TemplateBundleFragment");
        }

    }

    @Override
    public void onDownload() {
        super.onDownload();
    }

    public boolean isTemplateDownloaded(TemplateInfo item) {
        return TemplateManager.getInstance().isDownloaded(item);
    }

    /**
     * Glide ties the load to this fragment's lifecycle. The placeholder is hidden only when the
     * image is ready and the dialog is still in a valid state, and returning false lets Glide draw
     * the image itself. Any exception from starting the load is ignored, which leaves the
     * placeholder showing.
     */
    private void loadPreviewImage(String url, final PreviewViewHolder holder) {
        if (holder == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Glide.with(this).load(url).dontAnimate().listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (isInvalidState()) {
                        return false;
                    }
                    holder.defaultImageView.setVisibility(View.GONE);
                    return false;
                }
            }).into(holder.imageView);

        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    private static class PreviewViewHolder {
        public View defaultImageView;
        public ImageView imageView;
    }
}
