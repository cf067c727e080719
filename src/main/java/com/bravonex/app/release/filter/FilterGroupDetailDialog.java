/*
 * Shows the detail dialog for a filter group resource: its title, a description built from the
 * number of preview images, and a two-column grid of those previews loaded with Glide. newInstance
 * packs the resource, source, banner flag and optional tag into the fragment arguments, and
 * onCreate reads a promotion flag from them. When that flag is set, a use event is logged once the
 * activity is created. Starting a download also marks the group unlocked, a finished download is
 * posted on the RxBus, and dismissing the dialog tells a hosting MainProcessCallback activity that
 * the flow was cancelled.
 */
package com.bravonex.app.release.filter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bravonex.app.R;
import com.bravonex.app.store.ui.BaseDetailDialog;
import com.bravonex.app.store.ui.BasePGDetailDialog;
import com.bravonex.app.videoedit.activity.MainProcessCallback;
import com.bravonex.baselib.bus.RxBus;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.m.codes.GridRankUtils;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceInfoHolder;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterGroupDetailDialog extends BasePGDetailDialog<FilterGroupInfo> implements BaseDetailDialog.SelectListener {

  /**
   * Grid adapter over its own copy of the preview URL list, so later changes to the caller's list
   * do not reach the grid.
   */
  public static class PreviewAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<String> previewUrls =  new ArrayList<>();
    private Fragment fragment;

    public PreviewAdapter(Fragment fragment, List<String> previewUrls) {
      inflater = LayoutInflater.from(TheApplication.getAppContext());
      this.previewUrls.addAll(previewUrls);
      this.fragment = fragment;
    }

    @Override
    public int getCount() {
      return previewUrls.size();
    }

    /**
     * Returns null for any index outside the list instead of throwing, so getItem and getView
     * cannot index past the end.
     */
    public String getPreviewUrl(int i) {
      return i >=0 && i < previewUrls.size() ? previewUrls.get(i) : null;
    }

    @Override
    public Object getItem(int i) {
      return getPreviewUrl(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      ImageView view;
      // A new cell is inflated only when no recycled view is supplied; the ImageView is kept in
      // the tag so recycled cells skip findViewById.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.detail_dialog_item_common, parent, false);
        view = (ImageView) convertView.findViewById(R.id.image);
        convertView.setTag(view);
      } else {
        view = (ImageView) convertView.getTag();
      }
      // Any exception from the Glide request is swallowed so the cell is still returned to the
      // grid.
      try {
        Glide.with(fragment).load(getPreviewUrl(i)).into(view);
      } catch (Exception e) {
      }
      return convertView;
    }

  }

  /**
   * Set in onCreate from the "extra_from_promotion" argument; when true, a use event is logged in
   * onActivityCreated.
   */
  private boolean fromPromotion = false;

  /**
   * The tag is stored only when non-empty. The constructor registers the dialog itself as select
   * listener, and this method then calls setSelectListener again with the caller's listener.
   */
  public static FilterGroupDetailDialog newInstance(FilterGroupInfo resource, byte source, BaseDetailDialog.SelectListener listener, String tag, boolean fromHomeBan) {
    FilterGroupDetailDialog dialog = new FilterGroupDetailDialog();
    dialog.setSelectListener(listener);
    Bundle b = new Bundle();
    b.putParcelable("resourceInfo", resource);
    b.putByte("source", source);
    b.putBoolean("is_home_banner",fromHomeBan);
    if(!TextUtils.isEmpty(tag)) {
      b.putString("extra_detail_tag", tag);
    }
    dialog.setArguments(b);
    return dialog;
  }

  public FilterGroupDetailDialog() {
    setSelectListener(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // Without arguments fromPromotion keeps its false default and no use event is logged.
    if(args == null) {
      return;
    }

    // getBoolean yields false when the key is absent from the arguments.
    fromPromotion = args.getBoolean("extra_from_promotion");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if(fromPromotion) {
      logUseEvent();
    }
  }

  private void logUseEvent() {
    MaterialLog.logUse(getPageType(), source, resource.id, GridRankUtils.Resolver.getResourceCategory(resource));
  }

  @Override
  protected int getPageType() {
    // Page type value that logUseEvent passes to MaterialLog.logUse.
    return 3;
  }

  @Override
  protected void initTypeState() {
    titleView.setText(resource.getNameText(TheApplication.getAppContext()));
    // The description is formatted with the preview count, which is 0 when the resource or its URL
    // array is null.
    String premiumFilters = String.format(getResources().getString(R.string.detail_dialog_filter), getPreviewCount());
    descriptionView.setText(premiumFilters);

    gridView.setNumColumns(2);
    // The adapter is only attached when at least one preview URL exists.
    if(resource.previewUrl != null && resource.previewUrl.length != 0) {
      final PreviewAdapter adapter = new PreviewAdapter(this, Arrays.asList(resource.previewUrl));
      gridView.setAdapter(adapter);
    }
  }

  @Override
  protected void setupSubviews() {

  }

  @Override
  protected String loadArguments() {
    return "filter";
  }

  @Override
  protected void startDownload() {
    super.startDownload();
    // Marks the resource as unlocked both on the info object and in the manager.
    resource.setLockState(4);
    FilterGroupManager.markUnlocked(resource.packageName);
  }

  @Override
  public void onUse(BaseResourcesInfo res) {

  }

  @Override
  public void onDownloaded(BaseResourcesInfo res, String statsSource) {
    // Publishes the downloaded resource with its stats source on the RxBus so subscribers
    // elsewhere can react to the finished download.
    RxBus.getInstance().post(new ResourceInfoHolder(res, statsSource));
  }

  @Override
  protected String resolveArchivePath() {
    // Returns null when no resource is bound; otherwise the path comes from the group's package
    // name and version code.
    if(resource == null) return null;
    return FilterFileUtils.groupDirectory(resource.packageName, resource.versionCode);
  }

  @Override
  public List<FilterGroupInfo> getResourceList() {
    // Delegates to the FilterGroupManager singleton's list of filter groups.
    return FilterGroupManager.getInstance().getResourceList();
  }

  /**
   * Counts preview URLs, treating a missing resource or a null URL array as zero.
   */
  private int getPreviewCount() {
    int count;

    if (resource == null || resource.previewUrl == null) {
      count = 0;
    } else {
      count = resource.previewUrl.length;
    }
    return count;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    FragmentActivity activity = getActivity();
    // Only activities implementing MainProcessCallback are notified, and only after the base
    // dismissal has run.
    if(activity != null && activity instanceof MainProcessCallback) {
      ((MainProcessCallback)activity).onCancelled();
    }
  }
}
