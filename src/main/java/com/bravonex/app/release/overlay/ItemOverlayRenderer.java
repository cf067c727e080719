/*
 * Draws time-limited overlay items (text, stickers and watermarks) as textured sprites into an
 * offscreen framebuffer, then copies that texture onto a caller's framebuffer for each video
 * frame. Each item gets an ItemSprite holding its texture, its geometry and a half-open [start,
 * end) time range. Both ends of the range are stored as events in eventsByTime and mirrored in
 * sortedTimes, which timeIterator walks. drawAt moves forward through these events as playback
 * advances, while seekTo rebuilds the visible set from the start when time goes back. The
 * offscreen texture is redrawn only when visibility or item state changes; otherwise the last
 * result is reused. All GLES20 calls need the GL context current on the calling thread, and
 * setProgram must run before anything is composited.
 */
package com.bravonex.app.release.overlay;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.ItemHost;
import com.bravonex.app.release.StickerItem;
import com.bravonex.app.release.TextItem;
import com.bravonex.app.release.WatermarkItem;
import com.bravonex.app.videoedit.VideoEditInfo;
import com.bravonex.app.watermark.model.WaterMarkSocialItem;
import com.bravonex.baselib.util.AppLog;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.gles.Drawable2d;
import jp.co.cyberagent.android.gpuimage.gles.FullFrameRect;
import jp.co.cyberagent.android.gpuimage.gles.GlUtil;
import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;
import jp.co.cyberagent.android.gpuimage.gles.Texture2dProgram;

public class ItemOverlayRenderer {
    private static final String TAG = ItemOverlayRenderer.class.getSimpleName();
    private static final String TAG_KEY_POINT = "[" + TAG + "_KeyPoint]";
    private static final String TAG_SEEK = "" + TAG + "_Seek]";
    private static final String TAG_DRAW = "" + TAG + "_Draw]";

    /**
     * Stored from the constructor; nothing else in this class reads it.
     */
    private VideoEditInfo videoEditInfo;
    private Texture2dProgram program;
    private FullFrameRect fullFrameRect;
    private int frameBufferId = 0;
    private int frameTextureId = -1;
    /**
     * Orthographic projection in pixel units built by resize; sprite positions and scales are
     * expressed in this space.
     */
    private float[] projectionMatrix;
    /**
     * Shared quad geometry; refreshItem swaps a sticker between this and flippedRectangle to
     * mirror it without new vertex data.
     */
    private final Drawable2d rectangle = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
    private final Drawable2d flippedRectangle = new Drawable2d(Drawable2d.Prefab.FLIPPED_RECTANGLE);
    private ItemHost itemList;
    /**
     * Key is a start or an end time in ms; value is every item whose range begins or ends there,
     * so each item appears under two keys.
     */
    private TreeMap<Long, Set<BaseItem>> eventsByTime = new TreeMap<>();
    private Map<BaseItem, ItemSprite> spritesByItem = new HashMap<>();
    /**
     * Reverse index from GL texture id to the items drawing with it; release walks its keys to
     * delete textures.
     */
    private Map<Integer, Set<BaseItem>> itemsByTexture = new HashMap<>();
    /**
     * Number of items using each texture id; a texture is deleted only when its count would drop
     * below one.
     */
    private Map<Integer, Integer> textureRefCounts = new HashMap<>();
    /**
     * Sorted copy of eventsByTime's keys, rebuilt on every timeline change because a ListIterator
     * over it can step both ways.
     */
    private LinkedList<Long> sortedTimes = new LinkedList<>();
    private Set<BaseItem> visibleItems = new HashSet<>();
    /**
     * Cursor into sortedTimes; after a reposition it sits just before nextEventTime, so the next
     * next() call returns that time again.
     */
    private ListIterator<Long> timeIterator;
    /**
     * Earliest event time not yet applied; drawAt handles every event at or before the frame time,
     * then moves this forward.
     */
    private long nextEventTime = 0;
    private long currentTime = 0;
    /**
     * Set when item state changes so the next drawAt redraws the offscreen texture even if no
     * event falls due.
     */
    private boolean dirty = false;
    /**
     * Factors from item coordinates to output pixels; read only when a sprite is created or
     * refreshed.
     */
    private float viewScaleX = 1f;
    private float viewScaleY = 1f;

