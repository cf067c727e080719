/*
 * Presents a horizontal list of video aspect ratios and forwards the chosen one to the host
 * through the ProportionCallback set in onAttach. Two fixed tables hold the rows. The landscape
 * flag, derived in onCreate from the starting ratio id, picks which table buildItems turns into
 * ProportionItems, marking the selected id and the orientation row with id 1. A click goes through
 * adapterListener to onRatioSelected, which maps the id to a width and height for applyRatio and
 * rebuilds the list when the selection changes. The orientation row swaps tables, maps the
 * selected id to its counterpart and re-applies it.
 */
package com.bravonex.app.videoedit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.videoedit.adapter.ProportionAdapter;
import com.bravonex.app.videoedit.adapter.ProportionItem;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.ArrayList;

public class FragmentVideoEditProportion extends FragmentVideoEditBase {

    /**
     * Implemented by the host. applyRatio receives the ratio id and its width and height parts,
     * with -1, -1 for the original ratio.
     */
    public interface ProportionCallback
    {
        void applyRatio(int proportion, int width, int height);
        void resetRatio(int proportion);
        void onConfirmed();
        void setPlaying(boolean isPlay);
        boolean isPlaying();
        boolean hasTitleBar();
        boolean hasControlPanel();
    }

    /**
     * Chooses which table buildItems uses; onCreate sets it from the starting ratio, and the
     * orientation row flips it.
     */
    private boolean landscape = true;
    /**
     * Id of the highlighted ratio: 2, the original ratio, unless the arguments give another.
     */
    private int selectedRatio = 2;
    private ProportionCallback callback = null;
    private IconFontTextView playButton ;
    private ProportionAdapter adapter;

    // Each row: ratio id, icon string, label, label string resource (-1 when the label is given directly).
    private static final Object[][] landscapeRatios = {
                                                    {1, R.string.iconfont_vid_rotate_90_cw, "", R.string.landscape},
                                                    {2,
                                                        R.string.iconfont_vid_ratio_original, "", R.string.roidapp_imagelib_original},
                                                    {3,
                                                        R.string.iconfont_vid_ratio_1_1, "1 : 1", -1},
                                                    {11,
                                                        R.string.iconfont_vid_ratio_4_5, "4 : 5", -1},
                                                    {12,
                                                        R.string.iconfont_vid_ratio_9_16, "9 : 16", -1},
                                                    {13,
                                                        R.string.iconfont_vid_ratio_3_4, "3 : 4", -1},
                                                    {14,
                                                        R.string.iconfont_vid_ratio_5_7, "5 : 7", -1},
                                                    {15,
                                                        R.string.iconfont_vid_ratio_2_3, "2 : 3", -1},
                                                    {16,
                                                        R.string.iconfont_vid_ratio_3_5, "3 : 5", -1},

    };

    /**
     * Laid out like landscapeRatios. Ids 2 and 3 appear in both tables, and ids 21 to 26 pair with
     * 11 to 16 through flipRatio.
     */
    private static final Object[][] portraitRatios = {
                                                        {1,
                                                            R.string.iconfont_vid_rotate_90_ccw, "", R.string.portrait},
                                                        {2,
                                                            R.string.iconfont_vid_ratio_original, "", R.string.roidapp_imagelib_original},
                                                        {3,
                                                            R.string.iconfont_vid_ratio_1_1, "1 : 1", -1},
                                                        {21,
                                                            R.string.iconfont_vid_ratio_5_4, "5 : 4", -1},
                                                        {22,
                                                            R.string.iconfont_vid_ratio_16_9, "16 : 9", -1},
                                                        {23,
                                                            R.string.iconfont_vid_ratio_4_3, "4 : 3", -1},
                                                        {24,
                                                            R.string.iconfont_vid_ratio_7_5, "7 : 5", -1},
                                                        {25,
                                                            R.string.iconfont_vid_ratio_3_2, "3 : 2", -1},
                                                        {26,
                                                            R.string.iconfont_vid_ratio_5_3, "5 : 3", -1},

    };

