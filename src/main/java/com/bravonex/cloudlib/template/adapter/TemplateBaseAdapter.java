/*
 * Shared RecyclerView adapter logic for the template lists. Subclasses supply the item list, the
 * position mapping and the download-state binding. This class creates holders by view type, binds
 * them, logs each template id the first time it is shown, and places ad items. The constructor
 * snapshots favourite and downloaded templates from TemplateManager and builds the combined list
 * with title rows. Ads arrive through addAd and are stored in a sparse map keyed by row position;
 * they shift later template rows, which subclasses undo with adjustPosition.
 */
package com.bravonex.cloudlib.template.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.MaterialLog;
import com.bravonex.cloudlib.R;
import com.bravonex.cloudlib.ads.AdInserter;
import com.bravonex.cloudlib.ads.AdItem;
import com.bravonex.cloudlib.common.UIUtils;
import com.bravonex.cloudlib.template.TemplateInfo;
import com.bravonex.cloudlib.template.TemplateManager;
import com.bravonex.cloudlib.template.adapter.viewholder.AdViewHolder;
import com.bravonex.cloudlib.template.adapter.viewholder.BaseTemplateViewHolder;
import com.bravonex.cloudlib.template.adapter.viewholder.DownloadViewHolder;
import com.bravonex.cloudlib.template.adapter.viewholder.PosterViewHolder;
import com.bravonex.cloudlib.template.adapter.viewholder.TitleViewHolder;
import com.bravonex.cloudlib.template.ui.TemplateFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TemplateBaseAdapter extends RecyclerView.Adapter implements AdInserter {

    /**
     * View type codes returned by getItemViewType and tested in createHolder; ad rows are checked
     * first.
     */
    private static final int Group = 2;
    private static final int NoGroup = 0;
    private static final int AD = 1;
    private static final int HeaderTitle = 3;
    protected final TemplateFragment fragment;
    protected final Context context;
    protected Drawable[] stateDrawables;
    /**
     * Snapshots of TemplateManager lists, refilled by refresh; subclasses test membership in
     * downloadedTemplates to mark cells.
     */
    protected List<TemplateInfo> downloadedTemplates = new ArrayList<TemplateInfo>();
    protected List<TemplateInfo> favouriteTemplates = new ArrayList<TemplateInfo>();
    /**
     * Holds the favourite header plus the favourites, then the downloaded header plus the
     * downloads, each section only when it is non-empty.
     */
    protected List<TemplateInfo> allTemplates = new ArrayList<TemplateInfo>();
    protected String adKeyPrefix; // key prefix for ad items
    private LayoutInflater inflater;
    private final View.OnClickListener clickListener;
    /**
     * Index of the next unused entry in adPositions. It only grows, so each slot is filled at most
     * once.
     */
    private int adCursor = 0;
    private int[] adPositions;
    private final Rect itemRect = new Rect();
    private final int spanCount;
    /**
     * Maps row position to ad; its size is the ad count used by the item counts and by
     * adjustPosition.
     */
    private SparseArray<AdItem> adSlots;
    /**
     * Template ids already logged, so scrolling back over a cell does not log it again.
     */
    private Set<Long> shownIds = new HashSet<>();
    private final List<View> adViews = new ArrayList<View>(); // used to record view items

    public TemplateBaseAdapter(TemplateFragment fragment, View.OnClickListener clickListener) {
        this.fragment = fragment;
        context = fragment.getActivity();
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;

        // spanCount comes from fragment.getItemWidth; it is passed to every template holder and
        // sizes itemRect.
        spanCount = fragment.getItemWidth();

        // The header row is a new TemplateInfo with only a title set; that non-empty title is what
        // makes getItemViewType treat it as HeaderTitle.
        if (TemplateManager.getInstance().getFavouriteTemplates() != null) {
            favouriteTemplates.addAll(TemplateManager.getInstance().getFavouriteTemplates());
            if (favouriteTemplates.size() > 0) {
                TemplateInfo header = new TemplateInfo();
                header.setTitle(context.getResources()
                        .getString(R.string.cloud_template_favourite_tab));
                allTemplates.add(header);
                allTemplates.addAll(favouriteTemplates);
            }
        }

        if (TemplateManager.getInstance().getDownloadedTemplates() != null) {
            downloadedTemplates.addAll(TemplateManager.getInstance().getDownloadedTemplates());
            if (downloadedTemplates.size() > 0) {
                TemplateInfo header = new TemplateInfo();
                header.setTitle(context.getResources()
                        .getString(R.string.cloud_template_downloaded));
                allTemplates.add(header);
                allTemplates.addAll(downloadedTemplates);
            }
        }

        adSlots = new SparseArray<AdItem>();
        // Downloaded lists get no state drawables and no ad positions, so adPositions stays null
        // there.
        if (!(this instanceof DownloadedTemplateAdapter)) {
            stateDrawables = new Drawable[2];
            stateDrawables[0] = context.getResources()
                    .getDrawable(R.drawable.cloudlib_icon_templatewaiting);
            stateDrawables[1] = context.getResources()
                    .getDrawable(R.drawable.cloudlib_icon_templatedownloading);
            stateDrawables[0]
                    .setBounds(0, 0, stateDrawables[0].getIntrinsicWidth(),
                            stateDrawables[0].getIntrinsicHeight());
            stateDrawables[1]
                    .setBounds(0, 0, stateDrawables[1].getIntrinsicWidth(),
                            stateDrawables[0].getIntrinsicHeight());
            // Ads may occupy rows 4 and 9, filled in that order by addAd.
            adPositions = new int[] {4, 9};
        }
        initItemRect();
    }

    /**
     * Sets left to half of spanCount, right to spanCount, and bottom to 54 scaled by UIUtils.dpToPx.
     * For example, spanCount 300 gives left 150 and right 300.
     */
    private void initItemRect() {

        itemRect.left = spanCount / 2;
        itemRect.right = spanCount;
        itemRect.top = 0;
        itemRect.bottom = UIUtils.dpToPx(TheApplication.getAppContext().getResources(), 54.0F);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseTemplateViewHolder) holder, position);
    }

    public BaseTemplateViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseTemplateViewHolder holder;
        // Ad rows get an empty FrameLayout spanning all columns; the ad view itself is added on
        // the first bind.
        if (viewType == AD) {
            FrameLayout layout = new FrameLayout(context);
            StaggeredGridLayoutManager.LayoutParams lp = new StaggeredGridLayoutManager.LayoutParams(
                    StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                    StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            lp.setFullSpan(true);
            layout.setLayoutParams(lp);
            holder = new AdViewHolder(layout);
        } else if (viewType == Group) {
            View view = inflater.inflate(R.layout.cloudlib_template_group_infos_list, parent, false);
            holder = new PosterViewHolder(view);
        } else if (viewType == HeaderTitle) {
            View headerRoot = inflater.inflate(R.layout.cloudlib_template_infos_list_divider, parent, false);
            holder = new TitleViewHolder(headerRoot);
        } else {
            View view = inflater.inflate(R.layout.cloudlib_template_infos_list, parent, false);
            holder = new DownloadViewHolder(view);
        }
        return holder;
    }

    private void bindAdView(BaseTemplateViewHolder holder, int pos) {
        if (holder == null) {
            return;
        }
        // An empty slot hides the row rather than leaving blank space.
        AdItem item = getAd(pos);
        if (item == null) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            // Only category lists tag ads for reporting. The key is the prefix plus the row
            // position, such as the prefix followed by 4 for the first slot.
            if (this instanceof CategoryTemplateAdapter && !TextUtils.isEmpty(adKeyPrefix)) {
                item.setReportKey(adKeyPrefix + pos);
            }
            // A recycled frame keeps its ad view, which is refilled in place. A fresh frame gets a
            // new view and is recorded in adViews.
            View v = ((FrameLayout) holder.itemView).getChildAt(0);
            if (v == null) {
                v = item.getView(null, (ViewGroup) holder.itemView, Glide.with(TheApplication.getAppContext()));
                ((ViewGroup) holder.itemView).addView(v);
                adViews.add(holder.itemView);
            } else {
                item.getView(v, (ViewGroup) holder.itemView, Glide.with(TheApplication.getAppContext()));
            }
        }
    }

    public void bindHolder(BaseTemplateViewHolder holder, int position) {
        TemplateInfo info = null;
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder headerViewHolder = (TitleViewHolder) holder;
            info = getTemplate(position);
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams)
                    headerViewHolder.itemView.getLayoutParams();
            // Title rows span every column of the staggered grid.
            layoutParams.setFullSpan(true);
            headerViewHolder.bindTitle(info, position);
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            bindAdView(adViewHolder, position);
        } else if (holder instanceof DownloadViewHolder) {
            DownloadViewHolder viewHolder = (DownloadViewHolder) holder;
            info = getTemplate(position);
            // bindTemplate runs after bindInfo, so the subclass's settings for the marker, icons
            // and buttons are the last applied.
            boolean isDownloadPage = this instanceof DownloadedTemplateAdapter;
            viewHolder.bindInfo(info, spanCount, itemRect, isDownloadPage, clickListener, position);
            bindTemplate(viewHolder, info);
        } else if (holder instanceof PosterViewHolder) {
            PosterViewHolder viewHolder = (PosterViewHolder) holder;
            info = getTemplate(position);
            viewHolder.resizeItem(info, spanCount);
            // Only downloaded lists bind the options button on poster cells.
            if (this instanceof DownloadedTemplateAdapter) {
                viewHolder.bindOptionsButton(position, itemRect, clickListener);
            }
            viewHolder.bindInfo(info, position, info.getImageUrl(), clickListener);
        }
        // Ad rows leave info null and are never logged; each other template id is logged once per
        // adapter.
        if (info != null && !shownIds.contains(info.getTemplateId())) {
            shownIds.add(info.getTemplateId());
            MaterialLog
                    .logSelect(2, (byte) 9, info);
        }
    }

    /**
     * Reloads the downloaded and favourite snapshots but leaves allTemplates as built. It does not
     * notify the RecyclerView, so the caller has to trigger a redraw.
     */
    public void refresh() {
        downloadedTemplates.clear();
        favouriteTemplates.clear();
        if (TemplateManager.getInstance().getDownloadedTemplates() != null) {
            downloadedTemplates.addAll(TemplateManager.getInstance().getDownloadedTemplates());
        }
        if (TemplateManager.getInstance().getFavouriteTemplates() != null) {
            favouriteTemplates.addAll(TemplateManager.getInstance().getFavouriteTemplates());
        }
    }

    public abstract TemplateInfo getTemplate(int position);

    public abstract void clear();

    abstract void bindTemplate(DownloadViewHolder viewHolder, TemplateInfo info);

    public abstract void addTemplates(List<TemplateInfo> list);

    public abstract List<TemplateInfo> getTemplateList();

    public List<View> getAdViews() {
        return adViews;
    }

    /**
     * Returns the first getAdCount entries of adPositions, which are the filled slots because
     * addAd fills them in order; null when no ad is placed.
     */
    public int[] getAdPositions() {
        int count = getAdCount();
        if (count > 0) {
            int[] positions = new int[count];
            System.arraycopy(adPositions, 0, positions, 0, count);
            return positions;
        }
        return null;
    }

    public int getAdCount() {
        return (adSlots != null) ? adSlots.size() : 0;
    }

    public AdItem getAd(int pos) {
        return (adSlots != null) ? adSlots.get(pos) : null;
    }

    /**
     * Returns -1 when the fragment type is not 1, the item is null, after release, or when both
     * slots are taken.
     */
    @Override
    public int addAd(AdItem item) {
        if (fragment == null || fragment.getFragmentType() != 1 || item == null
                || adSlots == null || adCursor >= adPositions.length) {
            return -1;
        }
        // Rejects an ad whose id matches one already placed, so the same ad never fills two slots.
        if (adCursor > 0) {
            for (int i = 0; i < adCursor; i++) {
                int pos = adPositions[i];
                AdItem ad = adSlots.get(pos);
                if (ad != null && ad.getAdId() == item.getAdId()) {
                    return -1;
                }
            }
        }

        // The first accepted ad goes to row 4 and the second to row 9; notifyDataSetChanged
        // redraws, since every later row shifts.
        int pos = adPositions[adCursor++];
        adSlots.append(pos, item);
        notifyDataSetChanged();
        return pos;
    }

    /**
     * Subtracts one for each ad slot before the row. With ads at 4 and 9, row 3 stays 3, row 5
     * becomes 4 and row 10 becomes 8. Rows that are ad slots themselves are caught earlier by
     * getItemViewType.
     */
    public int adjustPosition(int position) {
        if (adSlots != null) {
            int adjustedPosition = position;
            for (int i = 0; i < adSlots.size(); i++) {
                int adPosition = adSlots.keyAt(i);
                if (position > adPosition) {
                    adjustedPosition--;
                }
            }
            return adjustedPosition;
        }
        return position;
    }

    /**
     * Leaves the ad map, the state drawables and the downloaded and favourite lists null, so
     * getAdCount then returns 0; adViews is only emptied.
     */
    public void release() {
        if (stateDrawables != null) {
            stateDrawables[1] = null;
            stateDrawables[0] = null;
            stateDrawables = null;
        }

        if (adSlots != null) {
            adSlots.clear();
            adSlots = null;
        }

        if (downloadedTemplates != null) {
            downloadedTemplates.clear();
            downloadedTemplates = null;
        }

        if (favouriteTemplates != null) {
            favouriteTemplates.clear();
            favouriteTemplates = null;
        }

        adViews.clear();
    }

    /**
     * Read only by CategoryTemplateAdapter instances when binding ads; an empty or null prefix
     * skips tagging.
     */
    public void setAdKeyPrefix(String prefix) {
        adKeyPrefix = prefix;
    }

    /**
     * Ad slots take priority. Otherwise group templates become poster rows and the rest become
     * plain download cells.
     */
    @Override
    public int getItemViewType(int position) {
        if (adSlots != null && adSlots.get(position) != null) {
            return AD;
        }
        TemplateInfo info = getTemplate(position);
        if (info != null && info.isGroup()) {
            return Group;
        }
        // Rows built as section headers in the constructor are recognised by a non-empty title.
        if (info != null && !TextUtils.isEmpty(info.getTitle())) {
            return HeaderTitle;
        }
        return NoGroup;
    }


    /**
     * Only DOWNLOADED and UNDOWNLOAD are set by the adapters here.
     */
    public enum DownloadState {
        UNDOWNLOAD, DOWNLOADING, DOWNLOADED
    }
}
