/*
 * Runs one effect screen on the photos held in ImageContainer, chosen by the intent's effect_mode
 * extra. onCreate builds the views in code (a full-screen photo view, a canvas-sized cell
 * container, a spinner and a Done button) and then branches. For sketch it runs the gouache filter
 * on the first photo and records the saved PNG as that photo's result. For any other mode it
 * builds one GridImageView per image: in exchange mode, taps go through onCellTapped and
 * swapCells, which reorder the shared array and rebuild the cells; in the other modes, cells get
 * the shared touch listener. handler runs on the main looper, so messages from the filter or the
 * cells can safely touch views.
 */
package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.base.cube.net.JsonFileUtils;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapIo;
import com.valtavik.sketch.file.AppUtils;
import com.valtavik.sketchfilter.AdapterItem;
import com.valtavik.sketchfilter.GouacheFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Effect screen that EffectsList opens with "effect_mode" (exchange, move_zoom_rotate, sketch).
 * Exchange and move_zoom_rotate show the collage's cells, sketch the first photo sketched; the
 * changes go into the edited photos, which the editor draws again on return (Done or Back). Its
 * cell views report progress (message 2, obj true/false) and failures (message 6) through handler.
 */
public class ImageEditor extends AppCompatActivity {
    /**
     * Message code for the spinner: obj true shows it, anything else hides it.
     */
    public static final int UPDATE_PROGRESS = 2;
    /**
     * Message code for a failure: the screen shows an error toast and closes.
     */
    public static final int SAVE_FAILED = 6;

    private ProgressBar progress;
    private RelativeLayout cells;
    /** Exchange, as the video grid's swap: the index of the first cell tapped, -1 until then; the next tap swaps. */
    private int swapPending = -1;

    /**
     * Bound to the main looper, so messages sent from any thread are handled where views may be
     * changed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_PROGRESS) {
                // Only Boolean.TRUE shows the spinner; false, null or any other object hides it.
                progress.setVisibility(Boolean.TRUE.equals(msg.obj) ? View.VISIBLE : View.GONE);
            } else if (msg.what == SAVE_FAILED) {
                Toast.makeText(ImageEditor.this, R.string.editor_error_message, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        ImageView photo = new ImageView(this);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(photo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cells = new RelativeLayout(this);
        // The cell container has the canvas's exact size, so layout params computed for
        // AppConfig's canvas size place the cells as the editor does.
        root.addView(cells, new FrameLayout.LayoutParams(AppConfig.canvasWidth, AppConfig.canvasHeight, Gravity.CENTER));
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView done = new TextView(this);
        done.setId(R.id.btn_confirm);
        done.setText(R.string.confirm);
        done.setPadding(40, 40, 40, 40);
        // Done only closes the screen: the changes are already in the shared photos.
        done.setOnClickListener(v -> finish());
        root.addView(done, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        EditImage[] images = ImageContainer.getInstance().getImages();
        if (images == null || images.length == 0 || images[0] == null) {
            // The failure is queued rather than handled at once, so the toast and finish run after
            // onCreate returns.
            handler.sendEmptyMessage(SAVE_FAILED);
            return;
        }
        // Every mode other than sketch, including a missing extra, shows the cells.
        if (!"sketch".equals(getIntent().getStringExtra("effect_mode"))) {
            showCells(images);
            return;
        }
        // The screen width bounds both edges of the loaded photo.
        int edge = getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = BitmapPool.getInstance().loadBitmap(images[0].getDisplayPath(), edge, edge);
        if (bitmap == null) {
            handler.sendEmptyMessage(SAVE_FAILED);
        } else {
            // The textures must be on disk before the filter runs, because GouacheFilter reads
            // them from files.
            unpackSketchTextures();
            // The sketch effect is the sketch filter's gouache run over the photo at full scale.
            bitmap = new GouacheFilter(this, handler).process(new AdapterItem(bitmap, 1.0f, 0));
            photo.setImageBitmap(bitmap);
            // The sketch is the photo's result (EditImage.applyResultPath), which the canvas and the save draw.
            Uri sketch = BitmapIo.saveToFile(this, bitmap, ImageLibConfig.FileStorage.getRootPath(this)
                    + ImageLibConfig.FileStorage.getTempFolderName(), "sketch_" + System.currentTimeMillis() + ".png", Bitmap.CompressFormat.PNG);
            // A failed save reports a failure, and the photo's result is left unchanged.
            if (sketch == null) {
                handler.sendEmptyMessage(SAVE_FAILED);
            } else {
                images[0].applyResultPath(sketch.getPath());
            }
        }
    }

    /** The collage's cells as GridCanvas lays them out (LayoutViewFactory, at the canvas's size), each with its photo. */
    private void showCells(EditImage[] images) {
        // Clears the old cells first, so redrawing after a swap does not stack new views on the
        // old ones.
        cells.removeAllViews();
        android.graphics.Rect area = GridCanvas.cellArea(AppConfig.canvasWidth, AppConfig.canvasHeight);
        for (int i = 0; i < images.length; i++) {
            GridShape shape = images[i].getLayoutItem();
            RelativeLayout.LayoutParams lp = GridCanvas.cellParams(shape, area);
            int w = lp.width, h = lp.height;
            GridImageView cell = (GridImageView) LayoutViewFactory.Companion.createLayoutView(this, null, shape, images, i,
                    w, h, false, area.width(), area.height(), String.valueOf(ImageContainer.getInstance().getLayoutPackageIndex()));
            GridImage layer = new GridImage();
            layer.gridConfig = shape;
            // Each photo is loaded at most at the canvas size, and the cell's base scale comes
            // from its own size and this bitmap.
            Bitmap bitmap = layer.loadBitmap(this, images[i], AppConfig.canvasWidth, AppConfig.canvasHeight, 0, false);
            cell.computeBaseScale(w, h, bitmap);
            cell.setBitmap(bitmap);
            // Ids start at 1, so cell i is found as findViewById(i + 1) in onCellTapped.
            cell.setId(i + 1);
            final int index = i;
            // Exchange cells take taps; every other mode gets the one shared move, zoom and rotate
            // listener.
            if ("exchange".equals(getIntent().getStringExtra("effect_mode"))) cell.setOnClickListener(v -> onCellTapped(index));
            else cell.setOnTouchListener(moveZoomRotate);
            cells.addView(cell, lp);
        }
    }

