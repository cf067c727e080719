/*
 * Lets the user pick a font for the selected text item from two lists. The local list holds
 * downloaded fonts followed by system fonts. The server list is a locale-filtered catalogue whose
 * rows download through a DownloadHandler message. Results come back through the FontListView
 * callbacks showFonts, onItemChanged and refresh, which either apply the new font or reset the
 * row. serverFontInfos and fontDownloads are parallel lists sharing one index, localFontList is
 * rebuilt by reloadFontLists, and selectedPosition drives the checked row. onAttach builds the
 * server lists, onCreate creates the handler, onCreateView wires the views, and onDestroy sends a
 * final message and releases the handler.
 */
package com.bravonex.app.videoedit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.bravonex.app.R;
import com.bravonex.app.cloud.FontListManager;
import com.bravonex.app.cloud.fontlist.FontsInfo;
import com.bravonex.app.release.FontManager;
import com.bravonex.app.release.TextItem;
import com.bravonex.app.release.font.DownloadHandler;
import com.bravonex.app.release.font.DownloadRequest;
import com.bravonex.app.release.font.DownloadTask;
import com.bravonex.app.release.font.FontItemHolder;
import com.bravonex.app.release.font.FontListView;
import com.bravonex.app.release.font.ProgressTarget;
import com.bravonex.app.release.font.ResultMessage;
import com.bravonex.app.resources.font.FontResourceInfo;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;
import com.bravonex.baselib.common.ViewUtil;
import com.bravonex.baselib.util.AppLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the font tab of the text editor and also as the FontListView that receives download
 * results and errors from DownloadHandler.
 */
public class FragmentVideoEditTextFont extends FragmentVideoEditTextBase implements FontListView {

    private Activity activity;
    private ListView editFontList;
    /**
     * Index into localFontList that scrollToSelected checks and scrolls to. It is reset to 0 after
     * a download, or to the "Regular" entry after the current font is deleted.
     */
    private int selectedPosition = 0;
    private int selectedColor;
    private int normalColor;
    private ListView  serverFontList;
    private DownloadHandler downloadHandler;
    private List<FontResourceInfo> serverFontInfos;
    /**
     * While true, the local-tab button ignores taps. Each of the delete dialog's cancel, confirm
     * and decline paths clears it.
     */
    private boolean deleteDialogShowing = false;
    /**
     * Holds one ProgressTarget per server font, at the same index as serverFontInfos.
     * indexOfServerFont results and adapter positions index both lists.
     */
    private List<ProgressTarget> fontDownloads = new ArrayList<>();
    /**
     * Downloaded fonts come first, then system fonts. Positions stored in selectedPosition depend
     * on this order.
     */
    private List<FontManager.FontInfo> localFontList = new ArrayList<>();
    /**
     * Decides in onCreateView whether the server tab button is shown at all.
     */
    private boolean hasServerFonts = true;

    /**
     * Passed to every FontItemHolder in the server list so row buttons call back into this
     * fragment. Delete and download do nothing once the fragment is unavailable.
     */
    private FontItemHolder.FontItemListener fontItemCallback = new FontItemHolder.FontItemListener() {
        @Override
        public void deleteFont(String fontsDir, String path) {
            if(isUnavailable()) {
                return;
            }
            confirmDeleteFont(fontsDir, path);
        }

        @Override
        public void downloadFont(int pos) {
            if(isUnavailable()) {
                return;
            }
            downloadServerFont(pos);
        }

        // Compares the given value with each server font name and returns its index, or -1 when
        // empty or not found.
        @Override
        public int findFontIndex(String path) {
            return indexOfServerFont(path);
        }

        // Reloads FontManager before rebuilding localFontList so a just-downloaded font appears.
        // It is skipped while the local list has no adapter.
        @Override
        public void onDownloaded() {
            LocalFontAdapter fontAdapter = ((LocalFontAdapter)editFontList.getAdapter());

            if(fontAdapter != null) {
                FontManager.INSTANCE.reload();
                reloadFontLists();
                fontAdapter.notifyDataSetChanged();
            }
        }

    };

    public static FragmentVideoEditTextFont newInstance() {
        return new FragmentVideoEditTextFont();
    }

