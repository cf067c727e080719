/*
 * Shows a horizontal list of slideshow templates inside the editor activity and applies the one
 * the user taps to the current video editor. setupList loads the templates and picks the checked
 * id from the session's item or from the current photo MV type. A tap goes through onItemClick,
 * which either sends library-backed types to onTemplateChosen or downloads the template's music
 * with MediaDownloader before onTemplateSelected applies it. The adapter and view holders share
 * the fragment's selectedId, downloading and pendingReload fields, and the SlideshowSession
 * singleton carries the chosen item, index and ready/saved flags between these paths. Downloaded
 * tracks are added to an encrypted JSON history file.
 */
package com.bravonex.app.slideshow;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.R;
import com.bravonex.app.release.ActivityCleaner;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.FragmentEditVideo;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.slideshow.core.SlideshowItem;
import com.bravonex.app.slideshow.core.SlideshowSession;
import com.bravonex.app.slideshow.core.TemplateConfig;
import com.bravonex.app.video.FileCipherUtil;
import com.bravonex.app.video.onlinemusic.LocalTrack;
import com.bravonex.app.video.onlinemusic.Track;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.videolib.core.FeatureGate;
import com.bravonex.videolib.core.MvTypeUtils;
import com.bravonex.videolib.model.MvType;

import io.reactivex.FlowableSubscriber;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscription;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FragmentSlideshowTemplate extends CommonBaseFragment {
    public final static String TAG = FragmentSlideshowTemplate.class.getSimpleName();

    /**
     * Set in onAttach by casting the host activity; onItemClick and onDownloadFinished read its
     * isBusy flag to ignore taps while the editor is working.
     */
    private EditorActivity editorActivity;
    /**
     * Only set when the activity's current editor is an ActivityCleaner; while null, the editor
     * calls below are skipped and isTemplateAvailable returns false.
     */
    private ActivityCleaner videoEditor;
    private List<SlideshowItem> templates;
    private TemplateAdapter adapter;

    /**
     * Id of the checked template; a bound row shows its check icon only when its id equals this
     * value.
     */
    private int selectedId;
    /**
     * True from startDownload until onDownloadFinished; onItemClick refuses every tap meanwhile,
     * so only one template download runs at a time.
     */
    private boolean downloading;
    /**
     * Set when the user accepts the library download dialog; onResume consumes it once and calls
     * refresh to pick up the new library state.
     */
    private boolean pendingReload;

    private Handler handler;

    /**
     * Template id from the fragment arguments, -1 when the key is missing; scheduleAutoClick
     * resets it to -1.
     */
    private int pendingTemplateId;
    /**
     * Keeps the auto-click to a single run even if the requested row is bound again later.
     */
    private boolean autoClicked;

    private String historyPath = null;

    /**
     * Replaced by the parsed history in loadHistory; addHistoryTrack returns early if parsing left
     * it null.
     */
    private ArrayList<LocalTrack> trackHistory = new ArrayList();

    public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
        private final Context context;

        private List<SlideshowItem> templates;

        TemplateAdapter(Context context) {
            this.context = context;
        }

        /**
         * The list is copied, so later changes to the caller's list don't change the row count,
         * but the SlideshowItem objects are shared, so status changes made by updateDownloadStates
         * show up here.
         */
        void setTemplates(List<SlideshowItem> templates) {
            if (this.templates != null) {
                this.templates.clear();
                this.templates = null;
            }
            this.templates = new ArrayList<>(templates);
        }

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(context).inflate(R.layout.slideshow_template_list_item, parent, false);
            return new TemplateViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final TemplateViewHolder holder, int position) {
            // Get template info
            final SlideshowItem template = templates.get(position);
            // A null entry returns early and leaves the recycled row showing whatever it was last
            // bound to.
            if (template == null) {
                return;
            }
            final int templateId = template.getId();
            final MvType mvType = template.getType();

            // Init data
            holder.icon.setImageResource(template.getThumbRes());
            holder.titleText.setText(getResources().getText(template.getTitleRes()));
            holder.checkIcon.setVisibility(selectedId == templateId ? View.VISIBLE : View.GONE);

            boolean downloaded = template.isCompleted();
            // OFF has no music to fetch, so it never shows the download icon whatever its
            // completed flag says.
            if (mvType == MvType.OFF) {
                holder.downloadIcon.setVisibility(View.GONE);
            } else {
                holder.downloadIcon.setVisibility(downloaded ? View.GONE : View.VISIBLE);
            }

            updateItemStyle(holder, mvType);

            // The listener captures this holder and template, so the click acts on the row as it
            // was bound.
            holder.itemView.setOnClickListener(view -> onItemClick(mvType, templateId, holder, template, view));

            // auto-select the template requested through the fragment arguments
            if (pendingTemplateId == templateId && !autoClicked) {
                scheduleAutoClick(holder);
            }
        }

        private void onItemClick(MvType mvType, int templateId, TemplateViewHolder holder, SlideshowItem template, View view) {
            // Taps on the already selected template, or while the editor is busy or a download
            // runs, are ignored; the check icon is hidden first and notifyDataSetChanged redraws
            // it later.
            if (selectedId == templateId || editorActivity.isBusy || downloading) {
                return;
            }
            holder.checkIcon.setVisibility(View.GONE);

            // Library-backed types clear the session item and take their fit from the session's
            // looping flag; selectedId changes only inside onTemplateChosen, after its checks
            // pass.
            if (MvTypeUtils.requiresLibrary(mvType)) {
                SlideshowSession.getInstance().setItem(null);
                applyFitSetting((SlideshowItem) null);
                onTemplateChosen(templateId, mvType);
            } else {
                // Set new template
                selectedId = templateId;
                SlideshowSession.getInstance().setIndex(selectedId);

                if (videoEditor != null) {
                    videoEditor.stopPreview(false, false);
                }

                boolean downloaded = template.isCompleted();
                if (!downloaded && mvType != MvType.OFF) {
                    // Download required
                    if (NetworkUtils.isNetworkAvailable() && template.getStatus() == SlideshowItem.ItemStatus.NONE) {
                        holder.startDownload(template);
                    } else {
                        ToastUtils.showCentered(new WeakReference<>(getActivity()), getString(com.bravonex.app.R.string.mv_download_error));
                        onTemplateSelected(template);
                    }
                } else {
                    // just apply it
                    onTemplateSelected(template);
                }
            }
        }

        private void updateItemStyle(TemplateViewHolder holder, MvType mvType) {
            // ONE_LOVE and CHRISTMAS rows are dimmed to alpha 50 with a faded title when the
            // visible image count exceeds their limit; every other type is drawn fully opaque.
            if (mvType == MvType.ONE_LOVE || mvType == MvType.CHRISTMAS) {
                if (isTemplateAvailable(mvType)) {
                    holder.icon.getDrawable().setAlpha(255);
                    holder.titleText.setTextColor(getResources().getColor(R.color.pg_white));

                } else {
                    holder.icon.getDrawable().setAlpha(50);
                    holder.titleText.setTextColor(getResources().getColor(R.color.text_white_alpha));
                }
            } else {
                holder.icon.getDrawable().setAlpha(255);
                holder.titleText.setTextColor(getResources().getColor(R.color.pg_white));
            }
        }

        /**
         * Applies a template to the editor. OFF clears the session item, and the template path
         * stores it in the session with ready and saved set. Either way the rows are redrawn at
         * the end so the check icons follow selectedId.
         */
        private void onTemplateSelected(SlideshowItem template) {
            if (isUnavailable()) return;

            MvType mvType = template.getType();
            editorActivity.setTemplateApplying(true);
            if (mvType == MvType.OFF) {
                SlideshowSession.getInstance().setItem(null);
                if (videoEditor != null) {
                    videoEditor.setTemplateDirty(true);
                }

                applyFitSetting((SlideshowItem) null);
                editorActivity.refreshEditor(false, false);
                // The transition tab is re-enabled only for one visible image or none; for
                // example, with three visible images it is left as it was.
                int slideshowCount = videoEditor != null ? SlideshowTemplateManager.countVisible(videoEditor.imageItems) : 0;
                if (slideshowCount <= 1) {
                    setTransitionEnabled(true);
                }

                // When a template had been applied (session ready), that state is cleared, saved
                // is set, applyMvType gets false and the play state is refreshed; otherwise
                // applyMvType gets true.
                if (SlideshowSession.getInstance().isReady()) {
                    SlideshowSession.getInstance().setReady(false);
                    SlideshowSession.getInstance().setSaved(true);
                    if (videoEditor != null) {
                        videoEditor.applyMvType(mvType, false);
                    }
                    editorActivity.updatePlayState(false);
                } else {
                    if (videoEditor != null) {
                        videoEditor.applyMvType(mvType, true);
                    }
                }
            } else {
                SlideshowSession.getInstance().setReady(true);
                SlideshowSession.getInstance().setItem(template);
                SlideshowSession.getInstance().setSaved(true);
                applyFitSetting(template);
                if (videoEditor != null) {
                    videoEditor.setTemplateDirty(true);
                    // The template's transition and photo time are the slideshow's, which its
                    // preview and save play.
                    TemplateConfig config = template.getConfig();
                    // parseResourceType turns the config's transition name into the type passed to
                    // applyMvType, and the config's image duration becomes the clip duration.
                    videoEditor.applyMvType(SlideshowTemplateManager.parseResourceType(config.getTransition()), false);
                    videoEditor.setClipDuration(config.getImageDuration());
                }

                if (editorActivity != null) {
                    editorActivity.refreshEditor(false, false);
                    // Transitions are switched off while a template is active because the template
                    // supplies its own.
                    setTransitionEnabled(false);
                    editorActivity.updatePlayState(false);
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 until setTemplates has run, so an adapter without a list shows no rows.
            if (templates != null && templates.size() > 0) {
                return templates.size();
            }
            return 0;
        }

        /**
         * Clears the pending id and sets autoClicked before posting, so rebinding can't schedule a
         * second click. selectedId is reset to 0 so that onItemClick's already-selected check does
         * not swallow the click when the requested template was preselected. The click runs 200 ms
         * later on the main handler, and onDestroyView removes it if the view goes away first.
         */
        private void scheduleAutoClick(TemplateViewHolder holder) {
            pendingTemplateId = -1;
            autoClicked = true;
            selectedId = 0;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.itemView.performClick();
                }
            }, 200);
        }

        public class TemplateViewHolder extends BaseViewHolder {
            final ImageView icon;
            final View checkIcon;
            final TextView titleText;
            final View downloadIcon;
            final ProgressBar progressBar;
            /**
             * Each holder owns its own downloader, and its rows show the progress of that holder's
             * download.
             */
            private MediaDownloader downloader = new MediaDownloader();

            TemplateViewHolder(View itemView) {
                super(itemView);

                icon = (ImageView) findView(R.id.slideshow_template_icon);
                checkIcon = findView(R.id.slideshow_template_icon_check);
                downloadIcon = findView(R.id.download_icon);
                titleText = (TextView) findView(R.id.slideshow_template_title);
                progressBar = (ProgressBar) findView(R.id.download_progressbar);
            }

            /**
             * Returns silently when the config, music, URL or disk path is missing; downloading
             * stays false, the status stays NONE and the template is not applied.
             */
            private void startDownload(SlideshowItem template) {
                TemplateConfig templateConfig = template.getConfig();
                if (templateConfig == null) {
                    return;
                }

                Track music = templateConfig.getMusic();
                if (music == null) {
                    return;
                }

                String url = music.mp3_url;
                String cachePath = music.getDiskPath();
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(cachePath)) {
                    return;
                }

                // Busy state and status ING are set before subscribing, so further taps are
                // refused and a second tap cannot start a parallel download.
                downloading = true;
                downloadIcon.setVisibility(View.GONE);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                template.setStatus(SlideshowItem.ItemStatus.ING);
                downloader
                        .download(url, cachePath)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new FlowableSubscriber<Integer>() {
                            @Override
                            public void onSubscribe(Subscription s) {
                                // Requests without bound; the downloader's DROP strategy would
                                // discard progress values only if demand ran out.
                                s.request(Long.MAX_VALUE);
                            }

                            @Override
                            public void onNext(Integer value) {
                                onProgress(value);
                            }

                            private void onProgress(Integer value) {
                                setProgress(value);
                            }

                            @Override
                            public void onError(Throwable t) {
                                // Putting the status back to NONE lets a later tap retry the
                                // download.
                                template.setStatus(SlideshowItem.ItemStatus.NONE);
                                onDownloadFinished(template);
                            }

                            @Override
                            public void onComplete() {
                                template.setStatus(SlideshowItem.ItemStatus.COMPLETED);
                                // The finished file is recorded with its disk path in the track
                                // history before the row is updated.
                                LocalTrack localTrack = new LocalTrack(music, music.getDiskPath());
                                addHistoryTrack(localTrack);
                                onDownloadFinished(template);
                            }
                        });
            }

            private void setProgress(int value) {
                if (progressBar != null) {
                    progressBar.setProgress(value);
                }
            }

            /**
             * Hides the progress bar and shows the download icon again unless the template
             * completed. The template is applied only if it completed, is still the selected id
             * and the editor isn't busy.
             */
            private void onDownloadFinished(SlideshowItem template) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                boolean downloaded = template.isCompleted();
                if (downloadIcon != null) {
                    downloadIcon.setVisibility(downloaded ? View.GONE : View.VISIBLE);
                }

                downloading = false;
                if (downloaded && selectedId == template.getId() && !editorActivity.isBusy) {
                    onTemplateSelected(template);
                }
            }
        }
    }

    /**
     * The id is stored under the key that onAttach reads back into pendingTemplateId.
     */
    public static FragmentSlideshowTemplate newInstance(int defaultTemplateId) {
        Bundle args = new Bundle();
        args.putInt("extra_slideshow_template_id", defaultTemplateId);
        FragmentSlideshowTemplate fragment = new FragmentSlideshowTemplate();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        editorActivity = ((EditorActivity) getActivity());
        if (editorActivity != null && editorActivity.currentEditor instanceof ActivityCleaner) {
            videoEditor = (ActivityCleaner) editorActivity.currentEditor;
        }

        if (getArguments() != null) {
            pendingTemplateId = getArguments().getInt("extra_slideshow_template_id", -1);
        }

        // A main-looper handler runs the delayed auto-click from scheduleAutoClick.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_video_mv_list, container, false);

        // History is loaded before the list is built so that downloads finishing later append to
        // the stored tracks.
        loadHistory();

        setupList(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs once after the library download dialog was accepted, typically when the user comes
        // back to this screen.
        if (pendingReload) {
            pendingReload = false;

            refresh();
        }
    }

    /**
     * Checks the library state on an io thread and redraws on the main thread only when the
     * library is available; errors are only printed.
     */
    private void refresh() {
        Single.fromCallable(this::updateDownloadStates)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Boolean hasProductLib) {
                        if (hasProductLib) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Tries to load the library if it isn't loaded yet, then marks every library-backed template
     * COMPLETED when the library is both loaded and downloaded; returns that combined flag.
     */
    private Boolean updateDownloadStates() throws Exception {
        boolean b = FeatureGate.isLibraryLoaded(getContext());
        if (!b) {
            FeatureGate.loadLibrary(getContext());
        }

        boolean hasProductLib = FeatureGate.isLibraryLoaded(getContext()) && FeatureGate.isLibraryDownloaded(getContext());
        for (SlideshowItem template : templates) {
            if (MvTypeUtils.requiresLibrary(template.getType()) && hasProductLib) {
                template.setStatus(SlideshowItem.ItemStatus.COMPLETED);
            }
        }

        return hasProductLib;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending auto-click so it can't fire on a holder whose view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Without a context or templates it returns early and leaves adapter null. The initial
     * selection comes from the session item if there is one, otherwise from the first template
     * whose type matches the current photo MV type; if none matches, selectedId keeps its previous
     * value.
     */
    private void setupList(View view) {
        final Context context = getContext();
        if (context == null) return;

        templates = SlideshowTemplateManager.getTemplates(getContext());
        if (templates == null) return;

        MvType defaultMvType = ImageContainer.getInstance().getCurrentPhotoMVType();
        SlideshowItem item = SlideshowSession.getInstance().getItem();
        if (item != null) {
            selectedId = item.getId();
        } else {
            // select the first template matching the current MV type
            for (SlideshowItem adapterItem : templates) {
                if (adapterItem.getType() == defaultMvType) {
                    selectedId = adapterItem.getId();
                    break;
                }
            }
        }

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.video_mv_recycler_view);

        // setup adapter
        adapter = new TemplateAdapter(getContext());
        adapter.setTemplates(templates);

        // setup recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The history file lives under the base storage directory and is stored encrypted. If it is
     * missing, the initial empty list stays; any read or parse failure replaces it with an empty
     * list.
     */
    private void loadHistory(){
        historyPath = StoragePaths.getBaseDir() + "history.json";
        File filePath = new File(historyPath);
        if(filePath.exists())
        {
            try {
                String realContent = FileCipherUtil.readDecryptedFile(historyPath);
                Gson gson = new Gson();
                trackHistory = gson.fromJson(realContent, new TypeToken<ArrayList<LocalTrack>>(){}.getType());
            }catch (Exception e) {
                trackHistory = new ArrayList(0);
            }
        }
    }

    /**
     * A track whose track_id equals that of a stored one (compared with ==) is not added again.
     * Otherwise it is appended and the whole list is re-encrypted and rewritten, under a lock on
     * the list.
     */
    private void addHistoryTrack(LocalTrack track){
        if (null == trackHistory) {
            return;
        }
        synchronized (trackHistory) {
            if (trackHistory.size() > 0) {
                for (LocalTrack iter : trackHistory) {
                    if (iter.track.track_id == track.track.track_id)
                        return;
                }
            }
            trackHistory.add(track);

            Gson gson = new Gson();
            String contentString = gson.toJson(trackHistory);
            FileCipherUtil.writeEncryptedFile(historyPath, contentString);
        }
    }

    /**
     * With an item, the fit flag is its config's instafit value (false when it has no config);
     * with null, it is the session's looping flag. The result goes to ImageContainer.
     */
    private void applyFitSetting(SlideshowItem item){
        boolean instaFit = false;
        if (item != null){
            TemplateConfig templateConfig = item.getConfig();
            instaFit = templateConfig != null ? templateConfig.isInstafit() : false;
        } else {
            instaFit = SlideshowSession.getInstance().isLooping();
        }

        ImageContainer.getInstance().setFitVideoEdit(instaFit);
    }

    /**
     * Handles library-backed templates. It returns early with a toast when there are too many
     * images, shows a download dialog when the library isn't downloaded, or tries to load the
     * library when it is. In each of these cases nothing is selected, so the user has to tap
     * again.
     */
    private void onTemplateChosen(final int id, MvType mvType) {
        if (!isTemplateAvailable(mvType)) {
            ToastUtils.showToast(new WeakReference<Context>(getActivity()), getString(R.string.transition_support_images_limit,
                    MvTypeUtils.getMaxImageCount(mvType)));
            return;
        }

        if (!FeatureGate.isLibraryLoaded(editorActivity)) {
            if (!FeatureGate.isLibraryDownloaded(editorActivity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(editorActivity);
                builder.setTitle(R.string.tip);
                builder.setMessage(R.string.download_mv_dialog_message);
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                builder.setPositiveButton(R.string.save_free_download, (dialog, which) -> {
                    pendingReload = true;
                    FeatureGate.downloadLibrary(editorActivity);
                });
                builder.show();
            } else {
                // A load result of 1 is reported as a missing cache directory; any other result is
                // not reported, and the method still returns.
                int loadResult = FeatureGate.loadLibrary(editorActivity);
                if (1 == loadResult) {
                    ToastUtils.showToast(new WeakReference<Context>(getActivity()), getString(R.string.cache_dir_miss));
                }
            }

            return;
        }

        // Past the checks the template is selected and the editor is reset: the preview stops,
        // template applying is cleared and transitions are enabled.
        selectedId = id;
        SlideshowSession.getInstance().setIndex(selectedId);

        if (null != editorActivity && null != videoEditor) {
            videoEditor.stopPreview(false, false);
            editorActivity.setTemplateApplying(false);
            editorActivity.refreshEditor(false, false);
            setTransitionEnabled(true);
        }

        if (SlideshowSession.getInstance().isReady()) {
            SlideshowSession.getInstance().setReady(false);
            SlideshowSession.getInstance().setSaved(true);
            if (videoEditor != null) {
                videoEditor.setTemplateDirty(true);
            }

            if (videoEditor != null) {
                videoEditor.applyMvType(mvType, false);
            }
            if (editorActivity != null) {
                editorActivity.updatePlayState(false);
            }
        } else {
            if (videoEditor != null) {
                videoEditor.applyMvType(mvType, true);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * True only when the visible image count is within the type's maximum; for example, with a
     * maximum of 10 and 12 visible images it returns false.
     */
    private boolean isTemplateAvailable(MvType mvType) {
        return videoEditor != null
                && videoEditor.imageItems != null
                && SlideshowTemplateManager.countVisible(videoEditor.imageItems) <= MvTypeUtils.getMaxImageCount(mvType);
    }

    private void setTransitionEnabled(boolean enable){
        if (editorActivity == null || videoEditor == null)
        {
            return;
        }

        // The edit-video fragment is looked up by its tag, and nothing happens when it isn't
        // found.
        FragmentEditVideo fragmentEditVideo = (FragmentEditVideo) editorActivity.findFragment("fragmentEditVideo");
        if (fragmentEditVideo != null)
        {
            fragmentEditVideo.setTabEnabled(FragmentEditVideo.Tab.Transition, enable);
        }
    }
}
