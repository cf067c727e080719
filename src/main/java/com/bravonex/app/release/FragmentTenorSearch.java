/*
 * Lets the user pick an animated GIF from Tenor and place it in the editor. A search box feeds a
 * debounced SearchRunnable, which checks the network, then loads trending GIFs for an empty query
 * or searches the typed text, and shows the results in a RecyclerView. A connectivity receiver
 * reschedules the same runnable when the network returns and shows a no-internet status when it
 * drops. Tapping a result reuses a cached file named after the result id or downloads it, then
 * loads it into the first editor image. A layout listener shows a hide-keyboard button while the
 * soft keyboard is up.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.imageloader.ImageLoadOptions;
import com.bravonex.baselib.filelog.FileHelper;
import com.bravonex.baselib.filelog.FolderUtil;
import com.bravonex.baselib.network.NetworkUtils;
import com.bravonex.baselib.tenor.TenorClient;
import com.bravonex.baselib.tenor.TenorListener;
import com.bravonex.baselib.tenor.model.TenorMediaFormats;
import com.bravonex.baselib.tenor.model.TenorResult;
import com.bravonex.baselib.tenor.model.media.NanoGifMedia;
import com.bravonex.baselib.ui.FileDownloadDialog;
import com.bravonex.imagelib.ImageLibConfig;

import java.util.ArrayList;
import java.util.List;

public class FragmentTenorSearch extends CommonBaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private RecyclerView recyclerView;
    private TenorGifAdapter adapter;

    /**
     * Backing list for the results. The adapter holds this same instance and refills it in place
     * through setItems.
     */
    private final List<TenorResult> results = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView statusText;
    private EditText searchEdit;
    private TextView editFgView;
    private InputMethodManager inputMethodManager;

    /**
     * A single runnable is reused so that removeCallbacks can cancel a pending search before the
     * new query is posted. Its query starts empty, which selects trending GIFs.
     */
    private final SearchRunnable searchRunnable = new SearchRunnable("");
    /**
     * When the network comes back, a search for the current box text is scheduled after 500 ms.
     * When it is lost, the no-internet status (code 1) is shown and the list is hidden.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                return;
            }

            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            boolean isConnected = info != null && info.isConnected();
            if (isConnected) {
                // searchEdit is nulled in onDestroyView, so a broadcast that arrives afterwards
                // skips the reschedule.
                if (searchEdit != null) {
                    searchEdit.removeCallbacks(searchRunnable);
                    searchRunnable.setQuery(searchEdit.getText().toString());
                    searchEdit.postDelayed(searchRunnable, 500);
                }
            } else {
                showStatus(1);
                hideResults();
            }
        }
    };

    /**
     * Posted through the search box's handler, so it runs on the UI thread. It checks the network
     * again because the state may have changed during the delay.
     */
    private class SearchRunnable implements Runnable {
        private String mQuery;

        public SearchRunnable(String q) {
            setQuery(q);
        }

        public void setQuery(String q) {
            this.mQuery = q;
        }

        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                showStatus(1);
                hideResults();
            } else {
                showResults();
                hideStatusText();
                // An empty or null query, such as a cleared box, loads trending GIFs instead of
                // running a search.
                if (TextUtils.isEmpty(mQuery)) {
                    loadTrending();
                } else {
                    search(mQuery);
                }
            }
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View hideKeyboardButton;
    private ImageView hideKeyboardImg;
    private EditorActivity editorActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an EditorActivity; any other activity makes this cast throw
        // ClassCastException.
        editorActivity = (EditorActivity) activity;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tenor_search, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered after onCreateView has run initViews, so the receiver finds the views already
        // assigned. It is unregistered again in onDestroyView.
        registerConnectivityReceiver();
    }

    private void initViews(View controlView) {
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        recyclerView = (RecyclerView) controlView.findViewById(R.id.tenor_list);
        progressBar = (ProgressBar) controlView.findViewById(R.id.search_progress);
        statusText = (TextView) controlView.findViewById(R.id.search_result_tv);
        searchEdit = (EditText) controlView.findViewById(com.elmevia.collagemaker.R.id.edit_text);
        editFgView = (TextView) controlView.findViewById(R.id.edit_text_fg);
        // Touches on the overlay text view are passed to the real EditText, so the user can focus
        // and edit the box through the overlay.
        editFgView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return searchEdit.onTouchEvent(motionEvent);
            }
        });
        // Index 2 of getCompoundDrawables is the right-hand drawable. It is kept only if the box
        // already has text; the call also clears the other three sides.
        Drawable mEditFgDrawable = editFgView.getCompoundDrawables()[2];
        editFgView.setCompoundDrawables(null, null, TextUtils.isEmpty(searchEdit.getText())
                ? null : mEditFgDrawable, null);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (searchEdit != null) {
                    // Debounce: search only after typing has paused
                    searchEdit.removeCallbacks(searchRunnable);
                    // Each keystroke cancels the pending run and restarts the 300 ms wait. Typing
                    // "cat" quickly therefore produces one search for "cat" rather than three.
                    searchRunnable.setQuery(editable.toString());
                    searchEdit.postDelayed(searchRunnable, 300);
                }
            }
        });
        // Places the cursor after any text already in the box.
        Selection.setSelection(searchEdit.getText(), searchEdit.length());

        hideKeyboardImg = (ImageView) controlView.findViewById(R.id.hide_keyboard_button_img);
        hideKeyboardButton = controlView.findViewById(R.id.hide_keyboard_button);
        hideKeyboardButton.setOnClickListener(this);

        // editorActivity was set in onAttach, which runs before onCreateView, so the adapter
        // receives it as its context.
        adapter = new TenorGifAdapter(results, editorActivity);
        // The listener installed here shows or hides hideKeyboardButton, which is looked up just
        // above.
        addLayoutListener();
    }

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterConnectivityReceiver() {
        // The field is nulled after unregistering, so a second call does nothing instead of
        // unregistering the same receiver twice, which would throw.
        if (connectivityReceiver != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Shows the spinner and hides the list, then fills the adapter from Tenor's trending feed. An
     * empty result or an error shows the no-GIF status (code 2).
     */
    private void loadTrending() {
        showLoading();
        TenorClient.getInstance().fetchTrending(new TenorListener() {
            @Override
            public void onResults(List<TenorResult> results) {
                // The adapter is set again on each result, so the RecyclerView rebinds from the
                // refilled shared list.
                if (recyclerView != null) {
                    adapter.setItems(results);
                    recyclerView.setAdapter(adapter);
                }
                hideLoading();
                if (results == null || results.size() == 0) {
                    showStatus(2);
                    hideResults();
                } else {
                    showResults();
                }
            }

            @Override
            public void onError(int errorCode) {
                hideLoading();
                showStatus(2);
                hideResults();
            }
        });
    }

    /**
     * Follows the same flow as loadTrending, but calls Tenor's search with the given query; its
     * callbacks handle results and errors the same way.
     */
    private void search(String query) {
        showLoading();
        TenorClient.getInstance().search(query, new TenorListener() {
            @Override
            public void onResults(List<TenorResult> results) {
                if (recyclerView != null) {
                    adapter.setItems(results);
                    recyclerView.setAdapter(adapter);
                }
                hideLoading();
                if (results == null || results.size() == 0) {
                    showStatus(2);
                    hideResults();
                } else {
                    showResults();
                }
            }

            @Override
            public void onError(int errorCode) {
                hideLoading();
                showStatus(2);
                hideResults();
            }
        });
    }

    /**
     * Binds one GIF thumbnail per result. Each cell keeps its layout height and takes its width
     * from the aspect ratio of the first media format's nano GIF.
     */
    private class TenorGifAdapter extends RecyclerView.Adapter {
        public class GifViewHolder extends RecyclerView.ViewHolder {
            public final ImageView image;

            public GifViewHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.slidingmenu_tenor_image);
            }
        }

        final List<TenorResult> items;
        final Context context;

        public TenorGifAdapter(List<TenorResult> items, Context context) {
            this.items = items;
            this.context = context;
        }

        /**
         * Clears and refills the list in place because it is the same object as the fragment's
         * results field.
         */
        public void setItems(List<TenorResult> newItems) {
            if (items != null) {
                items.clear();
                items.addAll(newItems);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View top = LayoutInflater.from(parent.getContext()).inflate(R.layout.slidingmenu_tenor_list_item, parent, false);
            return new GifViewHolder(top);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TenorResult item = items.get(position);
            // For a result with no media, binding returns early, so no image, tag or click
            // listener is set for it here.
            if (item == null || item.getMedia() == null || item.getMedia().size() == 0) {
                return;
            }

            List<TenorMediaFormats> formats = item.getMedia();
            TenorMediaFormats format = formats.get(0);
            NanoGifMedia nanoGif = format.getNanoGif();
            String imgUrl = nanoGif.getUrl();
            // The tag carries the result to onGifClicked, which reads it back from the item view.
            holder.itemView.setTag(item);

            if (!TextUtils.isEmpty(imgUrl) && context != null) {
                try {
                    // Example: a 90x60 nano GIF gives a ratio of 1.5. In a cell 100 px high, the
                    // width becomes 150.
                    float aspectRatio = (float) nanoGif.getWidth() / nanoGif.getHeight();
                    ((GifViewHolder) holder).image.getLayoutParams().width = (int) (((GifViewHolder) holder).image.getLayoutParams().height * aspectRatio);
                    int width = ((GifViewHolder) holder).image.getLayoutParams().width;
                    int height = ((GifViewHolder) holder).image.getLayoutParams().height;
                    // Uses the application context and sizes the decode to the cell.
                    // DiskCacheStrategy.DATA caches the downloaded source bytes.
                    com.bumptech.glide.Glide.with(TheApplication.getAppContext())
                            .asGif()
                            .load(imgUrl)
                            .override(width, height)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                            .error(ImageLoadOptions.getDefaultPlaceholder())
                            .into(((GifViewHolder) holder).image);
                } catch (Exception e) {
                    // Errors thrown while setting up the load are only logged, and the cell is
                    // left without a new image.
                    e.printStackTrace();
                } catch (OutOfMemoryError oomerr) {
                    oomerr.printStackTrace();
                }
            }

            holder.itemView.setOnClickListener(v -> onGifClicked(holder, v));
        }

        /**
         * Reports the share first and hides the keyboard. It then applies the GIF from the cached
         * file if one exists, and otherwise downloads it.
         */
        private void onGifClicked(RecyclerView.ViewHolder holder, View v) {
            TenorResult tenorResult = (TenorResult) holder.itemView.getTag();
            TenorClient.getInstance().reportShare(tenorResult.getId());
            List<TenorMediaFormats> formats = tenorResult.getMedia();
            TenorMediaFormats fm = formats.get(0);
            fm.getGif();
            hideKeyboard();

            // This is the same path that downloadAndApply writes to, so a GIF downloaded once is
            // reused on later taps.
            String localPath = getGifDirPath() + "/" + tenorResult.getId() + ".gif";
            if (FileHelper.exists(localPath)) {
                applyGif(localPath);
            } else {
                downloadAndApply(tenorResult);
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return items == null ? 0 : items.get(position).getId().hashCode();
        }
    }

    /**
     * Loading hides the list; the result callbacks show it again through showResults once data
     * arrives.
     */
    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showResults() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void hideResults() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Code 1 selects the no-internet text and code 2 the no-GIF text. Any other code keeps the
     * current text but still makes the view visible.
     */
    private void showStatus(int status) {
        if (statusText != null) {
            if (status == 1) {
                statusText.setText(R.string.meme_search_no_internet);
            } else if (status == 2) {
                statusText.setText(R.string.meme_search_no_gif);
            }

            statusText.setVisibility(View.VISIBLE);
            showStatusText();
        }
    }

    private void showStatusText() {
        if (statusText != null) {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private void hideStatusText() {
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Clears focus before hiding the soft input. If searchEdit is already null, a null window
     * token is passed.
     */
    private void hideKeyboard() {
        if (searchEdit != null) {
            searchEdit.clearFocus();
        }

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEdit != null ?
                    searchEdit.getWindowToken() : null, 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops connectivity broadcasts before the views they update are released.
        unregisterConnectivityReceiver();

        // Must run before editorActivity is nulled below, because removeLayoutListener reads the
        // activity's window.
        removeLayoutListener();

        if (inputMethodManager != null && searchEdit != null && inputMethodManager.isActive(searchEdit)) {
            hideKeyboard();
            inputMethodManager = null;
        }
        inputMethodManager = null;
        if (editFgView != null) {
            editFgView.setOnTouchListener(null);
        }
        // With searchEdit null, later connectivity broadcasts skip scheduling a search.
        searchEdit = null;
        editorActivity = null;
    }

    /**
     * Copies the chosen suggestion into the search box, which fires the TextWatcher and so a
     * debounced search for it. The adapter's items must be Strings for this cast.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BaseAdapter adapter = (BaseAdapter) adapterView.getAdapter();
        if (adapter == null || searchEdit == null) {
            return;
        }

        String query = (String) adapter.getItem(position);
        searchEdit.setText(query);
    }

    @Override
    public void onClick(View v) {
        // Ignores clicks when the activity is gone, is finishing, or reports state loss.
        if (editorActivity == null || editorActivity.checkStateLoss() || editorActivity.isFinishing()) {
            return;
        }
        switch (v.getId()) {
            case R.id.hide_keyboard_button:
                hideKeyboard();
                break;
        }
    }

    private void removeLayoutListener() {
        View rootView = editorActivity.getWindow().getDecorView().findViewById(android.R.id.content);

        // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        } else {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    private void addLayoutListener() {
        final View rootView = editorActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Converts 200 dp to pixels; at density 3.0 this gives 600 px.
        final float thresholdPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, editorActivity.getResources().getDisplayMetrics());

        // A height gap above the threshold means the soft keyboard is showing
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: with a root view 2400 px tall and content 1500 px tall, the 900 px gap
                // exceeds 600 px, so the button is shown. Without a keyboard the gap stays below
                // the threshold and the button is hidden.
                if ((rootView.getRootView().getHeight() - rootView.getHeight()) > thresholdPx) {
                    if (hideKeyboardButton != null) {
                        hideKeyboardButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hideKeyboardButton != null) {
                        hideKeyboardButton.setVisibility(View.GONE);
                    }
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Turns the first image of the shared ImageContainer into the GIF. Its edits are reset, its
     * path is replaced and it is flagged as a Tenor GIF, then the activity receives the images and
     * redraws the editor.
     */
    private void applyGif(String localFilePath) {
        EditImage editImage[] = ImageContainer.getInstance().getImages();
        if (editImage != null && editImage.length > 0) {
            editImage[0].resetEdits();
            editImage[0].path = localFilePath;
            editImage[0].setGif(true);
            editImage[0].setFromTenor(true);
            ImageContainer.getInstance().setImages(editImage);
        }
        if (editorActivity != null) {
            editorActivity.updateImages(editImage);
            editorActivity.refreshEditor(false, false);
        }
    }

    private String getGifDirPath() {
        String dirPath = ImageLibConfig.FileStorage.getStorageRoot(getContext()) + ImageLibConfig.FileStorage.getGifFolder();
        // Creates the folder when it is missing. If that fails, an empty string is returned, so
        // callers build a path that starts with "/".
        return FolderUtil.isExists(dirPath) || FolderUtil.createFolder(dirPath) ? dirPath : "";
    }

    private void downloadAndApply(TenorResult tenorResult) {
        String destFilePath = getGifDirPath() + "/" + tenorResult.getId() + ".gif";
        List<TenorMediaFormats> formats = tenorResult.getMedia();
        TenorMediaFormats fm = formats.get(0);

        // Downloads the full-size GIF of the first media format, not the nano thumbnail, to the
        // cache path and applies it on success. Dismissing the dialog does nothing.
        FileDownloadDialog download = FileDownloadDialog.newInstance(
                fm.getGif().getUrl(),
                destFilePath,
                null,
                true,
                new FileDownloadDialog.DownloadDialogListener() {
                    @Override
                    public void onDownloadSuccess(String localFilePath) {
                        applyGif(localFilePath);
                    }

                    @Override
                    public void onDialogDismissed() {

                    }
                });
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where commit would throw.
        getFragmentManager().beginTransaction().add(download,
                "downlaod_gif_file").commitAllowingStateLoss();
    }
}