    /**
     * resize creates the offscreen framebuffer here; nothing is composited until setProgram
     * supplies fullFrameRect.
     */
    public ItemOverlayRenderer(int width, int height, VideoEditInfo videoEditInfo, ItemHost itemList) {
        this.videoEditInfo = videoEditInfo;
        this.itemList = itemList;
        resize(width, height);
    }

    /**
     * Only sprites built or refreshed after this call use the new scale; existing sprites keep
     * their geometry, and dirty is not set.
     */
    public void setViewScale(float scaleX, float scaleY) {
        this.viewScaleX = scaleX;
        this.viewScaleY = scaleY;
    }

    public void setProgram(Texture2dProgram program) {
        this.program = program;
        this.fullFrameRect = new FullFrameRect(program, false);
    }

    /**
     * Example: width 1080 and height 1920 map x 0..1080 and y 0..1920 onto clip space, with y
     * growing upward from the bottom edge.
     */
    public void resize(int width, int height) {
        projectionMatrix = new float[16];
        Matrix.orthoM(projectionMatrix, 0, 0.0f, width, 0.0f, height, -500.0f, 500.0f);

        try {
            // The current ids are passed in with the new size; on failure the old ids are kept and
            // the error is only logged.
            int[] frameBufferIds = GlUtil.prepareFrameBuffer(width, height, frameBufferId, frameTextureId);
            this.frameBufferId = frameBufferIds[0];
            this.frameTextureId = frameBufferIds[1];
        } catch (RuntimeException e) {
            AppLog.debug("Cannot prepare framebuffer!!!");
        }
        // Forces the next drawAt to repaint into the resized texture.
        dirty = true;
    }

