/*
 * Opens full screen on a saved picture, decoded to fit the screen's longer side, and closes on a
 * tap or when the picture cannot be decoded. start stores the save source in a static field before
 * launching, and onCreate refreshes that field from the intent extra, so getSaveSource reflects
 * the latest launch.
 */
package com.bravonex.app.filter.selfiecam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravonex.imagelib.bitmap.BitmapIo;

/** Shows the picture the camera just saved; the source (which camera screen took it) is kept for the saver's report. */
public class SelfieCamImageShowActivity extends Activity {
    public static final String EXTRA_PATH = "extra_image_path";
    public static final String EXTRA_SOURCE = "extra_save_source";
    private static int saveSource;

    public static int getSaveSource() { return saveSource; }

    public static void start(Activity activity, String path, int source) {
        saveSource = source;
        activity.startActivity(new Intent(activity, SelfieCamImageShowActivity.class).putExtra(EXTRA_PATH, path).putExtra(EXTRA_SOURCE, source));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static value is the default, so a missing extra keeps whatever start last stored.
        saveSource = getIntent().getIntExtra(EXTRA_SOURCE, saveSource);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both bounds use the longer side; e.g. a 1080x2340 screen asks decodeBitmap for at most
        // 2340x2340, which fits either orientation.
        int side = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Bitmap bitmap = BitmapIo.decodeBitmap(this, getIntent().getStringExtra(EXTRA_PATH), side, side);
        // A failed decode finishes before setContentView, so no empty screen is shown.
        if (bitmap == null) {
            finish();
            return;
        }
        image.setImageBitmap(bitmap);
        image.setOnClickListener(v -> finish());
        setContentView(image);
    }
}
