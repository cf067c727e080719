/*
 * Builds the rows of a sliding side menu for picking photos: two fixed source rows, one row per
 * album folder, a folders row and a closing tip row. The constructor fills items once and nothing
 * later adds or removes entries. Each row's kind doubles as its RecyclerView view type through
 * getItemViewType, and createHolder picks the holder class from it. bindHolder lets the holder
 * fill its views, then attaches a click listener that forwards to OnItemClickListener, in most
 * cases after submitting a PickPhotoReport. selectedIndex is shared state, but only album rows
 * repaint from it.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.infoc.gridplus.PickPhotoReport;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.ArrayList;

public class SlidingMenuAdapter
        extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<ItemData> items = new ArrayList<ItemData>();
    /**
     * Set once to list.length + 4, matching the number of ItemData entries the constructor adds.
     */
    private int itemCount;
    /**
     * Starts at 1, the second fixed source row. No album row has that index, so no album is
     * highlighted until a selection method moves it.
     */
    private int selectedIndex = 1;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * kind is the view type: 2 album, 3 folders, 4 tip, 5 and 6 the two source rows, as the
     * constructor and createHolder use them. path, title and resId are filled only for kind 2.
     */
    class ItemData {
        public ItemData() {
            path = "";
            title = "";
        }

        public String path;
        public String title;
        public int resId;
        public int kind;
        public boolean isFirst;
    }

    class ItemViewHolder
            extends BaseViewHolder {
        public TextView contentView;
        public TextView stateView;
        public ImageView thumbView;
        private String boundUrl;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.contentView = ((TextView) itemView.findViewById(R.id.slidingmenu_content));
            this.stateView = ((TextView) itemView.findViewById(R.id.slidingmenu_state));
            thumbView = ((ImageView) itemView.findViewById(R.id.slidingmenu_icon));

            context.getResources().getDimensionPixelSize(R.dimen.image_selector_list_item_height);

            this.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            this.thumbView.setVisibility(View.VISIBLE);
        }

        @Override
        public void bindItem(BaseViewHolder holder, SlidingMenuAdapter adapter, int position) {
            // The title text is set even for an out-of-range position, where getItemTitle yields
            // an empty string.
            this.contentView.setText(getItemTitle(position));

            if (position >= 0 &&
                    position < items.size()) {
                // The thumbnail source, the view tag and boundUrl all come from the item's title
                // field, which holds the groupNames entry, not the folder path.
                String path = items.get(position).title;

                this.thumbView.setTag(path);
                this.boundUrl = path;
                BitmapPool.checkPath(path);
                if (path != null) {

                    kotlin.Pair<Integer, Integer> screenSize = MediaInfoCache.Companion.getInstance().getScreenSize(SlidingMenuAdapter.this.context);
                    // The decode size is the screen width and height, each integer-divided by
                    // MediaInfoCache.DEFAULT_CAPACITY, so Glide loads the bitmap at that reduced
                    // box.
                    int afterWidth = screenSize.getFirst() / MediaInfoCache.DEFAULT_CAPACITY;
                    int afterHeight = screenSize.getSecond() / MediaInfoCache.DEFAULT_CAPACITY;
                    // dontAnimate skips Glide's fade when a row gets a new image. RESOURCE disk
                    // caching stores the resized result, so later binds can reuse it.
                    com.bumptech.glide.Glide.with(SlidingMenuAdapter.this.context)
                            .load(path)
                            .dontAnimate()
                            .override(afterWidth, afterHeight)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                            .into(thumbView);
                }

                stateView.setVisibility(View.VISIBLE);
                stateView.setText(getItemSubtitle(position));

                // Both branches set a background because RecyclerView reuses holders; without the
                // else a reused row would keep the grey selected colour.
                if (position == selectedIndex) {
                    itemView.setBackgroundResource(R.color.pg_grey_100);
                } else {
                    itemView.setBackgroundResource(R.drawable.selector_white_ripple_cloud);
                }
            }
        }
    }

    class SourceViewHolder
            extends ItemViewHolder {
        private String sourceTag = new String();
        private ImageView icon;
        private IconFontTextView iconFont;

        /**
         * The super constructor shows thumbView first; it is hidden here. icon is looked up by the
         * same slidingmenu_icon id, so icon and thumbView are the same ImageView.
         */
        public SourceViewHolder(View itemView, String sourceTag) {
            super(itemView);
            this.sourceTag = sourceTag;

            if (thumbView != null) {
                thumbView.setVisibility(View.GONE);
            }
            iconFont = (IconFontTextView) itemView.findViewById(R.id.slidingmenu_iconfont);
            iconFont.setVisibility(View.VISIBLE);

            icon = (ImageView) itemView.findViewById(R.id.slidingmenu_icon);
        }

        @Override
        public void bindItem(BaseViewHolder holder, SlidingMenuAdapter adapter, int position) {
            String title = new String();

            // Each bind starts from the icon-font look, then the tag's case either styles the font
            // glyph or swaps to the image icon.
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }
            if (iconFont != null) {
                iconFont.setVisibility(View.VISIBLE);
            }

            // sourceTag is fixed by createHolder. Only "_Cloud" keeps the icon font, white on a
            // solid blue background; the other three show a drawable in the ImageView.
            switch (sourceTag) {
                case "_Cloud":
                    title = context.getString(R.string.cloudalbum);

                    if (iconFont != null) {
                        iconFont.setText(R.string.iconfont_cloud);
                        iconFont.setTextColor(context.getResources().getColor(R.color.pg_white));
                        iconFont.setBackgroundColor(0xff1a9eff);
                    }
                    contentView.setText(title);
                    break;

                case "_MyFolders":
                    title = context.getString(R.string.title_folder);
                    if (icon != null) {
                        icon.setImageResource(R.drawable.icon_my_folder);
                        icon.setVisibility(View.VISIBLE);
                    }
                    if (iconFont != null) {
                        iconFont.setVisibility(View.GONE);
                    }
                    contentView.setText(title);
                    break;

                case "_GOOGLE_PHOTO":
                    title = context.getString(R.string.cloud_google_photo);
                    if (icon != null) {
                        icon.setImageResource(R.drawable.cloudlib_small_google_photo_icon);
                        icon.setVisibility(View.VISIBLE);
                    }
                    if (iconFont != null) {
                        iconFont.setVisibility(View.GONE);
                    }
                    contentView.setText(title);
                    break;

                case "_GOOGLE_SEARCH":
                    title = context.getString(R.string.cloud_search_image);
                    if (icon != null) {
                        icon.setImageResource(R.drawable.cloudlib_googlesearch_img);
                        icon.setVisibility(View.VISIBLE);
                    }
                    if (iconFont != null) {
                        iconFont.setVisibility(View.GONE);
                    }
                    contentView.setText(title);
                    break;

                // An unknown tag leaves the row text empty, since title stays the empty string.
                default:
                    contentView.setText(title);
                    break;
            }
        }
    }

    class NoMoreViewHolder
            extends BaseViewHolder {
        public NoMoreViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindItem(BaseViewHolder holder, SlidingMenuAdapter adapter, int position) {
        }
    }

    /**
     * groupNames and extensionList must be at least as long as list, and extensionList entries
     * must be non-null because resId is an int; otherwise the loop throws. With three folders the
     * rows are 0 kind 5, 1 kind 6, 2 to 4 kind 2, 5 kind 3 and 6 kind 4, and itemCount is 7.
     */
    public SlidingMenuAdapter(Context context, String[] list, Integer[] extensionList, String[] groupNames, OnItemClickListener listener) {
        this.context = context;
        this.itemCount = (list != null ? list.length : 0) + 4;

        ItemData data = new ItemData();
        data.resId = -1;
        data.kind = 5;
        items.add(data);

        data = new ItemData();
        data.resId = -1;
        data.kind = 6;
        items.add(data);

        if (list != null) {

            for (int i = 0; i < list.length; i++) {
                data = new ItemData();
                data.path = list[i];
                data.title = groupNames[i];
                data.resId = extensionList[i];
                data.kind = 2;
                // Only the first album row, index 2, is marked, and isSelectable reports this
                // flag.
                if (i == 0) {
                    data.isFirst = true;
                }
                items.add(data);
            }
        }

        data = new ItemData();
        data.resId = -1;
        data.kind = 3;
        items.add(data);

        data = new ItemData();
        data.resId = -1;
        data.kind = 4;
        items.add(data);

        this.listener = listener;
    }

    /**
     * For album rows, returns the text after the last '/', or the whole path when it has none:
     * "/sdcard/DCIM/Camera" gives "Camera". A folder named exactly "download" shows the localized
     * cloud_downloaded string instead. Other kinds and out-of-range positions give "". path must
     * be non-null here.
     */
    private String getItemTitle(int position) {
        String result = "";
        if (position >= 0) {
            if (position < this.items.size()) {
                ItemData current = items.get(position);
                if (current.kind == 2) {
                    String path = current.path;
                    result = path.substring(path.lastIndexOf("/") + 1);
                    if ("download".equals(result)) {
                        result = this.context.getResources().getString(R.string.cloud_downloaded);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Album rows show their resId padded with spaces, so 12 becomes " 12 "; other rows get an
     * empty string.
     */
    private String getItemSubtitle(int position) {
        String result = "";
        if (position >= 0
                && position < this.items.size()) {
            ItemData current = items.get(position);
            if (current.kind == 2) {
                result = " " + current.resId + " ";
            }
        }
        return result;
    }

    /**
     * Without updateContent the new highlight appears only when rows are next bound.
     */
    protected void setSelectedPosition(int position, boolean updateContent) {
        this.selectedIndex = position;
        if (updateContent) {
            notifyDataSetChanged();
        }
    }

    /**
     * Selects the first row whose kind equals viewType: 2 picks index 2 and 3 picks index
     * list.length + 2. If no row matches, selectedIndex keeps its old value.
     */
    protected void selectByViewType(int viewType, boolean updateContent) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).kind == viewType) {
                this.selectedIndex = i;
                break;
            }
        }
        if (updateContent) {
            notifyDataSetChanged();
        }
    }

    /**
     * True only for the row carrying isFirst, which is index 2 when the list was non-empty; false
     * for every other position and for out-of-range positions.
     */
    public boolean isSelectable(int position) {
        boolean result = false;
        if (position >= 0) {
            if (position < this.items.size()) {
                result = items.get(position).isFirst;
            }
        }
        return result;
    }

    /**
     * Stores the index even when it is out of range, and does not call notifyDataSetChanged.
     * Returns the item's path, which is "" for non-album rows and for positions outside items.
     */
    public Object selectItem(int itemPosition) {
        this.selectedIndex = itemPosition;
        Object path = "";
        if (itemPosition >= 0) {
            if (itemPosition < this.items.size()) {
                path = items.get(itemPosition).path;
            }
        }
        return path;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    /**
     * Maps each view type to a holder. Kinds 1, 3, 5 and 6 become a SourceViewHolder with a fixed
     * tag, 2 an ItemViewHolder, and 4 a NoMoreViewHolder on a TextView built in code. No row in
     * items has kind 1, and any unlisted type returns null.
     */
    public BaseViewHolder createHolder(ViewGroup parent, final int viewType) {
        BaseViewHolder holder = null;
        View v;
        switch (viewType) {
            case 5:
                v = LayoutInflater.from(context).inflate(R.layout.image_selector_list_item_white, parent, false);
                holder = new SourceViewHolder(v, "_GOOGLE_PHOTO");
                break;
            case 6:
                v = LayoutInflater.from(context).inflate(R.layout.image_selector_list_item_white, parent, false);
                holder = new SourceViewHolder(v, "_GOOGLE_SEARCH");
                break;
            case 2:
                v = LayoutInflater.from(context).inflate(R.layout.image_selector_list_item_white, parent, false);
                holder = new ItemViewHolder(v);
                break;
            case 3:
                v = LayoutInflater.from(context).inflate(R.layout.image_selector_list_item_white, parent, false);
                holder = new SourceViewHolder(v, "_MyFolders");
                break;
            case 4:
                // The tip row has no layout file: it is a centred grey TextView with a fixed
                // height from the cloudlib_dp60 dimension.
                TextView placeholder = new TextView(context);
                placeholder.setTextAppearance(context, R.style.image_selector_list_item_no_more_text);
                placeholder.setTextColor(Color.parseColor("#8e8e8e"));
                placeholder.setLayoutParams(new LinearLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.cloudlib_dp60)));
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setText(R.string.slidingmenu_tips);

                holder = new NoMoreViewHolder(placeholder);
                break;
            case 1:
                v = LayoutInflater.from(context).inflate(R.layout.image_selector_list_item_white, parent, false);
                holder = new SourceViewHolder(v, "_Cloud");
                break;
            default:
                break;
        }
        return holder;
    }

    /**
     * Binding comes first, so the views are filled before a listener is attached. Listeners are
     * set only when one was passed to the constructor, since it is never changed later, and kind 4
     * rows never get one. Each listener captures position, which stays valid because items never
     * changes after construction.
     */
    public void bindHolder(BaseViewHolder holder, final int position) {
        holder.bindItem(holder, this, position);
        if (this.listener != null) {
            switch (getItemViewType(position)) {
                case 1:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tappable kind except 2 submits a report with its own byte code
                            // before forwarding the click; album rows forward without reporting.
                            new PickPhotoReport(PickPhotoReport.currentPageType(), (byte) 15, (byte) 0).submit();
                            if (SlidingMenuAdapter.this.listener != null) {
                                SlidingMenuAdapter.this.listener.onItemClick(view, position);
                            }
                        }
                    });
                    break;
                case 6:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new PickPhotoReport(PickPhotoReport.currentPageType(), (byte) 19, (byte) 0).submit();

                            if (SlidingMenuAdapter.this.listener != null) {
                                SlidingMenuAdapter.this.listener.onItemClick(view, position);
                            }
                        }
                    });
                    break;
                case 5:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new PickPhotoReport(PickPhotoReport.currentPageType(), (byte) 26, (byte) 0).submit();

                            if (SlidingMenuAdapter.this.listener != null) {
                                SlidingMenuAdapter.this.listener.onItemClick(view, position);
                            }
                        }
                    });
                    break;
                case 2:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SlidingMenuAdapter.this.listener.onItemClick(view, position);
                        }
                    });
                    break;
                case 3:
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new PickPhotoReport(PickPhotoReport.currentPageType(), (byte) 24, (byte) 0).submit();

                            if (SlidingMenuAdapter.this.listener != null) {
                                SlidingMenuAdapter.this.listener.onItemClick(view, position);
                            }
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Returns the count fixed in the constructor, which equals items.size().
     */
    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    /**
     * The row's kind is its view type; positions outside items fall back to 2, the album type.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 2;
        if (position >= 0) {
            if (position < this.items.size()) {
                result = items.get(position).kind;
            }
        }
        return result;
    }
}
