/*
 * Shows one image full screen with pinch zoom, closing on a tap or on back. A caller uses launch
 * with the ImageView to animate from: either the view's drawable is drawn into a bitmap held in a
 * static map keyed by time, or the intent names a file that is decoded off the main thread once
 * the view is laid out, scaled to fit it. onCreate reads the intent and builds the views, then
 * calls onPrepare. onDestroy recycles and removes the cached bitmap. Subclasses can hook onPrepare
 * after setup and onReset when leaving a zoomed image.
 */
package com.bravonex.cloudlib.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.bravonex.cloudlib.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public abstract class BaseLightBoxActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds captured bitmaps from launch until the activity shown for that key is destroyed; keys
     * are launch times in milliseconds.
     */
    private static HashMap<Long, Bitmap> bitmapCache = new HashMap<>();

    protected String imagePath;

    /**
     * Null in file-path mode, where no cache entry exists.
     */
    private Long contentKey;
    private ImageView thumbnailView;
    private RelativeLayout container;

    private PhotoViewAttacher photoViewAttacher;

    private Disposable decodeDisposable;

    private boolean usingImagePath;

    /**
     * Set by any scale change; onBackPressed then calls onReset.
     */
    private boolean zoomed = false;  //判斷影像是否被縮放過
    /**
     * Scale that fits the decoded file inside the view; written by the decode thread and read in
     * onSuccess.
     */
    private float minScale = 1.0f;
    private float baseScale = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.cloud_feed_light_box);

        Intent intent = this.getIntent();
        this.usingImagePath = intent.getBooleanExtra("extra_using_image_path", false);
        if (!this.usingImagePath) {
            this.contentKey = intent.getLongExtra("key_content", -1L);
            // No key or no cached bitmap means nothing to show; finish() does not end onCreate, so
            // the views are still built.
            if (this.contentKey == -1L || !bitmapCache.containsKey(this.contentKey)) {
                this.finish();
            }
        } else {
            this.imagePath = intent.getStringExtra("extra_image_path");
        }

        this.initViews();
        this.onPrepare();
    }

    @Override
    public void onClick(View view) {
        this.onBackPressed();
    }

    /**
     * The decode is disposed first so its onSuccess cannot touch the views while the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        if (this.decodeDisposable != null) {
            this.decodeDisposable.dispose();
        }
        if (this.photoViewAttacher != null) {
            this.photoViewAttacher.cleanup();
        }
        if (this.zoomed) {
            this.onReset();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.decodeDisposable != null) {
            this.decodeDisposable.dispose();
        }
        // The view lets go of the bitmap before it is recycled, so it is not drawn afterwards.
        this.thumbnailView.setImageBitmap(null);
        // Path mode leaves contentKey null, so only a cache entry this activity used is recycled
        // and removed.
        if (this.contentKey != null && this.contentKey != -1L && bitmapCache.containsKey(this.contentKey)) {
            if(bitmapCache.get(this.contentKey) != null) {
                bitmapCache.get(this.contentKey).recycle();
            }
            bitmapCache.remove(this.contentKey);
        }
    }

    private void initViews() {
        this.container = this.findViewById(R.id.light_box_container);
        this.container.setOnClickListener(this);

        this.thumbnailView = this.findViewById(R.id.feed_image_thumbnail);
        ViewCompat.setTransitionName(this.thumbnailView, "BaseLightBoxActivity:feed_image_thumbnail");

        // Decoding waits for layout because the view's width and height decide the sample size and
        // scale.
        if (this.usingImagePath) {
            this.thumbnailView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on the first layout so the file is decoded only
                    // once; older APIs use the older method name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        BaseLightBoxActivity.this.thumbnailView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        BaseLightBoxActivity.this.thumbnailView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    Single.create(new SingleOnSubscribe<Bitmap>() {

                        @Override
                        public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception {
                            try {
                                BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
                                decodeBoundsOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(BaseLightBoxActivity.this.imagePath, decodeBoundsOptions);

                                float widthScale = (float) decodeBoundsOptions.outWidth / BaseLightBoxActivity.this.thumbnailView.getWidth();
                                float heightScale = (float) decodeBoundsOptions.outHeight / BaseLightBoxActivity.this.thumbnailView.getHeight();

                                int widthScaleRounded = (int) Math.ceil(widthScale);
                                int heightScaleRounded = (int) Math.ceil(heightScale);

                                // Sampling is used only when the image is larger than the view in
                                // both directions, so at least one side stays at full resolution.
                                // A 3000x800 image on a 1000x1000 view gives 3 and 1, so it is
                                // decoded at full size.
                                if (widthScaleRounded > 1 && heightScaleRounded > 1) {
                                    if (widthScaleRounded > heightScaleRounded) {
                                        decodeBoundsOptions.inSampleSize = widthScaleRounded;
                                    } else {
                                        decodeBoundsOptions.inSampleSize = heightScaleRounded;
                                    }
                                }
                                decodeBoundsOptions.inJustDecodeBounds = false;
                                Bitmap bitmap = BitmapFactory.decodeFile(BaseLightBoxActivity.this.imagePath, decodeBoundsOptions);
                                widthScale = (float) bitmap.getWidth() / BaseLightBoxActivity.this.thumbnailView.getWidth();
                                heightScale = (float) bitmap.getHeight() / BaseLightBoxActivity.this.thumbnailView.getHeight();

                                // The larger overflow ratio decides how far to shrink; for the
                                // 3000x800 image it is 3, so minScale is 1/3 and the whole image
                                // fits the view. An image already inside the view keeps a scale of
                                // 1.
                                if ((widthScale > 1) && (heightScale > 1)) {
                                    widthScale = Math.max(widthScale, heightScale);
                                } else if (widthScale > 1) {
                                    widthScale = widthScale;
                                } else if (heightScale > 1) {
                                    widthScale = heightScale;
                                } else {
                                    widthScale = 1.0f;
                                }

                                BaseLightBoxActivity.this.minScale = 1.0f / widthScale;
                                BaseLightBoxActivity.this.baseScale = BaseLightBoxActivity.this.minScale;


                                emitter.onSuccess(bitmap);

                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {

                                @Override
                                public void onSubscribe(Disposable d) {
                                    BaseLightBoxActivity.this.decodeDisposable = d;
                                }

                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    BaseLightBoxActivity.this.thumbnailView.setImageBitmap(bitmap);
                                    // The fitting scale is also the lowest zoom, so the user
                                    // cannot shrink the image below it.
                                    BaseLightBoxActivity.this.photoViewAttacher.setMinimumScale(BaseLightBoxActivity.this.baseScale);
                                    BaseLightBoxActivity.this.photoViewAttacher.setScale(BaseLightBoxActivity.this.minScale);

                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }
                            });

                }
            });
        } else {
            Bitmap bitmap = bitmapCache.get(this.contentKey);
            this.thumbnailView.setImageBitmap(bitmap);
        }

        // The attacher is created before the layout callback fires, so onSuccess can set its
        // scales.
        this.photoViewAttacher = new PhotoViewAttacher(this.thumbnailView);
        this.photoViewAttacher.setOnScaleChangeListener(new PhotoViewAttacher.OnScaleChangeListener() {
            @Override
            public void onScaleChange(float scale, float x, float y) {
                BaseLightBoxActivity.this.zoomed = true;
            }
        });

    }

    /**
     * Returns without starting anything if owner is null or the drawable cannot be captured.
     */
    protected static void launch(Activity owner, ImageView sharedImage, Intent intent) {
        if (owner == null) {
            return;
        }

        // The launch time in milliseconds becomes the cache key, and the intent carries it to
        // onCreate.
        long key = System.currentTimeMillis();

        boolean usingImagePath = intent.getBooleanExtra("extra_using_image_path", false);
        if (!usingImagePath) {
            Drawable drawable = sharedImage.getDrawable();
            Bitmap bitmap = captureBitmap(drawable);
            if (bitmap == null) {
                Log.w("BaseLightBoxActivity", "Occur error! Don't display light box mode.");
                return;
            }
            bitmapCache.put(key, bitmap);
        }
        if (intent != null) {
            intent.putExtra("key_content", key);
            // The transition name matches the one given to thumbnailView in initViews, so the
            // image appears to grow from sharedImage. Without a scene transition the activity
            // opens with no animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedImage != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        owner, sharedImage, "BaseLightBoxActivity:feed_image_thumbnail");

                ActivityCompat.startActivity(owner, intent, options.toBundle());
            } else {
                owner.startActivity(intent);
                owner.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Returns null for a missing drawable or if allocating the bitmap runs out of memory.
     */
    private static Bitmap captureBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        Bitmap bitmap = null;

        int width = drawable.getIntrinsicWidth();
        // Drawables with no intrinsic size report a value of 0 or below, so each side is at least
        // 1 pixel and createBitmap gets a valid size.
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            Log.e("BaseLightBoxActivity", "OutOfMemoryError occurs", e);
        }
        return bitmap;
    }

    /**
     * Called at the end of onCreate, after the views and zoom handler exist.
     */
    protected void onPrepare() {

    }

    /**
     * Called on back only when the image was zoomed, before the activity finishes.
     */
    protected void onReset() {

    }
}