    public void release() {
        GlUtil.releaseFrameBuffer(frameBufferId, frameTextureId);
        if (fullFrameRect != null) fullFrameRect.release(false);

        // Deletes one GL texture per distinct id, skipping -1, which marks a failed or absent
        // upload.
        for (Integer textureId :
                itemsByTexture.keySet()) {
            if (textureId != null && textureId != -1) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            }
        }
    }

    public ItemHost getItemList() {
        return itemList;
    }

    /**
     * Zero-length ranges are ignored. An item already known only gets new times; a new item gets a
     * texture and sprite, then seekTo recomputes visibility at the current time.
     */
    public void setItemTimeRange(BaseItem item, long startTimeInMs, long endTimeInMs) {
        if (item == null || startTimeInMs == endTimeInMs) {
            return;
        }

        ItemSprite sprite = spritesByItem.get(item);
        if (sprite != null) {
            updateItemTimeRange(item, startTimeInMs, endTimeInMs);
        } else {
            addItem(item, startTimeInMs, endTimeInMs);
            seekTo(currentTime);
        }
        dirty = true;
    }

    private void addItem(BaseItem item, long startTimeInMs, long endTimeInMs) {
        // Negative starts and empty or reversed ranges are dropped silently, so no texture is
        // loaded for them.
        if (item == null || startTimeInMs < 0 || startTimeInMs >= endTimeInMs) return;
        // Only a StickerItem is matched: the first tracked sticker reporting isSameSticker gives
        // its texture id, and the count for that id goes up instead of uploading again.
        int textureId = findSharedTexture(item);
        if (textureId == -1) {
            textureId = loadItemTexture(item);
            textureRefCounts.put(textureId, 1);
        } else {
            int refCount = textureRefCounts.get(textureId);
            textureRefCounts.put(textureId, refCount + 1);
        }

        registerTexture(item, textureId);
        ItemSprite itemSprite = new ItemSprite(textureId, createSprite(item, textureId),
                startTimeInMs, endTimeInMs);
        // Stores the sprite and adds its start and end events; there is no previous item to
        // remove.
        updateTimelineEntry(item, itemSprite, null);
    }

    public void updateItemTimeRange(BaseItem item, long startTimeInMs, long endTimeInMs) {
        if (item == null || startTimeInMs < 0 || startTimeInMs >= endTimeInMs) return;
        if (item != null) {
            ItemSprite oldItemSprite = spritesByItem.get(item);
            if (oldItemSprite != null) {
                // The texture and sprite are reused and only the range is new. Passing the same
                // item as old and new removes the old events while spritesByItem still holds the
                // old sprite, before put replaces it.
                updateTimelineEntry(item, new ItemSprite(oldItemSprite.getTextureId(),
                        oldItemSprite.getSprite(), startTimeInMs, endTimeInMs), item);
            }
        }
        seekTo(currentTime);
        dirty = true;
    }

    /**
     * Text items are rendered again into a new texture. Stickers update their flip, scale,
     * position and rotation in place. Watermarks update in place too, after a fresh texture for
     * the social variant.
     */
    public void refreshItem(BaseItem item) {
        if (item == null) return;
        if (itemsByTexture != null) {
            ItemSprite itemSprite = spritesByItem.get(item);
            if (itemSprite != null) {
                if (item instanceof TextItem) {
                    swapItemTexture(item, itemSprite);
                } else if (item instanceof StickerItem) {
                    StickerItem stickerItem = (StickerItem) item;
                    final Sprite2d sprite = itemSprite.getSprite();
                    final Bitmap bitmap = stickerItem.bitmap;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        sprite.setDrawable(stickerItem.isFlipped() ? flippedRectangle : rectangle);
                        // Example: a 200x100 bitmap with item scale 1.5 and view scale 0.5 on both
                        // axes gives a 150x75 sprite.
                        sprite.setScale(bitmap.getWidth() * item.getScale() * viewScaleX,
                                bitmap.getHeight() * item.getScale() * viewScaleY);
                        // Entries 16 and 17 of getDstPs() give the sprite position before view
                        // scaling.
                        sprite.setPosition(item.getDstPs()[16] * viewScaleX,
                                item.getDstPs()[17] * viewScaleY);
                        sprite.setRotation(item.getRotation(), 0, 0, 0, 0);
                    }
                } else if (item instanceof WatermarkItem) {

                    // This variant gets a fresh texture first, so the getSprite() call below
                    // returns the newly created sprite.
                    if (item instanceof WaterMarkSocialItem) {
                        swapItemTexture(item, itemSprite);
                    }
                    WatermarkItem watermarkItem = (WatermarkItem) item;

                    final Sprite2d sprite = itemSprite.getSprite();
                    final Bitmap bitmap = watermarkItem.getBitmap();

                    if (bitmap != null && !bitmap.isRecycled()) {
                        sprite.setDrawable(rectangle);
                        sprite.setScale(bitmap.getWidth() * item.getScale() * viewScaleX,
                                bitmap.getHeight() * item.getScale() * viewScaleY);
                        sprite.setPosition(item.getDstPs()[16] * viewScaleX,
                                item.getDstPs()[17] * viewScaleY);
                        sprite.setRotation(item.getRotation(), 0, 0, 0, 0);
                    }
                }
            }
        }
        seekTo(currentTime);
        dirty = true;
    }

    /**
     * Uploads the new texture before releasing the old one. The old id is deleted only if this
     * item was its last user, and the new id always starts with a count of 1 and a set holding
     * just this item.
     */
    private void swapItemTexture(BaseItem item, ItemSprite itemSprite) {
        int newTextureId = loadItemTexture(item);

        int oldTextureId = itemSprite.getTextureId();

        Integer textureCount = textureRefCounts.get(oldTextureId);
        if (textureCount != null) {
            if (textureCount <= 1) {
                GLES20.glDeleteTextures(1, new int[]{oldTextureId}, 0);
                textureRefCounts.remove(oldTextureId);
            } else {
                textureRefCounts.put(oldTextureId, textureCount - 1);
            }
        }
        textureRefCounts.put(newTextureId, 1);

        Set<BaseItem> textureList = itemsByTexture.get(oldTextureId);
        if (textureList != null) {
            textureList.remove(item);
            if (textureList.size() == 0) {
                itemsByTexture.remove(oldTextureId);
            }
        }

        Set<BaseItem> newTextureList = new HashSet<>();
        newTextureList.add(item);
        itemsByTexture.put(newTextureId, newTextureList);

        itemSprite.setTextureId(newTextureId);
        // The old sprite kept the old texture id, so a new sprite is built bound to the new
        // texture.
        itemSprite.setSprite(createSprite(item, newTextureId));
    }

    public void removeItem(BaseItem item) {
        if(item != null) {
            ItemSprite itemSprite = spritesByItem.get(item);
            if (itemSprite != null) {
                // Must run before the sprite is removed from spritesByItem, since
                // removeFromTimeline finds the event times through that map.
                removeFromTimeline(item);
                itemSprite = spritesByItem.remove(item);
                int refCount = textureRefCounts.get(itemSprite.getTextureId());
                // The GL texture is deleted only when this is its last user; otherwise the shared
                // count is decremented.
                if (refCount <= 1) {
                    GLES20.glDeleteTextures(1, new int[]{itemSprite.getTextureId()}, 0);

                    textureRefCounts.remove(itemSprite.getTextureId());
                } else {
                    textureRefCounts.put(itemSprite.getTextureId(), refCount - 1);
                }

                Set<BaseItem> textureList = itemsByTexture.get(itemSprite.getTextureId());
                if (textureList != null) {
                    textureList.remove(item);
                    if (textureList.size() == 0) {
                        itemsByTexture.remove(itemSprite.getTextureId());
                    }
                }
                // The sprite is already gone, so the removal step inside finds nothing; this call
                // is here to rebuild sortedTimes and reposition the iterator.
                updateTimelineEntry(null, null, item);
            }
            seekTo(currentTime);
            dirty = true;
        }
    }

    /**
     * Returns -1 for null or any other item type. The -1 second argument asks for a new texture,
     * and only text bitmaps are passed with the final flag set to true.
     */
    private int loadItemTexture(BaseItem item) {
        int textureId = -1;
        if (item == null) return textureId;

        if (item instanceof TextItem) {
            textureId = OpenGlUtils.loadTexture(((TextItem) item).getTextBitmap(), -1, true);
        } else if (item instanceof StickerItem) {
            textureId = OpenGlUtils.loadTexture(((StickerItem) item).bitmap, -1, false);
        } else if (item instanceof WatermarkItem) {
            textureId = OpenGlUtils.loadTexture(((WatermarkItem) item).getBitmap(), -1, false);
        }
        return textureId;
    }

    private int findSharedTexture(BaseItem item) {
        if (item != null && spritesByItem != null) {
            boolean isSticker = item instanceof StickerItem;
            if (isSticker) {
                for (BaseItem otherItem : spritesByItem.keySet()) {

                    if (isSticker && otherItem instanceof StickerItem
                            && ((StickerItem) item).isSameSticker((StickerItem) otherItem)) {
                        return spritesByItem.get(otherItem).getTextureId();
                    } else if (item instanceof WatermarkItem && otherItem instanceof WatermarkItem
                            && ((WatermarkItem) item).isSameWatermark((WatermarkItem) otherItem)) {
                        return spritesByItem.get(otherItem).getTextureId();
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns null for unknown types or a missing texture. Text is sized by getDisplaySize;
     * stickers and watermarks by bitmap size times item scale, all multiplied by the view scale. A
     * null bitmap leaves the sprite with default geometry.
     */
    private Sprite2d createSprite(BaseItem item, int textureId) {
        if (item == null || textureId == -1) return null;
        Sprite2d sprite = new Sprite2d(rectangle);
        sprite.setTexture(textureId);
        if (item instanceof TextItem) {
            TextItem textItem = (TextItem) item;
            float[] size = textItem.getDisplaySize();
            sprite.setScale(size[0] * viewScaleX, size[1] * viewScaleY);
            sprite.setPosition(textItem.getDstPs()[16] * viewScaleX,
                    textItem.getDstPs()[17] * viewScaleY);
            sprite.setRotation(item.getRotation(), 0, 0, 0, 0);
        } else if (item instanceof StickerItem) {
            final Bitmap bitmap = ((StickerItem) item).bitmap;
            if (bitmap != null) {
                sprite.setScale(bitmap.getWidth() * item.getScale() * viewScaleX,
                        bitmap.getHeight() * item.getScale() * viewScaleY);
                sprite.setPosition(item.getDstPs()[16] * viewScaleX,
                        item.getDstPs()[17] * viewScaleY);
                sprite.setRotation(item.getRotation(), 0, 0, 0, 0);
            }
        } else if (item instanceof WatermarkItem) {
            final Bitmap bitmap = ((WatermarkItem) item).getBitmap();
            if (bitmap != null) {

                sprite.setScale(bitmap.getWidth() * item.getScale() * viewScaleX,
                        bitmap.getHeight() * item.getScale() * viewScaleY);
                sprite.setPosition(item.getDstPs()[16] * viewScaleX,
                        item.getDstPs()[17] * viewScaleY);
                sprite.setRotation(item.getRotation(), 0, 0, 0, 0);
            }
        } else {
            return null;
        }
        return sprite;
    }

    private void registerTexture(BaseItem item, int textureId) {
        if (item == null) return;

        // A failed upload (-1) is never recorded as a shared texture.
        if (textureId == -1) {
            itemsByTexture.remove(textureId);
        } else {
            Set<BaseItem> textures = itemsByTexture.get(textureId);
            if (textures == null) {
                textures = new HashSet<>();
                textures.add(item);
                itemsByTexture.put(textureId, textures);
            } else {
                textures.add(item);
            }
        }
    }

    /**
     * Removes oldItem's events, then stores and schedules newItem, in that order. Either item may
     * be null but not both. Every call rebuilds sortedTimes and moves a fresh iterator to
     * nextEventTime.
     */
    private void updateTimelineEntry(BaseItem newItem, ItemSprite itemSprite, BaseItem oldItem) {
        if (newItem == null && oldItem == null) return;

        if (oldItem != null) {
            removeFromTimeline(oldItem);
        }

        if (newItem != null && itemSprite != null) {
            spritesByItem.put(newItem, itemSprite);
            addToTimeline(newItem);
        }
        sortedTimes.clear();
        sortedTimes.addAll(eventsByTime.keySet());
        timeIterator = sortedTimes.listIterator();
        resetIterator(nextEventTime);
    }

    /**
     * Drops the item from the sets at its start and end times and removes any set left empty, so
     * sortedTimes never lists a time with no items.
     */
    private void removeFromTimeline(BaseItem item) {
        if (item == null) return;
        ItemSprite itemSprite = spritesByItem.get(item);
        if (itemSprite != null) {
            // Remove from start event
            Set<BaseItem> itemsAtEvent = eventsByTime.get(itemSprite.getStartTime());
            if (itemsAtEvent != null) {
                itemsAtEvent.remove(item);
                if (itemsAtEvent.size() == 0) eventsByTime.remove(itemSprite.getStartTime());
            }
            // Remove from end event
            itemsAtEvent = eventsByTime.get(itemSprite.getEndTime());
            if (itemsAtEvent != null) {
                itemsAtEvent.remove(item);
                if (itemsAtEvent.size() == 0) eventsByTime.remove(itemSprite.getEndTime());
            }
        }
    }

    /**
     * Registers the item under both its start and end times; updateVisible later decides from the
     * time whether that event shows or hides it.
     */
    private void addToTimeline(BaseItem item) {
        if (item == null) return;
        ItemSprite sprite = spritesByItem.get(item);
        if (sprite != null) {
            Set<BaseItem> events = eventsByTime.get(sprite.getStartTime());
            if (events != null) {
                if (!events.contains(item)) events.add(item);
            } else {
                events = new HashSet<>();
                events.add(item);
                eventsByTime.put(sprite.getStartTime(), events);
            }

            events = eventsByTime.get(sprite.getEndTime());
            if (events != null) {
                if (!events.contains(item)) events.add(item);
            } else {
                events = new HashSet<>();
                events.add(item);
                eventsByTime.put(sprite.getEndTime(), events);
            }
        }
    }

    /**
     * Applies every event due by frameTimeInMs, repaints the offscreen texture only if visibility
     * changed or dirty was set, then always draws that texture onto outputFrameBufferId.
     */
    public void drawAt(int outputFrameBufferId, FloatBuffer floatBuffer,
                       long frameTimeInMs) {
        boolean updateParams = dirty;
        dirty = false;
        currentTime = frameTimeInMs;
        // Example: A spans 1000 to 3000 and nextEventTime is 2000 with B starting there. A frame
        // at 2500 applies the 2000 event and adds B, then stops once nextEventTime reaches 3000. A
        // repeated event time only reapplies the same add or remove.
        while (frameTimeInMs >= nextEventTime) {
            Set<BaseItem> visibleItems = eventsByTime.get(nextEventTime);
            // Long.MAX_VALUE marks the end of the timeline and ends the loop for every later
            // frame.
            nextEventTime = timeIterator != null && timeIterator.hasNext()
                    ? timeIterator.next() : Long.MAX_VALUE;

            if (visibleItems != null && visibleItems.size() > 0) {
                updateVisible(visibleItems, frameTimeInMs);
                updateParams = true;
            }
        }

        if (updateParams) {
            drawVisibleSprites();
        }

        if (fullFrameRect != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFrameBufferId);
            // Copies the cached overlay, which may be from an earlier frame, with the identity
            // matrix.
            fullFrameRect.drawFrame(frameTextureId, GlUtil.IDENTITY_MATRIX);
        }
    }

    /**
     * Hides an item once timeInMs reaches its end and shows it while start <= timeInMs < end.
     * Example: range 1000 to 3000 is shown at 1000 and 2999 and hidden at 3000.
     */
    private void updateVisible(Set<BaseItem> visibleItems, long timeInMs) {
        for (BaseItem item : visibleItems) {
            if (item != null) {
                ItemSprite itemSprite = spritesByItem.get(item);
                if (itemSprite != null) {
                    if (itemSprite.getEndTime() <= timeInMs && this.visibleItems.contains(item)) {
                        this.visibleItems.remove(item);
                    } else if (itemSprite.getStartTime() <= timeInMs &&
                            itemSprite.getEndTime() > timeInMs) {
                        this.visibleItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * Clears the offscreen framebuffer and draws visible sprites from the last list entry to the
     * first, so the first item in itemList ends on top. Holding itemList's monitor stops other
     * code that locks it from changing the list during the walk.
     */
    private void drawVisibleSprites() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        prepareFrame();

        if (itemList != null) {
            synchronized (itemList) {
                final List<BaseItem> items = itemList.getItems();
                for (int i = items.size() - 1; i >= 0; i--) {
                    BaseItem item = items.get(i);
                    if (item != null && visibleItems.contains(item)) {
                        ItemSprite itemSprite = spritesByItem.get(item);
                        if (itemSprite != null) {
                            Sprite2d sprite2d = itemSprite.getSprite();
                            if (sprite2d != null) {
                                sprite2d.draw(program, projectionMatrix, false);
                            }
                        }
                    }
                }
            }
        }
    }

    private void prepareFrame() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blends with source factor ONE, which expects colors premultiplied by alpha, onto a
        // transparent clear so uncovered pixels stay see-through.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT
                | GLES20.GL_STENCIL_BUFFER_BIT);
    }

    /**
     * Moving back, or staying at or before nextEventTime, clears visibility and replays events
     * from time 0. Moving forward continues from the current iterator. Events are applied at their
     * own times, so each boundary keeps its own show or hide result.
     */
    public void seekTo(long timeInMs) {
        boolean updateParams = currentTime != timeInMs;
        currentTime = timeInMs;
        long eventTime = nextEventTime;
        ListIterator<Long> iter;
        if (timeInMs <= eventTime) {
            this.visibleItems.clear();
            nextEventTime = 0;
            iter = sortedTimes.listIterator();
            eventTime = 0;
        } else {
            iter = timeIterator;
        }

        // Stops at the first event time after timeInMs, or Long.MAX_VALUE when none is left.
        while (timeInMs >= eventTime) {
            Set<BaseItem> visibleItems = eventsByTime.get(eventTime);
            long followingTime = Long.MAX_VALUE;
            if (iter != null && iter.hasNext()) {
                followingTime = iter.next();
            }

            if (visibleItems != null && visibleItems.size() > 0) {
                updateVisible(visibleItems, eventTime);
            }
            eventTime = followingTime;
        }

        // previous() returns the time that stopped the loop and moves the cursor before it, so
        // that time becomes nextEventTime for drawAt.
        if (iter != null && iter.hasPrevious()) {
            long previousTime = iter.previous();
            nextEventTime = eventTime != Long.MAX_VALUE ? previousTime : Long.MAX_VALUE;
        }
        timeIterator = iter;

        // Repaints only when the time actually changed; callers that changed items also set dirty
        // for the next drawAt.
        if (updateParams) {
            drawVisibleSprites();
        }
    }

    // Moves a fresh iterator past all event times before timeInMs.
    private void resetIterator(long timeInMs) {
        ListIterator<Long> iter = sortedTimes.listIterator();
        long eventTime = 0;

        // Stops at the first event time at or after timeInMs; when timeInMs is 0 the loop does not
        // run and nextEventTime stays as it was.
        while (timeInMs > eventTime) {
            if (iter.hasNext()) {
                eventTime = iter.next();
            } else {
                eventTime = Long.MAX_VALUE;
            }
        }

        if (iter.hasPrevious()) {
            long previousTime = iter.previous();
            // If every event lies before timeInMs, nextEventTime becomes Long.MAX_VALUE and drawAt
            // applies nothing more.
            nextEventTime = eventTime != Long.MAX_VALUE ? previousTime : Long.MAX_VALUE;
        }
        timeIterator = iter;
    }

    /**
     * Per-item render state: the GL texture id, the sprite bound to it and the half-open
     * [startTime, endTime) range in ms. The range is fixed for the object's lifetime, so
     * updateItemTimeRange replaces the object instead of changing it.
     */
    static class ItemSprite {
        private int textureId;
        private Sprite2d sprite;
        private long startTime;
        private long endTime;
        private boolean active = false;

        public ItemSprite(int textureId, long startTime, long endTime) {
            this.textureId = textureId;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public ItemSprite(int textureId, Sprite2d sprite,
                          long startTime, long endTime) {
            this(textureId, startTime, endTime);
            setSprite(sprite);
        }

        public int getTextureId() {
            return textureId;
        }

        /**
         * Changing the id does not rebind the sprite; swapItemTexture follows this with setSprite
         * for a sprite built on the new id.
         */
        public void setTextureId(int textureId) {
            this.textureId = textureId;
        }

        public Sprite2d getSprite() {
            return sprite;
        }

        public void setSprite(Sprite2d sprite) {
            this.sprite = sprite;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }

}
