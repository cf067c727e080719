/*
 * A RecyclerView adapter listing activities from ResolveInfo entries, showing each one's label and
 * icon. The adapter itself is the click listener for every row. Each bind stores the row position
 * in the view's tag, and onClick reads that tag back to report which row was tapped.
 */
package com.bravonex.app.cloud.share.newshare.adcard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;

import java.util.List;

class ShareAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
    View.OnClickListener {

  private final Context context;
  private final LayoutInflater inflater;
  /**
   * The caller's list is kept as is, not copied, so it must not change without the adapter being
   * notified.
   */
  private List<ResolveInfo> resolveInfos;
  private ItemClickListener itemClickListener = null;

  public ShareAppAdapter(Context context, List<ResolveInfo> resolveInfos) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.resolveInfos = resolveInfos;
  }

  public ShareItemHolder createItemHolder(ViewGroup viewGroup, int viewType) {
    View view = this.inflater.inflate(R.layout.cloud_share_on_item, null);
    view.setOnClickListener(this);
    return new ShareItemHolder(view);
  }

  public void bindItemHolder(ShareItemHolder itemHolder, int position) {
    ResolveInfo resolveInfo = this.resolveInfos.get(position);
    // The tag is rewritten on every bind, so a recycled view always reports the position it
    // currently shows.
    itemHolder.itemView.setTag(Integer.valueOf(position));
    PackageManager packageManager = this.context.getPackageManager();

    // The label and icon are loaded from the PackageManager on each bind.
    itemHolder.labelView.setText(resolveInfo.activityInfo.loadLabel(packageManager).toString());
    itemHolder.iconView.setImageDrawable(resolveInfo.loadIcon(packageManager));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    return createItemHolder(viewGroup, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // The cast holds because onCreateViewHolder only ever returns ShareItemHolder.
    bindItemHolder((ShareItemHolder) viewHolder, position);
  }

  @Override
  public int getItemCount() {
    return this.resolveInfos.size();
  }

  @Override
  public void onClick(View view) {
    // Reads the field once, so the null check and the call use the same listener.
    ShareAppAdapter.ItemClickListener itemClickListener = this.itemClickListener;
    if (itemClickListener != null) {
      // Unboxes the Integer that bindItemHolder stored as the tag.
      itemClickListener.onItemClick(view, (Integer) view.getTag());
    }
  }

  public void setItemClickListener(ShareAppAdapter.ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  class ShareItemHolder extends RecyclerView.ViewHolder {
    TextView labelView;
    ImageView iconView;

    public ShareItemHolder(View view) {
      super(view);
      labelView = view.findViewById(R.id.iv_share_on_item_txt);
      iconView = view.findViewById(R.id.iv_share_on_item_img);
    }

  }


  /**
   * Receives the tapped row view and its adapter position.
   */
  public interface ItemClickListener {
    void onItemClick(View view, int position);
  }
}
