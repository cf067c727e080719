/*
 * Horizontal music picker that inflates its layout, fetches the music list through the
 * MusicDownloadedList singleton and shows it with an extra stop entry at position 0. loadMusicList
 * picks a fetch type from whether a list is already present. The result is posted to the UI thread
 * and handed to showMusicList, which rebuilds musicList, marks downloaded items and refreshes the
 * adapter. A tap either reports the item at once or starts a download and reports on success. Each
 * report goes through notifyListener, which updates the adapter's highlighted id and calls the
 * MusicChangeListener.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravonex.baselib.hlistview.AdapterView;
import com.bravonex.baselib.hlistview.HListView;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.baselib.resources.ResourceCallback2;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.camera.adapter.MusicAdapter;
import com.bravonex.imagelib.resources.music.MusicDownloadedList;
import com.bravonex.imagelib.resources.music.MusicFiles;
import com.bravonex.imagelib.resources.music.MusicInfo;
import com.bravonex.imagelib.resources.music.MusicInfoList;

import java.util.List;

/**
 * 音乐列表 listview
 */
public class MusicListView extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * Positions in the HListView index straight into this list; after showMusicList runs, index 0
     * is the stop entry.
     */
    public MusicInfoList musicList;
    private HListView listView;
    private MusicAdapter adapter;
    private MusicChangeListener listener;
    private Context context;
    /**
     * Last tapped item; notifyListener reports whatever this holds when it runs, including when a
     * download finishes.
     */
    private MusicInfo selectedMusic;
    // 音乐列表加载完成后是否需要定位到上次选择的音乐
    private boolean pendingSelection = false;
    /**
     * Supplies the FragmentManager for downloads and the activity for error toasts; while null,
     * both downloads and error toasts are skipped.
     */
    private Fragment fragment;

    public interface MusicChangeListener {
        void musicChange(MusicInfo musicInfo);
    }

    public void setListener(MusicChangeListener listener) {
        this.listener = listener;
    }

    // 获取音乐列表
    public void loadMusicList() {
        // A non-empty existing list selects fetch type 2, otherwise type 3.
        if (musicList != null && musicList.size() > 0) {
            fetchMusicList(true);
        } else {
            fetchMusicList(false);
        }
    }

    private void fetchMusicList(final boolean hasItems) {
        int type;
        if (hasItems) {
            type = 2;
        } else {
            type = 3;
        }
        // The callback may arrive off the UI thread, so success and error both post their work to
        // this view before touching views.
        MusicDownloadedList.getInstance()
                .fetchResources(type, 0, 100, false, MusicInfoList.class,
                        new ResourceCallback2<MusicInfoList>() {
                            @Override
                            public void onSuccess(final MusicInfoList result) {
                                post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showMusicList(result);
                                    }

                                });
                            }

                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onError(int errorType, Exception exception) {
                                // Without a fragment there is no activity for the toast, so the
                                // error is dropped silently.
                                if (MusicListView.this.fragment == null)
                                    return;
                                post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(MusicListView.this.fragment.getActivity(), "Get Music List Failed", Toast.LENGTH_SHORT).show();
                                    }

                                });
                            }
                        });
    }

    public MusicListView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public MusicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.music_listview_layout, this, true);
        // Camera type 2 uses the preview background colour; any other type uses the face list
        // background.
        if (CameraController.getInstance().getCameraType() == 2) {
            view.setBackgroundColor(this.getResources().getColor(R.color.preview_background_color));
        } else {
            view.setBackgroundColor(this.getResources().getColor(R.color.facelistview_bg));
        }
        listView = view.findViewById(R.id.music_list);
        listView.setOnItemClickListener(this);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(this);
        // musicList may still be null here; the adapter gets the real items later through setItems
        // in showMusicList.
        adapter = new MusicAdapter(context, musicList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> hListView, View view, int
            position, long id) {
        // With no listener the tap is ignored entirely, and selectedMusic is not updated either.
        if (listener == null)
            return;

        MusicInfo musicInfo = this.musicList.get(position);
        selectedMusic = musicInfo;
        // Position 0 is the stop entry added by showMusicList, and it is reported without any
        // download check.
        if (position == 0) {
            notifyListener();
        } else if (!MusicFiles.isPackageDownloaded(musicInfo, true)) {
            downloadMusic(musicInfo);
        } else {
            // The package files are present, so the item is re-registered as OK if it still says
            // it needs a download, or if it is not native and the downloaded list is null or lacks
            // it. Short-circuiting means contains is never called on a null list.
            if (musicInfo.archieveState == BaseResourcesInfo.RESOURCE_STATE_NEED_DOWNLOAD
                    || (MusicDownloadedList.getInstance().getResourceList() == null && musicInfo.archieveState != BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS)
                    || (musicInfo.archieveState != BaseResourcesInfo.RESOURCE_STATE_NATIVE_EXISTS && !MusicDownloadedList.getInstance().getResourceList().contains(musicInfo))) {
                selectedMusic.archieveState = BaseResourcesInfo.RESOURCE_STATE_OK;
                MusicDownloadedList.getInstance().addResource(musicInfo);
            }
            notifyListener();
        }
    }

    public void showMusicList(final MusicInfoList musicInfoList) {
        if (musicList == null) {
            musicList = new MusicInfoList();
        } else {
            musicList.clear();
        }
        // The stop entry with id "0" always goes first, then the fetched items, so a fetched item
        // at index n shows at position n + 1.
        MusicInfo baseMusicInfo = new MusicInfo("0", "null", R.drawable.imagelib_icon_stop_tracker);
        musicList.add(0, baseMusicInfo);
        musicList.addAll(musicInfoList);

        List<MusicInfo> musicInfos = MusicDownloadedList.getInstance().getResourceList();
        if (musicInfos != null && musicInfos.size() > 0) {
            // Marks each downloaded entry that the fresh list contains as OK, with MusicInfo's
            // equals deciding the match.
            for (MusicInfo m : musicInfos) {
                if (musicList.contains(m)) {
                    m.archieveState = BaseResourcesInfo.RESOURCE_STATE_OK;
                }
            }
        }

        adapter.setItems(musicList);
        adapter.notifyDataSetChanged();
        // 在列表下载完成时移动选择
        if (pendingSelection) {
            // 定位到上次选择的音乐
            pendingSelection = false;
            // Finds the position whose id equals CameraConfig.lastIndex as text; if none matches,
            // the loop ends at size and the index falls back to 0.
            int index = 0;
            for (MusicInfo musicInfo : musicList) {
                if (String.valueOf(CameraConfig.lastIndex).equals(musicInfo.id)) {
                    break;
                }
                index++;
            }
            if (index >= musicList.size()) {
                index = 0;
            }
            // The selection is moved back by two: a match at index 5 selects 3, while indices 0 to
            // 2 all select 0.
            int initIndex = 2;
            if (index > initIndex) {
                index -= initIndex;
            } else {
                index = 0;
            }
            this.listView.setSelection(index);
        }

    }

    private void downloadMusic(final MusicInfo musicInfo) {
        // Both guards return silently, so without a fragment a tap on an item that is not
        // downloaded does nothing.
        if (fragment == null || musicInfo == null)
            return;

        // When offline, a dialog is shown and no request is made.
        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.showNoNetworkDialog(context);
            return;
        }

        AppLog.verbose("download click" + musicInfo.id);
        MusicDownloadedList.getInstance().downloadResource(musicInfo, fragment.getFragmentManager(), new ResourceCallback2<String>() {

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(String result) {
                // The fragment may have been detached during the download; then the item is left
                // unchanged and nothing is reported.
                if (fragment == null || !fragment.isAdded())
                    return;
                // Updates musicInfo, the item this download was started for.
                musicInfo.archieveState = BaseResourcesInfo.RESOURCE_STATE_OK;
                musicInfo.archivesPath = result;
                MusicDownloadedList.getInstance().addResource(musicInfo);
                AppLog.verbose("download success" + musicInfo.id);
                notifyListener();
            }

            @Override
            public void onError(int errorType, Exception exception) {

            }
        });
    }

    private void notifyListener() {
        // selectedMusic.id must parse as an integer or Integer.valueOf throws
        // NumberFormatException; the stop entry's "0" gives selectedId 0.
        if (selectedMusic != null && adapter != null) {
            adapter.selectedId = Integer.valueOf(selectedMusic.id);
            listener.musicChange(selectedMusic);
            adapter.notifyDataSetChanged();
        }
    }


}
