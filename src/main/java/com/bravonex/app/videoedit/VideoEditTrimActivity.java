/*
 * Hosts a VideoEditTrimmerFragment for one video and routes the chosen trim range according to the
 * entry extra. onCreate reads the intent extras and inflates the layout. It passes a preliminary
 * range to the fragment only when that range fits within VideoLimits, installs the playback
 * listener, and binds VideoEditorStubService, whose callbacks set the connected flag that gates
 * launching VideoEditActivity. When entry is VideoEditActivity, the range goes back as an activity
 * result; from the two selector entries, a new VideoEditActivity is launched. Back navigation
 * removes the fragment and opens the screen implied by entry, falling back to MainPage.
 */
package com.bravonex.app.videoedit;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AlertHelper;
import com.bravonex.app.common.ErrorDialog;
import com.bravonex.app.infoc.gridplus.grid_edit_android;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.ParentActivity;
import com.bravonex.app.videoedit.service.VideoEditorStubService;
import com.bravonex.videolib.util.VideoLimits;

public class VideoEditTrimActivity extends ParentActivity {
    private long preliminaryStartUs = 0L;//已经定位的时间us
    private long preliminaryEndUs = Long.MAX_VALUE;//已经定位的时间us
    private int imageIndex;
    private String imagePath;
    private String entry;
    private grid_edit_android gridEditInfo;
    /**
     * Set and cleared by the service connection callbacks; while false, the selector branch of
     * onTrimFinished does nothing.
     */
    private boolean connected = false;
    private ServiceConnection serviceConnection = null;
    private boolean useHardwareAcceleration = false;
    private boolean enteredFromVideoSelection = false;

    /**
     * The default of 2 matches the fallback used when reading the source_from extra, so a missing
     * extra leaves the value unchanged.
     */
    private byte sourceFrom = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra("image_path");
            entry = getIntent().getStringExtra("entry");
            imageIndex = getIntent().getIntExtra("image_index", -1);
            gridEditInfo = getIntent().getParcelableExtra("grid_edit_android");
            preliminaryStartUs = getIntent().getLongExtra("key_preliminary_video_start_time_us", 0L);
            preliminaryEndUs = getIntent().getLongExtra("key_preliminary_video_end_time_us", Long.MAX_VALUE);
            useHardwareAcceleration = getIntent().getBooleanExtra("key_use_hardware_acceleration", false);
            enteredFromVideoSelection = getIntent().getBooleanExtra("is_entered_from_video_selection_mode", false);
            sourceFrom = getIntent().getByteExtra("source_from", (byte) 2);
        }

        // If inflation fails, the error flag is set and an ErrorDialog is shown, but onCreate
        // keeps going.
        try {
            setContentView(R.layout.activity_video_crop);
        } catch (Exception ex) {
            ex.printStackTrace();
            load_view_error = true;
            new ErrorDialog(this).show();
        }
        // Without a video path, an alert is shown and onCreate returns before any fragment is
        // added or the service is bound, so serviceConnection stays null.
        if(imagePath == null) {
            AlertHelper.show("", this, true);
            return;
        }
        VideoEditTrimmerFragment trimmer = new VideoEditTrimmerFragment();
        // 视频片段本身时长如果超出设置时长，则不重新定位片段
        if((preliminaryEndUs - preliminaryStartUs) <= VideoLimits.getMaxDurationMs() * 1000L) {
            // Reached only when the span fits: with a limit of 60,000 ms, a 0 to 45,000,000 us
            // span qualifies because 45,000,000 ≤ 60,000,000, while the default 0 to
            // Long.MAX_VALUE span never does, and the fragment then gets no arguments.
            Bundle bundle = new Bundle();
            // The intent extras are in microseconds and the bundle keys are in milliseconds, so
            // each value is divided by 1000; for example, 2,500,000 us becomes 2500.
            bundle.putLong("key_preliminary_video_start_time_ms", preliminaryStartUs / 1000L);
            bundle.putLong("key_preliminary_video_end_time_ms", preliminaryEndUs / 1000L);
            trimmer.setArguments(bundle);
        }
        trimmer.setVideoPath(imagePath);
        trimmer.setPlaybackListener(new VideoEditTrimmerFragment.PlaybackListener() {
            @Override
            public void onTrimFinished(long startTime, long endTime, long limit) {
                if("VideoEditActivity".equals(entry)) {
                    Intent intent = new Intent();
                    // When the span is not below the limit, RESULT_OK is still returned, but the
                    // intent carries no range extras.
                    if(endTime - startTime < limit) {
                        intent.putExtra("key_video_start_time_us", startTime * 1000L);
                        intent.putExtra("key_video_end_time_us", endTime * 1000L);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else if("ImageSelector".equals(entry) || "ImageSelectorWithLayout".equals(entry)){
                    // If the service has not connected yet, the confirmation is ignored and this
                    // activity stays open.
                    if(connected) {
                        VideoEditActivity.launch(VideoEditTrimActivity.this, imagePath, startTime, endTime, limit, useHardwareAcceleration, enteredFromVideoSelection, true, sourceFrom ,gridEditInfo);
                    }
                }
            }

            @Override
            public void onConfirm() {
                navigateBack();
            }
        });
        replaceFragment(R.id.layout_container, trimmer, "VideoEditTrimmerFragment");
        if(serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    connected = true;
                    // The service connection drives the fragment's init progress indicator: it is
                    // shown on connect and hidden on disconnect.
                    trimmer.setInitProgressVisible(true);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    connected = false;
                    trimmer.setInitProgressVisible(false);
                }
            };
        }
        // Binding comes after the fragment is added, so both connection callbacks can reach the
        // trimmer.
        VideoEditorStubService.bindStubService(this, serviceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early for a missing path, in which case nothing was bound.
        if (serviceConnection != null) {
            VideoEditorStubService.unbindStubService(this, serviceConnection);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key triggers the same navigation as onConfirm, and the event is still forwarded
        // to super afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void navigateBack() {
        removeFragment("VideoEditTrimmerFragment");
        // Both selector entries reopen their selector with extra_video_edit set to true before
        // this activity finishes.
        if ("ImageSelector".equals(entry)) {
            Intent intent = new Intent(this, ImageSelector.class);
            intent.putExtra("extra_video_edit", true);
            startActivity(intent);
            finish();
        } else if ("ImageSelectorWithLayout".equals(entry)) {
            Intent intent = new Intent(this, ImageSelectorWithLayout.class);
            intent.putExtra("extra_video_edit", true);
            startActivity(intent);
            finish();
        } else if ("VideoEditActivity".equals(entry)) {
            finish();
        } else {
            // Any other entry value, including null, goes to MainPage.
            Intent intent = new Intent(this, MainPage.class);
            startActivity(intent);
            finish();
        }
    }

    public boolean removeFragment(String tag) {
        // Skipped when checkStateLoss returns true or the activity is finishing. Returns true only
        // when a fragment with the tag was found and a removal was attempted, even if the commit
        // threw.
        if (!checkStateLoss() && !this.isFinishing()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                FragmentTransaction dt = getSupportFragmentManager().beginTransaction();
                dt.remove(fragment);
                try {
                    dt.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        return false;
    }

    public void replaceFragment(int res, Fragment target, String tag) {
        // Uses the same guard as removeFragment; any exception from the transaction is printed and
        // swallowed, so a failed replace leaves the container unchanged.
        if (!checkStateLoss() && !this.isFinishing()) {
            try {
                FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(res, target, tag);
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
