package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.base.cube.net.JsonFileUtils;
import com.bravonex.app.R;
import com.valtavik.sketch.file.AppUtils;
import com.valtavik.sketchfilter.AdapterItem;
import com.valtavik.sketchfilter.GouacheFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Single-photo effect screen that EffectsList opens with "effect_mode" (exchange,
 * move_zoom_rotate, sketch). It shows the photo being edited; its cell views report progress
 * (message 2, obj true/false) and failures (message 6) through handler.
 */
public class ImageEditor extends AppCompatActivity {
    public static final int UPDATE_PROGRESS = 2;
    public static final int SAVE_FAILED = 6;

    private ProgressBar progress;

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_PROGRESS) {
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
        root.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        setContentView(root);
        EditImage[] images = ImageContainer.getInstance().getImages();
        if (images == null || images.length == 0 || images[0] == null) {
            handler.sendEmptyMessage(SAVE_FAILED);
            return;
        }
        int edge = getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = BitmapPool.getInstance().loadBitmap(images[0].getDisplayPath(), edge, edge);
        if (bitmap == null) {
            handler.sendEmptyMessage(SAVE_FAILED);
        } else {
            if ("sketch".equals(getIntent().getStringExtra("effect_mode"))) {
                unpackSketchTextures();
                // The sketch effect is the sketch filter's gouache run over the photo at full scale.
                bitmap = new GouacheFilter(this, handler).process(new AdapterItem(bitmap, 1.0f, 0));
            }
            photo.setImageBitmap(bitmap);
        }
    }

    /**
     * The sketch's paper textures ship in the assets' "sketch" folder; GouacheFilter reads them from
     * the files dir's (AppUtils.getSketchDirPath), where the first sketch copies them.
     */
    private void unpackSketchTextures() {
        for (String name : new String[]{"watercolor_1_480.jpg", "watercolor_1.jpg"}) {
            File file = new File(AppUtils.getSketchDirPath(name));
            if (file.exists()) continue;
            file.getParentFile().mkdirs();
            try (InputStream in = getAssets().open("sketch/" + name)) {
                JsonFileUtils.copyStreamToFile(in, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
