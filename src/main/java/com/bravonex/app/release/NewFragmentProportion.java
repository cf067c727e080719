/*
 * Horizontal picker of aspect ratios for the editor, backed by the shared ImageContainer
 * singleton. onAttach reads the app mode and video-grid flag, normalizes the stored proportion and
 * fills a key-to-ratio map; onCreateView turns that map into the adapter's list. A tap goes
 * through the adapter's onItemClick: key 2 switches the layout mode, key 20 (outside video grid)
 * opens a custom-ratio dialog, and other keys go to selectProportion. selectProportion computes a
 * scale, writes it back to ImageContainer and asks the activity to refresh. selectedProportion
 * decides which item shows the highlight; onAttach must run before onCreateView because it sets
 * activityRef.
 */
package com.bravonex.app.release;

import com.bravonex.app.release.ratio.RatioTable;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.infoc.gridplus.GridSaveInfo;
import com.bravonex.baselib.common.CommonBaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewFragmentProportion extends CommonBaseFragment {

    /**
     * Holds null when the host is not an EditorActivity, so every use checks get() first.
     */
    private WeakReference<EditorActivity> activityRef;
    /**
     * False only in app mode 1 or video-grid mode; when true, entry 1 is hidden and a stored 0
     * defaults to 3 instead of 1.
     */
    private boolean limitedMode;
    private boolean videoGridMode;
    private int selectedProportion = 0;
    private RecyclerView recyclerView;
    /**
     * Orientation flag set by the custom-ratio dialog and written back to ImageContainer with each
     * selection.
     */
    private boolean proportionMode = ImageContainer.getInstance().getProportionMode();
    /**
     * Chained assignment seeds both proportion and selectedProportion at construction;
     * initProportion overwrites both in onAttach.
     */
    private int proportion = selectedProportion = ImageContainer.getInstance().getProportion();
    private ProportionAdapter adapter;

    /**
     * SparseArray keeps its keys sorted ascending, so the list order follows key order except for
     * the entry moved to the front.
     */
    private SparseArray<AspectRatio> ratioItems = new SparseArray<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EditorActivity activity = null;
        if (context instanceof EditorActivity) {
            activity = (EditorActivity) context;
        }
        activityRef = new WeakReference<>(activity);
        limitedMode = !(AppConfig.mode == 1
                || AppConfig.mode == EditorActivity.MODE_VIDEO_GRID);
        videoGridMode = ImageContainer.getInstance().isVideoGridMode();
        initProportion();
        populateRatioItems();
    }

    /**
     * Maps the stored value to a valid key: in full mode 0 becomes 1; in limited mode -2 becomes 2
     * only for single-image mode outside video grid, and 0 becomes 3. Any other value is kept,
     * e.g. limited mode with stored 5 stays 5. The result is written back so the container and the
     * fragment agree.
     */
    private void initProportion() {
        int p = ImageContainer.getInstance().getProportion();
        if (!limitedMode) {
            if (p == 0) {
                proportion = 1;
                selectedProportion = proportion;
            } else {
                proportion = p;
                selectedProportion = proportion;
            }
        } else {
            if (p == -2
                    && AppConfig.mode == EditorActivity.MODE_SINGLE
                    && !videoGridMode) {
                proportion = 2;
                selectedProportion = proportion;
            } else if (p == 0) {
                proportion = 3;
                selectedProportion = proportion;
            } else {
                proportion = p;
                selectedProportion = proportion;
            }
        }
        ImageContainer.getInstance().setProportion(proportion);
    }

    /**
     * Key 2 appears only in single-image mode outside video grid, key 1 only in full mode, and
     * keys 9, 18 and 20 are left out in video-grid mode. For example, video grid in full mode
     * gives 1, 3–8, 10–17 and 19.
     */
    private void populateRatioItems() {
        if (AppConfig.mode == EditorActivity.MODE_SINGLE && !videoGridMode) {
            ratioItems.put(2, RatioTable.getRatioInfo(2));
        }
        if (!limitedMode) {
            ratioItems.put(1, RatioTable.getRatioInfo(1));
        }
        ratioItems.put(3, RatioTable.getRatioInfo(3));
        ratioItems.put(4, RatioTable.getRatioInfo(4));
        ratioItems.put(5, RatioTable.getRatioInfo(5));
        ratioItems.put(6, RatioTable.getRatioInfo(6));
        ratioItems.put(7, RatioTable.getRatioInfo(7));
        ratioItems.put(8, RatioTable.getRatioInfo(8));
        if (!videoGridMode) {
            ratioItems.put(9, RatioTable.getRatioInfo(9));
        }
        ratioItems.put(10, RatioTable.getRatioInfo(10));
        ratioItems.put(11, RatioTable.getRatioInfo(11));
        ratioItems.put(12, RatioTable.getRatioInfo(12));
        ratioItems.put(13, RatioTable.getRatioInfo(13));
        ratioItems.put(14, RatioTable.getRatioInfo(14));
        ratioItems.put(15, RatioTable.getRatioInfo(15));
        ratioItems.put(16, RatioTable.getRatioInfo(16));
        ratioItems.put(17, RatioTable.getRatioInfo(17));
        if (!videoGridMode) {
            ratioItems.put(18, RatioTable.getRatioInfo(18));
        }
        ratioItems.put(19, RatioTable.getRatioInfo(19));
        if (!videoGridMode) {
            ratioItems.put(20, RatioTable.getRatioInfo(20));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_proportion, container, false);
        setupRecyclerView(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupRecyclerView(View rootView) {
        // Returns with no adapter when an activity exists but its editorView is not ready; when
        // the reference is null, setup continues.
        if (activityRef.get() != null && activityRef.get().editorView == null) return;
        // The recycler id comes from the videolib module's resource class.
        recyclerView = rootView.findViewById(com.bravonex.videolib.R.id.recycler_view);
        // The adapter survives view recreation; setItems replaces its contents each time.
        if (adapter == null) {
            adapter = new ProportionAdapter();
        }
        adapter.setItems(buildItemList());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * Keys 2, 3, …, 19, 20 produce the list 20, 2, 3, …, 19.
     */
    private List<AspectRatio> buildItemList() {
        int size = ratioItems.size();
        ArrayList<AspectRatio> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            int key = ratioItems.keyAt(i);
            // the custom ratio entry always goes first
            if(key == 20) {
                list.add(0, ratioItems.get(key));
            } else {
                list.add(ratioItems.get(key));
            }
        }
        return list;
    }

    private void selectProportion(int proportion) {
        // Stored before branching so the dialog's onModeChanged callback writes this new value.
        this.proportion = proportion;
        float ratio;
        float screenRatio = 0;
        boolean isFreeFull = true;
        // The custom path changes no scale here: it replaces any dialog already shown under the
        // "ratio" tag and hands over the current selection. Later changes come back through the
        // listener.
        if (proportion == 20 && !videoGridMode) {
            RatioChangeListener listener = new RatioChangeListener() {

                @Override
                public void onModeChanged(boolean isVertical) {
                    proportionMode = isVertical;
                    ImageContainer.getInstance().setProportion(NewFragmentProportion.this.proportion);
                    ImageContainer.getInstance().setProportionMode(proportionMode);
                }

                @Override
                public void onProportionChanged(int proportion) {
                    // Only moves the highlight; the scale is not recomputed here.
                    selectedProportion = proportion;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            if (activityRef.get() != null) {
                activityRef.get().removeFragment("ratio");
            }
            CustomRatioDialogFragment dialogFragment = new CustomRatioDialogFragment();
            dialogFragment.setProportionListener(listener, selectedProportion);

            if (activityRef.get() != null) {
                activityRef.get().showFragment(dialogFragment, "ratio");
            }

            return;
        }
        // Derives the usable ratio in portrait: width over height minus title bar and reserved
        // height. The subtraction is float, so the division is float. Example: 1080×2340 with a
        // 150 px title and 0 reserved gives 1080/2190 ≈ 0.493.
        if (proportion == 1 && !limitedMode) {
            int hPixes = getResources().getDisplayMetrics().heightPixels;
            int wPixes = getResources().getDisplayMetrics().widthPixels;
            if (hPixes < wPixes) {
                int temp = hPixes;
                hPixes = wPixes;
                wPixes = temp;
            }
            screenRatio = (wPixes / (hPixes - getResources().getDimension(R.dimen.image_merger_title_height) - AppConfig.reservedHeight));
        }

        AspectRatio aspectRatio = ratioItems.get(proportion);
        // A key missing from the map leaves the proportion field changed but writes nothing to the
        // container.
        if (aspectRatio == null) return;
        // In single-image mode or mode 10, unless the grid mode is 4, the first image is set to
        // fit and the switch and grid modes are forced to 1 before the grid is refreshed.
        if (limitedMode) {
            if (AppConfig.mode == EditorActivity.MODE_SINGLE
                    || AppConfig.mode == 10) {
                if (ImageContainer.getInstance().getGridMode() != 4) {
                    EditImage[] imgs = ImageContainer.getInstance().getImages();
                    if (imgs != null && imgs.length != 0) {
                        imgs[0].isFit = true;
                    }
                    ImageContainer.getInstance().setSelectSwitchMode(1);
                    ImageContainer.getInstance().setGridMode(1);
                }
            }
            ratio = aspectRatio.width / aspectRatio.height;
            if (AppConfig.mode == EditorActivity.MODE_SINGLE
                    || AppConfig.mode == 10) {
                if (ImageContainer.getInstance().getGridMode() != 4) {
                    if (activityRef.get() != null) {
                        activityRef.get().refreshGrid();
                    }
                }
            }
            isFreeFull = false;
        } else {
            // Snaps the screen ratio down to the nearest preset at or below it. Example: 0.7 lies
            // between 2/3 and 5/7, so 5/7 is used. At 0.493 no branch matches and 0.5235602 stays,
            // and anything above 1.0 gives 1.0. Only this case keeps isFreeFull true.
            if (proportion == 1) {
                // snap the screen ratio to the closest preset ratio
                ratio = 0.5235602f;
                if (0.8f < screenRatio && screenRatio <= 1.0f) {
                    ratio = 1.0f;
                } else if (0.75f < screenRatio && screenRatio <= 0.8f) {
                    ratio = 0.8f;
                } else if ((float) 5 / 7 < screenRatio && screenRatio <= 0.75f) {
                    ratio = 0.75f;
                } else if ((float) 2 / 3 < screenRatio && screenRatio <= (float) 5 / 7) {
                    ratio = (float) 5 / 7;
                } else if ((float) 3 / 5 < screenRatio && screenRatio <= (float) 2 / 3) {
                    ratio = (float) 2 / 3;
                } else if ((float) 9 / 16 < screenRatio && screenRatio <= (float) 3 / 5) {
                    ratio = (float) 3 / 5;
                } else if (0.5235602f < screenRatio && screenRatio <= (float) 9 / 16) {
                    ratio = (float) 9 / 16;
                } else if (!(screenRatio <= 0.5235602f)) {
                    ratio = 1.0f;
                }
            } else {
                ratio = aspectRatio.width / aspectRatio.height;
                isFreeFull = false;
            }
        }

        // Clearing the custom ratio means a preset always replaces an earlier custom one; the
        // layout refresh then picks up the new scale.
        ImageContainer.getInstance().setFreeFull(isFreeFull);
        ImageContainer.getInstance().setScale(ratio);
        ImageContainer.getInstance().setProportion(this.proportion);
        ImageContainer.getInstance().setProportionMode(proportionMode);
        ImageContainer.getInstance().setCustomRatio(null);

        if (activityRef.get() != null) {
            activityRef.get().refreshLayout(false, false);
        }
    }

    class ProportionAdapter extends RecyclerView.Adapter {
        View.OnClickListener itemClickListener = view -> onItemClick(view);
        ArrayList<AspectRatio> items = new ArrayList<>();

        /**
         * Ignored while the activity is busy. A repeat tap on the current item is ignored too,
         * except for key 20 outside video grid, so the custom dialog can reopen.
         */
        private void onItemClick(View view) {
            do {
                if (activityRef.get() != null && activityRef.get().isBusy) return;
                // The tag is the boxed ratio type set in bind, unboxed here.
                int p = (int) view.getTag();
                if (selectedProportion == p && (p != 20 || videoGridMode ))
                    return;
                GridSaveInfo.markPendingB(AppConfig.mode);
                // Key 2 only switches the layout, and only when the switch mode is 1; it never
                // calls selectProportion, so the scale is left as is.
                if (p == 2) {
                    if (ImageContainer.getInstance().getSelectSwitchMode() == 1) {
                        if (activityRef.get() != null) {
                            EditorActivity editorActivity = activityRef.get();
                            editorActivity.switchLayoutMode(false, 0, false);
                        }
                    }
                } else {
                    selectProportion(p);
                }
                // Updated after selectProportion, so the custom branch still passes the previous
                // selection to its dialog; the full rebind moves the highlight.
                selectedProportion = p;
                notifyDataSetChanged();

            } while (false);
        }

        public ProportionAdapter() {
        }

        public void setItems(List<AspectRatio> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((RatioViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Each ratio's type doubles as its view type, but createItemHolder ignores it and
            // always inflates the same layout.
            return items.get(position).type;
        }

        public RatioViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.thumbnail_proportion_item, parent, false);
            return new RatioViewHolder(view);
        }

        public void bindItemHolder(RatioViewHolder holder, int position) {
            holder.bind(items.get(position), itemClickListener);
        }

    }

    class RatioViewHolder extends RecyclerView.ViewHolder {

        public RatioViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * subtype is used as a drawable resource id. The type is stored as the tag so clicks know
         * their key and the highlight can compare against selectedProportion. The highlight view
         * may be absent from the layout.
         */
        public void bind(AspectRatio aspectRatio, View.OnClickListener clickListener) {
            ImageView iconView = itemView.findViewById(R.id.ratio_icon);
            iconView.setImageDrawable(getResources().getDrawable(aspectRatio.subtype));

            TextView titleView = itemView.findViewById(R.id.bgthumb_text);
            titleView.setText(aspectRatio.label);

            itemView.setTag(aspectRatio.type);
            itemView.setOnClickListener(clickListener);

            View view = itemView.findViewById(R.id.gridselected);
            if(((int)itemView.getTag()) == (int)selectedProportion) {
                  if(view != null) {
                      view.setVisibility(View.VISIBLE);
                  }
            } else {
                if(view != null) {
                    view.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Callbacks from the custom-ratio dialog: a new ratio pick only moves the highlight, while an
     * orientation change stores the proportion and mode.
     */
    public interface RatioChangeListener {
        void onProportionChanged(int proportion);
        void onModeChanged(boolean isVertical);
    }
}
