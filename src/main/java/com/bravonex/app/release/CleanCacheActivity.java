/*
 * Shows a settings screen with up to three rows (general cache, downloaded materials, and a
 * feature-flagged face-sticker group), each showing the disk size of a fixed set of folders and
 * able to delete them. Sizes are computed on the RxJava io scheduler, stored in the long fields,
 * and written to the row's label on the main thread; every subscription joins one
 * CompositeDisposable that onDestroy disposes. Tapping a row holding 1024 bytes or more opens
 * ConfirmDialog, whose positive button calls clearByType, which deletes the folders synchronously,
 * resets the related managers and measures the size again.
 */
package com.bravonex.app.release;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bravonex.app.R;
import com.bravonex.app.common.util.PathUtils;
import com.bravonex.app.infoc.gridplus.GridClearCachesReport;
import com.bravonex.app.resources.bg.BackgroundPaths;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.layout.LayoutResourceManager;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.util.FeatureFlags;
import com.bravonex.cloudlib.template.TemplateResourceManager;
import com.bravonex.cloudlib.template.task.TemplateTask;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.resources.facesticker.FaceStickerHelper;
import com.bravonex.imagelib.resources.facesticker.FaceStickerManager;
import com.bravonex.imagelib.resources.facesticker.FreeCropFaceStickerManager;
import com.bravonex.imagelib.resources.filter.FilterFileUtils;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;
import com.bravonex.imagelib.resources.music.MusicFiles;
import com.bravonex.imagelib.bitmap.BitmapUtils;