    @Override
    public void onAttach(Activity activity) {
        // The lists are built before super.onAttach, so they exist by the time onCreateView runs.
        this.activity = activity;
        reloadFontLists();
        serverFontInfos = FontListManager.INSTANCE.filterByLocale();
        hasServerFonts = serverFontInfos.size() != 0;


        for (FontResourceInfo resource: serverFontInfos) {
            // Each target is keyed by archive URL and file name. showFonts later rebuilds the
            // downloaded file from the key under DownloadTask.downloadDir.
            fontDownloads.add(new ProgressTarget(resource.archivesUrl, resource.getFileName()));
        }

        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to this FontListView. sendHandlerMessage silently drops messages
        // while it is null.
        downloadHandler = new DownloadHandler(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_edit_text_font, null);

        editFontList = (ListView) root.findViewById(com.elmevia.collagemaker.R.id.edit_font_list);
        serverFontList = (ListView) root.findViewById(R.id.server_font_list);

        TextView mLocalFont = (TextView)root.findViewById(R.id.btn_local_font);
        TextView mServerFont = (TextView)root.findViewById(R.id.btn_server_font);

        // With no server fonts the server tab is hidden and the local tab is not marked selected.
        // Only the local list can then be used.
        if( hasServerFonts )
        {
            mServerFont.setVisibility(View.VISIBLE);
            mLocalFont.setSelected(true);
        }
        else
        {
            mServerFont.setVisibility(View.GONE);
            mLocalFont.setSelected(false);
        }


        // Switching to local rebuilds the adapter and replaces the click listener with
        // onLocalFontItemClick, which selects by position instead of by row tag.
        mLocalFont.setOnClickListener(v -> {
            if(deleteDialogShowing) {
                return;
            }

            mLocalFont.setSelected(true);
            mServerFont.setSelected(false);

            editFontList.setVisibility(View.VISIBLE);
            serverFontList.setVisibility(View.GONE);

            showLocalFontList();
        });

        // A fresh ServerFontAdapter is built on every tap, so row states are re-read from
        // fontDownloads.
        mServerFont.setOnClickListener(v -> {
            mLocalFont.setSelected(false);
            mServerFont.setSelected(true);

            editFontList.setVisibility(View.GONE);
            serverFontList.setVisibility(View.VISIBLE);

            showServerFontList();
        });

        LocalFontAdapter fontAdapter = new LocalFontAdapter();
        editFontList.setAdapter(fontAdapter);
        scheduleScrollToSelected();
        // The first listener reads the FontInfo from the row tag that LocalFontAdapter.getView
        // sets.
        editFontList.setOnItemClickListener((parent, view, position, id) -> onEditFontItemClick(parent, view, position, id));

        Resources res = activity.getResources();
        selectedColor = res.getColor(R.color.vh_green_700);
        normalColor = res.getColor(R.color.vh_white);

        return root;
    }

    private void onEditFontItemClick(AdapterView parent,
                                         View view, final int position, long id) {
        TextItem textItem = getSelectedTextItem();
        if (textItem == null) {
            return;
        }

        AppLog.verbose("#196, tag = "+view.getTag(R.string.font_item_tag));
        // Scroll so that the neighbour of the tapped item becomes visible
        if (editFontList != null) {
            // Keeps a neighbour of the tapped row in view. Example: with rows 3 to 8 visible and
            // 20 rows in total, tapping 8 scrolls to 9; tapping 4 matches first-visible 3 as
            // position-1 and scrolls to 3.
            if ((editFontList.getLastVisiblePosition() == position || editFontList.getLastVisiblePosition() == (position + 1))
                    && editFontList.getCount() > (position + 1)) {
                editFontList.smoothScrollToPosition(position + 1);
            } else if (editFontList.getFirstVisiblePosition() == position || editFontList.getFirstVisiblePosition() == (position - 1)) {
                if (position - 1 >= 0) {
                    editFontList.smoothScrollToPosition(position - 1);
                }
            }
        }

        // Unlike onLocalFontItemClick, selectedPosition is not changed here, so the checked row
        // stays where it was.
        FontManager.FontInfo fontInfo = (FontManager.FontInfo)view.getTag(R.string.font_item_tag);
        Typeface typeface = FontManager.INSTANCE.getTypeface(fontInfo.getName());
        // If loading the typeface runs out of memory, the item is switched to fallback with bold
        // and italic. It then returns before applyItemChange and the list refresh.
        try {
            textItem.setFont(typeface, true, fontInfo.getNativeName());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            textItem.setFallback(true);
            textItem.fallbackActive = true;
            textItem.setBold(true);
            textItem.setItalic(true);
            return;
        }
        applyItemChange(textItem);
        refreshLocalAdapter();
    }

