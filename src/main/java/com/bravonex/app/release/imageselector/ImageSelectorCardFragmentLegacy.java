/*
 * Shows the media items in the public pics list as a grid, with an empty-state panel when a tab
 * other than "tab_all" has nothing to show. onCreate reads the layout style and column count from
 * the arguments. onViewCreated binds views, adds a hint overlay and bottom padding in mode 16, and
 * builds the grid if pics already holds items. setupGrid creates the adapter, layout manager,
 * spacing and scroll listener once per view, sends item clicks to the SelectionListener and the
 * bottom-reached event to the host activity, and on later calls only hands pics to the adapter
 * again.
 */
package com.bravonex.app.release.imageselector;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.magiccubeconfig.CubeCfgDataWrapper;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.MediaViewHolder;
import com.bravonex.baselib.common.AbstractFragment;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.ArrayList;

public class ImageSelectorCardFragmentLegacy extends AbstractFragment{
    /**
     * Grid column count: 3 unless the "row_item_count" argument gives another value; also passed
     * to the adapter.
     */
    private int mRowItemCount;
    /**
     * 0 for "ImageSelector" or any unrecognized style, 1 for "ImageSelectorWithLayout"; handed to
     * the adapter.
     */
    private int mLayoutStyle;
    /**
     * Chooses the adapter class and the empty-state texts; "tab_all" always keeps the grid
     * visible.
     */
    private String mTab = "tab_all";
    /**
     * Read by the item decoration on every layout pass, so it must be set before the decoration is
     * added.
     */
    private int spacing;

    /**
     * Set in onAttach and cleared in onDetach; setupGrid does nothing while it is null.
     */
    private Activity activity;
    private ImageSelectorRecycleView recyclerView;
    private ImageSelectorAdapter adapter;
    private SelectionListener listener;
    /**
     * When set, this padding is applied last in onViewCreated and so replaces the mode 16 padding.
     */
    private boolean bottomPaddingEnabled;
    private int bottomPadding;

    private View emptyView;
    private IconFontTextView emptyIcon;
    private TextView emptyTitle;
    private TextView emptyDetail;
    private View oopsMask;
    private boolean oopsMaskVisible;

    /**
     * Must be filled before onViewCreated for the grid to be built, since that is the only place
     * setupGrid is called.
     */
    public ArrayList<MediaViewHolder.MediaItem> pics = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();

        String layout_style = "ImageSelector";
        mLayoutStyle = 0;
        mRowItemCount = 3;

        if (bundle != null) {
            layout_style = bundle.getString("layout_style", "ImageSelector");
        }

        // An unrecognized style leaves mLayoutStyle at the default 0 set above.
        if(TextUtils.equals(layout_style,"ImageSelector"))
            mLayoutStyle = 0;
        else if(TextUtils.equals(layout_style,"ImageSelectorWithLayout"))
            mLayoutStyle = 1;