import java.io.File;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class CleanCacheActivity extends ParentActivity implements
        View.OnClickListener {

    /**
     * Byte totals written by the background size computations and read on the main thread once
     * each computation completes. They stay 0 until the first computation finishes, so a tap
     * before then takes the under-1024 branch and only shows the done toast.
     */
    private long cacheSize;
    private long materialSize;
    private long wowSize;

    /**
     * Right-hand size labels of the three rows; wowSizeText stays null when the feature flag is
     * off, which turns loadWowSize into a no-op.
     */
    private TextView cacheSizeText;
    private TextView materialSizeText;
    private TextView wowSizeText;
    /**
     * Collects every size-loading subscription so that onDestroy can cancel pending results before
     * they reach the labels.
     */
    private CompositeDisposable disposables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_cache);

        initViews();
    }

    /**
     * Each row reuses the same preference item layout, so title, summary and size label are found
     * by the same ids inside each row's root view. The size label is assigned before its load
     * method runs, because each load method returns early while its label is null.
     */
    private void initViews() {
        disposables = new CompositeDisposable();

        findViewById(R.id.selector_back).setOnClickListener(this);

        View cacheView = findViewById(R.id.item_cache);
        TextView cacheTitle;
        TextView cacheSummary;

        cacheTitle = (TextView) cacheView.findViewById(R.id.preference_main_title);
        cacheSummary = (TextView) cacheView.findViewById(R.id.preference_main_summary);
        cacheSizeText = (TextView) cacheView.findViewById(R.id.preference_widget_text);

        cacheTitle.setText(R.string.item_clear_cache_title);
        cacheSummary.setText(R.string.item_clear_cache_subtitle);
        cacheView.setOnClickListener(this);
        loadCacheSize();

        View materialView = findViewById(R.id.item_material);
        TextView materialTitle;
        TextView materialSubtitle;

        materialTitle = (TextView) materialView.findViewById(R.id.preference_main_title);
        materialSubtitle = (TextView) materialView.findViewById(R.id.preference_main_summary);
        materialSizeText = (TextView) materialView.findViewById(R.id.preference_widget_text);

        materialTitle.setText(R.string.item_clear_material_title);
        materialSubtitle.setText(R.string.item_clear_material_subtitle);
        materialView.setOnClickListener(this);
        loadMaterialSize();

        View wowView = findViewById(R.id.item_wow);
        // With the flag off the row is hidden and never wired, leaving wowSizeText null and
        // wowSize at 0.
        if (!FeatureFlags.isEnabled()) {
            wowView.setVisibility(View.GONE);
        } else {
            TextView wowTitle;
            TextView wowSubtitle;

            wowTitle = (TextView) wowView.findViewById(R.id.preference_main_title);
            wowSubtitle = (TextView) wowView.findViewById(R.id.preference_main_summary);
            wowSizeText = (TextView) wowView.findViewById(R.id.preference_widget_text);

            wowTitle.setText(R.string.item_clear_wow_title);
            wowSubtitle.setText(R.string.item_clear_wow_subtitle);
            wowView.setOnClickListener(this);
            loadWowSize();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_cache:
                (new GridClearCachesReport((byte) 3,
                        (byte) 0,
                        getSizeKb(ConfirmDialog.CACHE))).report();

                // Below 1024 bytes there is nothing worth confirming: for example 900 bytes gives
                // getSizeKb 0 and formatSize shows "0 KB", so only the toast is shown and nothing
                // is deleted. The report above is sent on either branch.
                if (cacheSize < 1024) {
                    ToastUtils.show2(this, R.string.toast_clear_cache_done);
                } else {
                    // The dialog carries the row's type constant, which later selects what
                    // clearByType deletes.
                    ConfirmDialog.newInstance(ConfirmDialog.CACHE).show(getSupportFragmentManager(), ConfirmDialog.class.getName());
                }
                break;

            case R.id.item_material:
                (new GridClearCachesReport((byte) 4,
                        (byte) 0,
                        getSizeKb(ConfirmDialog.MATERIAL))).report();

                if (materialSize < 1024) {
                    ToastUtils.show2(this, R.string.toast_clear_cache_done);
                } else {
                    ConfirmDialog.newInstance(ConfirmDialog.MATERIAL).show(getSupportFragmentManager(), ConfirmDialog.class.getName());
                }
                break;

            case R.id.item_wow:
                (new GridClearCachesReport((byte) 5,
                        (byte) 0,
                        getSizeKb(ConfirmDialog.WOW))).report();

                if (wowSize < 1024) {
                    ToastUtils.show2(this, R.string.toast_clear_cache_done);
                } else {
                    ConfirmDialog.newInstance(ConfirmDialog.WOW).show(getSupportFragmentManager(), ConfirmDialog.class.getName());
                }
                break;

            case R.id.selector_back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Converts the stored byte total to whole kilobytes by integer division for the reports, e.g.
     * 1536 bytes gives 1; an unknown type gives 0.
     */
    public long getSizeKb(int infocState) {
        switch (infocState) {
            case ConfirmDialog.CACHE:
                return cacheSize / 1024;
            case ConfirmDialog.MATERIAL:
                return materialSize / 1024;
            case ConfirmDialog.WOW:
                return wowSize / 1024;
            default:
                break;
        }

        return 0;
    }

    /**
     * Called from the dialog's positive button on the main thread, so the deletion itself runs
     * synchronously there; only the follow-up size measurement moves to the io scheduler. Unknown
     * types do nothing.
     */
    public void clearByType(int type) {
        switch (type) {
            case ConfirmDialog.CACHE:
                clearCache();
                break;

            case ConfirmDialog.MATERIAL:
                clearMaterial();
                break;

            case ConfirmDialog.WOW:
                clearWow();
                break;

            default:
                break;
        }
    }

    /**
     * deleteRecursive removes the cache directory itself as its last step, not just its contents.
     * Any exception skips the reload and the toast, leaving the label showing the old size.
     */
    public void clearCache() {
        try {
            File cacheDir = getBaseContext().getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                deleteRecursive(cacheDir);
            }

            loadCacheSize();
            ToastUtils.show2(this, R.string.toast_clear_cache_done);
        } catch (Exception e) {
            // ignore it
        }
    }

    /**
     * Deletes the same folders, in the same groups, that loadMaterialSize adds up, so a folder
     * added to one list must be added to the other for the shown size to match what is cleared.
     * After each group's folders are deleted, that group's manager instance is cleared or reset.
     * An exception at any step stops the remaining deletions and skips the reload and toast.
     */
    public void clearMaterial() {
        try {
            File folder = null;

            //sticker
            folder = StickerResourceManager.getInstance().getCacheFile();
            deleteRecursive(folder);

            folder = new File(StickerUtils.stickerDir);
            deleteRecursive(folder);
            StickerResourceManager.getInstance().clearInstance();

            //background
            folder = BackgroundResourcesManager.getInstance().getCacheFile();
            deleteRecursive(folder);

            folder = new File(BackgroundPaths.ROOT_DIR);
            deleteRecursive(folder);
            BackgroundResourcesManager.getInstance().resetInstance();

            //filter
            folder = FilterGroupManager.getInstance().getCacheFile();
            deleteRecursive(folder);

            folder = new File(FilterFileUtils.FILTER_DIR);
            deleteRecursive(folder);
            FilterGroupManager.getInstance().reset();

            //Template
            folder = new File(TemplateTask.templateDir);
            deleteRecursive(folder);
            TemplateResourceManager.getInstance().clearInstance();

            folder = new File(MusicFiles.musicDir);
            deleteRecursive(folder);

            folder = new File(StoragePaths.getMaterialDir());
            deleteRecursive(folder);

            // The path is built by plain string concatenation of the app directory and the
            // relative storage path, the same expression used when measuring.
            folder = new File(BitmapUtils.getAppDirectory() + ImageLibConfig.FileStorage.getRelativePath());
            deleteRecursive(folder);

            folder = new File(StoragePaths.getMaterialCacheDir());
            deleteRecursive(folder);

            folder = new File(StoragePaths.getMaterialTempDir());
            deleteRecursive(folder);

            folder = new File(StoragePaths.getMaterialDataDir());
            deleteRecursive(folder);

            // The layout manager is cleared only after all material folders are gone.
            LayoutResourceManager.Companion.getSharedInstance().clearInstance();

            loadMaterialSize();
            ToastUtils.show2(this, R.string.toast_clear_cache_done);
        } catch (Exception e) {
            //fall through: ignore it
        }
    }

    /**
     * Deletes the two folders that computeWowSize measures, then releases both face-sticker
     * managers; as in the other clear methods, an exception skips the reload and toast.
     */
    public void clearWow() {
        try {
            File folder = null;
            folder = new File(FaceStickerHelper.rootDir);
            deleteRecursive(folder);

            folder = new File(StoragePaths.getWowDir());
            deleteRecursive(folder);

            FaceStickerManager.getInstance().release();
            FreeCropFaceStickerManager.getInstance().release();

            loadWowSize();
            ToastUtils.show2(this, R.string.toast_clear_cache_done);
        } catch (Exception e) {
            //fall through: ignore it
        }
    }

    /**
     * Depth-first delete: children are removed before their parent so that dir.delete() sees an
     * empty directory, and a plain file skips the loop and is deleted directly. The first child
     * that fails to delete makes it return false at once, leaving later siblings and every
     * ancestor in place; the callers ignore the result.
     */
    public static boolean deleteRecursive(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * The emitter completes only after cacheSize is written on the io thread, and observeOn moves
     * the label update to the main thread. Errors are swallowed, so a failed measurement leaves
     * the label unchanged.
     */
    private void loadCacheSize() {
        if (cacheSizeText != null) {
            Completable.create(emitter -> computeCacheSize(emitter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onComplete() {
                            cacheSizeText.setText(formatSize(cacheSize));
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
    }

    /**
     * Runs on the io scheduler and measures the context cache directory that clearCache deletes.
     */
    private void computeCacheSize(CompletableEmitter emitter) throws Exception {
        cacheSize = PathUtils.getFileSize(getBaseContext().getCacheDir());

        emitter.onComplete();
    }

    /**
     * Disposing cancels delivery of any size result still in flight, so no onComplete reaches the
     * labels of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    /**
     * The total is summed in a local and stored in materialSize only after every folder is
     * measured, so onClick and getSizeKb see either the previous total or the new one, never a
     * partial sum.
     */
    private void loadMaterialSize() {
        if (materialSizeText != null) {
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    long materialTempSize = 0;
                    //sticker
                    File folder = null;
                    File file = null;
                    folder = StickerResourceManager.getInstance().getCacheFile();
                    materialTempSize += PathUtils.getFileSize(folder);

                    file = new File(StickerUtils.stickerDir);
                    materialTempSize += PathUtils.getFileSize(file);

                    //background
                    folder = BackgroundResourcesManager.getInstance().getCacheFile();
                    materialTempSize += PathUtils.getFileSize(folder);

                    file = new File(BackgroundPaths.ROOT_DIR);
                    materialTempSize += PathUtils.getFileSize(file);

                    //filter
                    folder = FilterGroupManager.getInstance().getCacheFile();
                    materialTempSize += PathUtils.getFileSize(folder);

                    file = new File(FilterFileUtils.FILTER_DIR);
                    materialTempSize += PathUtils.getFileSize(file);

                    //template
                    file = new File(TemplateTask.templateDir);
                    materialTempSize += PathUtils.getFileSize(file);

                    //music
                    file = new File(MusicFiles.musicDir);
                    materialTempSize += PathUtils.getFileSize(file);

                    file = new File(StoragePaths.getMaterialDir());
                    materialTempSize += PathUtils.getFileSize(file);

                    file = new File(BitmapUtils.getAppDirectory()
                            + ImageLibConfig.FileStorage.getRelativePath());
                    materialTempSize += PathUtils.getFileSize(file);

                    file = new File(StoragePaths.getMaterialCacheDir());
                    materialTempSize += PathUtils.getFileSize(file);

                    file = new File(StoragePaths.getMaterialTempDir());
                    materialTempSize += PathUtils.getFileSize(file);

                    file = new File(StoragePaths.getMaterialDataDir());
                    materialTempSize += PathUtils.getFileSize(file);

                    materialSize = materialTempSize;

                    emitter.onComplete();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onComplete() {
                            materialSizeText.setText(formatSize(materialSize));
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                    });
        }
    }

    /**
     * Besides the label, this also requires a non-null context cache directory, although only the
     * face-sticker and wow folders are measured.
     */
    private void loadWowSize() {
        if (wowSizeText != null && getBaseContext().getCacheDir() != null) {
            Completable.create((CompletableOnSubscribe) emitter -> computeWowSize(emitter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(d);
                        }

                        @Override
                        public void onComplete() {
                            wowSizeText.setText(formatSize(wowSize));
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
    }

    /**
     * Adds up the two folders that clearWow deletes, using a local for the same reason as the
     * material total.
     */
    private void computeWowSize(CompletableEmitter emitter) throws Exception {
        File folder = new File(FaceStickerHelper.rootDir);
        long wowTempSize = PathUtils.getFileSize(folder);

        folder = new File(StoragePaths.getWowDir());
        wowTempSize += PathUtils.getFileSize(folder);

        wowSize = wowTempSize;

        emitter.onComplete();
    }

    /**
     * Picks the unit by strict comparisons: 1572864 bytes is over 1024*1024 and shows "1.5 MB",
     * 2048 shows "2.0 KB", and exactly 1024 or less shows "0 KB". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    private String formatSize(long size) {
        String sizeText;
        if (size > 1024 * 1024) {
            sizeText = String.format("%.1f", (double) size / (1024 * 1024)) + " MB";
        } else if (size > 1024) {
            sizeText = String.format("%.1f", (double) size / (1024)) + " KB";
        } else {
            sizeText = "0 KB";
        }

        return sizeText;
    }

    /**
     * Confirmation dialog shared by all three rows; its type constants are the values getSizeKb
     * and clearByType switch on.
     */
    public static class ConfirmDialog extends DialogFragment {

        public final static int CACHE = 1;
        public final static int MATERIAL = 2;
        public final static int WOW = 3;

        /**
         * Kept in a field and in the saved instance state, not in the fragment arguments.
         */
        private int type;

        /**
         * The type must be set here, before show, because onCreateDialog reads it.
         */
        public static ConfirmDialog newInstance(int type) {
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setType(type);

            return dialog;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("type", type);
        }

        /**
         * After recreation the field starts at 0 again, so the saved value is read back; getInt
         * falls back to the current field when the key is missing.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                type = savedInstanceState.getInt("type", type);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Dialog dialog = null;
            builder.setTitle(R.string.dialog_clear_cache_title);
            builder.setCancelable(true);
            dialog = builder.create();

            ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.dialog_clear_cache_ok_btn), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (CleanCacheActivity.class.isInstance(getActivity())) {
                        CleanCacheActivity activity = (CleanCacheActivity) CleanCacheActivity.class.cast(getActivity());

                        switch (type) {
                            case CACHE:
                                (new GridClearCachesReport((byte) 3,
                                        (byte) 1,
                                        activity.getSizeKb(type))).report();
                                break;

                            case MATERIAL:
                                (new GridClearCachesReport((byte) 4,
                                        (byte) 1,
                                        activity.getSizeKb(type))).report();
                                break;

                            case WOW:
                                (new GridClearCachesReport((byte) 5,
                                        (byte) 1,
                                        activity.getSizeKb(type))).report();
                                break;

                            default:
                                break;
                        }

                        activity.clearByType(type);
                    }
                }
            });

            ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.dialog_clear_cache_cancel_btn), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (CleanCacheActivity.class.isInstance(getActivity())) {
                        CleanCacheActivity activity = (CleanCacheActivity) CleanCacheActivity.class.cast(getActivity());

                        switch (type) {
                            case CACHE:
                                (new GridClearCachesReport((byte) 2,
                                        (byte) 1,
                                        activity.getSizeKb(type))).report();
                                break;

                            case MATERIAL:
                                (new GridClearCachesReport((byte) 2,
                                        (byte) 1,
                                        activity.getSizeKb(type))).report();
                                break;

                            case WOW:
                                (new GridClearCachesReport((byte) 2,
                                        (byte) 1,
                                        activity.getSizeKb(type))).report();
                                break;

                            default:
                                break;
                        }
                    }
                }
            });

            return dialog;
        }
    }

}
