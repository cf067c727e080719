/*
 * Holds the editor's layered items (pictures, text, stickers, watermarks and custom grid cells),
 * draws them with their selection buttons, and turns touches into selecting, dragging, rotating,
 * scaling, text wrapping, flipping, copying, deleting and unlocking. mvitems is the z-order list
 * and is drawn from its last entry to its first, so index 0 ends up on top; each added item also
 * goes into one per-type list, and both must be kept in step on every add or delete.
 * mSelectedIndex points into mvitems. The button hit rectangles are written while the selected
 * item is drawn and read on the next ACTION_DOWN, so a draw has to happen before taps on buttons
 * can work. Grid edge handles (SnapHandle) are placed by drawResizePoint, dragged through
 * onTouchEvent and pulsed by BreathTask. Changes are reported to an ItemListener with numeric
 * change ids.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.MultiTouchTracker;
import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.infoc.gridplus.GridElementEvent;
import com.bravonex.app.infoc.gridplus.grid_edit_android;
import com.bravonex.app.release.callback.EditableTextItem;
import com.bravonex.app.release.grid.JingGridDrawer;
import com.bravonex.app.release.repo.LayoutCountHolder;
import com.bravonex.app.release.text.ImageTextItem;
import com.bravonex.app.videoedit.ItemListener;
import com.bravonex.app.videoedit.VideoEditActivity;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.app.watermark.model.WaterMarkOriginalItem;
import com.bravonex.app.watermark.model.WaterMarkSocialItem;
import com.bravonex.app.watermark.repo.WatermarkRepository;
import com.bravonex.baselib.Limits;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.CrashlyticsUtils;
import com.bravonex.imagelib.ImageLibConfig;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoView extends View implements ItemHost, GridRenderTask.ItemLayer {
    private final int INT_15 = 15;
    private final int INT_32 = 32;
    private AppCompatActivity mActivity;
    private ItemPickListener mPhotoLoaderOperator;
    /**
     * Index into mvitems, or -1 for none. getSelectedItem still returns null unless the item at
     * this index also reports isSelected, so the index and the item flag must agree.
     */
    protected int mSelectedIndex = -1;
    /**
     * Filled from the SelectionCallback's one-element out array after a tap, and reset to -1 when
     * a down hits no item.
     */
    private int freePicSelectedId = -1;//自由模式里选中的pic的id
    private ItemListener mPhotoViewChangeNotifier;
    private SelectionCallback mItemOnBoundNotifier;
    /**
     * Set to MODE_DRAG when a down lands on an item; onePointAction translates the item only in
     * this mode.
     */
    private int mMode;
    private Vibrator mVibrator;
    /**
     * Master z-order list. onDraw walks it backwards, so the entry at index 0 is painted last and
     * sits on top. A null entry is reported once through reportErrorAsync and then skipped when
     * drawing.
     */
    private List<BaseItem> mvitems = new ArrayList<BaseItem>();
    private List<BaseItem> mPicItems = new ArrayList<BaseItem>();
    private List<BaseItem> customGridItems = new ArrayList<BaseItem>();
    private List<BaseItem> mTextItems = new ArrayList<BaseItem>();
    private List<BaseItem> mDecoItems = new ArrayList<BaseItem>();
    private List<BaseItem> mWatermarkItems = new ArrayList<BaseItem>();
    /**
     * Distance from the previous move event, used as the denominator of the incremental scale
     * ratio. A press on the rotate button sets it to 0, so the first move only records the radius
     * and does not scale.
     */
    private float mStartDistance = 1.0f;
    private final int MODE_DRAG = 2;
    private long lastTime = 0;
    private float preDegree = 0;
    /**
     * Finger angle from the previous move; the difference lastDegree - preDegree is the rotation
     * applied for one event.
     */
    private float lastDegree = 0;
    /**
     * Snap window in degrees: a rotation within 3 degrees of a multiple of 90 is pulled onto it.
     */
    private static final float OFFSET_ANGLE = 3.0f;
    /**
     * True from the first unlocked move until the finger lifts. While it is true the buttons are
     * hidden, the snap crosshair and centre guides are shown, and isInternalMoving reports it.
     */
    private boolean mIsMoving = false;

    /**
     * Set only when the rotate button is pressed. While non-null, a single-finger move rotates and
     * scales around the item centre instead of dragging.
     */
    private Point mDownPoint = null;

    /**
     * Button hit rectangles for the selected item, filled in drawItem and tested on ACTION_DOWN.
     * They keep their last drawn position until a later draw overwrites them.
     */
    private RectF mTextLtrec = new RectF();
    private RectF mTextLrec = new RectF();
    private RectF mTextLbrec = new RectF();
    private RectF mTextRtrec = new RectF();
    private RectF mTextRrec = new RectF();
    private RectF mTextRbrec = new RectF();
    private RectF mItemLorec = new RectF();
    private static final int INVALID_INDEX = -1;

    private EditorCallback mPhotoViewContainer;
    private Context mContext;
    private GridController gridView;
    private GridVideoView gridVideoView;
    /**
     * The edge-handle layout and grid view are cached by drawResizePoint(isFirst = true), so
     * ACTION_MOVE can recompute handle positions without being passed them again.
     */
    private RelativeLayout layout;
    /**
     * Margins and size of the grid view and of its parent, in pixels, read from the RelativeLayout
     * params on every drawResizePoint. Grid points are percentages of the parent size.
     */
    private int gridViewLeft;
    private int gridViewTop;
    private int parentLeft;
    private int parentTop;
    private int parentWidth;
    private int parentHeight;
    //	Resize point effects

    private Timer breathTimer;

    /**
     * While true, onTouchEvent hands every event to View and edits nothing. The delete path sets
     * it before asking the container, and the delete and unlock dialogs clear it from their
     * buttons and their cancel listener.
     */
    public boolean lock;
    /**
     * Down time of a tap on an item that was already selected, otherwise 0. With 0, up - down_time
     * exceeds 300 ms, so ACTION_UP falls through to the lastTime branch instead of the
     * already-selected branch.
     */
    private long down_time;
    /**
     * Stroke width and dash segment length, 2 px per dp with a floor of 2. For example, density
     * 0.75 gives 1.5, which is raised to 2.
     */
    private float path_width = 3.0f;
    private Paint dashPaint = new Paint();

    /**
     * Read once when the view is created. In this mode touches go straight to View and every item
     * is drawn with its selection cleared.
     */
    private boolean isPatternMode = AppConfig.mode == 14;
    /**
     * When true, detaching from the window recycles the item bitmaps, the button bitmaps and the
     * edge handles.
     */
    private boolean mClearOnDeatch = true;
    /**
     * In wipe-out mode stickers are not painted, the other items are drawn without buttons, and
     * only the edge handles are added.
     */
    private boolean mIsWipeOutEnabled = false;

    /**
     * Button icons, decoded lazily and scaled to DP32TOPX square by their getters. They are
     * recreated if found recycled, and recycled on detach.
     */
    private Bitmap textDelButton;
    private Bitmap textRotateButton;
    private Bitmap textFlipButton;
    private Bitmap itemLockButton;
    private Bitmap textEditButton;
    private Bitmap textCopyButton;
    private Bitmap textSlideButton;
    private Bitmap watermarkTextEditButton;
    private long lastUpTime = 0;

    /**
     * 32 dp in pixels. It is both the drawn size of each button and the size of its hit rectangle.
     */
    private int DP32TOPX = 0;

    /**
     * Marks that an edge handle moved during this gesture, so ACTION_UP sends the page report once
     * and clears the flag.
     */
    private boolean mHasMoveResizePoint = false;

    /**
     * Down point on the text slide button. While non-null, single-finger moves change the wrap
     * width by getDistance from this point.
     */
    private Point textWrapingPoint = null;

    /**
     * Set when the host is VideoEditActivity. Items then draw outlines only, and each edit
     * reapplies setDrawContent(false) to BorderOnlyItem instances.
     */
    private boolean mOnlyDrawBorderForItems = false;

    private boolean customGridLockMode;//自由编辑下 客片编辑不执行拖拽方法，让layout布局去布局拖拽
    /**
     * While lock mode is on, this item is skipped in the normal pass and drawn after the dark
     * shade, so it stays bright above the dimmed items.
     */
    private BaseItem customGridLockModeItem;//自由编辑下 保存要加锁的客片

    /**
     * One rectangle reused for both centre guides, to avoid allocating during drawing.
     */
    private RectF mAlignmentGuide = new RectF();
    /**
     * Pixel distance from the view centre lines within which the guides appear and drags snap.
     * Dragging away from a line uses twice this value.
     */
    private static final int DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX = 10;
    private Paint mAlignmentGuidePaint = new Paint();
    private static final boolean ALIGNMENT_GUIDE_MAGNET_VIBRATION_SWITCH = false;

    // iab: do not draw selection effect
    private boolean mDrawWithoutSelected = false;

    // draw jingGrid
    private boolean isShowJingGrid = false;
    /**
     * Applied at the start of every onDraw so bitmaps are painted with anti-aliasing, bitmap
     * filtering and dithering.
     */
    private DrawFilter mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint mJingPaint = new Paint();

    /**
     * The first two-finger move after a reset only records the start distance and angle, so
     * scaling and rotation begin from that pair of points without a jump.
     */
    private boolean isFirstZoom = true;
    /**
     * True during a two-finger gesture. onePointAction then does nothing, so a finger left behind
     * after a pinch does not drag.
     */
    private boolean isMoultiMove = false;

    /**
     * When true, the first two-finger move replays a single-pointer ACTION_DOWN to hit-test again
     * before pinching.
     */
    private boolean isFirstIn = true;
    /**
     * Item hit by the last down. ACTION_MOVE, ACTION_UP and the guide code fall back to it when
     * there is no selected item.
     */
    private BaseItem onTouchedItem = null;
    private static String STRING_COMMA = "";
    /**
     * Static, so the null-item report is sent at most once per process, however many views draw a
     * null entry.
     */
    private static boolean errorReported = false;

    /**
     * Set when a down lands on an item button. ACTION_UP then leaves the selection alone when no
     * item is found.
     */
    private boolean isToolBtn = false;

    /**
     * Set when a down lands outside the selected text item while the container reports loading. It
     * stops single-finger moves and keeps ACTION_UP from clearing the selection.
     */
    private boolean isMatchCurveTextTrialPremium = false;

    /**
     * Last pointer position at which the edge-handle limit was tested, so hitTest runs only after
     * moving more than 1% of the parent size.
     */
    private float previousX = 0;
    private float previousY = 0;
    /**
     * Set when the dragged edge handle hits its limit; the direction flags record which way.
     * Further motion the same way from the down point is ignored until the finger reverses.
     */
    private boolean reachLimit = false;
    private float actionDownX = 0;
    private float actionDownY = 0;
    private boolean reachUpLimit = false;
    private boolean reachDownLimit = false;
    private boolean reachLeftLimit = false;
    private boolean reachRightLimit = false;

    /**
     * Edge handles keyed 0 to 3 for the top, right, bottom and left edges of the grid cell,
     * created once in drawResizePoint.
     */
    private HashMap<Integer, SnapHandle> gridResizePointMap = new HashMap<>();
    private SnapHandle currentResizePoint;
    /**
     * Set by hideResizePoint(true) so a handle drag in progress stops answering moves.
     * drawResizePoint(isFirst = true) clears it.
     */
    private boolean stopDrawResizePoint = false;

    /**
     * Pulses an edge handle by stepping through scaleSteps back and forth. Starting at index 4 it
     * applies 1.1, 1.2 and 1.3; the index then reaches 7, is moved back to 5 and the direction
     * turns, so it continues 1.2, 1.1 … 0.7, then turns at -1 to index 1. The end values are not
     * repeated.
     */
    class BreathTask extends TimerTask {
        SnapHandle resizePoint;
        int scaleIndex = 4;
        boolean scalingUp = true;
        float[] scaleSteps = {0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f};

        @Override
        public void run() {
            if (resizePoint != null) {
                resizePoint.applyScale(scaleSteps[scaleIndex]);
            } else {
                cancel();
            }
            if (scalingUp) {
                scaleIndex++;
            } else {
                scaleIndex--;
            }
            if (scaleIndex == scaleSteps.length) {
                scaleIndex -= 2;
                scalingUp = false;
            } else if (scaleIndex < 0) {
                scaleIndex = 1;
                scalingUp = true;
            }
            // Runs on the Timer thread, so the redraw has to be posted rather than done with
            // invalidate.
            postInvalidate();
        }
    }

    public PhotoView(Context context) {
        super(context);
        // Handle button size in pixels, computed before init so every button getter can use it.
        DP32TOPX = DensityUtils.dpToPx(context, 32f);
        mContext = context;
        init();
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DP32TOPX = DensityUtils.dpToPx(context, 32f);
        mContext = context;
        init();
    }

    private boolean mInited = false;

    /**
     * Runs once; later calls return at once because of mInited. The host context supplies each
     * callback role through instanceof checks, so a context that does not implement a role leaves
     * that field null and the matching callbacks are skipped.
     */
    public void init() {
        if (mInited)
            return;
        if (mContext instanceof AppCompatActivity)
            mActivity = (AppCompatActivity) mContext;
        if (mContext instanceof EditorCallback)
            mPhotoViewContainer = (EditorCallback) mContext;
        if (mContext instanceof ItemListener)
            mPhotoViewChangeNotifier = (ItemListener) mContext;
        if (mContext instanceof SelectionCallback)
            mItemOnBoundNotifier = (SelectionCallback) mContext;
        if (mContext instanceof ItemPickListener)
            mPhotoLoaderOperator = (ItemPickListener) mContext;
        if (mContext instanceof VideoEditActivity)
            mOnlyDrawBorderForItems = true;

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(0xc0d7d7d7);
        // For example, density 3 gives a 6 px stroke and 6 px dash segments.
        path_width = mContext.getResources().getDisplayMetrics().density * 2;
        if (path_width < 2L)
            path_width = 2L;
        // This cast requires the context to be an AppCompatActivity; any other context throws
        // ClassCastException here, before mInited is set.
        AppCompatActivity activity = (AppCompatActivity) mContext;
        // Redraws whenever the layout count LiveData changes, for as long as the activity's
        // lifecycle lets the observer run.
        LayoutCountHolder.INSTANCE.getCountLiveData().observe(activity, count -> postInvalidate());
        mInited = true;
        dashPaint.setStrokeWidth(path_width);
        // Hands the per-type lists to ItemCache.
        ItemCache.getInstance().setItems(mPicItems, mTextItems, mDecoItems, mWatermarkItems, customGridItems);
        // Forces software rendering on KitKat and older.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Replaces the container taken from the context in init, so events from then on go to this
     * one.
     */
    public void setContainer(EditorCallback container) {
        mPhotoViewContainer = container;
    }

    public ItemListener getPhotoViewChangeNotifier() {
        return mPhotoViewChangeNotifier;
    }

    public boolean isBorderOnlyMode() {
        return mOnlyDrawBorderForItems;
    }

    /**
     * control whether the layout will be cleared when photoview is detached
     *
     * @param clearOnDestroy
     */
    public void setClearOnDeatch(boolean clearOnDestroy) {
        mClearOnDeatch = clearOnDestroy;
    }

    public void setWipeOutMode(boolean mode) {
        // Posted redraw, so this may be called from any thread.
        mIsWipeOutEnabled = mode;
        postInvalidate();
    }

    /**
     * Routes the item into exactly one per-type list, and the order of checks decides which.
     * ImageTextItem is tested before TextItem, and WatermarkItem or text-like items go to the
     * watermark list before the PicItem and TextItem checks. An item matching none of the types is
     * still appended to mvitems. Appending puts it last, which is the bottom of the z-order.
     */
    @Override
    public synchronized void addItem(BaseItem item) {
        // instanceof is false for null, so this check before the null test does not throw.
        if (mOnlyDrawBorderForItems && item instanceof BaseItem.BorderOnlyItem) {
            ((BaseItem.BorderOnlyItem) item).setDrawContent(false);
        }
        if (item == null) return;
        if (item instanceof StickerItem) {
            mDecoItems.add(item);
        } else if (item instanceof ImageTextItem) {
            mTextItems.add(item);
        } else if (item instanceof WatermarkItem) {
            mWatermarkItems.add(item);
        } else if (BaseItemUtils.isTextLikeItem(item)) {
            mWatermarkItems.add(item);
        } else if (item instanceof PicItem) {
            mPicItems.add(item);
        } else if (item instanceof TextItem) {
            mTextItems.add(item);
        } else if (item instanceof CustomGridItem) {
            customGridItems.add(item);
        }
        mvitems.add(item);
        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemAdded(item);
        }
        // Leaves only the item at mSelectedIndex selected, because a newly added item may arrive
        // already selected.
        adjustItemsOrder();
        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    /**
     * Deselects every entry except the one at mSelectedIndex. With no selection (-1) nothing is
     * touched, so several items may stay selected.
     */
    private synchronized void adjustItemsOrder() {
        //        if it has more than one items selected, cancel its status
        if (mSelectedIndex != INVALID_INDEX && mvitems != null) {
            for (int i = 0; i < mvitems.size(); i++) {
                if (i != mSelectedIndex && mvitems.get(i) != null)
                    mvitems.get(i).setSelected(false);
            }
        }
    }

    /**
     * Announces every current item to the listener again, so a listener rebuilt on resume catches
     * up.
     */
    @Override
    public void onResume() {
        if (mPhotoViewChangeNotifier != null && mvitems != null) {
            for (BaseItem item : mvitems) {
                mPhotoViewChangeNotifier.onItemAdded(item);
            }
        }
    }

    /**
     * Paints from the end of mvitems to index 0, so lower indices land on top. In custom grid lock
     * mode the locked item is skipped in the loop and painted after the shade.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.setDrawFilter(mDrawFilter);
        for (int i = mvitems.size() - 1; i >= 0; i--) {
            BaseItem item = mvitems.get(i);
            if (customGridLockMode && customGridLockModeItem == item) {
                continue;
            }
            drawItem(item, canvas, i);
        }
        // The lock mode's shade dims the other photos on screen only, never in the save.
        if (customGridLockMode && !mDrawWithoutSelected) {
            canvas.drawColor(0xCC000000);
        }
        if (customGridLockMode) {
            // The index argument matters only if drawing a text item runs out of memory.
            drawItem(customGridLockModeItem, canvas, 999);
        }
        // The save (GridRenderTask draws the layer without the selection) holds no edge handles, here nor after each item.
        if (!customGridLockMode && !mDrawWithoutSelected) {
            for (SnapHandle resizePoint : gridResizePointMap.values()) {
                if (resizePoint.enabled) {
                    resizePoint.draw(canvas);
                }
            }
        }

        // Guides are shown only during a drag, using the touched or selected item's centre.
        if (mIsMoving) {
            drawAlignmentGuide(canvas);
        }

        if (isShowJingGrid) {
            JingGridDrawer.drawGrid(canvas, mJingPaint, getWidth(), getHeight(), true);
        }
    }

    /**
     * Paints one item, then, if it is selected and not being moved, its buttons or its lock icon,
     * and records each button's hit rectangle for the next ACTION_DOWN. Text items catch
     * OutOfMemoryError while rendering. All other types dispatch by class, with outline drawing in
     * border-only mode.
     */
    private void drawItem(BaseItem item, Canvas canvas, int index) {
        if (item == null) {
            reportErrorAsync();
            return;
        }

        if (item instanceof TextItem) {
            boolean restore = false;
            TextItem curItem;
            curItem = (TextItem) item;
            try {
                // Selection is cleared only for this draw so the item does not paint its own
                // selection frame; it is restored just below.
                if (mDrawWithoutSelected && curItem.isSelected()) {
                    restore = true;
                    curItem.setSelected(false);
                }

                if (mOnlyDrawBorderForItems) {
                    curItem.drawWatermarkOutline(canvas);
                } else {
                    curItem.drawText(canvas);
                }

                curItem.outOfMemory = false;
                curItem.setShowMask(false);
                curItem.setNeedRedraw(false);

                if (restore) {
                    curItem.setSelected(true);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                curItem.outOfMemory = true;
                curItem.setShowMask(true);
                mSelectedIndex = index;
                mvitems.get(mSelectedIndex).setSelected(true);
                if (!(curItem.isReadOnly()) && mPhotoViewContainer != null) {
                    mPhotoViewContainer.removeFragment("PhotoView");
                }
            }

            // A text item whose layout is not ready has its text set again, so the next draw has
            // something to paint.
            if (!curItem.isTextReady()) {
                curItem.setText(curItem.getText());
            }
        } else {
            // Pattern mode clears selection on every draw, so no buttons are ever drawn there.
            if (isPatternMode)
                item.setSelected(false);
            boolean oldStatus = false;
            if (mDrawWithoutSelected && item.isSelected()) {
                oldStatus = true;
                item.setSelected(false);
            }

            if (!mIsWipeOutEnabled) {
                if (item instanceof StickerItem) {
                    if (mOnlyDrawBorderForItems) {
                        ((StickerItem) item).drawSelectable(canvas);
                    } else {
                        ((StickerItem) item).draw(canvas);
                    }
                } else if (item instanceof WatermarkItem) {
                    if (mOnlyDrawBorderForItems) {
                        ((WatermarkItem) item).drawWatermarkOutline(canvas);
                    } else {
                        ((WatermarkItem) item).draw(canvas);
                    }
                } else {
                    item.draw(canvas);
                }
            } else {
                if (!(item instanceof StickerItem)) {
                    item.draw(canvas);
                }
            }
            if (oldStatus) {
                item.setSelected(true);
            }
        }

        if (!mIsWipeOutEnabled) {
            if (!isPatternMode) {
                if (item.isSelected()) {
                    // Dashed crosshair shown while a snapped rotation is being dragged. Its length
                    // is the longer of the two distances between dstPs points (14,15)-(6,7) and
                    // (2,3)-(10,11), times 1.2, centred on (16,17); for example 100 and 80 give a
                    // crosshair 120 px long.
                    if (mIsMoving && !(item.isLocked()) && (item.isRotationSnapped()) && !mDrawWithoutSelected) {
                        int len = (int) getDistanceTwoPoints(item.getDstPs()[14], item.getDstPs()[15], item.getDstPs()[6], item.getDstPs()[7]);
                        int len2 = (int) getDistanceTwoPoints(item.getDstPs()[2], item.getDstPs()[3], item.getDstPs()[10], item.getDstPs()[11]);

                        if (len < len2) {
                            len = len2;
                        }

                        len = (int) (len * 1.2f);
                        drawDashPath(canvas, new PointF(item.getDstPs()[16], item.getDstPs()[17]), len, dashPaint);
                    }
                }

                // A text item with empty text gets no buttons.
                boolean isTextNil = false;
                if (item instanceof TextItem) {
                    isTextNil = TextUtils.isEmpty(((EditableTextItem) item).getText());
                }

                if (item.isSelected() && !mIsMoving && !(item.isLocked()) && !isTextNil && !mDrawWithoutSelected) {

                    // Read-only editable text gets no buttons, so none of its hit rectangles are
                    // refreshed in this draw.
                    if (!(item instanceof EditableTextItem) || !((EditableTextItem) item).isReadOnly()) {

                        float rotatePoints[];
                        float copyPoints[];

                        int bitmapSize = DP32TOPX;
                        boolean allowRotate;
                        boolean allowDel;

                        if (item.getDstPs() != null) {
                            // Bounds are refreshed first so the generated corner points follow the
                            // current transform.
                            item.updateBounds();

                            float leftTopPoints[] = item.generateLeftTopPoint(DP32TOPX, DP32TOPX);
                            float rightTopPoints[] = item.generateRightTopPoint(DP32TOPX, DP32TOPX);
                            item.generateLeftBottomPoint(DP32TOPX, DP32TOPX);
                            rotatePoints = item.generateRightBottomPoint(DP32TOPX, DP32TOPX);
                            copyPoints = item.generateLeftBottomPoint(DP32TOPX, DP32TOPX);

                            // Draw the mask bitmap of text items
                            if (item instanceof TextItem) {
                                TextItem ti = (TextItem) item;
                                if (!ti.outOfMemory) {
                                    if (ti.maskBitmap != null && !ti.maskBitmap.isRecycled())
                                        canvas.drawBitmap(ti.maskBitmap, item.getMatrix(), null);
                                    else {
                                        ti.createMaskBitmap();
                                        if (ti.maskBitmap != null && !ti.maskBitmap.isRecycled()) {
                                            canvas.drawBitmap(ti.maskBitmap, item.getMatrix(), null);
                                        }
                                    }
                                }
                            }

                            allowRotate = true;

                            // In lock mode a custom grid cell shows no rotate button and, through
                            // allowRotate, no delete button.
                            if (item instanceof CustomGridItem) {
                                if (customGridLockMode) {
                                    allowRotate = false;
                                }
                            }
                            //是否画删除键
                            allowDel = false;
                            // The delete button is drawn and armed when rotation is allowed and
                            // any of these holds: not in video grid mode, more than one custom
                            // grid item, or the item is not a custom grid item. In video grid mode
                            // the last remaining custom grid cell therefore cannot be deleted.
                            if (allowRotate && (!(AppConfig.mode == EditorActivity.MODE_VIDEO_GRID)
                                    || (getCustomGridItems() != null && getCustomGridItems().size() > 1) || !(item instanceof CustomGridItem))) {

                                canvas.drawBitmap(getTextDelButton(),
                                        leftTopPoints[0], leftTopPoints[1], null);
                                allowDel = true;
                            }
                            if (item instanceof StickerItem)//画翻转按键
                                canvas.drawBitmap(getTextFlipButton(), rightTopPoints[0], rightTopPoints[1], null);

                            // The edit button at the top right is shown for text whose edit button
                            // is not hidden, and always for name and social watermarks.
                            boolean bottomLeft = false;
                            if (item instanceof TextItem) {
                                bottomLeft = !((TextItem) item).isEditButtonHidden();
                            }

                            if ((item instanceof WaterMarkNameItem) ||
                                    (item instanceof WaterMarkSocialItem)) {
                                bottomLeft = true;
                            }

                            // Draw the slide icon for text item
                            if (item instanceof TextItem) {
                                TextItem ti = (TextItem) item;
                                if (!ti.isEditButtonHidden() && !(item instanceof WatermarkItem) && !BaseItemUtils.isTextLikeItem(item)) {
                                    float mapCVs[] = new float[2];
                                    float itemCVs[] = new float[2];

                                    mapCVs[0] = getTextSlideButton().getWidth() / 2.0f;
                                    mapCVs[1] = getTextSlideButton().getHeight() / 2.0f;
                                    ti.rotateMatrix.mapPoints(mapCVs);

                                    itemCVs[0] = item.getDstPs()[6] - mapCVs[0];
                                    itemCVs[1] = item.getDstPs()[7] - mapCVs[1];

                                    canvas.save();
                                    canvas.translate(itemCVs[0], itemCVs[1]);
                                    canvas.rotate(ti.getRotation());
                                    canvas.drawBitmap(getTextSlideButton(), 0, 0, null);
                                    canvas.restore();

                                    mTextRrec.set(itemCVs[0] + mapCVs[0] - bitmapSize / 2.0f,
                                            itemCVs[1] + mapCVs[1] - bitmapSize / 2.0f,
                                            itemCVs[0] + bitmapSize,
                                            itemCVs[1] + bitmapSize);
                                }

                                // Text items always get a top-right rectangle here, and the copy
                                // button sits at the bottom left.
                                mTextRtrec.set(rightTopPoints[0], rightTopPoints[1], rightTopPoints[0] + bitmapSize, rightTopPoints[1] + bitmapSize);
                                canvas.drawBitmap(getTextCopyButton(), copyPoints[0], copyPoints[1], null);
                                mTextLbrec.set(copyPoints[0], copyPoints[1], copyPoints[0] + bitmapSize, copyPoints[1] + bitmapSize);
                            } else if (item instanceof WatermarkItem ||
                                    BaseItemUtils.isTextLikeItem(item)) {
                                canvas.drawBitmap(getTextCopyButton(), copyPoints[0], copyPoints[1], null);
                                mTextLbrec.set(copyPoints[0], copyPoints[1], copyPoints[0] + bitmapSize, copyPoints[1] + bitmapSize);
                            }
                            if (bottomLeft) {
                                canvas.drawBitmap(getTextEditButton(), rightTopPoints[0], rightTopPoints[1], null);
                                mTextRtrec.set(rightTopPoints[0], rightTopPoints[1], rightTopPoints[0] + bitmapSize, rightTopPoints[1] + bitmapSize);
                            }
                            if (allowRotate) {
                                canvas.drawBitmap(getTextRotateButton(), rotatePoints[0], rotatePoints[1], null);
                            }
                            if (allowDel) {
                                mTextLtrec.set(leftTopPoints[0], leftTopPoints[1], leftTopPoints[0] + bitmapSize, leftTopPoints[1] + bitmapSize);
                            } else {
                                mTextLtrec = new RectF();
                            }
                            if (item instanceof StickerItem) {
                                mTextRtrec.set(rightTopPoints[0], rightTopPoints[1], rightTopPoints[0] + bitmapSize, rightTopPoints[1] + bitmapSize);
                            }
                            // The rotate rectangle is written even when its icon was not drawn.
                            mTextRbrec.set(rotatePoints[0], rotatePoints[1], rotatePoints[0] + bitmapSize, rotatePoints[1] + bitmapSize);
                        }
                    }
                } else {
                    // A locked item that is selected, editable and not moving shows only the lock
                    // button.
                    if (item.isSelected() && !mIsMoving && (item.isLocked()) && (item.isEditable()) && !mDrawWithoutSelected) {
                        if (item.getDstPs() != null) {
                            // The lock icon is centred on dstPs (4,5) by default; items whose
                            // layerIndex, slot index or mask index is -1 centre it on (0,0)
                            // instead.
                            float itemLockPoints[] = generateLockButtonPoint(item, item.getDstPs()[4], item.getDstPs()[5]);

                            if ((item instanceof StickerItem) && ((StickerItem) item).layerIndex == -1) {
                                itemLockPoints = generateLockButtonPoint(item, item.getDstPs()[0], item.getDstPs()[1]);
                            } else if ((item instanceof WatermarkItem) && ((WatermarkItem) item).getSlotIndex() == -1) {
                                itemLockPoints = generateLockButtonPoint(item, item.getDstPs()[0], item.getDstPs()[1]);
                            } else if ((item instanceof PicItem) && ((PicItem) item).slotIndex == -1) {
                                itemLockPoints = generateLockButtonPoint(item, item.getDstPs()[0], item.getDstPs()[1]);
                            } else if ((item instanceof CustomGridItem) && ((CustomGridItem) item).getMaskIndex() == -1) {
                                itemLockPoints = generateLockButtonPoint(item, item.getDstPs()[0], item.getDstPs()[1]);
                            }

                            // Draw the mask bitmap of text items
                            if (item instanceof TextItem) {
                                TextItem ti = (TextItem) item;
                                if (!ti.outOfMemory) {
                                    if (ti.maskBitmap != null && !ti.maskBitmap.isRecycled()) {
                                        canvas.drawBitmap(ti.maskBitmap, item.getMatrix(), null);
                                    } else {
                                        ti.createMaskBitmap();
                                        canvas.drawBitmap(ti.maskBitmap, item.getMatrix(), null);
                                    }
                                }
                            }

                            canvas.drawBitmap(getItemLockButton(), itemLockPoints[0], itemLockPoints[1], null);
                            // Stored so a tap on the lock icon can open the unlock dialog.
                            mItemLorec.set(itemLockPoints[0], itemLockPoints[1], itemLockPoints[0] + DP32TOPX, itemLockPoints[1] + DP32TOPX);
                        }
                    }
                }
            }
        }

        for (SnapHandle resizePoint : gridResizePointMap.values()) {
            if (resizePoint.enabled && !mDrawWithoutSelected) {
                resizePoint.draw(canvas);
            }
        }
    }

    /**
     * Builds a description of every entry in mvitems, with null entries written as "NULL,", on an
     * io thread, and logs it as a Throwable. The static flag stops further reports.
     */
    private void reportErrorAsync() {
        if (errorReported) return;
        errorReported = true;
        Completable.create(emitter -> {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < mvitems.size(); i++) {
                BaseItem item = mvitems.get(i);
                if (item instanceof StickerItem) {
                    buffer.append("StickerItem-");
                    buffer.append(((StickerItem) item).stickerId);
                    buffer.append(STRING_COMMA);
                } else if (item instanceof PicItem) {
                    buffer.append("");
                    buffer.append(((PicItem) item).getDebugInfo());
                    buffer.append(STRING_COMMA);
                } else if (item instanceof CustomGridItem) {
                    buffer.append("CustomGridItem-");
                    buffer.append(((CustomGridItem) item).getDebugInfo());
                    buffer.append(STRING_COMMA);
                } else if (item instanceof TextItem) {
                    buffer.append("TextItem-");
                    buffer.append(((TextItem) item).getText());
                    buffer.append(STRING_COMMA);
                } else if (item instanceof WatermarkItem) {
                    buffer.append("WatermarkItem-");
                    buffer.append(((WatermarkItem) item).getDebugInfo());
                    buffer.append(STRING_COMMA);
                } else if (item instanceof BaseItem) {
                    buffer.append("BaseItem,");
                } else if (item == null) {
                    buffer.append("NULL,");
                } else {
                    buffer.append("UnknownItem,");
                }
            }
            CrashlyticsUtils.logException(new Throwable("mvitems contains null item, list = " + buffer));
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * 画虚线
     */
    private void drawDashPath(Canvas canvas, PointF point, int w, Paint linePaint) {
        // Draws a dashed cross of length w centred on point, painting only the even segments. For
        // example w = 120 and path_width = 3 give 40 segments and 20 dashes per axis, starting 60
        // px left of and above the centre.
        int i = (int) (w / path_width);
        float x = point.x - (w / 2);
        for (int j = 0; j < i; j++) {
            if (j % 2 == 0) {
                canvas.drawLine(x + j * path_width, point.y, x + (j + 1) * path_width, point.y, linePaint);
            }
        }
        float y = point.y - (w / 2);
        for (int j = 0; j < i; j++) {
            if (j % 2 == 0) {
                canvas.drawLine(point.x, y + j * path_width, point.x, y + (j + 1) * path_width, linePaint);
            }
        }
    }

    @Override
    public PhotoView getPhotoView() {
        return this;
    }

    /**
     * Draws a horizontal line through the view's middle when the item centre is within 10 px of
     * half the height, and a vertical line when it is within 10 px of half the width. The line
     * thickness is the cloudlib_dp1 dimension. The touched item is preferred over the selected
     * one.
     */
    private void drawAlignmentGuide(Canvas canvas) {
        BaseItem draggingOrSelectedItem = onTouchedItem;

        if (draggingOrSelectedItem == null) {
            draggingOrSelectedItem = getSelectedItem();
        }

        if (draggingOrSelectedItem != null) {
            float[] centerViewPos = draggingOrSelectedItem.getCenter();

            if (Math.abs(centerViewPos[1] - getHeight() / 2) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX) {
                mAlignmentGuidePaint.setColor(getResources().getColor(R.color.pg_aqua_300));
                mAlignmentGuide.left = 0;
                mAlignmentGuide.top = getHeight() / 2 - getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
                mAlignmentGuide.right = getWidth();
                mAlignmentGuide.bottom = getHeight() / 2 + getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
                canvas.drawRect(mAlignmentGuide, mAlignmentGuidePaint);
            }
            if (Math.abs(centerViewPos[0] - getWidth() / 2) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX) {
                mAlignmentGuidePaint.setColor(getResources().getColor(R.color.pg_aqua_300));
                mAlignmentGuide.left = getWidth() / 2 - getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
                mAlignmentGuide.top = 0;
                mAlignmentGuide.right = getWidth() / 2 + getResources().getDimension(R.dimen.cloudlib_dp1) / 2;
                mAlignmentGuide.bottom = getHeight();
                canvas.drawRect(mAlignmentGuide, mAlignmentGuidePaint);
            }
        }
    }

    /**
     * Pulls a rotation within 3 degrees of a multiple of 90 onto that multiple. Java % keeps the
     * sign, so 88 gives +2 to reach 90, -88 gives -2 to reach -90, and 2.5 gives -2.5 to reach 0.
     * Text items are turned relatively with rotateBy; other items have their rotation set
     * directly.
     */
    private void autoFixRotate(BaseItem item) {
        if (item != null) {
            if (!(item instanceof TextItem)) {
                float noneTextItemRotation = item.getRotation() % 90f;
                if (Math.abs(noneTextItemRotation) < OFFSET_ANGLE) {
                    item.setRotation(item.getRotation() - noneTextItemRotation);
                } else if (Math.abs(noneTextItemRotation) > (90f - OFFSET_ANGLE)) {
                    if (noneTextItemRotation > 0f) {
                        item.setRotation(item.getRotation() + (90f - noneTextItemRotation));
                    } else {
                        item.setRotation(item.getRotation() - (noneTextItemRotation + 90f));
                    }
                }
            } else {
                float textItemRotation = item.getRotation() % 90f;
                if (Math.abs(textItemRotation) < OFFSET_ANGLE) {
                    item.rotateBy(-textItemRotation);
                } else if (Math.abs(textItemRotation) > (90f - OFFSET_ANGLE)) {
                    if (textItemRotation > 0f) {
                        item.rotateBy(90f - textItemRotation);
                    } else {
                        item.rotateBy(-textItemRotation - 90f);
                    }
                }
            }
        }
    }

    /** True while an item is dragged, rotated or scaled on the canvas. */
    public boolean isInternalMoving() {
        return mIsMoving;
    }

    public boolean isCustomGridLockMode() {
        return customGridLockMode;
    }

    public void setCustomGridLockMode(boolean customGridLockMode) {
        setCustomGridLockMode(customGridLockMode, false);
    }

    /**
     * Turning lock mode off unlocks every custom grid item. Those that were locked are restored
     * from their snapshot only when clearMatting is true.
     */
    public void setCustomGridLockMode(boolean customGridLockMode, boolean clearMatting) {
        this.customGridLockMode = customGridLockMode;
        if (customGridLockMode == false) {
            for (BaseItem baseItem : customGridItems) {
                if (baseItem instanceof CustomGridItem) {
                    CustomGridItem customGridItem = (CustomGridItem) baseItem;
                    if (customGridItem.isGridLocked() && clearMatting) {
                        customGridItem.restoreSnapshot();
                    }
                    customGridItem.setGridLocked(false);
                }
            }
        }
    }

    /**
     * Hit-tests buttons and items on down, drags, rotates, scales, wraps or moves edge handles on
     * move, and resolves taps and double taps on up. Returning false from a down stops the rest of
     * that gesture from arriving. The method is synchronized, so drawing and list edits on other
     * synchronized members wait for it.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent e) {
        // While the container reports hasPermission for Limits.threshold, every touch is consumed
        // without effect.
        if (mPhotoViewContainer != null && mPhotoViewContainer.hasPermission(Limits.threshold)) {
            return true;
        }
        // && binds tighter than ||, so View handles the event when the view has neither items nor
        // handles, or when lock is set, or in pattern mode.
        if ((mvitems.size() == 0) && (gridResizePointMap.size() == 0) || lock || isPatternMode) {
            return super.onTouchEvent(e);
        }

        int action = e.getAction() & MotionEvent.ACTION_MASK;

        // In lock mode every event for a grid-locked selected item goes to that CustomGridItem
        // itself, and the editor controller redraws.
        if (mSelectedIndex != INVALID_INDEX) {
            BaseItem item = getSelectedItem();
            if (customGridLockMode && item != null && item.isGridLocked()) {
                if (item instanceof CustomGridItem) {
                    ((CustomGridItem) item).onTouchEvent(e);
                    if (mPhotoViewContainer != null && mPhotoViewContainer.getEditorController() != null)
                        mPhotoViewContainer.getEditorController().invalidate();
                }
                return true;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Flags for the new gesture are reset before any early return.
                isToolBtn = false;
                onTouchedItem = null;
                mHasMoveResizePoint = false;
                if (getSelectedItem() != null)
                    ItemEditLogger.INSTANCE.onEditStart(getSelectedItem());
                // A non-empty title from the container means an editing panel is open. Read-only
                // text then refuses the gesture; any other title except "StickerView" deselects
                // and consumes the down.
                if (mPhotoViewContainer != null) {
                    String fragName = mPhotoViewContainer.getTitle(false);

                    if (!TextUtils.isEmpty(fragName)) {
                        BaseItem curItem = getSelectedItem();
                        if (curItem instanceof TextItem && ((TextItem) curItem).isReadOnly()) {
                            return false;
                        }

                        if (!TextUtils.equals(fragName, "StickerView")) {
                            if (curItem != null) {
                                curItem.setSelected(false);
                                clearSelectedStatus();
                                mPhotoViewContainer.refreshView();
                            }
                            return true;
                        }
                    }
                }

                float downX = e.getX();
                float downY = e.getY();

                actionDownX = downX;
                actionDownY = downY;

                //added for resize point start
                if (currentResizePoint != null) {
                    currentResizePoint.clearCandidates();
                    currentResizePoint = null;
                }
                for (SnapHandle resizePoint : gridResizePointMap.values()) {
                    if (!resizePoint.enabled) {
                        continue;
                    }
                    if (resizePoint.bounds.contains(downX, downY)) {
                        //stop breath effect
                        if (breathTimer != null) {
                            breathTimer.cancel();
                            breathTimer = null;
                        }
                        currentResizePoint = resizePoint;
                        return true;
                    }
                }

                //resize point end
                lastTime = System.currentTimeMillis();
                BaseItem item;

                // Buttons of the selected item are tested in a fixed order: rotate, top right,
                // slide, delete, copy, lock. Where rectangles overlap, the earlier one wins.
                if (mSelectedIndex != INVALID_INDEX && mvitems.size() > mSelectedIndex) {
                    item = getSelectedItem();
                    if (item != null) {
                        ItemEditLogger.INSTANCE.onEditStart(item);
                    }

                    if (item instanceof StickerItem) {
                        if (mPhotoViewContainer != null) {
                            mPhotoViewContainer.onStickerTouchDown();
                        }
                    }

                    if (item != null) {
                        boolean textLock = false;
                        if (item instanceof TextItem) {
                            textLock = ((TextItem) item).isReadOnly();
                        }
                        if (!textLock && item.isSelected()) {
                            // Rotate button: the down point arms rotate-and-scale mode, and
                            // lastDegree holds the finger's angle around the item centre as the
                            // start angle.
                            if (mTextRbrec.contains(downX, downY) && !(item.isLocked())) {
                                mDownPoint = new Point((int) downX, (int) downY);
                                mStartDistance = 0;
                                lastDegree = computeDegree(new PointF((int) e.getX(), (int) e.getY()), new PointF(item.getCenter()[0], item.getCenter()[1]));

                                isToolBtn = true;
                                reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.LINEAR_MAP);
                                return true;
                            } else if (mTextRtrec.contains(downX, downY) && !(item.isLocked())) {
                                // The top-right rectangle flips stickers or raises the edit event
                                // for editable text. For other types the test falls through to the
                                // hit-test below.
                                if (item instanceof StickerItem) {
                                    ((StickerItem) item).toggleFlip();
                                    reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.FLIP);
                                    if (mOnlyDrawBorderForItems) {
                                        ((BaseItem.BorderOnlyItem) item).setDrawContent(false);
                                    }
                                    if (mPhotoViewContainer.getEditorController() != null) {
                                        mPhotoViewContainer.getEditorController().invalidate();
                                    }
                                    if (mPhotoViewChangeNotifier != null) {
                                        mPhotoViewChangeNotifier.onItemChanged(16, item);
                                    }

                                    isToolBtn = true;
                                    return true;
                                } else if (item instanceof EditableTextItem) {
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.notifyEvent(1, item);
                                    }

                                    isToolBtn = true;
                                    return true;
                                }

                            } else if (mTextRrec.contains(downX, downY) && !(item.isLocked())) {
                                // text warping mode
                                if (item instanceof TextItem) {
                                    textWrapingPoint = new Point((int) (downX), (int) (downY));
                                    ((TextItem) item).setWrapping(true);
                                }

                                isToolBtn = true;
                                return true;
                            } else if (mTextLtrec.contains(downX, downY) && !(item.isLocked())) { //delete action
                                lock = true;
                                if (mPhotoViewContainer != null && !mPhotoViewContainer.canExit()) {
                                    // Stickers are removed at once, without a dialog, from
                                    // mDecoItems, StickerCache and mvitems.
                                    if (item instanceof StickerItem) {
                                        mPhotoViewContainer.refreshView();
                                        mDecoItems.remove(item);
                                        StickerCache.getInstance().removeSticker((StickerItem) item);
                                        ((StickerItem) item).release();
                                        mvitems.remove(item);
                                        setSelectedIndex(INVALID_INDEX, 662);
                                        if (mOnlyDrawBorderForItems) {
                                            ((BaseItem.BorderOnlyItem) item).setDrawContent(false);
                                        }
                                        invalidate();
                                        lock = false;

                                        if (mPhotoViewChangeNotifier != null) {
                                            mPhotoViewChangeNotifier.onItemRemoved(item);
                                        }

                                        isToolBtn = true;
                                        reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.DELETE);
                                        return true;
                                    }

                                    // The last first-type original watermark of a non-premium user goes through the premium dialog
                                    if (WatermarkRepository.INSTANCE.isAlphaEnabled()
                                            && (item instanceof WaterMarkOriginalItem)
                                            && (((WaterMarkOriginalItem) item).getWatermarkType() == 1)
                                            && !IabUtils.isPremiumUser()) {
                                        // For a non-premium user, deleting the last type-1
                                        // original watermark goes through the premium dialog
                                        // instead.
                                        if (getWaterMarkOriginalItemFirstTypeCount() == 1) {
                                            createItemPromotePremiumDialog(item);
                                            isToolBtn = true;
                                            reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.DELETE);
                                            return true;
                                        }
                                    }

                                    // lock stays set until the dialog's buttons or its cancel
                                    // listener clear it.
                                    createItemDeletionDialog(item).show();
                                    lock = true;

                                    isToolBtn = true;
                                    reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.DELETE);
                                    return true;
                                } else {
                                    lock = false;
                                    return false;
                                }
                            } else if (mTextLbrec.contains(downX, downY) && !(item.isLocked())) { //copy action
                                // Copy button: text-like items are copied as ItemTypes and
                                // ImageTextItem as TextType through the container, with a toast
                                // when the limit is reached; plain TextItem copying is left to the
                                // container through event 2.
                                if (BaseItemUtils.isTextLikeItem(item)) {
                                    if (BaseItemUtils.addItemToContainer(item, ItemType.ItemTypes.INSTANCE, mPhotoViewContainer, true) instanceof ItemOperationResult.LimitReached) {
                                        Toast.makeText(getContext(), R.string.watermark_max_limit, Toast.LENGTH_SHORT).show();
                                    }

                                    isToolBtn = true;
                                    reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.CLONE);
                                    return true;
                                } else if (item instanceof ImageTextItem) {
                                    if (BaseItemUtils.addItemToContainer(item, ItemType.TextType.INSTANCE, mPhotoViewContainer, true) instanceof ItemOperationResult.LimitReached) {
                                        Toast.makeText(getContext(), R.string.exceed_copy_limit, Toast.LENGTH_SHORT).show();
                                    }

                                    isToolBtn = true;
                                    reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.CLONE);
                                    return true;
                                } else if (item instanceof TextItem) {
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.notifyEvent(2, item);
                                    }

                                    isToolBtn = true;
                                    reportInfocForGridElementFunction(item, GridElementEvent.ElementFunctionType.FUNCTION_ICON_CLICK, GridElementEvent.ImageOperation.CLONE);
                                    return true;
                                }
                            } else if (mItemLorec.contains(downX, downY) && item.isSelected() && item.isLocked() && (item.isEditable())) {
                                // The unlock dialog is opened only while the activity is alive;
                                // otherwise the down is refused.
                                if (mActivity != null && !mActivity.isFinishing()) {
                                    createItemUnlockDialog(item).show();
                                    lock = true;

                                    isToolBtn = true;
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }
                    }
                }

                // Hit-test pass: the selection is cleared for the scan, and mvitems is walked from
                // index 0, the topmost, so the first hit is the item the user sees. A watermark is
                // tested through its text item when it has one.
                int oldIndex = mSelectedIndex;
                BaseItem oldItem = getSelectedItem();
                setSelectedIndex(INVALID_INDEX, 695);

                boolean oldStatus = false;
                for (BaseItem tmp : mvitems) {
                    if (tmp == null)
                        continue;

                    if (tmp instanceof WatermarkItem && ((WatermarkItem) tmp).getTextItem() != null) {
                        tmp = ((WatermarkItem) tmp).getTextItem();
                    }

                    // After the loop this holds the prior selection state of the item that was hit
                    // (the loop breaks on a hit), or of the last item scanned when nothing was
                    // hit.
                    oldStatus = tmp.isSelected();
                    if (tmp != null)
                        ItemEditLogger.INSTANCE.onEditStart(tmp);

                    // check if you pressed any item
                    if (tmp.contains(e.getX(), e.getY()) && tmp.isSelectable()) {
                        tmp.setTouchPoint(new Point((int) (e.getX()), (int) (e.getY())));
                        onTouchedItem = tmp;
                        if (getSelectedItem() == null)
                            mSelectedIndex = getItemIndex(tmp);

                        mMode = MODE_DRAG;
                        lastDegree = 0;
                        isFirstIn = false;
                        break;
                    }
                }

                // If an item was selected before this down, its index is restored and it stays the
                // drag target even when the finger starts on another item.
                if (oldItem != null) {
                    ItemEditLogger.INSTANCE.onEditStart(oldItem);
                    mSelectedIndex = oldIndex;
                    if (oldItem instanceof TextItem) {
                        if (!oldItem.contains(e.getX(), e.getY())) {
                            // A down outside the selected text while the container is loading
                            // keeps that text as the touched item and sets the flag that blocks
                            // dragging and clearing.
                            if (mPhotoViewContainer != null && mPhotoViewContainer.isLoading()) {
                                onTouchedItem = oldItem;
                                isMatchCurveTextTrialPremium = true;
                                mPhotoViewContainer.refreshView();
                                return true;
                            }
                        }
                    }

                    isMatchCurveTextTrialPremium = false;
                    oldItem.setTouchPoint(new Point((int) (e.getX()), (int) (e.getY())));
                    return true;
                }

                // Nothing selected and nothing hit: redraw and send event 3 only if something was
                // selected before, then refuse the rest of the gesture.
                if (mSelectedIndex == INVALID_INDEX) {
                    freePicSelectedId = INVALID_INDEX;
                    if (oldIndex != INVALID_INDEX) {
                        invalidate();
                        if (mPhotoViewContainer != null)
                            mPhotoViewContainer.notifyEvent(3);
                    }
                    return false;
                } else {
                    if (!(oldStatus)) {
                        down_time = 0;
                    } else {
                        down_time = System.currentTimeMillis();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // The handle-move report is sent once per gesture.
                if (mHasMoveResizePoint) {
                    mHasMoveResizePoint = false;
                    grid_edit_android.reportPage((byte) 28);
                }

                if (reachLimit) {
                    reachLimit = false;
                    reachUpLimit = false;
                    reachDownLimit = false;
                    reachLeftLimit = false;
                    reachRightLimit = false;
                    actionDownX = 0;
                    actionDownY = 0;
                }

                long uptime = System.currentTimeMillis();
                BaseItem item = getSelectedItem();

                // With no selection, the touched item is used and the index stays -1.
                if (item == null) {
                    item = onTouchedItem;
                    mSelectedIndex = INVALID_INDEX;
                }

                // Two ups within 200 ms on a custom grid item enter lock mode, since lastUpTime is
                // updated on every up. For example ups at 1000 ms and 1150 ms differ by 150, which
                // locks the cell.
                if (item instanceof CustomGridItem && (uptime - lastUpTime <= 200)) {
                    item.setGridLocked(true);
                    customGridLockMode = true;
                    customGridLockModeItem = item;
                    if (mPhotoViewContainer != null)
                        mPhotoViewContainer.notifyEvent(4097);
                } else if ((uptime - down_time) <= 300) {

                    if (item != onTouchedItem && onTouchedItem != null) {
                        item = onTouchedItem;
                    }

                    if (item != null) {
                        boolean oldStatus = item.isSelected();

                        bringItemToSelect(item);
                        int[] outint = new int[1];
                        Arrays.fill(outint, -1);
                        if (mItemOnBoundNotifier != null)
                            mItemOnBoundNotifier.onSelection(item, outint, oldStatus);

                        if (outint[0] != -1) {
                            freePicSelectedId = outint[0];
                        }
                        if (item.contains(e.getX(), e.getY())) {
                            // Up inside the top-right rectangle only ends the edit, since its
                            // action already ran on down.
                            if (mTextRtrec.contains(e.getX(), e.getY())) {
                                if ((item.isOutOfBounds())) {
                                    item.resetOutOfBounds();
                                    item.setOutOfBounds(false);
                                    item.setChanging(false);
                                    ItemEditLogger.INSTANCE.onEditEnd(item);
                                } else {
                                    ItemEditLogger.INSTANCE.onEditEnd(item);
                                }
                                return true;
                            } else if (item.isSelected() && (!(item instanceof EditableTextItem) || !((EditableTextItem) item).isReadOnly())) {
                                item.setSelected(false);

                                setSelectedIndex(INVALID_INDEX, 895);

                                if (mPhotoViewContainer != null) {
                                    mPhotoViewContainer.refreshView();
                                }
                            } else if (!(item.isLocked())) {
                                bringItemToFront(item);
                                if (item instanceof StickerItem) {
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.onStickerClicked();
                                    }
                                } else if (item instanceof PicItem) {
                                    if (mPhotoViewContainer.findFragment("FragmentFreeEdit") != null) {
                                        FragmentEditFree fr = (FragmentEditFree) mPhotoViewContainer.findFragment("FragmentFreeEdit");
                                        if (fr != null) {
                                            fr.resetPanel();
                                            fr.showPanel();
                                        }
                                    }
                                }
                            }
                        }

                        if ((item.isOutOfBounds())) {
                            item.resetOutOfBounds();
                            item.setOutOfBounds(false);
                            item.setChanging(false);
                            ItemEditLogger.INSTANCE.onEditEnd(item);
                        } else {
                            ItemEditLogger.INSTANCE.onEditEnd(item);
                        }
                    } else {
                        // A tap on nothing clears the selection unless the down pressed a button.
                        if (!isToolBtn) {
                            clearSelectedStatus();
                            mPhotoViewContainer.refreshView();
                        }
                    }
                } else if (System.currentTimeMillis() - lastTime <= 300) {

                    if (item != onTouchedItem && onTouchedItem != null) {
                        item = onTouchedItem;
                    }

                    if (item != null) {
                        boolean oldStatus = item.isSelected();
                        bringItemToSelect(item);
                        int[] outint = new int[1];
                        Arrays.fill(outint, -1);
                        if (mItemOnBoundNotifier != null)
                            mItemOnBoundNotifier.onSelection(item, outint, oldStatus);
                        if (outint[0] != -1) {
                            freePicSelectedId = outint[0];
                        }
                        if (item.contains(e.getX(), e.getY())) {
                            if (!(item.isLocked())) {
                                bringItemToFront(item);
                                if (item instanceof StickerItem) {
                                    if (mTextRtrec.contains(e.getX(), e.getY())) {
                                        if ((item.isOutOfBounds())) {
                                            item.resetOutOfBounds();
                                            item.setOutOfBounds(false);
                                            item.setChanging(false);
                                            ItemEditLogger.INSTANCE.onEditEnd(item);
                                        } else {
                                            ItemEditLogger.INSTANCE.onEditEnd(item);
                                        }
                                        return true;
                                    }
                                    if (mPhotoViewContainer != null) {
                                        mPhotoViewContainer.onStickerClicked();
                                    }
                                } else if (item instanceof PicItem) {
                                    if (mPhotoViewContainer.findFragment("FragmentFreeEdit") != null) {
                                        FragmentEditFree fr = (FragmentEditFree) mPhotoViewContainer.findFragment("FragmentFreeEdit");
                                        if (fr != null) {
                                            fr.resetPanel();
                                            fr.showPanel();
                                        }
                                    }
                                } else if (item instanceof CustomGridItem) {
                                    if (mPhotoViewContainer.findFragment("FragmentFreeEdit") != null) {
                                        FragmentEditFree fr = (FragmentEditFree) mPhotoViewContainer.findFragment("FragmentFreeEdit");
                                        if (fr != null) {
                                            fr.resetPanel();
                                            fr.showPanel();
                                        }
                                    }
                                }
                            }

                        }

                        if ((item.isOutOfBounds())) {
                            item.resetOutOfBounds();
                            item.setOutOfBounds(false);
                            item.setChanging(false);
                            ItemEditLogger.INSTANCE.onEditEnd(item);
                        } else {
                            ItemEditLogger.INSTANCE.onEditEnd(item);
                        }
                    } else {
                        if (!isToolBtn && !isMatchCurveTextTrialPremium) {
                            clearSelectedStatus();
                            mPhotoViewContainer.refreshView();
                        }
                    }
                }

                // Ends text wrapping: the final delta is applied and the wrap width is stored as
                // the new base, so the next wrap starts from it.
                boolean textwrapchaged = false;
                if (item instanceof TextItem) {
                    ((TextItem) item).setWrapping(false);
                    if (textWrapingPoint != null) {
                        float deltaW = getDistance(e, item);
                        ((TextItem) item).applyWrapDelta(deltaW);
                        textwrapchaged = true;
                    }
                    ((TextItem) item).lastWrapWidth = ((TextItem) item).wrapWidth;
                    ((TextItem) item).wrapOffset = 0f;
                }

                lastTime = System.currentTimeMillis();
                lastUpTime = System.currentTimeMillis();

                int changeid = 0;

                // A snapped rotation is settled on the exact multiple of 90 on release and
                // reported with change id 4.
                if (item != null) {
                    if (item.isRotationSnapped()) {
                        autoFixRotate(item);
                        item.setRotationSnapped(false);
                        changeid = 4;
                    }
                    if ((item.isOutOfBounds())) {
                        item.resetOutOfBounds();
                        item.setOutOfBounds(false);
                        item.setChanging(false);
                        ItemEditLogger.INSTANCE.onEditEnd(item);
                    } else {
                        ItemEditLogger.INSTANCE.onEditEnd(item);
                    }
                }

                // The wrap change adds bit 1, so a snapped rotation plus a wrap reports 5.
                changeid = changeid | (textwrapchaged ? 1 : 0);

                // Per-gesture state is reset so the next gesture starts in drag mode.
                mIsMoving = false;
                lastDegree = 0;
                mDownPoint = null;
                textWrapingPoint = null;

                isFirstZoom = true;
                isFirstIn = true;
                if (isMoultiMove) {
                    isMoultiMove = false;
                }
                if (mOnlyDrawBorderForItems && (item instanceof BaseItem.BorderOnlyItem)) {
                    ((BaseItem.BorderOnlyItem) item).setDrawContent(false);
                }
                invalidate();

                if (mPhotoViewChangeNotifier != null) {
                    if (changeid != 0) {
                        mPhotoViewChangeNotifier.onItemChanged(changeid, item);
                    }
                }
                // Releasing an edge handle is passed to the container. currentResizePoint itself
                // is cleared on the next down.
                if (currentResizePoint != null && mPhotoViewContainer != null) {
                    mPhotoViewContainer.notifyEvent(5, 2);
                }
                reportInfocForGridElement(GridElementEvent.ElementFunctionType.CENTER_ALIGNED);
                break;
            }
            // A second finger going down or any finger going up resets the pinch baseline, so the
            // distance and angle restart from the current pointers.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                isFirstZoom = true;
                isFirstIn = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                isFirstZoom = true;
                isFirstIn = true;
                break;
            case MotionEvent.ACTION_MOVE: {

                // Edge handle drag. After hitTest reports the limit, motion further in that
                // direction from the down point is refused, and reversing clears the limit. The
                // test runs only after moving more than 1% of the parent size; for example a
                // parent 1000 px tall needs more than 10 px.
                if (currentResizePoint != null) {
                    if (stopDrawResizePoint) {
                        return false;
                    }
                    float curX = e.getX();
                    float curY = e.getY();

                    if (reachLimit) {
                        if (reachUpLimit || reachDownLimit) {
                            if ((reachDownLimit && curY - actionDownY > 0) || (reachUpLimit && curY - actionDownY < 0)) {
                                return false;
                            }
                            reachLimit = false;
                        }
                        if (reachLeftLimit || reachRightLimit) {
                            if ((reachRightLimit && curX - actionDownX > 0) || (reachLeftLimit && curX - actionDownX < 0)) {
                                return false;
                            }
                            reachLimit = false;
                        }
                    }

                    // Handle types 0 and 2 move vertically and 1 and 3 horizontally, matching the
                    // top, right, bottom and left keys set in drawResizePoint.
                    switch (currentResizePoint.handleType) {
                        case 0:
                        case 2:
                            if (Math.abs(curY - previousY) > parentHeight / 100f) {
                                previousY = curY;
                                reachLimit = currentResizePoint.hitTest(currentResizePoint.posX, curY);
                                if (reachLimit) {
                                    if (curY - actionDownY > 0) {
                                        reachDownLimit = true;
                                    } else {
                                        reachUpLimit = true;
                                    }
                                }
                            }
                            break;
                        case 1:
                        case 3:
                            if (Math.abs(curX - previousX) > parentWidth / 100f) {
                                previousX = curX;
                                reachLimit = currentResizePoint.hitTest(curX, currentResizePoint.posY);
                                if (reachLimit) {
                                    if (curX - actionDownX > 0) {
                                        reachRightLimit = true;
                                    } else {
                                        reachLeftLimit = true;
                                    }
                                }
                            }
                            break;
                    }

                    // Handle positions are recomputed from the cached grid view and layout while
                    // the limit has not been reached.
                    if (!reachLimit) {
                        if (gridView instanceof View) {
                            drawResizePoint((View) gridView, layout, false);
                        } else if (gridVideoView != null) {
                            drawResizePoint(gridVideoView, layout, false);
                        }
                    }


                    if (!mHasMoveResizePoint) {
                        mHasMoveResizePoint = true;
                    }

                    return true;
                }

                BaseItem selectedItem = getSelectedItem();

                if (selectedItem == null) {
                    selectedItem = this.onTouchedItem;
                }

                if (selectedItem == null) {
                    return false;
                }

                // Nothing moves while lock is set or the item is locked. Moves inside the
                // top-right rectangle are consumed without change.
                if (!lock && !(selectedItem.isLocked())) {
                    float curX = e.getX();
                    float curY = e.getY();
                    if (mTextRtrec.contains(curX, curY)) {
                        return true;
                    }
                    mIsMoving = true;

                    switch (MotionEventCompat.getPointerCount(e)) {
                        case 1:
                            if (isMatchCurveTextTrialPremium)
                                break;
                            onePointAction(e, selectedItem);
                            break;
                        case 2:
                            // The first two-finger move replays a single-pointer ACTION_DOWN at
                            // the primary pointer to hit-test again; synchronized is re-entrant,
                            // so the recursive call does not block.
                            if (isFirstIn) {
                                MotionEvent tempEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
                                onTouchEvent(tempEvent);
                                tempEvent.recycle();
                                isFirstIn = false;
                                break;
                            }
                            isMoultiMove = true;
                            if (isFirstZoom) {
                                isFirstZoom = false;
                                mStartDistance = MultiTouchTracker.getInstance().getDistance(e);
                                lastDegree = MultiTouchTracker.getInstance().getRotation(e);
                                break;
                            }

                            // 如果选中的项存在且未被锁定，则允许缩放和旋转
                            preDegree = MultiTouchTracker.getInstance().getRotation(e);
                            float oDegree = lastDegree - preDegree;
                            selectedItem.setTotalRotation(selectedItem.getTotalRotation() + oDegree);
                            float totalDegree = Math.abs(selectedItem.getTotalRotation() % 90);
                            boolean hasFixL = (totalDegree < OFFSET_ANGLE);
                            boolean hasFixR = (Math.abs(totalDegree - 90f) < OFFSET_ANGLE);
                            if (hasFixL || hasFixR) {
                                selectedItem.setRotationSnapped(true);
                                selectedItem.rotateBy(oDegree);
                                autoFixRotate(selectedItem);
                            } else {
                                selectedItem.setRotationSnapped(false);
                                selectedItem.rotateBy((selectedItem.getTotalRotation() - selectedItem.getRotation()));
                            }
                            lastDegree = preDegree;

                            float newDegree = MultiTouchTracker.getInstance().getDistance(e);
                            int peid = 12;
                            // Scaling is incremental: each event multiplies by newDistance /
                            // previous distance, so 200 px to 220 px scales by 1.1. Shrinking
                            // stops once the scaled width or height is under 10, and the change id
                            // drops to 4.
                            if (mStartDistance != 0) {
                                if (newDegree / mStartDistance > 1) {
                                    // 如果当前是放大，则放大
                                    selectedItem.scaleBy((newDegree / mStartDistance));
                                } else if (selectedItem.getScaledWidth() < 10 || selectedItem.getScaledHeight() < 10) {
                                    // 如果已经是最小了，则不能进行缩小操作
                                    peid = 4;
                                } else {
                                    selectedItem.scaleBy((newDegree / mStartDistance));
                                }
                            } else {
                                peid = 4;
                            }

                            mStartDistance = newDegree;
                            if (mOnlyDrawBorderForItems && (selectedItem instanceof BaseItem.BorderOnlyItem)) {
                                ((BaseItem.BorderOnlyItem) selectedItem).setDrawContent(false);
                            }

                            invalidate();

                            if (mPhotoViewChangeNotifier != null) {
                                if (peid != 0) {
                                    mPhotoViewChangeNotifier.onItemChanged(peid, selectedItem);
                                }
                            }
                            break;
                    }
                }

                super.onTouchEvent(e);
                return true;
            }
        }
        super.onTouchEvent(e);
        return true;
    }

    /**
     * Sends the given event only when the item's centre is within the 10 px magnet field of either
     * centre line.
     */
    private void reportInfocForGridElement(GridElementEvent.ElementFunctionType type) {
        BaseItem selectedItem = onTouchedItem;
        if (selectedItem == null) {
            selectedItem = getSelectedItem();
        }

        if (selectedItem != null) {
            float[] centerViewPos = selectedItem.getCenter();
            if (Math.abs(centerViewPos[0] - getWidth() / 2) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX ||
                    Math.abs(centerViewPos[1] - getHeight() / 2) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX) {
                GridElementEvent gridElementEvent = new GridElementEvent(selectedItem, type.getValue());
                gridElementEvent.report();
            }
        }
    }

    private void reportInfocForGridElementFunction(BaseItem item,GridElementEvent.ElementFunctionType elementFunctionType,
                                                   GridElementEvent.ImageOperation type) {
        GridElementEvent gridElementEvent = new GridElementEvent(item, elementFunctionType.getValue(), type.getValue());
        gridElementEvent.report();
    }

    /**
     * Counts type-1 original watermarks, so the delete path can tell when one is the last.
     */
    private int getWaterMarkOriginalItemFirstTypeCount() {
        int count = 0;

        if (mWatermarkItems == null) {
            return 0;
        }

        for (BaseItem item : mWatermarkItems) {
            if (item instanceof WaterMarkOriginalItem) {

                if (((WaterMarkOriginalItem) item).getWatermarkType() == 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 计算 oldpoint 相对于 newpoint 的角度（0-360）
     */
    private float computeDegree(PointF oldpoint, PointF newpoint) {
        float l1endx = oldpoint.x - newpoint.x;
        float l1endy = oldpoint.y - newpoint.y;
        double sqr = Math.sqrt((l1endx * l1endx + l1endy * l1endy));
        double d = (l1endx / sqr);

        if (d > 1)
            d = 1;
        if (d < -1)
            d = -1;
        float temp = (float) (Math.asin(d) * 180 / Math.PI);
        float degree = 0;
        if (l1endx >= 0 && l1endy <= 0) { // 第一象限
            degree = 360 - temp;
        } else if (l1endx <= 0 && l1endy <= 0) { // 第二象限
            degree = -temp;
        } else if (l1endx <= 0 && l1endy >= 0 || l1endx >= 0 && l1endy >= 0) { // 第三第四象限
            degree = temp + 180;
        }
        return degree;
    }

    /*
     * 移动事件处理
     */
    private void onePointAction(MotionEvent e, BaseItem selectedItem) {
        int changeId = 2;
        if (textWrapingPoint != null && !isMoultiMove) {
            float deltaW = getDistance(e, selectedItem);
            if (selectedItem instanceof TextItem) {
                ((TextItem) selectedItem).applyWrapDelta(deltaW);
            }
            changeId = 1;
        } else if (mDownPoint != null && !isMoultiMove) {
            preDegree = computeDegree(new PointF((int) e.getX(), (int) e.getY()), new PointF(selectedItem.getCenter()[0], selectedItem.getCenter()[1]));
            float oDegree = lastDegree - preDegree;
            selectedItem.setTotalRotation(selectedItem.getTotalRotation() + oDegree);
            float totalDegree = Math.abs(selectedItem.getTotalRotation() % 90);
            boolean hasFixL = (totalDegree < OFFSET_ANGLE);
            boolean hasFixR = (Math.abs(totalDegree - 90f) < OFFSET_ANGLE);
            if (hasFixL || hasFixR) {
                selectedItem.setRotationSnapped(true);
                selectedItem.rotateBy(oDegree);
                autoFixRotate(selectedItem);
            } else {
                selectedItem.setRotationSnapped(false);
                selectedItem.rotateBy((selectedItem.getTotalRotation() - selectedItem.getRotation()));
            }
            changeId = 4;
            lastDegree = preDegree;
            float degree = 0;
            // Scale follows the finger's distance from the item centre, relative to the previous
            // event. The first move after the press only records it, because mStartDistance was
            // set to 0.
            degree = getDistanceTwoPoints(e.getX(), e.getY(), selectedItem.getCenter()[0], selectedItem.getCenter()[1]);
            if (mStartDistance != 0) {
                if (degree / mStartDistance > 1) {
                    selectedItem.scaleBy((degree / mStartDistance));
                } else if (selectedItem.getScaledWidth() < 10 || selectedItem.getScaledHeight() < 10) {
                    // too small to shrink further
                } else {
                    selectedItem.scaleBy((degree / mStartDistance));
                }
            }
            mStartDistance = degree;
        } else if (mMode == MODE_DRAG) {
            if (!this.isMoultiMove) {
                isFirstIn = true;
                if (selectedItem.getTouchPoint() != null) {
                    if (!(selectedItem instanceof TextItem) || !((TextItem) selectedItem).isReadOnly()) {

                        float item_cv[] = selectedItem.getCenter();
                        float dx = e.getX() - selectedItem.getTouchPoint().x;
                        float dy = e.getY() - selectedItem.getTouchPoint().y;

                        // Implement horizontal mag-lock
                        boolean useDefaultX = true;
                        boolean useDefaultY = true;
                        boolean vibration = false;
                        // Moving toward the vertical centre line (offset and dx of opposite sign)
                        // snaps onto it within 10 px. Moving away holds the item on the line
                        // within 20 px and freezes the touch point, so the finger must travel 20
                        // px before the item breaks free. For example, with width 1000 and the
                        // centre at 500, dx = 15 gives |500 - 515| = 15 < 20, so dx becomes 0.
                        if ((item_cv[0] - getWidth() / 2) * dx < 0) {
                            if (Math.abs((getWidth() / 2) - (item_cv[0] + dx)) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX) {
                                dx = getWidth() / 2 - item_cv[0];
                                vibration = item_cv[0] != (getWidth() / 2);
                            }
                        } else {
                            if (Math.abs((getWidth() / 2) - (item_cv[0] + dx)) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX * 2) {
                                dx = getWidth() / 2 - item_cv[0];
                                useDefaultX = false;
                            }
                        }

                        // Implement vertical mag-lock
                        if ((item_cv[1] - getHeight() / 2) * dy < 0) {
                            if (Math.abs((getHeight() / 2) - (item_cv[1] + dy)) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX) {
                                dy = getHeight() / 2 - item_cv[1];
                                if (item_cv[1] != (getHeight() / 2)) {
                                    vibration = true;
                                }
                            }
                        } else {
                            if (Math.abs((getHeight() / 2) - (item_cv[1] + dy)) < DEFAULT_ALIGNMENT_GUIDE_MAGNET_FIELD_IN_PX * 2) {
                                dy = getHeight() / 2 - item_cv[1];
                                useDefaultY = false;
                            }
                        }

                        if (vibration && mVibrator != null)
                            mVibrator.vibrate(50);

                        selectedItem.translate(dx, dy);

                        int new_x = useDefaultX ? (int) (e.getX()) : selectedItem.getTouchPoint().x;
                        int new_y = useDefaultY ? (int) (e.getY()) : selectedItem.getTouchPoint().y;
                        selectedItem.setTouchPoint(new Point(new_x, new_y));
                    }
                } else {
                    // With no touch point yet, this move only records one and reports no change.
                    selectedItem.setTouchPoint(new Point((int) (e.getX()), (int) (e.getY())));
                    changeId = 0;
                }
            } else {
                return;
            }
        } else {
            changeId = 0;
        }

        if (mOnlyDrawBorderForItems && (selectedItem instanceof BaseItem.BorderOnlyItem)) {
            ((BaseItem.BorderOnlyItem) selectedItem).setDrawContent(false);
        }
        invalidate();
        if (mPhotoViewChangeNotifier != null) {
            if (changeId != 0) {
                mPhotoViewChangeNotifier.onItemChanged(changeId, selectedItem);
            }
        }
    }

    /**
     * Moves item to the front while keeping text-like items above all others. A text-like item
     * goes to index 0; any other item goes right after the text-like items. Null entries are
     * dropped. For example [T1, P1, S1] with S1 brought forward becomes [T1, S1, P1] with
     * mSelectedIndex 1.
     */
    @Override
    public synchronized void bringItemToFront(BaseItem item) {
        int index = getItemIndex(item);
        if (index == -1) {
            return;
        }

        BaseItem items[] = new BaseItem[mvitems.size() + 1];
        BaseItem textItems[] = new BaseItem[mvitems.size()];
        ArrayList<BaseItem> oldItems = new ArrayList<BaseItem>();
        oldItems.addAll(mvitems);
        mSelectedIndex = 0;

        int size = oldItems.size();
        int textIndex = 0;
        int noneTextIndex = 0;
        BaseItem newItem = null;
        BaseItem tmpItem = null;

        for (int i = 0; i < size; i++) {
            tmpItem = oldItems.get(i);
            if (tmpItem != null) {
                if (index != i) {
                    if (BaseItemUtils.isTextLikeItem(tmpItem)) {
                        textItems[textIndex] = tmpItem;
                        textIndex++;
                    } else {
                        items[noneTextIndex] = tmpItem;
                        noneTextIndex++;
                    }
                    tmpItem.setSelected(false);
                } else {
                    tmpItem.setSelected(true);
                    tmpItem.setOnTop(true);
                    tmpItem.setAtBottom(false);
                    newItem = tmpItem;
                }
            }
        }

        mvitems.clear();
        if (newItem != null) {
            if (BaseItemUtils.isTextLikeItem(newItem)) {
                mSelectedIndex = 0;
                mvitems.add(newItem);
                newItem = null;
            }
        }
        mvitems.addAll(Arrays.asList(Arrays.copyOf(textItems, textIndex)));
        if (newItem != null) {
            mSelectedIndex = mvitems.size();
            mvitems.add(newItem);
            newItem = null;
        }
        mvitems.addAll(Arrays.asList(Arrays.copyOf(items, noneTextIndex)));

        // A single remaining item is flagged both top and bottom.
        if (mvitems.size() == 1) {
            mvitems.get(0).setAtBottom(true);
            mvitems.get(0).setOnTop(true);
        }

        adjustItemsOrder();
        invalidate();

        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    /**
     * After a successful subscription the text-like watermark is deleted and the container gets
     * event 4099. The activity's fragment manager hosts the dialog, so mActivity must be set.
     */
    public void createItemPromotePremiumDialog(BaseItem item) {
        PremiumDialogManager
                .INSTANCE
                .showPremiumDialog((byte) 58,
                        (byte) 99,
                        "com.pg.watermark",
                        new PremiumDialogManager.PremiumDialogListener() {
                            @Override
                            public void onDialogDismiss() {
                            }

                            @Override
                            public void OnSubScribeSuccess() {
                                if (BaseItemUtils.isTextLikeItem(item)) {
                                    delWaterMarkItem(item, false);
                                    if (mPhotoViewContainer != null)
                                        mPhotoViewContainer.notifyEvent(4099, item);
                                }
                            }

                            @Override
                            public void onSubscribeSuccessDialogDismiss() {
                            }
                        }, true, mActivity.getSupportFragmentManager());
    }

    /**
     * The Yes action runs under the view's lock so it does not interleave with touch handling or
     * drawing. It removes the item from its per-type list and from mvitems, clears the selection
     * and notifies the listener. TextItem is tested before ImageTextItem, and text-like text goes
     * through delWaterMarkItem.
     */
    public AlertDialog createItemDeletionDialog(BaseItem item) {
        return new AlertDialog.Builder(mPhotoViewContainer.getHostActivity())
                .setMessage(this.getContext().getResources().getString(R.string.free_delete_item))
                .setPositiveButton(R.string.yes, (dialog, whichButton) -> {//delete
                    synchronized (PhotoView.this) {
                        lock = false;
                        String path = "";
                        if (item instanceof TextItem) {
                            if (BaseItemUtils.isTextLikeItem(item)) {
                                delWaterMarkItem(item, false);
                                if (mPhotoViewContainer != null)
                                    mPhotoViewContainer.notifyEvent(4099, item);
                            } else {
                                TextItem textItem = (TextItem) item;
                                String directory = ImageLibConfig.FileStorage.getStoragePath(mContext) + ImageLibConfig.FileStorage.getTextFolderName();
                                // Only a background image stored inside the app's text folder is
                                // deleted with the item; other paths are left alone.
                                if (textItem.backgroundIndex == 3 && textItem.backgroundPath != null && textItem.backgroundPath.startsWith(directory)) {
                                    path = textItem.backgroundPath;
                                }
                                mTextItems.remove(item);
                            }
                            setSelectedIndex(INVALID_INDEX, 1207);
                            mPhotoViewContainer.refreshView();
                        } else if (item instanceof ImageTextItem) {
                            String directory = ImageLibConfig.FileStorage.getStoragePath(mContext) + ImageLibConfig.FileStorage.getTextFolderName();
                            path = ((ImageTextItem) item).getImagePath();
                            if (TextUtils.isEmpty(path) || !path.startsWith(directory)) {
                                path = null;
                            }

                            mTextItems.remove(item);
                            setSelectedIndex(INVALID_INDEX, 1207);
                            mPhotoViewContainer.refreshView();
                        } else if (item instanceof StickerItem) {//remove item
                            mPhotoViewContainer.refreshView();
                            mDecoItems.remove(item);
                            StickerCache.getInstance().removeSticker((StickerItem) item);
                            ((StickerItem) item).release();
                        } else if (item instanceof PicItem) {
                            EditImage image = ((PicItem) item).image;
                            mPicItems.remove(item);
                            if (mPhotoViewContainer != null) {
                                mPhotoViewContainer.notifyEvent(6, image);
                            }
                        } else if (BaseItemUtils.isTextLikeItem(item)) {
                            delWaterMarkItem(item, false);
                            if (mPhotoViewContainer != null) {
                                mPhotoViewContainer.notifyEvent(4099, item);
                            }
                        } else if (item instanceof CustomGridItem) {
                            EditImage img = ((CustomGridItem) item).getImage();
                            customGridItems.remove(item);
                            if (mPhotoViewContainer != null) {
                                mPhotoViewContainer.notifyEvent(6, img);
                            }
                        }

                        // The file is deleted on an io thread; a failure is only logged.
                        if (!TextUtils.isEmpty(path)) {
                            // delete the image file of the text item in the background
                            final String finalPath = path;
                            Completable.create(emitter -> {
                                try {
                                    File f = new File(finalPath);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    emitter.onComplete();
                                } catch (Exception e) {
                                    AppLog.debug("Failed to delete file!");
                                }
                            }).subscribeOn(Schedulers.io()).subscribe(new CompletableObserver() {
                                @Override
                                public void onSubscribe(Disposable disposable) {
                                }

                                @Override
                                public void onComplete() {
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                }
                            });

                        }
                        mvitems.remove(item);
                        setSelectedIndex(INVALID_INDEX, 1264);
                        invalidate();
                        if (mPhotoViewChangeNotifier != null) {
                            mPhotoViewChangeNotifier.onItemRemoved(item);
                        }
                    }
                })
                .setNegativeButton(R.string.no, (dialog, whichButton) -> {
                    lock = false;
                })
                .setOnCancelListener((dialog) -> lock = false)
                .create();
    }

    /**
     * The seq argument only tags the log breadcrumb so the caller can be told apart.
     */
    private void setSelectedIndex(int index, int seq) {
        CrashlyticsUtils.log("setSelectedIndex  to " + index + " at LINE #" + seq + ", items.size = " + (mvitems == null ? "NULL" : mvitems.size()));
        mSelectedIndex = index;
    }

    public AlertDialog createItemUnlockDialog(BaseItem item) {
        return new AlertDialog.Builder(mActivity)
                .setMessage(this.getContext().getResources().getString(R.string.unlock_dialog_tip))
                .setPositiveButton(R.string.yes, (dialog, whichButton) -> {
                    item.setLocked(false);
                    lock = false;
                    if (mPhotoViewContainer != null) {
                        mPhotoViewContainer.notifyEvent(4098, item);
                    }
                    invalidate();
                })
                .setNegativeButton(R.string.no, (dialog, whichButton) -> {
                    lock = false;
                })
                .setOnCancelListener((dialog) -> lock = false)
                .create();
    }

    /**
     * Keeps the order and selects only item. Its top and bottom flags follow its position: index 0
     * is on top, the last index is at the bottom, and a single item is both.
     */
    public synchronized void bringItemToSelect(BaseItem item) {
        int index = getItemIndex(item);
        if (index == -1) {
            return;
        }

        ArrayList<BaseItem> oldItems = new ArrayList<BaseItem>();
        int size = mvitems.size();
        BaseItem newItems[] = new BaseItem[size];
        oldItems.addAll(mvitems);
        mSelectedIndex = index;
        for (int i = 0; i < oldItems.size(); i++) {
            if (i == index) {
                if (oldItems.get(i) == null) {
                    return;
                }

                if (i == 0) {
                    oldItems.get(i).setAtBottom(false);
                    oldItems.get(i).setOnTop(true);
                } else if (i == (oldItems.size() - 1)) {
                    oldItems.get(i).setAtBottom(true);
                    oldItems.get(i).setOnTop(false);
                } else {
                    oldItems.get(i).setAtBottom(false);
                    oldItems.get(i).setOnTop(false);
                }
                oldItems.get(i).setSelected(true);
            } else {
                if (oldItems.get(i) != null)
                    oldItems.get(i).setSelected(false);
            }
            newItems[i] = oldItems.get(i);
        }

        if (size == 1) {
            newItems[0].setAtBottom(true);
            newItems[0].setOnTop(true);
        }

        mvitems.clear();
        mvitems.addAll(Arrays.asList(newItems));

        adjustItemsOrder();
        invalidate();

        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    /**
     * Moves item to the last index, the bottom of the z-order, shifting the items after it up by
     * one; for example [A, B, C] with A sent back becomes [B, C, A] with mSelectedIndex 2.
     */
    public synchronized void bringItemToBack(BaseItem item) {
        int index = getItemIndex(item);
        if (index == -1) {
            return;
        }

        ArrayList<BaseItem> oldItems = new ArrayList<BaseItem>();
        int size = mvitems.size();
        BaseItem newItems[] = new BaseItem[size];
        oldItems.addAll(mvitems);
        mSelectedIndex = oldItems.size() - 1;
        for (int i = 0; i < oldItems.size(); i++) {
            if (i < index) {
                newItems[i] = oldItems.get(i);
                oldItems.get(i).setSelected(false);
            } else if (i > index) {
                newItems[i - 1] = oldItems.get(i);
                oldItems.get(i).setSelected(false);
            } else {
                newItems[oldItems.size() - 1] = oldItems.get(i);
                oldItems.get(i).setSelected(true);
                oldItems.get(i).setAtBottom(true);
                oldItems.get(i).setOnTop(false);
            }
        }

        if (size == 1) {
            newItems[0].setAtBottom(true);
            newItems[0].setOnTop(true);
        }

        mvitems.clear();
        mvitems.addAll(Arrays.asList(newItems));

        adjustItemsOrder();
        invalidate();

        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(32, item);
        }
    }

    private float getDistanceTwoPoints(float x0, float y0, float x1, float y1) {
        float dx = x0 - x1;
        float dy = y0 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * Returns the top-left corner that centres the lock icon on (cx, cy).
     */
    private float[] generateLockButtonPoint(BaseItem baseItem, float cx, float cy) {
        float[] remodePos = new float[2];
        remodePos[0] = cx - getItemLockButton().getWidth() / 2;
        remodePos[1] = cy - getItemLockButton().getHeight() / 2;
        return remodePos;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With clearing on, bitmaps are recycled, so the items and buttons must not be drawn again
        // without being rebuilt; the button getters decode new copies on demand.
        if (mClearOnDeatch) {
            recycleItems();
            recycleBitmap(textDelButton);
            recycleBitmap(textRotateButton);
            recycleBitmap(textFlipButton);
            recycleBitmap(itemLockButton);
            recycleBitmap(textEditButton);
            recycleBitmap(textCopyButton);
            recycleBitmap(textSlideButton);
            recycleBitmap(watermarkTextEditButton);
            clearResizePoint();
        }
    }

    @Override
    public void clearSelectedStatus() {
        // Out-of-range or -1 indexes are left untouched.
        if (mvitems.size() > 0) {
            if (mSelectedIndex != -1 && mSelectedIndex < mvitems.size()) {
                mvitems.get(mSelectedIndex).setSelected(false);
                setSelectedIndex(INVALID_INDEX, 1472);
                invalidate();
            }
        }
    }

    public void cleanSelectedIndex() {
        mSelectedIndex = -1;
    }

    /**
     * True when any text item reports highlighting.
     */
    public boolean isHighLighted() {
        if (!hasTextItem()) return false;
        for (BaseItem item : mTextItems) {
            if (item instanceof TextItem) {
                if (((TextItem) item).isHighLighted()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasTextItem() {
        if (mTextItems != null && mTextItems.isEmpty() == false) {
            return true;
        }
        return false;
    }

    @Override
    public int getTextItemSize() {
        if (mTextItems == null) {
            return 0;
        } else {
            return mTextItems.size();
        }
    }

    public int getTextItemWithPathCount() {
        int size = 0;
        for (BaseItem item : mTextItems) {
            if (item instanceof TextItem) {
                if (((TextItem) item).hasPath()) {
                    size++;
                }
            }
        }
        return size;
    }

    @Override
    public boolean hasStickerItem() {
        if (mDecoItems != null && mDecoItems.isEmpty() == false) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasWatermarkItem() {
        if (mWatermarkItems != null && mWatermarkItems.isEmpty() == false) {
            return true;
        }
        return false;
    }

    @Override
    public List<BaseItem> getWaterMarkItems() {
        if (mWatermarkItems != null) {
            return new ArrayList<BaseItem>(mWatermarkItems);
        }
        return null;
    }

    @Override
    public List<BaseItem> getItems() {
        return mvitems;
    }

    public boolean itemsContains(BaseItem item) {
        if (mvitems.contains(item)) {
            return true;
        }
        return false;
    }

    public boolean hasGifContent() {
        List<BaseItem> items = getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof StickerGifItem) {
                    return true;
                }
            }
        }

        return false;
    }

    public int getItemsSize() {
        return mvitems.size();
    }

    /**
     * A watermark with a text item is returned as its text item, which matches what hit-testing
     * and getSelectedItem work with.
     */
    public BaseItem getItem(int index) {
        if (index < 0 || index >= mvitems.size()) {
            return null;
        }

        if (mvitems.get(index) instanceof WatermarkItem) {
            return ((WatermarkItem) mvitems.get(index)).getTextItem() == null ? mvitems.get(index) : ((WatermarkItem) mvitems.get(index)).getTextItem();
        }
        return mvitems.get(index);
    }

    public int getItemCount() {
        return mvitems.size();
    }

    public List<BaseItem> getPicItems() {
        return mPicItems;
    }

    public List<BaseItem> getCustomGridItems() {
        return customGridItems;
    }

    @Override
    public List<BaseItem> getTextItems() {
        return mTextItems;
    }

    public synchronized int getTextItemIndex(TextItem item) {
        for (int i = 0; i < mTextItems.size(); i++) {
            if (mTextItems.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int getDecoItemsSize() {
        return mDecoItems.size();
    }

    /**
     * Deselects every item and selects the text or image-text item whose uid matches; with several
     * matches the last one wins. mSelectedIndex is left as it was when nothing matches.
     */
    public void setTextItemSelectedFromUid(String uid) {
        if (getPhotoView() != null && getPhotoView().getItems() != null) {
            for (int i = 0; i < mvitems.size(); i++) {
                BaseItem item = mvitems.get(i);
                item.setSelected(false);
                if (item instanceof TextItem && !TextUtils.isEmpty(uid) && uid.equals(((TextItem) item).getUid())) {
                    item.setSelected(true);
                    mSelectedIndex = i;
                }

                if (item instanceof ImageTextItem && !TextUtils.isEmpty(uid) && uid.equals(((ImageTextItem) item).getUid())) {
                    item.setSelected(true);
                    mSelectedIndex = i;
                }
            }
        }
    }

    /**
     * Returns an item only when the index is in range and the item reports isSelected, and unwraps
     * a watermark to its text item. Each call leaves a breadcrumb in the crash log.
     */
    @Override
    public synchronized BaseItem getSelectedItem() {
        BaseItem item = null;
        if (mSelectedIndex != INVALID_INDEX && mvitems.size() > 0 && mSelectedIndex < mvitems.size()) {
            item = mvitems.get(mSelectedIndex);
            String logInfo = (item == null) ? "item is null" : "item.isSelected = " + item.isSelected();
            CrashlyticsUtils.log("getSelectedItem - " + logInfo);
            if (item instanceof WatermarkItem) {
                if (((WatermarkItem) item).getTextItem() != null) {
                    item = ((WatermarkItem) item).getTextItem();
                }
            }
            return (item != null && item.isSelected()) ? item : null;
        } else {
            CrashlyticsUtils.log("getSelectedItem - INDEX ERROR, mSelectedIndex = " + mSelectedIndex);
            return null;
        }
    }

    private synchronized void recycleItems() {
        BaseItem item;
        for (int i = 0; i < mvitems.size(); i++) {
            item = mvitems.get(i);
            if (item != null) {
                item.recycleBitmap();
            }
        }
    }

    private void cleanItems() {
        if (mvitems != null) {
            for (BaseItem item : mvitems) {
                if (item instanceof StickerGifItem) {
                    ((StickerGifItem) item).release();
                }
            }
        }
    }

    /**
     * GIF stickers are released and bitmaps recycled before all six lists are emptied.
     * mSelectedIndex is not changed here.
     */
    public synchronized void delAllItems() {
        cleanItems();
        recycleItems();
        mvitems.clear();
        mPicItems.clear();
        customGridItems.clear();
        mTextItems.clear();
        mDecoItems.clear();
        mWatermarkItems.clear();
    }

    private synchronized void recycleDecoItems() {
        for (BaseItem item : mDecoItems) {
            item.recycleBitmap();
        }
    }

    @Override
    public synchronized void delDecoItems() {
        mSelectedIndex = -1;
        recycleDecoItems();
        mvitems.removeAll(mDecoItems);
        mDecoItems.clear();
    }

    public synchronized void delPicItems() {
        mSelectedIndex = -1;
        mvitems.removeAll(mPicItems);
        mPicItems.clear();
    }

    /**
     * Keeps mSelectedIndex on the same item by subtracting the number of watermarks before it; for
     * example a selection at 3 with watermarks at 0 and 2 becomes 1. A selected watermark clears
     * the selection.
     */
    public synchronized void delWaterMarkItems() {
        if (mvitems.size() == 0) {
            mSelectedIndex = -1;
        } else {
            if (mSelectedIndex != -1) {
                BaseItem selectedItem = mvitems.get(mSelectedIndex);
                if (selectedItem instanceof WatermarkItem) {
                    mSelectedIndex = -1;
                } else {
                    int p = 0;
                    for (int i = 0; i < mvitems.size(); ++i) {
                        BaseItem item = mvitems.get(i);
                        if (item instanceof WatermarkItem && i < mSelectedIndex) {
                            ++p;
                        }
                    }
                    mSelectedIndex -= p;
                }
            }
        }
        mvitems.removeAll(mWatermarkItems);
        if (mPhotoViewChangeNotifier != null) {
            for (BaseItem item : mWatermarkItems) {
                mPhotoViewChangeNotifier.onItemRemoved(item);
            }
        }
        mWatermarkItems.clear();
    }

    /**
     * A selected item clears the selection, and the container refreshes only when tag is true.
     * Removing an item before the selection shifts the index down by one.
     */
    public synchronized void delWaterMarkItem(BaseItem item, Boolean tag) {
        if(item.isSelected()){
            item.setSelected(false);
            mSelectedIndex = -1;
            if(mPhotoViewContainer != null && tag){
                mPhotoViewContainer.refreshView();
            }
        }else if (mSelectedIndex != -1) {
            int i = getItemIndex(item);
            if (i >= 0 && i < mSelectedIndex) {
                mSelectedIndex--;
            }
        }

        mWatermarkItems.remove(item);
        mvitems.remove(item);
        invalidate();
    }

    private synchronized void recycleTextItems() {
        for (BaseItem item : mTextItems) {
            item.recycleBitmap();
        }
    }

    public synchronized void delCustomGridItems() {
        mSelectedIndex = -1;
        mvitems.removeAll(customGridItems);
        customGridItems.clear();
    }

    public synchronized void delTextItems() {
        recycleTextItems();
        mvitems.removeAll(mTextItems);
        if (mPhotoViewChangeNotifier != null) {
            for (BaseItem item : mTextItems) {
                mPhotoViewChangeNotifier.onItemRemoved(item);
            }
        }
        mTextItems.clear();
    }

    /**
     * Same index bookkeeping as delWaterMarkItem, plus a removal notice to the listener.
     */
    @Override
    public synchronized void delTextItem(TextItem item, boolean tag) {
        if(item.isSelected()){
            item.setSelected(false);
            mSelectedIndex = -1;
            if(mPhotoViewContainer != null && tag){
                mPhotoViewContainer.refreshView();
            }
        }else if (mSelectedIndex != -1) {
            int i = getItemIndex(item);
            if (i >= 0 && i < mSelectedIndex) {
                mSelectedIndex--;
            }
        }

        mTextItems.remove(item);
        mvitems.remove(item);
        invalidate();
        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemRemoved(item);
        }
    }

    @Override
    public List<BaseItem> getDeconItems() {
        return mDecoItems;
    }

    @Override
    public int getItemsCount(ItemType itemType) {
        if (itemType == ItemType.StickerType.INSTANCE) {
            return mDecoItems.size();
        } else if (itemType == ItemType.TextType.INSTANCE) {
            return mTextItems.size();
        } else if (itemType == ItemType.PicType.INSTANCE) {
            return mPicItems.size();
        } else if (itemType == ItemType.CustomGridType.INSTANCE) {
            return customGridItems.size();
        } else if (itemType == ItemType.ItemTypes.INSTANCE) {
            return mWatermarkItems.size();
        }

        return 0;
    }

    @Override
    public ArrayList<BaseItem> getItems(ItemType itemType) {
        if (itemType == ItemType.StickerType.INSTANCE) {
            return new ArrayList<BaseItem>(mDecoItems);
        } else if (itemType == ItemType.TextType.INSTANCE) {
            return new ArrayList<BaseItem>(mTextItems);
        } else if (itemType == ItemType.PicType.INSTANCE) {
            return new ArrayList<BaseItem>(mPicItems);
        } else if (itemType == ItemType.CustomGridType.INSTANCE) {
            return new ArrayList<BaseItem>(customGridItems);
        } else if (itemType == ItemType.ItemTypes.INSTANCE) {
            return new ArrayList<BaseItem>(mWatermarkItems);
        }
        return null;
    }

    @Override
    public void doItemChange(int peid, BaseItem item) {
        if (mPhotoViewChangeNotifier != null) {
            mPhotoViewChangeNotifier.onItemChanged(peid, item);
        }
    }

    public int getDecoItemsCount() {
        return mDecoItems.size();
    }

    @Override
    public synchronized void delStickerItem(String url) {
        if (url != null) {
            List<BaseItem> thelist = new ArrayList<BaseItem>();
            for (BaseItem item : mDecoItems) {
                StickerItem stickerItem = (StickerItem) item;
                if (url.equalsIgnoreCase(stickerItem.tag)) {
                    thelist.add(item);
                }
            }
            mvitems.removeAll(thelist);
            mDecoItems.removeAll(thelist);
        }
    }

    public int getFreePicSelectId() {
        return freePicSelectedId;
    }

    public int getSelectId() {
        return mSelectedIndex;
    }

    public void setSelectId(int index) {
        mSelectedIndex = index;
    }

    //    ===========grid resize position start===========
    public void drawResizePoint(View v, RelativeLayout rl, boolean isFirst) {
        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
        parentLeft = parentParams.leftMargin;
        parentTop = parentParams.topMargin;
        parentWidth = parentParams.width;
        parentHeight = parentParams.height;

        if (isFirst) {
            stopDrawResizePoint = false;
            gridView = null;
            gridVideoView = null;
            if (v instanceof GridVideoView) {
                gridVideoView = (GridVideoView) v;
            } else if (v instanceof GridController) {
                gridView = (GridController) v;
            }
            layout = rl;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        gridViewLeft = layoutParams.leftMargin;
        gridViewTop = layoutParams.topMargin;
        float innerX = (ImageContainer.getInstance().getX_inner() / 100.0f) * parentWidth;
        float innerY = (ImageContainer.getInstance().getY_inner() / 100.0f) * parentHeight;

        // Handles are created only once both the activity and the photo loader are known.
        if (mActivity != null && mPhotoLoaderOperator != null && gridResizePointMap.size() == 0) {
            gridResizePointMap.put(0, new SnapHandle(mPhotoLoaderOperator, 0));
            gridResizePointMap.put(1, new SnapHandle(mPhotoLoaderOperator, 1));
            gridResizePointMap.put(2, new SnapHandle(mPhotoLoaderOperator, 2));
            gridResizePointMap.put(3, new SnapHandle(mPhotoLoaderOperator, 3));
        }
        GridShape gridItem = null;
        if (gridView != null) {
            gridItem = gridView.getItem();
        } else if (gridVideoView != null) {
            gridItem = gridVideoView.path;
        }
        if (gridItem == null) {
            return;
        }
        PointF leftTopPoint = gridItem.pointList.get(0);
        PointF rightTopPoint = gridItem.pointList.get(1);
        PointF rightBottomPoint = gridItem.pointList.get(2);
        PointF leftBottomPoint = gridItem.pointList.get(3);
        PointF oLeftTopPoint = gridItem.originalPoints.get(0);
        PointF oRightTopPoint = gridItem.originalPoints.get(1);
        PointF oRightBottomPoint = gridItem.originalPoints.get(2);
        PointF oLeftBottomPoint = gridItem.originalPoints.get(3);

        SnapHandle resizePoint = gridResizePointMap.get(0);
        resizePoint.setEndpoints(oLeftTopPoint, oRightTopPoint);
        resizePoint.setLayout(parentWidth, parentHeight, parentLeft, parentTop);
        resizePoint.setOffset(innerX, innerY);
        if (oLeftTopPoint.y <= 0 || oRightTopPoint.y <= 0 || (gridItem.irregularFlags != null && gridItem.irregularFlags.get(0) != null && gridItem.irregularFlags.get(0))) {//top
            resizePoint.enabled = false;
        } else {
            resizePoint.enabled = true;
            calculateResizePointPosition(leftTopPoint, rightTopPoint, resizePoint);
        }

        resizePoint = gridResizePointMap.get(1);
        resizePoint.setEndpoints(oRightTopPoint, oRightBottomPoint);
        resizePoint.setLayout(parentWidth, parentHeight, parentLeft, parentTop);
        resizePoint.setOffset(innerX, innerY);
        if (oRightTopPoint.x >= 100 || oRightBottomPoint.x >= 100 || (gridItem.irregularFlags != null && gridItem.irregularFlags.get(1) != null && gridItem.irregularFlags.get(1))) {//right
            resizePoint.enabled = false;
        } else {
            resizePoint.enabled = true;
            calculateResizePointPosition(rightTopPoint, rightBottomPoint, resizePoint);
        }

        resizePoint = gridResizePointMap.get(2);
        resizePoint.setEndpoints(oLeftBottomPoint, oRightBottomPoint);
        resizePoint.setLayout(parentWidth, parentHeight, parentLeft, parentTop);
        resizePoint.setOffset(innerX, innerY);
        if (oLeftBottomPoint.y >= 100 || oRightBottomPoint.y >= 100 || (gridItem.irregularFlags != null && gridItem.irregularFlags.get(2) != null && gridItem.irregularFlags.get(2))) {//bottom
            resizePoint.enabled = false;
        } else {
            resizePoint.enabled = true;
            calculateResizePointPosition(leftBottomPoint, rightBottomPoint, resizePoint);
        }

        resizePoint = gridResizePointMap.get(3);
        resizePoint.setEndpoints(oLeftTopPoint, oLeftBottomPoint);
        resizePoint.setLayout(parentWidth, parentHeight, parentLeft, parentTop);
        resizePoint.setOffset(innerX, innerY);
        if (oLeftTopPoint.x <= 0 || oLeftBottomPoint.x <= 0 || (gridItem.irregularFlags != null && gridItem.irregularFlags.get(3) != null && gridItem.irregularFlags.get(3))) {//left
            resizePoint.enabled = false;
        } else {
            resizePoint.enabled = true;
            calculateResizePointPosition(leftTopPoint, leftBottomPoint, resizePoint);
        }

        invalidate();
    }

    /**
     * Places the handle at the edge midpoint converted from percent to pixels, less 1 percent
     * except when AppConfig.mode is 4. For example, an edge from (0, 50) to (100, 50) in a 1000 x
     * 800 parent with zero margins gives (49, 49) percent, or (490, 392) px.
     */
    private void calculateResizePointPosition(PointF leftTop, PointF rightTop, SnapHandle resizePoint) {
        float zeroBasedOffset = AppConfig.mode == 4 ? 0 : 1;
        float posx = (leftTop.x + rightTop.x) / 2 - zeroBasedOffset;
        float posy = (leftTop.y + rightTop.y) / 2 - zeroBasedOffset;
        resizePoint.placeAt(parentLeft + gridViewLeft + posx / 100 * parentWidth, parentTop + gridViewTop + posy / 100 * parentHeight);
    }

    /**
     * Disables every handle and stops the pulse. With isTouchUp, any handle drag still running
     * stops responding.
     */
    public void hideResizePoint(boolean isTouchUp) {
        for (SnapHandle resizePoint : gridResizePointMap.values()) {
            resizePoint.enabled = false;
        }
        if (breathTimer != null) {
            breathTimer.cancel();
            breathTimer = null;
        }
        if (isTouchUp) {
            stopDrawResizePoint = true;
            invalidate();
        }
    }

    /**
     * Releases the handle bitmaps and empties the map, so the next drawResizePoint creates new
     * handles.
     */
    public void clearResizePoint() {
        for (SnapHandle resizePoint : gridResizePointMap.values()) {
            resizePoint.releaseBitmap();
        }
        if (breathTimer != null) {
            breathTimer.cancel();
            breathTimer = null;
        }
        gridResizePointMap.clear();
    }

    /**
     * Pulses only the first enabled handle, after 600 ms and then every 200 ms (300 ms on API 14).
     */
    public void showNewResize() {
        for (SnapHandle resizePoint : gridResizePointMap.values()) {
            if (!resizePoint.enabled) {
                continue;
            }
            if (breathTimer != null) {
                breathTimer.cancel();
                breathTimer = null;
            }
            breathTimer = new Timer();
            int duration = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 300 : 200;
            BreathTask breathTask = new PhotoView.BreathTask();
            breathTask.resizePoint = resizePoint;
            breathTimer.schedule(breathTask, 600, duration);
            break;
        }
    }
    //    ===========grid resize position end===========


    @Override
    public synchronized void updateItemTranslationTo(int newWidth, int newHeight) {
        if (mvitems != null && mvitems.size() != 0) {
            for (int i = 0; i < mvitems.size(); i++) {
                BaseItem item = getItem(i);
                if (item instanceof TextItem) {
                    TextItem curItem = (TextItem) item;

                    // 这里根据上次画布加上translation
                    float packTransX = curItem.getTranslateX();
                    float packTransY = curItem.getTranslateY();
                    float radioW = (float) newWidth / (float) curItem.getCanvasWidth();
                    float radioH = (float) newHeight / (float) curItem.getCanvasHeight();
                    float transX = packTransX * radioW;
                    float transY = packTransY * radioH;

                    curItem.setCanvasWidth(newWidth);
                    curItem.setCanvasHeight(newHeight);

                    ImageContainer.TextItemBackgroundInfo backgroundInfo = ImageContainer.getInstance().getTextItemBackgroundInfo(i);

                    if (backgroundInfo != null) {
                        curItem.backgroundMode = 1;
                        curItem.repeatMode = backgroundInfo.isRepeat ? 1 : 0;
                        curItem.bgEnabled = backgroundInfo.isEnabled;
                        curItem.backgroundIndex = backgroundInfo.index;
                        curItem.backgroundPath = backgroundInfo.pathSrc;
                    }

                    curItem.prepareLayout();

                    // The text is moved back to its origin, then the transform is rebuilt with the
                    // scale stretched by each axis ratio and the scaled translation.
                    curItem.translate(-packTransX, -packTransY);
                    float rotate = curItem.getScale();
                    curItem.applyTransform(rotate * radioW, rotate * radioH, curItem.getRotation(), transX, transY);

                    ((TextItem) item).finishLayout();
                } else if (item instanceof StickerItem) {
                    StickerItem cutItem = (StickerItem) item;
                    // Stickers and watermarks are rescaled only when their previous canvas size is
                    // positive, which avoids dividing by zero on their first layout.
                    if (cutItem.getCanvasWidth() > 0 && cutItem.getCanvasHeight() > 0) {
                        cutItem.setTranslateX(cutItem.getTranslateX() * ((float) newWidth / (float) cutItem.getCanvasWidth()));
                        cutItem.setTranslateY(cutItem.getTranslateY() * ((float) newHeight / (float) cutItem.getCanvasHeight()));
                    }
                    cutItem.setCanvasWidth(newWidth);
                    cutItem.setCanvasHeight(newHeight);
                    cutItem.loadFromSource();
                    cutItem.updateBounds();
                } else if (item instanceof WatermarkItem) {
                    if (item instanceof WaterMarkSocialItem) {
                        ImageContainer.TextItemBackgroundInfo backgroundInfo = ImageContainer.getInstance().getTextItemBackgroundInfo(i);
                        if (backgroundInfo != null) {
                            ((WaterMarkSocialItem) item).setBackgroundImage(backgroundInfo.pathSrc, backgroundInfo.index, 0, "", false);
                        }
                    }
                    WatermarkItem cutItem = (WatermarkItem) item;
                    if (cutItem.getCanvasWidth() > 0 && cutItem.getCanvasHeight() > 0) {
                        cutItem.setTranslateX(cutItem.getTranslateX() * ((float) newWidth / (float) cutItem.getCanvasWidth()));
                        cutItem.setTranslateY(cutItem.getTranslateY() * ((float) newHeight / (float) cutItem.getCanvasHeight()));
                        // The watermark is placed by its centre (WatermarkItem.mapPoints), which keeps its part of the canvas too.
                        cutItem.setCenterX(cutItem.getCenterX() * ((float) newWidth / (float) cutItem.getCanvasWidth()));
                        cutItem.setCenterY(cutItem.getCenterY() * ((float) newHeight / (float) cutItem.getCanvasHeight()));
                    }
                    cutItem.setCanvasWidth(newWidth);
                    cutItem.setCanvasHeight(newHeight);

                    cutItem.applyWatermarkType(false);
                }

                if (item instanceof BaseItem.BorderOnlyItem) {
                    ((BaseItem.BorderOnlyItem) item).setDrawContent(false);
                }
            }
            ImageContainer.getInstance().clearTextItemBackgroundInfo();
        }
    }

    /**
     * Picks the wrap axis from the rotation, normalised to (-180, 180]: within 45 degrees of 0 the
     * x distance counts, near 180 the reversed x, near 90 the y and near -90 the reversed y.
     * Requires textWrapingPoint to be set.
     */
    private float getDistance(MotionEvent e, BaseItem item) {
        float angle = 0;
        angle = item.getRotation() % 360;
        if (angle > 180) {
            angle = angle - 360;
        }

        float dis = 0;
        if (angle >= -45 && angle <= 45) {
            dis = e.getX() - textWrapingPoint.x;
        } else if (angle >= 135 || angle <= -135) {
            dis = textWrapingPoint.x - e.getX();
        } else if (angle > 45 && angle < 135) {
            dis = e.getY() - textWrapingPoint.y;
        } else {
            dis = textWrapingPoint.y - e.getY();
        }
        return dis;
    }


    /**
     * Decoded and scaled to DP32TOPX square on first use or after recycling. OPTIONS_RECYCLE_INPUT
     * lets the full-size decode be freed.
     */
    private Bitmap getTextDelButton() {
        if (textDelButton == null || textDelButton.isRecycled()) {
            Bitmap b0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_cancel_r);
            textDelButton = ThumbnailUtils.extractThumbnail(b0, DP32TOPX, DP32TOPX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textDelButton;
    }

    private Bitmap getTextRotateButton() {
        if (textRotateButton == null || textRotateButton.isRecycled()) {
            Bitmap b0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.imagelib_icon_move_r);
            textRotateButton = ThumbnailUtils.extractThumbnail(b0, DP32TOPX, DP32TOPX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textRotateButton;
    }

    private Bitmap getTextFlipButton() {
        if (textFlipButton == null || textFlipButton.isRecycled()) {
            Bitmap b0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_sticker_flip);
            textFlipButton = ThumbnailUtils.extractThumbnail(b0, DP32TOPX, DP32TOPX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textFlipButton;
    }

    public Bitmap getTextEditButton() {
        if (textEditButton == null || textEditButton.isRecycled()) {
            Bitmap b0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_edit);
            textEditButton = ThumbnailUtils.extractThumbnail(b0, DP32TOPX, DP32TOPX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textEditButton;
    }

    public Bitmap getTextCopyButton() {
        if (textCopyButton == null || textCopyButton.isRecycled()) {
            Bitmap b0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_copy2);
            textCopyButton = ThumbnailUtils.extractThumbnail(b0, DP32TOPX, DP32TOPX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return textCopyButton;
    }

    /**
     * Unlike the other buttons, the slide icon keeps its decoded size, and the slide hit rectangle
     * is centred on its middle.
     */
    public Bitmap getTextSlideButton() {
        if (textSlideButton == null || textSlideButton.isRecycled()) {
            Bitmap b0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_slide);
            textSlideButton = b0;
        }
        return textSlideButton;
    }

    private Bitmap getItemLockButton() {
        if (itemLockButton == null || itemLockButton.isRecycled()) {
            Bitmap b0 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_lock_r);
            itemLockButton = ThumbnailUtils.extractThumbnail(b0, DP32TOPX, DP32TOPX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return itemLockButton;
    }

    private Bitmap getWatermarkTextEditButton() {
        if (watermarkTextEditButton == null || watermarkTextEditButton.isRecycled()) {
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_watermark_edit);
            watermarkTextEditButton = ThumbnailUtils.extractThumbnail(b, DP32TOPX, DP32TOPX,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return watermarkTextEditButton;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    private int getItemIndex(BaseItem item) {
        return mvitems.indexOf(item);
    }

    @Override
    public int getGifItemCount() {
        int gifCount = 0;
        for (BaseItem item : mDecoItems) {
            if (item instanceof StickerGifItem) {
                gifCount++;
            }
        }
        return gifCount;
    }

    public List<BaseItem> getMvitems() {
        return mvitems;
    }

    /**
     * Null when the context did not supply an ItemPickListener.
     */
    public List<GridImage> getGridBitmapList() {
        if (mPhotoLoaderOperator == null) {
            return null;
        }
        return mPhotoLoaderOperator.getItems();
    }

    public void stopGifAni() {
        for (BaseItem item : mDecoItems) {
            if (item instanceof StickerGifItem) {
                ((StickerGifItem) item).onPause();
            }
        }
    }

    public void startGifAni() {
        for (BaseItem item : mDecoItems) {
            if (item instanceof StickerGifItem) {
                ((StickerGifItem) item).onResume();
            }
        }
    }

    public void setDrawWithoutSelected(boolean mDrawWithoutSelected) {
        this.mDrawWithoutSelected = mDrawWithoutSelected;
    }

    public void setShowJingGrid(boolean showJingGrid) {
        isShowJingGrid = showJingGrid;
    }
}