    /**
     * Forwards every row click from the adapter to onRatioSelected.
     */
    private ProportionAdapter.OnProportionClickListener adapterListener = new ProportionAdapter.OnProportionClickListener() {
        @Override
        public void onItemClick(int proportion) {
            onRatioSelected(proportion);
        }
    };

    /**
     * Stores the starting ratio id under key_proportion_id, which onCreate reads back with 2 as
     * the fallback.
     */
    public static FragmentVideoEditProportion newInstance(int proportion)
    {
        FragmentVideoEditProportion fragment = new FragmentVideoEditProportion();

        Bundle bundle = new Bundle();
        bundle.putInt("key_proportion_id", proportion);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProportionCallback) {
            callback = (ProportionCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedRatio = bundle.getInt("key_proportion_id", 2);
        }
        // The table follows the starting id: 2, 3 and 11 to 16 pick landscapeRatios, and any other
        // id picks portraitRatios.
        landscape = isLandscapeRatio(selectedRatio);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_ratio_fragment,container,false);

        View title = rootView.findViewById(R.id.title_bar);
        // callback is used here without a null check, so the host must implement
        // ProportionCallback before the view is created.
        title.setVisibility(callback.hasTitleBar() ? View.VISIBLE : View.GONE);

        TextView titleText = (TextView)rootView.findViewById(R.id.title);
        titleText.setText(R.string.ratio_text);
        TextView cancelBtn = (TextView)rootView.findViewById(com.bravonex.cloudlib.R.id.btn_cancel);
        // INVISIBLE hides the cancel button but keeps its space in the title bar.
        cancelBtn.setVisibility(View.INVISIBLE);
        View confirmBtn = rootView.findViewById(R.id.btn_check);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null)
                {
                    callback.onConfirmed();
                }
            }
        });

        View controlPanel = rootView.findViewById(R.id.control_panel);
        controlPanel.setVisibility(callback.hasControlPanel() ? View.VISIBLE : View.GONE);

        playButton = (IconFontTextView)rootView.findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Requests the opposite of the host's current play state; the button icon
                    // changes only when the host later calls setPlayState.
                    setPlayback(!callback.isPlaying());
                }
            }
        });

        View resetButton = rootView.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    // Reset hands 0 to the host and leaves selectedRatio and the list unchanged.
                    callback.resetRatio(0);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);
        adapter = new ProportionAdapter(buildItems(landscape), adapterListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        return rootView;
    }

    /**
     * Each row is unboxed by position. A label given directly is kept; the string resource is used
     * only when the label is empty and the resource id is not -1. Example: the 1 : 1 row keeps "1
     * : 1", while the row with id 2 loads its resource text.
     */
    private ArrayList<ProportionItem> buildItems(boolean isLandscape)
    {
        Object[][] ratioList = isLandscape ? landscapeRatios : portraitRatios;
        ArrayList<ProportionItem> dataSet = new ArrayList<>();
        for (int i = 0;i < ratioList.length; ++i)
        {
            int ratioId = (int) ratioList[i][0];
            int iconId = (int) ratioList[i][1];
            String text = (String)ratioList[i][2];
            int txtId = (int) ratioList[i][3];
            if (TextUtils.isEmpty(text) && txtId != -1) {
                text = getString(txtId);
            }
            ProportionItem item = new ProportionItem(ratioId, iconId, text);
            // Ids are unique within each table, so at most one row is marked; if selectedRatio is
            // not in this table, no row is marked.
            if (ratioId == selectedRatio) {
                item.setSelected(true);
            }
            // The row with id 1, the orientation switch, is flagged as the header.
            if (ratioId == 1) {
                item.setHeader(true);
            }
            dataSet.add(item);
        }
        return dataSet;
    }

    /**
     * Rebuilds the rows for the given table and passes them to the existing adapter.
     */
    private void refreshItems(boolean isLandscape)
    {
        ArrayList<ProportionItem> items = buildItems(isLandscape);
        if (adapter == null) {
            adapter = new ProportionAdapter(items, adapterListener);
        } else {
            adapter.updateItems(items);
        }
    }

    /**
     * The width and height sent match each row's label; for example, id 22 sends 16, 9. Id 1 sends
     * nothing itself and instead toggles the orientation.
     */
    private void onRatioSelected(int id)
    {
        if (callback == null)
            return;
        switch (id) {
            case 1:
                toggleOrientation();
                break;
            case 2:
                callback.applyRatio(2, -1, -1);
                break;
            case 3:
                callback.applyRatio(3, 1, 1);
                break;
            case 13:
                callback.applyRatio(13, 3, 4);
                break;
            case 16:
                callback.applyRatio(16, 3, 5);
                break;
            case 23:
                callback.applyRatio(23, 4, 3);
                break;
            case 15:
                callback.applyRatio(15, 2, 3);
                break;
            case 22:
                callback.applyRatio(22, 16, 9);
                break;
            case 11:
                callback.applyRatio(11, 4, 5);
                break;
            case 26:
                callback.applyRatio(26, 5, 3);
                break;
            case 21:
                callback.applyRatio(21, 5, 4);
                break;
            case 14:
                callback.applyRatio(14, 5, 7);
                break;
            case 24:
                callback.applyRatio(24, 7, 5);
                break;
            case 12:
                callback.applyRatio(12, 9, 16);
                break;
            case 25:
                callback.applyRatio(25, 3, 2);
                break;
        }

        // The list is rebuilt only when the ratio really changes, and selectedRatio moves only
        // when an adapter exists. Id 1 never becomes selectedRatio. Re-selecting the current id,
        // as toggleOrientation does, leaves the list alone because refreshItems has already
        // rebuilt it.
        if (id != 1 && id != selectedRatio) {
            if (adapter != null) {
                selectedRatio = id;
                adapter.updateItems(buildItems(landscape));
            }
        }
    }

    /**
     * Example: with 13 (3 : 4) selected in landscapeRatios, landscape becomes false and
     * selectedRatio becomes 23. The portrait rows are then shown with 23 marked, and
     * onRatioSelected(23) sends applyRatio(23, 4, 3). Ids 2 and 3 map to themselves and are simply
     * re-applied.
     */
    private void toggleOrientation()
    {
        landscape = !landscape;
        selectedRatio = flipRatio(selectedRatio);
        refreshItems(landscape);
        onRatioSelected(selectedRatio);
    }

    private void setPlayback(boolean isPlay)
    {
        if(callback != null)
        {
            callback.setPlaying(isPlay);
        }
    }
    /**
     * Shows the pause icon while the state is PLAY and the play icon for any other state.
     */
    @Override
    public void setPlayState(VideoPlayer.PlayState state) {
        if(playButton != null)
        {
            int stringId =  state == VideoPlayer.PlayState.PLAY ? R.string.iconfont_vid_pause : R.string.iconfont_vid_play;
            playButton.setText(stringId);
        }
    }

    /**
     * Returns true for 2, 3 and 11 to 16, the ids in landscapeRatios other than the orientation
     * row; any other id gives false.
     */
    private boolean isLandscapeRatio(int ratio)
    {
        switch (ratio) {
            case 2:
                return true;
            case 3:
                return true;
            case 11:
                return true;
            case 12:
                return true;
            case 13:
                return true;
            case 14:
                return true;
            case 15:
                return true;
            case 16:
                return true;
            default:
                return false;
        }
    }

    /**
     * Swaps each id in 11 to 16 with the one ten higher, and back again (13 becomes 23, and 23
     * becomes 13). Other ids, such as 2 and 3, come back unchanged.
     */
    private int flipRatio(int proportion)
    {
        switch (proportion) {
            case 11:
                return 21;
            case 12:
                return 22;
            case 13:
                return 23;
            case 14:
                return 24;
            case 15:
                return 25;
            case 16:
                return 26;
            case 21:
                return 11;
            case 22:
                return 12;
            case 23:
                return 13;
            case 24:
                return 14;
            case 25:
                return 15;
            case 26:
                return 16;
            default:
                return proportion;
        }
    }
}