    /**
     * Move/zoom/rotate: one finger moves the cell's photo, two pinch and turn it; the cell
     * (setMoving, onTransform) writes the photo's offsets, scale and degrees, which the save reads.
     */
    private final View.OnTouchListener moveZoomRotate = new View.OnTouchListener() {
        // Kept between events by the single listener shared by all cells. After ACTION_DOWN they
        // hold that touch's position and a span of 0, so each gesture starts fresh.
        private float lastX, lastY, lastSpan, lastAngle;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            GridImageView cell = (GridImageView) v;
            // Two fingers move by their middle; when one lifts, the other goes on from where it is.
            boolean two = e.getPointerCount() > 1 && e.getActionMasked() != MotionEvent.ACTION_POINTER_UP;
            // When pointer 0 lifts, tracking follows pointer 1, so the photo does not jump to the
            // lifted finger's spot.
            int keep = e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == 0 ? 1 : 0;
            float x = two ? (e.getX(0) + e.getX(1)) / 2 : e.getX(keep), y = two ? (e.getY(0) + e.getY(1)) / 2 : e.getY(keep);
            // A span of 0 marks one finger; in that case no scale or turn is applied.
            float span = two ? (float) Math.hypot(e.getX(1) - e.getX(0), e.getY(1) - e.getY(0)) : 0;
            float angle = two ? (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0))) : 0;
            // The cell keeps whole degrees: a turn is handed on once it reaches one.
            float turn = lastSpan > 0 && span > 0 ? Math.round(angle - lastAngle) : 0;
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                cell.setMoving(true);
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Pinch scale is the span ratio: 200 to 220 px gives 1.1. When a finger is added
                // or lifted, one span is 0, so that event only moves the photo.
                cell.onTransform(x - lastX, y - lastY, lastSpan > 0 && span > 0 ? span / lastSpan : 1f, turn);
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                cell.setMoving(false);
            }
            lastX = x;
            lastY = y;
            lastAngle = lastSpan > 0 && span > 0 ? lastAngle + turn : angle;
            lastSpan = span;
            // Consumes every event, so the cell receives the whole gesture.
            return true;
        }
    };

    /** Exchange: the first cell tapped is selected, the next one trades photos with it (each photo takes the other's cell). */
    private void onCellTapped(int index) {
        // The first tap, or a second tap on the same cell, only selects that cell.
        if (swapPending < 0 || swapPending == index) {
            swapPending = index;
            cells.findViewById(index + 1).setSelected(true);
            return;
        }
        EditImage[] images = ImageContainer.getInstance().getImages();
        // The cells are rebuilt from the reordered array, which also clears the selection
        // highlight.
        swapCells(images, swapPending, index);
        swapPending = -1;
        showCells(images);
    }

    /** Photos a and b trade cells: each takes the other's shape and place in images. */
    static void swapCells(EditImage[] images, int a, int b) {
        // Moves both the shape and the array slot: with a = 0 and b = 2, photo 0 gets cell 2's
        // shape and index 2, and photo 2 gets cell 0's.
        EditImage first = images[a];
        GridShape cell = first.getLayoutItem();
        first.setLayoutItem(images[b].getLayoutItem());
        images[b].setLayoutItem(cell);
        images[a] = images[b];
        images[b] = first;
    }

    /**
     * The sketch's paper textures ship in the assets' "sketch" folder; GouacheFilter reads them from
     * the files dir's (AppUtils.getSketchDirPath), where the first sketch copies them.
     */
    private void unpackSketchTextures() {
        // Copies each of the two texture files named here.
        for (String name : new String[]{"watercolor_1_480.jpg", "watercolor_1.jpg"}) {
            File file = new File(AppUtils.getSketchDirPath(name));
            // A file already on disk is not copied again, so copying happens only on the first
            // sketch.
            if (file.exists()) continue;
            file.getParentFile().mkdirs();
            try (InputStream in = getAssets().open("sketch/" + name)) {
                JsonFileUtils.copyStreamToFile(in, file);
            } catch (IOException e) {
                // A failed copy is only logged, and the loop goes on to the next file.
                e.printStackTrace();
            }
        }
    }
}