        if(bundle != null){
            mRowItemCount = bundle.getInt("row_item_count",3);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_image_selector_view_pager_white, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.pic_grid);
        emptyView = view.findViewById(com.elmevia.collagemaker.R.id.empty_view);
        emptyIcon = (IconFontTextView) view.findViewById(R.id.empty_icontext);
        emptyTitle = (TextView) view.findViewById(R.id.empty_title);
        emptyDetail = (TextView) view.findViewById(R.id.empty_detail);
        oopsMask = view.findViewById(R.id.oops_mask);
        // Setting a click listener makes the mask clickable, so while it is visible it takes taps
        // instead of the grid beneath it.
        oopsMask.setOnClickListener(v -> onOopsClick(v));
        if (oopsMaskVisible) {
            oopsMask.setVisibility(View.VISIBLE);
        } else {
            oopsMask.setVisibility(View.GONE);
        }
        // In mode 16, 100dp of bottom padding with clipping off lets the last rows scroll clear of
        // the bottom edge; the tooltip icon loads from a config URL when one is set, with the
        // bundled drawable as placeholder, and otherwise from the bundled drawable alone.
        if (AppConfig.mode == 16) {
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, DensityUtils.dpToPx(getActivity(), 100.0F));
            View hintView = ((ViewStub) view.findViewById(R.id.face_hint_view_stub)).inflate();
            hintView.findViewById(R.id.face_hint_layout).setVisibility(View.VISIBLE);
            ImageView ivToast = hintView.findViewById(R.id.toast_icon);
            String customUrl = CubeCfgDataWrapper.getString("retouch", "retouch_image_selector_hint_icon", null);
            if (TextUtils.isEmpty(customUrl)) {
                Glide.with(this).load(R.drawable.img_imagepicker_tooltip).into(ivToast);
            } else {
				RequestBuilder<Drawable> request = Glide
                        .with(this)
                        .load(customUrl)
                        .placeholder(R.drawable.img_imagepicker_tooltip);
                request.into(ivToast);
            }
        }

        // With no items the grid stays unbuilt; only the "tab_unsplash" tab with no network shows
        // the load-failed state here.
        if(pics != null && pics.size() > 0) {
            setupGrid();
        } else {
            if ("tab_unsplash".equals(mTab) && !NetworkUtils.isNetworkAvailable()) {
                updateEmptyState();
            }
        }

        if (bottomPaddingEnabled) {
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, bottomPadding);
        }

    }

    /**
     * Needs the activity; the adapter, layout manager, decoration and scroll listener are created
     * only when no adapter exists, so none of them is added twice to one view.
     */
    private void setupGrid() {
        if (activity == null)
            return;

        if (adapter == null) {

            adapter = createAdapter();
            adapter.setData(pics);
            adapter.setOnItemClickListener(new ImageSelectorAdapter.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(View view) {
                                                   if (recyclerView == null) {
                                                       return;
                                                   }
                                                   if (listener != null) {
                                                       // getChildViewHolder needs the clicked view to be a
                                                       // direct child of this RecyclerView; the holder is
                                                       // cast to MediaViewHolder to reach its item.
                                                       MediaViewHolder holder = (MediaViewHolder) recyclerView.getChildViewHolder(view);
                                                       listener.onItemSelected(holder.item, mTab);
                                                   }
                                               }

                                               @Override
                                               public void onCameraClick() {
                                                   if (listener != null) {
                                                       listener.onMoreClicked();
                                                   }
                                               }
                                           }
            );

            GridLayoutManager layoutManager = new GridLayoutManager(activity, mRowItemCount);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            spacing = getResources().getDimensionPixelSize(R.dimen.image_selector_gridview_horizontalSpacing);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Only right and bottom offsets, so each cell has a spacing gap to its right
                    // and below it, and none on its left or top.
                    outRect.set(0, 0, spacing, spacing);
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
					// notify the host only once the list can't scroll further down
					if (!recyclerView.canScrollVertically(1)) {
						// Only a host of type ImageSelectorWithLayout is told, and it is told on
						// every scroll state change while at the bottom, so it may receive the
						// call more than once.
						if (activity instanceof ImageSelectorWithLayout) {
							((ImageSelectorWithLayout) activity).onScrolledToBottom();
						}
					}
                }
            });

        } else {
            adapter.setData(pics);
        }

        // The first pass attaches the adapter; later passes keep it and redraw all items with
        // notifyDataSetChanged.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(adapter);
        else
            adapter.notifyDataSetChanged();

        updateEmptyState();
    }

    private void updateEmptyState() {
        // "tab_all", or any tab with items, shows the grid. For "tab_unsplash" only the icon and
        // title are set, so the detail text keeps its previous content; an unlisted tab shows the
        // panel with its texts unchanged.
        if ("tab_all".equals(mTab) || pics.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            if ("tab_image".equals(mTab)) {
                emptyIcon.setText(R.string.iconfont_photo_empaty);
                emptyTitle.setText(R.string.grid_photo_empty_title);
                emptyDetail.setText(R.string.grid_photo_empty_content);
            } else if ("tab_video".equals(mTab)) {
                emptyIcon.setText(R.string.iconfont_video_empaty);
                emptyTitle.setText(R.string.grid_video_empty_title);
                emptyDetail.setText(R.string.grid_video_empty_content);
            } else if ("tab_unsplash".equals(mTab)) {
                emptyIcon.setText(R.string.iconfont_photo_empaty);
                emptyTitle.setText(R.string.cloud_common_load_failed);
            }

            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private boolean shouldHideCamera() {
        return false;
    }
    /**
     * "tab_all" gets ImageSelectorGridFullAdapter and every other tab gets the base adapter, both
     * with the same tab, column count and style.
     */
    private ImageSelectorAdapter createAdapter() {
        ImageSelectorAdapter adapter;
        if ("tab_all".equals(mTab)) {
            adapter = new ImageSelectorGridFullAdapter(activity, mTab, Glide.with(this), mRowItemCount, mLayoutStyle);
        } else {
            adapter = new ImageSelectorAdapter(activity, mTab, Glide.with(this), mRowItemCount, mLayoutStyle);
        }

        adapter.hideCamera = shouldHideCamera();
        return adapter;
    }

    public interface SelectionListener{
        void onItemSelected(MediaViewHolder.MediaItem item, String mTab);
        void onMoreClicked();
    }

    @Override
    public void onDetach() {
        // Once activity is null, any later setupGrid call returns at once.
        activity = null;
        super.onDetach();
    }


    @Override
    public void onDestroyView() {
        // Nulling adapter makes the next setupGrid on a new view create a fresh adapter and attach
        // its own layout manager, decoration and scroll listener.
        if (recyclerView != null) {
            recyclerView.setTouchListener(null);
            recyclerView.setAdapter(null);
            adapter  = null;
        }
        super.onDestroyView();
    }

    private static void onOopsClick(View v) {
    }


}