    private void showLocalFontList() {
        // Detaching the server adapter leaves refresh and deleteFontFile with no ServerFontAdapter
        // to notify until the server tab is opened again.
        serverFontList.setAdapter(null);

        LocalFontAdapter fontAdapter = new LocalFontAdapter();
        editFontList.setAdapter(fontAdapter);
        scheduleScrollToSelected();
        editFontList.setOnItemClickListener((parent, view, position, id) -> onLocalFontItemClick(parent, view, position, id));
    }

    private void onLocalFontItemClick(AdapterView parent,
                                     View view, final int position, long id) {
        TextItem textItem = getSelectedTextItem();
        if (textItem == null) {
            return;
        }

        if (editFontList != null) {
            if ((editFontList.getLastVisiblePosition() == position || editFontList.getLastVisiblePosition() == (position + 1))
                    && editFontList.getCount() > (position + 1)) {
                editFontList.smoothScrollToPosition(position + 1);
            } else if (editFontList.getFirstVisiblePosition() == position || editFontList.getFirstVisiblePosition() == (position - 1)) {
                if (position - 1 >= 0) {
                    editFontList.smoothScrollToPosition(position - 1);
                }
            }
        }

        // The position is recorded and the change applied even when the font is unavailable; only
        // the typeface change is skipped.
        selectedPosition = position;
        String fontName = localFontList.get(position).getName();
        if (FontManager.INSTANCE.isFontAvailable(fontName)) {
            Typeface typeface = FontManager.INSTANCE.getTypeface(fontName);
            textItem.setFont(typeface, true, localFontList.get(selectedPosition).getNativeName());
        }
        applyItemChange(textItem);
        refreshLocalAdapter();
    }

    private void showServerFontList() {
        ServerFontAdapter fontAdapter = new ServerFontAdapter();
        serverFontList.setAdapter(fontAdapter);
        serverFontList.setOnItemClickListener((parent, view, position, id) -> onServerFontItemClick(parent, view, position, id));
    }

    /**
     * Uses the same neighbour-scroll rule as the local lists, then starts or skips the download
     * for that row.
     */
    private void onServerFontItemClick(AdapterView parent,
                                     View view, final int position, long id) {
        if (serverFontList != null) {
            if ((serverFontList.getLastVisiblePosition() == position || serverFontList.getLastVisiblePosition() == (position + 1))
                    && serverFontList.getCount() > (position + 1)) {
                serverFontList.smoothScrollToPosition(position + 1);
            } else if (serverFontList.getFirstVisiblePosition() == position || serverFontList.getFirstVisiblePosition() == (position - 1)) {
                if (position - 1 >= 0) {
                    serverFontList.smoothScrollToPosition(position - 1);
                }
            }
        }
        downloadServerFont(position);
    }

    private class LocalFontAdapter extends BaseAdapter {

        /**
         * Rebuilds localFontList on construction. If it is shorter than FontManager's count,
         * FontManager is reloaded, but the list is only rebuilt on the next reloadFontLists call.
         */
        public LocalFontAdapter() {
            reloadFontLists();
            if (localFontList.size() < FontManager.INSTANCE.getFontCount()) {
                FontManager.INSTANCE.reload();
            }
        }

        @Override
        public int getCount() {
            return localFontList.size();
        }

        public FontManager.FontInfo getFontEntry(int position) {
            return localFontList.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getFontEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row shows the font name drawn in that same font, with the image hidden. The row is
         * tagged with its FontInfo for onEditFontItemClick.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.free_ch_font_text, parent, false);
            }

            FontManager.FontInfo info = getFontEntry(position);

