package com.bravonex.app.release;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravonex.app.R;

import java.io.File;
import java.util.List;

/**
 * The collage editor: lays the picked photos (ImageContainer's images) into the grid cells,
 * shows the collage and saves it through the save dialog.
 */
public class EditorActivity extends ParentActivity {
    public static final int REQUEST_SAVE_PATH = 52225;
    /** A cell failed to draw: arg1 201 out of memory, 202 any other error. */
    public static final int MSG_DRAW_ERROR = 14;
    private static final String SAVE_DIALOG_TAG = "NewPhotoSaveDialog";
    private static final int OUTPUT_EDGE = 1080;

    public final PhotoHandler handler = new PhotoHandler(Looper.getMainLooper(), this::onEditorMessage);
    private EditImage[] images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = ImageContainer.getInstance().getImages();
        if (images == null || images.length == 0) {
            finish();
            return;
        }
        assignCells(images);
        setContentView(R.layout.editor_main);
        findViewById(R.id.editor_save).setOnClickListener(v -> showSaveDialog());
        showPreview();
    }

    /** Photos without a cell get the generated layout for their count. */
    private static void assignCells(EditImage[] images) {
        List<GridShape> cells = new CollageLayoutGenerator(images.length).splitRegions(0);
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null && images[i].getLayoutItem() == null && i < cells.size()) {
                images[i].setLayoutItem(cells.get(i));
            }
        }
    }

    private GridRenderTask newRenderTask(int edge) {
        float ratio = ImageContainer.getInstance().getScale();
        int width = ratio > 1f ? edge : Math.round(edge * (ratio > 0 ? ratio : 1f));
        int height = ratio > 1f ? Math.round(edge / ratio) : edge;
        ImageContainer ic = ImageContainer.getInstance();
        GridRenderTask task = new GridRenderTask(this, width, height, images, 0, handler, null, null);
        task.setBackground(ic.isNoBg(), ic.getBgType(), ic.getBgPath(), ic.getBgTypeList());
        task.setBackgroundStyle(ic.getBgShapeIndex(), ic.getBgColor(), ic.getBgPattenIndex0(), ic.getBgPattenIndex1());
        return task;
    }

    private void showPreview() {
        GridRenderTask.RenderStatus status = newRenderTask(OUTPUT_EDGE / 2).execute(true, true);
        if (!status.isSuccess()) {
            handler.sendError(status.code);
            return;
        }
        Bitmap preview = BitmapFactory.decodeFile(status.path);
        new File(status.path).delete();
        ((ImageView) findViewById(R.id.editor_preview)).setImageBitmap(preview);
    }

    private void showSaveDialog() {
        onSaveClicked(false);
    }

    /** The save dialog's save button: renders the collage into the save folder. */
    public void onSaveClicked(boolean exit) {
        GridRenderTask.RenderStatus status = newRenderTask(OUTPUT_EDGE).execute(false, false);
        if (status.isSuccess()) {
            Toast.makeText(this, getString(R.string.editor_saved_to, status.path), Toast.LENGTH_LONG).show();
            if (exit) {
                finish();
            }
        } else {
            handler.sendError(status.code);
        }
    }

    public void onSaveDialogClosed(boolean completed, boolean exitOnSave) {
        if (completed && exitOnSave) {
            finish();
        }
    }

    private boolean onEditorMessage(Message msg) {
        if (msg.what == MSG_DRAW_ERROR || msg.what == PhotoHandler.MSG_ERROR) {
            Toast.makeText(this, R.string.editor_error_message, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
