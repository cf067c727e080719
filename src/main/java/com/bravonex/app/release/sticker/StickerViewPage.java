/*
 * Shows one sticker group as a four-column grid and turns taps on its cells into editor actions.
 * The page is built from a StickerInfo2 whose items list feeds the inner adapter, and the fragment
 * passed in must be an EditorSession, which supplies the host, the canvas controller and an active
 * flag. Each bound cell loads its icon with Glide from a resource id, an asset or file, or a
 * thumbnail path, and its click goes to handleItemClick. While the session is inactive a tap
 * places a sticker on the canvas or, in mode 14, swaps the pattern sticker; while it is active the
 * tap goes through confirmDelete, which asks before removing a sticker that is in use.
 */
package com.bravonex.app.release.sticker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.DecorationItem;
import com.bravonex.app.release.EditorSession;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.StickerCache;
import com.bravonex.app.release.StickerItem;
import com.bravonex.app.infoc.gridplus.ToolSourceResolver;
import com.bravonex.baselib.common.BaseViewHolder;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.util.AppPrefUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class StickerViewPage extends LinearLayout
{
    private RecyclerView recyclerView;
    /**
     * Set once in setup from the fragment; the click path returns early when it, its host or its
     * controller is null.
     */
    private EditorSession editorSession;
    /**
     * The group shown on this page; the adapter keeps a reference to its items list rather than a
     * copy.
     */
    private StickerInfo2 config;

    /**
     * Only this constructor runs setup; the two attribute-set constructors leave the grid, session
     * and config null, so getRecyclerView returns null for pages built that way.
     */
    public StickerViewPage(StickerInfo2 stickerInfo2, Fragment fragment, Context context)
    {
        super(context);
        setup(fragment, stickerInfo2);
    }

    public StickerViewPage(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public StickerViewPage(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Casts the fragment to EditorSession, so a fragment that is not one throws ClassCastException
     * here. The layout is inflated with the host's application context and attached to this page
     * before the grid is looked up in it.
     */
    private void setup(Fragment fragment, StickerInfo2 stickerInfo2)
    {
        EditorSession localEditorSession = EditorSession.class.cast(fragment);
        editorSession = localEditorSession;
        config = stickerInfo2;
        View localView = ((LayoutInflater) localEditorSession.getAdHost().getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.sticker_view_page, this, true);
        recyclerView = (RecyclerView) localView.findViewById(R.id.sticker_view_page_recycle_view);
        // Four columns: a group of ten items fills two full rows and half of a third.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new StickerAdapter(config.items));
    }

    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    /**
     * Fallback loader used when a thumbnail request fails; it loads the full path as a bitmap with
     * the default icon as placeholder and error image, and only logs exceptions thrown while
     * building the request.
     */
    private void loadStickerIcon(ImageView imageView, String path)
    {
        try
        {
            Glide.with(TheApplication.getAppContext()).asBitmap().load(path).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).into(imageView);
        } catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * Does nothing unless the session, its host and its controller all exist, and ignores a null
     * item. Two local entries with fixed file names act as buttons rather than stickers; every
     * other tap either places a sticker (session inactive) or goes to confirmDelete (session
     * active).
     */
    private void handleItemClick(DecorationItem decoItem)
    {
        if (editorSession == null || editorSession.getAdHost() == null || editorSession.getController() == null)
        {
            return;
        }
        if (decoItem != null)
        {
            try
            {
                // The add entry only forwards an event to the host, with the current tool source
                // and the free crop config, while the session is inactive; while it is active the
                // tap is swallowed.
                if ((decoItem.isLocal) && (decoItem.path.equals("add_freecrop.png")))
                {
                    if (!editorSession.isActive() && editorSession.getAdHost() != null)
                    {
                        editorSession.getAdHost().handleEvent(0, -1,
                                ToolSourceResolver.getToolSource(), AppPrefUtils.getFreeCropConfig());
                    }
                    return;
                }
                // The delete entry, tapped while the session is inactive, makes the session
                // visible and releases it; because this branch runs only when isActive is false,
                // setVisible receives true.
                if ((decoItem.isLocal) && (decoItem.path.equals("delete_freecrop.png")))
                {
                    if (!editorSession.isActive())
                    {
                        editorSession.setVisible(!editorSession.isActive());
                        editorSession.release();
                    }
                    return;
                }
                // While the session is active a tap on a normal item is routed to the delete
                // confirmation instead of placing a sticker.
                if (editorSession.isActive())
                {
                    confirmDelete(decoItem);
                    return;
                } else {
                    // Copies the grid item's identity onto a new canvas sticker: resource id,
                    // index within its group, path as tag and type as style. Local items are
                    // marked path based so they are later matched by filePath rather than by group
                    // id and index.
                    StickerItem stickerItem = new StickerItem(editorSession.getAdHost().getAppContext());
                    stickerItem.setImgId(decoItem.resId);
                    stickerItem.groupIndex = decoItem.index;
                    stickerItem.tag = decoItem.path;
                    stickerItem.styleType = decoItem.type;
                    if (decoItem.extra != null)
                    {
                        stickerItem.extra = decoItem.extra;
                    }
                    if (decoItem.isLocal)
                    {
                        stickerItem.isPathBased = true;
                        stickerItem.filePath = decoItem.path;
                    }
                    stickerItem.stickerInfo = decoItem.stickerInfo;
                    stickerItem.groupId = decoItem.stickerInfo.id;
                    if (decoItem.fromPackage)
                    {
                        stickerItem.stickerInfo = decoItem.stickerInfo;
                        stickerItem.groupId = decoItem.stickerInfo.id;
                    }
                    // The sticker is sized against the width and height the controller was laid
                    // out with.
                    stickerItem.setCanvasWidth(editorSession.getController().getLayoutParams().width);
                    stickerItem.setCanvasHeight(editorSession.getController().getLayoutParams().height);
                    // In edit mode 14 the sticker replaces the pattern sticker instead of being added
                    if (AppConfig.mode == 14)
                    {
                        StickerItem patternStickerItem = ImageContainer.getInstance().getPatternStickerItem();
                        if (patternStickerItem != null)
                        {
                            // Tapping the sticker that is already the pattern does nothing:
                            // path-based items match on filePath ignoring case, resource items on
                            // the same groupId and groupIndex.
                            if ((stickerItem.isPathBased == true) && (patternStickerItem.isPathBased == true)
                                    && (patternStickerItem.filePath != null) && (patternStickerItem.filePath.equalsIgnoreCase(stickerItem.filePath)))
                            {
                                return;
                            }
                            if (((stickerItem.isPathBased == false) && (patternStickerItem.isPathBased == false)) && (patternStickerItem.groupId == stickerItem.groupId) && (patternStickerItem.groupIndex == stickerItem.groupIndex))
                            {
                                return;
                            }
                        }
                        // Existing decoration items are cleared before the new pattern sticker is
                        // stored, then the host refreshes so the pattern is redrawn.
                        editorSession.getController().delDecoItems();
                        ImageContainer.getInstance().setPatternStickerItem(stickerItem);
                        editorSession.getAdHost().refresh(false, false);
                    } else {
                        // Random horizontal placement: with a canvas width of 1000 the base offset
                        // is 400, flipped to -400 about half the time, then scaled by a second
                        // random factor in [0, 1), so the sticker moves somewhere in (-400, 400)
                        // pixels and never vertically.
                        int offset = (int) (0.4D * stickerItem.getCanvasWidth());
                        if (Math.random() <= 0.5D) {
                            offset = -offset;
                        }
                        stickerItem.translate((int) (offset * Math.random()), 0.0F);
                        // The image is loaded before the item is added, and the item is raised
                        // above existing items before the canvas is invalidated to redraw it.
                        stickerItem.loadFromSource();
                        editorSession.getController().addItem(stickerItem);
                        editorSession.getController().bringItemToFront(stickerItem);
                        editorSession.getController().invalidate();
                    }
                }
            } catch (OutOfMemoryError e) {
                // Only OutOfMemoryError is caught here; it is logged and, unless the host is gone
                // or its activity is finishing, a dialog shows the out-of-memory message string.
                e.printStackTrace();
                if (editorSession.getAdHost() == null || editorSession.getAdHost().getHostActivity().isFinishing()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(editorSession.getAdHost().getHostActivity());
                builder.setMessage(getResources().getString(R.string.toast_oom_decos));
                // The positive button has an empty handler; tapping it just dismisses the dialog.
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                androidx.appcompat.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Reached only from a tap while the session is active. It decides whether the tapped local
     * item is in use, either as a placed canvas item with the same filePath ignoring case or, in
     * mode 14, as the current path-based pattern sticker; in-use items need a yes in a dialog
     * before removeAndApply, others go straight to applySticker.
     */
    private void confirmDelete(DecorationItem decoItem)
    {
        if ((editorSession.getAdHost() == null) || editorSession.getAdHost().getHostActivity().isFinishing())
        {
            return;
        }
        if (editorSession.getController() == null)
        {
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(editorSession.getAdHost().getHostActivity());
            List list = editorSession.getController().getDeconItems();
            boolean del = false;
            // The walk stops at the first match, so one placed copy is enough to require
            // confirmation; each controller item is cast to StickerItem, and only local taps can
            // match in this loop.
            Iterator listIterator = list.iterator();
            while (true) {
                boolean bool = listIterator.hasNext();
                if (!bool) {
                    break;
                }
                StickerItem item = (StickerItem) listIterator.next();
                if ((decoItem.isLocal) && (decoItem.path.equalsIgnoreCase(item.filePath))) {
                    del = true;
                    break;
                }
            }
            StickerItem patternStickerItem;
            if (AppConfig.mode == 14) {
                patternStickerItem = ImageContainer.getInstance().getPatternStickerItem();
                if ((patternStickerItem != null) && (patternStickerItem.isPathBased == true) && (patternStickerItem.filePath.equalsIgnoreCase(decoItem.path))) {
                    del = true;
                }
            }
            if (del) {
                builder.setMessage(editorSession.getAdHost().getAppContext().getResources().getString(R.string.free_delete_item_used));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        removeAndApply(decoItem);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Choosing no leaves both the file and the canvas untouched.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                });
                builder.create().show();
            } else {
                applySticker(decoItem);
            }
        }
    }

    /**
     * For a local item removes its file and any canvas stickers using it, then redraws and hands
     * the item to the session's bindItem; non-local items only get the redraw and bindItem.
     */
    private void applySticker(DecorationItem decoItem)
    {
        if (decoItem.isLocal)
        {
            deleteStickerFile(decoItem);
        }
        editorSession.getController().invalidate();
        editorSession.bindItem(decoItem);
    }

    /**
     * Only a regular file at the item's path is touched; a missing path or a directory leaves
     * cache, canvas and disk unchanged. Cache and canvas entries are keyed by the absolute path
     * and removed before the file itself is deleted.
     */
    private void deleteStickerFile(DecorationItem decoItem)
    {
        File file = new File(decoItem.path);
        if (file.isFile())
        {
            StickerCache.getInstance().removeNameAndSticker(file.getAbsolutePath());
            editorSession.getController().delStickerItem(file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * In mode 14 a local item's file is deleted and the pattern sticker is cleared, then bindItem
     * runs and the host refreshes so the pattern disappears; in other modes this is the same as
     * applySticker.
     */
    private void removeAndApply(DecorationItem decoItem)
    {
        if (AppConfig.mode == 14)
        {
            if (decoItem.isLocal)
            {
                deleteStickerFile(decoItem);
                ImageContainer.getInstance().setPatternStickerItem(null);
            }
            editorSession.bindItem(decoItem);
            editorSession.getAdHost().refresh(false, false);
        } else {
            applySticker(decoItem);
        }
    }

    /**
     * Binds the group's items to grid cells and wires each cell's click to handleItemClick.
     */
    class StickerAdapter extends RecyclerView.Adapter {
        List<DecorationItem> items;

        public StickerAdapter(List<DecorationItem> items)
        {
            this.items = items;
        }

        /**
         * Each cell is a fresh sticker_item_view inflated without attaching to the parent, as
         * RecyclerView expects; the view type argument is ignored.
         */
        public BaseViewHolder createItemHolder(ViewGroup viewGroup, int i)
        {
            View stickerItemView = LayoutInflater.from(
                    viewGroup.getContext()).inflate(R.layout.sticker_item_view, viewGroup, false);

            return new BaseViewHolder(stickerItemView);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            return createItemHolder(viewGroup, i);
        }

        /**
         * A null entry returns before any view is touched.
         */
        public void bindItem(BaseViewHolder baseViewHolder, int position)
        {
            if (items.get(position) == null)
            {
                return;
            }
            final DecorationItem decoItem = items.get(position);
            FrameLayout imageViewLayout = (FrameLayout) baseViewHolder.findView(R.id.sticker_image_view_layout);
            ImageView imageView = (ImageView) baseViewHolder.findView(R.id.sticker_image_view);
            ImageView deleteMark = (ImageView) baseViewHolder.findView(R.id.sticker_delete_mark);
            // While the session is active, built-in items and items that are not local are dimmed
            // to 20% opacity; every other case stays fully opaque.
            imageView.setAlpha(editorSession.isActive() &&
                    (StickerListBuilder.isBuiltIn(decoItem) || !decoItem.isLocal) ? 0.2F : 1.0F);
            // Type 0 loads from the resource id, type 2 from an asset or a file, and any other
            // type from a thumbnail or path string.
            if (decoItem.type == 0)
            {
                try
                {
                    Glide.with(TheApplication.getAppContext()).asBitmap().load(decoItem.resId).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).into(imageView);
                } catch (Exception localException)
                {
                    localException.printStackTrace();
                }
            } else if (decoItem.type == 2) {
                try
                {
                    if (StickerListBuilder.isBuiltIn(decoItem))
                    {
                        Glide.with(TheApplication.getAppContext()).asBitmap().load(
                                Uri.parse("file:///android_asset/" + decoItem.path)).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).into(imageView);
                        deleteMark.setVisibility(View.GONE);
                    } else {
                        Glide.with(TheApplication.getAppContext()).asBitmap().load(new File(decoItem.path)).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).into(imageView);
                        if (editorSession.isActive())
                        {
                            Glide.with(TheApplication.getAppContext()).asBitmap().load(
                                    Uri.parse("file:///android_asset/red_circle_cancel.png")).placeholder(R.drawable.icon_sticker_default).error(R.drawable.icon_sticker_default).into(deleteMark);
                            deleteMark.setVisibility(View.VISIBLE);
                        } else {
                            deleteMark.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception localException1)
                {
                    localException1.printStackTrace();
                }
            } else {
                try {
                    // A null or empty thumbnailPath falls back to the full path.
                    String thumbPath = TextUtils.isEmpty(decoItem.thumbnailPath) ? decoItem.path : decoItem.thumbnailPath;
                    // DATA caches the fetched source rather than the decoded bitmap. If this load
                    // fails, the listener starts a second load of the full path into the same
                    // view; returning false lets Glide still apply the error icon until that
                    // request finishes.
                    Glide.with(TheApplication.getAppContext()).asBitmap().load(thumbPath).diskCacheStrategy(
                            DiskCacheStrategy.DATA).placeholder(
                            R.drawable.icon_sticker_default).error(
                            R.drawable.icon_sticker_default).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            loadStickerIcon(imageView, decoItem.path);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false leaves delivery of the bitmap to the target as
                            // usual.
                            return false;
                        }
                    }).into(imageView);
                } catch (Exception localException2) {
                    localException2.printStackTrace();
                }
            }
            // The listener is set again on every bind, so a recycled cell reacts to the item it
            // currently shows.
            imageViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    handleItemClick(decoItem);
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            bindItem((BaseViewHolder) viewHolder, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the grid shows no cells.
            if (items == null) {
                return 0;
            }
            return items.size();
        }
    }
}