            TextView textView = (TextView)ViewUtil.findView(convertView, R.id.font_text);
            ImageView imageView = (ImageView)ViewUtil.findView(convertView, R.id.font_image);
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);

            textView.setText(localFontList.get(position).getName());
            Typeface typeface = FontManager.INSTANCE.getTypeface(info.getName());
            textView.setTypeface(typeface);

            // Highlight follows the ListView's checked position set by scrollToSelected. Colours
            // are only applied while the fragment is attached.
            if (isAdded()) {
                if (editFontList.getCheckedItemPosition() == position) {
                    imageView.setColorFilter(selectedColor);
                    textView.setTextColor(selectedColor);
                } else {
                    imageView.setColorFilter(normalColor);
                    textView.setTextColor(normalColor);
                }
            }
            convertView.setTag(R.string.font_item_tag, getFontEntry(position));
            return convertView;
        }
    }

    private class ServerFontAdapter extends BaseAdapter {

        /**
         * Overwritten on every getView call, so it only refers to the row currently being bound.
         */
        private FontItemHolder holder;

        public ServerFontAdapter() {}

        @Override
        public int getCount() {
            return serverFontInfos.size();
        }

        public FontResourceInfo getFontInfo(int position) { return serverFontInfos.get(position); }

        @Override
        public Object getItem(int position) {
            return getFontInfo(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fonts_list_item, parent,false);
            }

            // The holder is cached in the view tag, so recycled rows reuse their looked-up child
            // views.
            if (convertView.getTag() != null) {
                holder = (FontItemHolder)convertView.getTag();
            } else {
                holder = new FontItemHolder(fontItemCallback);
                holder.rootView = convertView.findViewById(R.id.item_parent);
                holder.previewImage = convertView.findViewById(R.id.fontImgView);
                holder.rootView.setBackgroundResource(R.drawable.btn_videoedit_server_font_bg);
                holder.statusText = convertView.findViewById(R.id.font_size);
                holder.actionIcon = convertView.findViewById(R.id.font_download_btn);
                holder.progressBar = convertView.findViewById(R.id.font_download_progress);
            }

            FontResourceInfo resourceInfo = getFontInfo(position);

            // The preview field is a JSON array string. Only the first entry's URL is loaded, with
            // the application context and original data cached on disk.
            FontsInfo.Data.Font.Variant.PreviewUrl[] previewUrls =
                    new Gson().fromJson(resourceInfo.getPreviewUrl(), FontsInfo.Data.Font.Variant.PreviewUrl[].class);

            Glide.with(TheApplication.getAppContext())
                    .load(previewUrls[0].getUrl())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.loading_text)
                    .into(holder.previewImage);
            holder.statusText.setVisibility(View.GONE);

            // Attaching the target to this holder lets download progress update whichever row
            // currently shows that font after recycling.
            ProgressTarget target = fontDownloads.get(position);
            target.attach(holder);

            int state = target.getState();

            // A font already in localFontList by name, or a target state of 100, shows the delete
            // icon. State 0 shows download, state 1 shows pending, and any other value shows the
            // progress bar.
            if (containsLocalFont(resourceInfo.getFontName()) || state == 100) {
                holder.showDeleteIcon();
            } else if (state == 0) {
                holder.showDownloadIcon();
            } else if (state == 1) {
                holder.showPending();
            } else {
                holder.showProgress();
            }

            convertView.setTag(holder);
            holder.progressBar.setTag(resourceInfo.getFontName());
            return convertView;
        }

    }

    /**
     * Applies a finished download only while the activity is alive, the server list is visible,
     * the file exists and a text item is selected.
     */
    private void applyDownloadedFont(File fontPath) {
        if (activity == null || activity.isFinishing()) {
            return;
        } else if (serverFontList == null || serverFontList.getVisibility() == View.GONE) {
            return;
        } else if (fontPath == null || !fontPath.exists()) {
            return;
        }

        TextItem textItem = getSelectedTextItem();
        if (textItem == null) {
            return;
        }

        // FontManager is reloaded first so getDownloadedFonts includes the new file. The entry is
        // found by comparing its full file path with the downloaded file.
        FontManager.INSTANCE.reload();
        selectedPosition = 0;
        List<FontManager.FontInfo> fontList = FontManager.INSTANCE.getDownloadedFonts();

        for (int i = 0; i < fontList.size(); i++) {
            FontManager.FontInfo fontInfo = fontList.get(i);
            if (fontPath.getPath().equals(fontInfo.getFilePath())) {
                if (FontManager.INSTANCE.isFontAvailable(fontInfo.getName())) {
                    // The file name is passed as the native name. The local list is rebuilt and
                    // the server rows redrawn so the row switches to the delete icon.
                    textItem.setFont(FontManager.INSTANCE.getTypeface(fontInfo.getName()), true, fontPath.getName());
                    reloadFontLists();
                    if (serverFontList != null) {
                        ServerFontAdapter serverFontAdapter = ((ServerFontAdapter)serverFontList.getAdapter());
                        if (serverFontAdapter != null) {
                            serverFontAdapter.notifyDataSetChanged();
                        }
                    }
                    applyItemChange(textItem);
                }
            }
        }
    }

    private void downloadServerFont(int position) {
        // Out-of-range positions are ignored, which also covers an empty server catalogue.
        if (position < 0 || position >= serverFontInfos.size()) {
            return;
        } else {
            FontResourceInfo resourceInfo = serverFontInfos.get(position);
            // If the font is already available, it is applied directly and a toast is shown
            // instead of downloading.
            if (applyLocalFont(resourceInfo.getFontName())) {
                ToastUtils.showToast(new WeakReference<Context>(activity), getString(R.string.has_downloaded));
            } else {
                // Posts download message 8976 carrying a request with the matching ProgressTarget.
                // showFonts acts on results with code 178, the same value placed in this request.
                sendHandlerMessage(downloadHandler, 8976, DownloadRequest.of(178, fontDownloads.get(position), 0L, 0));
            }
        }
    }

    private void refreshLocalAdapter() {
        LocalFontAdapter fontAdapter = (LocalFontAdapter)editFontList.getAdapter();
        fontAdapter.notifyDataSetChanged();
    }

    private void scheduleScrollToSelected() {
        // Posting defers the check and scroll until the list has processed its new adapter.
        if(editFontList != null)
            editFontList.post(() -> scrollToSelected());
    }

    private void scrollToSelected() {
        // Marking the row checked is what LocalFontAdapter.getView reads to colour it.
        editFontList.setItemChecked(selectedPosition, true);
        editFontList.smoothScrollToPosition(selectedPosition);
    }

    private boolean containsLocalFont(String name) {
        for (int i = 0; i < localFontList.size(); i++) {
            FontManager.FontInfo fontInfo = localFontList.get(i);
            if (name.equals(fontInfo.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the font is available, even with no selected item. The caller then
     * shows the toast without anything being applied.
     */
    private boolean applyLocalFont(String name) {
        if (FontManager.INSTANCE.isFontAvailable(name)) {
            Typeface typeface = FontManager.INSTANCE.getTypeface(name);
            TextItem textItem = getSelectedTextItem();
            if (textItem != null) {
                textItem.setFont(typeface, true, name);
                applyItemChange(textItem);
            }
            return true;
        }
        return false;
    }

    private void reloadFontLists() {
        localFontList.clear();
        localFontList.addAll(FontManager.INSTANCE.getDownloadedFonts());
        localFontList.addAll(FontManager.INSTANCE.getSystemFonts());
    }

    /**
     * The index returned addresses both serverFontInfos and fontDownloads.
     */
    private int indexOfServerFont(String path) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }

        for (int i = 0; i < serverFontInfos.size(); i++) {
            FontResourceInfo resourceInfo = serverFontInfos.get(i);
            if (path.equals(resourceInfo.getFontName())) {
                return i;
            }
        }

        return -1;
    }

    private void deleteFontFile(String fontsDir, String path) {
        // The path is relative to fontsDir.
        File file = new File(fontsDir, path);

        // On a successful delete, FontManager is reloaded before checking whether the selected
        // item's font still exists.
        if (file.exists() && file.delete()) {
            FontManager.INSTANCE.reload();
            TextItem textItem = getSelectedTextItem();
            if (textItem != null) {

                boolean fallBack = !FontManager.INSTANCE.isFontAvailable(textItem.getFontName());
                reloadFontLists();
                // If the item lost its font, it falls back to the default typeface and the
                // selection moves to the "Regular" entry, or to 0 if none exists.
                if (fallBack) {
                    textItem.setFont(Typeface.DEFAULT, true, "system_default");
                    selectedPosition = 0;
                    for (int i = 0; i < localFontList.size(); i++) {
                        FontManager.FontInfo fontInfo = localFontList.get(i);
                        if (fontInfo.getName().equals("Regular")) {
                            selectedPosition = i;
                            break;
                        }
                    }
                }
                ServerFontAdapter fontAdapter = (ServerFontAdapter)serverFontList.getAdapter();

                fontAdapter.notifyDataSetChanged();

                applyItemChange(textItem);
            }
        }

        // Whether or not a file was deleted, the matching download target goes back to state 0 so
        // its row offers download again.
        int index = indexOfServerFont(path);
        if (index != -1) {
            ProgressTarget downloadTarget = fontDownloads.get(index);
            downloadTarget.setState(0);
        }
    }

    private void confirmDeleteFont(String fontsDir, String path) {
        // The flag is set before the dialog shows. Cancel, confirm and decline each clear it.
        deleteDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Consumes the Home key so it does not close the dialog.
        builder.setOnKeyListener((dialog, keyCode, event) -> isHomeKey(dialog, keyCode, event));
        builder.setOnCancelListener(dialog -> onDeleteCancelled(dialog));
        builder.setMessage(activity.getString(R.string.delete_font_title))
        .setPositiveButton(activity.getString(R.string.folder_delete_ok),
                (dialog, which) -> onDeleteConfirmed(fontsDir, path, dialog, which))
                .setNegativeButton(activity.getString(R.string.cancel),
                        (dialog, which) -> onDeleteDeclined(dialog, which)).show();
    }

    private void onDeleteCancelled(DialogInterface dialog) {
        deleteDialogShowing = false;
    }

    private void onDeleteConfirmed(String fontsDir, String path, DialogInterface dialog, int which) {
        deleteFontFile(fontsDir, path);
        deleteDialogShowing = false;
    }

    private void onDeleteDeclined(DialogInterface dialog, int which) {
        dialog.dismiss();
        deleteDialogShowing = false;
    }

    /**
     * Does nothing when the handler is null, for example before onCreate.
     */
    private void sendHandlerMessage(Handler handler, int message, Object obj) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = message;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadHandler != null) {
            // Message 8999 is sent before release, so the handler still gets it while bound.
            sendHandlerMessage(downloadHandler, 8999, null);
            downloadHandler.release();
        }
    }

    @Override
    public void refresh() {
        if(isUnavailable()) {
            return;
        }
        // Only redraws the server rows when that list currently has an adapter.
        Adapter adapter = serverFontList.getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter)adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void showFonts(ResultMessage msg) {
        if(isUnavailable()) {
            return;
        }
        if(msg == null) {
            return;
        }
        // Only successful results with code 178 and a ProgressTarget payload are applied. Other
        // codes and failures are ignored.
        if (msg.success) {
            switch (msg.code) {
                case 178:
                    if (msg.payload instanceof ProgressTarget) {
                        File font = new File(DownloadTask.downloadDir, ((ProgressTarget)msg.payload).getKey());
                        applyDownloadedFont(font);
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void onItemChanged(Object payload, int message) {
        if(isUnavailable()) {
            return;
        }
        // Each known code shows its own toast, or for 12547 the network dialog. Unknown codes show
        // nothing.
        switch (message){
            case 12547:
                showNetworkSettingsDialog();
                break;
            case 12545:
                ToastUtils.show(getActivity(),getResources().getString(R.string.cant_write));
                break;
            case 12544:
                ToastUtils.show(getActivity(),getResources().getString(R.string.font_nospace));
                break;
            case 4356:
                ToastUtils.show(TheApplication.getApplication(), R.string.base_download_failed);
                break;
            case 12546:
                ToastUtils.show(getActivity(),getResources().getString(R.string.sd_error));
                break;
            default:
                break;
        }

        // A ProgressTarget payload is reset to state 0 and the list redrawn, so the failed row
        // shows its download icon again.
        if (payload != null && payload instanceof ProgressTarget) {
            ProgressTarget downloadTarget = (ProgressTarget)payload;
            if (downloadTarget != null) {
                downloadTarget.setState(0);
                refresh();
            }
        }
    }


    /**
     * Home is consumed as in the delete dialog. The positive button opens the system Wi-Fi
     * settings.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_HOME) {
                    return true;
                }
                return false;
            }
        });

        builder.setTitle(activity.getString(R.string.connect_failed))
        .setMessage(activity.getString(R.string.no_network_connection_toast))
        .setPositiveButton(activity.getString(R.string.setting),
                (dialog, which) -> openWifiSettings(dialog, which))
                .setNegativeButton(activity.getString(R.string.cancel),
                        (dialog, which) -> dismissDialog(dialog, which)).show();
    }

    private void openWifiSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(intent);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static boolean isHomeKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return false;
    }
}
