/*
 * Shows a hint card that animates in, stays for three seconds and then fades itself out. show()
 * fades in the title and, after a delay, fades and slides in the description. When that set ends,
 * hideRunnable is posted; its fade-out ends in HideAnimationListener, which hides the view and
 * calls the Listener. The visible flag is shared by all these paths and stops repeat calls: show()
 * does nothing while it is set, and hide() does nothing while it is clear. hide() cuts the
 * sequence short at any point and does not call the Listener.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.R;
import com.bravonex.imagelib.filter.FilterEffectMapper;

public class AnimalVisionHintView extends RelativeLayout {

    private static final String TAG = AnimalVisionHintView.class.getSimpleName();

    private Context context;
    private RelativeLayout titleLayout;

    private ImageView icon;
    private TextView title;
    private TextView desc;

    private Listener listener;
    /**
     * Only stored here; setAnimalVisionType accepts any value but has no case other than NONE, so
     * any other type is just logged.
     */
    private FilterEffectMapper.AnimalType animalVisionType = FilterEffectMapper.AnimalType.NONE;

    /**
     * Set as soon as show() starts animating and cleared by hide() or by the end of the fade-out,
     * so it stays true through the three-second wait.
     */
    private boolean visible = false;
    /**
     * Stored and returned only; nothing in this class reads it.
     */
    private int marginTopShift = 0;
    private HideAnimationListener hideListener;

    public interface Listener {
        void onHidden();
    }

    /**
     * Ends the automatic fade-out: it drops any pending hide, removes the view from layout,
     * notifies the Listener captured when the fade began, and then clears visible.
     */
    private class HideAnimationListener implements Animation.AnimationListener {
        private Listener listener;

        public HideAnimationListener(Listener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            removeCallbacks(hideRunnable);
            setVisibility(View.GONE);

            if (listener != null) {
                listener.onHidden();
            }

            visible = false;
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }

    }

    public AnimalVisionHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initViews();
    }

    private void initViews() {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated straight into this layout, so the children looked up below belong to this
        // view's own tree.
        View convertView = factory.inflate(
                R.layout.imagelib_animal_vision_hint_layout, this);

        icon = (ImageView) convertView
                .findViewById(R.id.roidapp_imagelib_animal_vision_rear_camera_hint_icon);
        title = (TextView) convertView
                .findViewById(R.id.roidapp_imagelib_animal_vision_rear_camera_hint_title);
        titleLayout = (RelativeLayout) convertView
                .findViewById(R.id.roidapp_imagelib_animal_vision_rear_camera_hint_title_layout);
        desc = (TextView) convertView
                .findViewById(R.id.roidapp_imagelib_animal_vision_rear_camera_hint_desc);

    }

    /**
     * Replaces all four margins, so left, right and bottom become zero. The view must already have
     * layout params, and the cast needs them to be RelativeLayout params.
     */
    public void setTopMargin(int margin) {
        LayoutParams params = (LayoutParams) this.getLayoutParams();
        params.setMargins(0, margin, 0, 0);
        this.setLayoutParams(params);
    }

    public int getMarginTopShift() {
        return marginTopShift;
    }

    public void setMarginTopShift(int marginTopShift) {
        this.marginTopShift = marginTopShift;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public FilterEffectMapper.AnimalType getAnimalVisionType() {
        return this.animalVisionType;
    }

    public void setAnimalVisionType(FilterEffectMapper.AnimalType animalType) {
        animalVisionType = animalType;

        if (null == context)
            return;

        switch (animalVisionType) {
            case NONE:
                break;
            default:
                AppLog.debug("unexpected animal vision type found! type="
                        + animalType.toString());
                break;
        }
    }

    public boolean isHintVisible() {
        return visible;
    }

    public void show() {
        // Locks on the view itself, as hide() does, so one thread's flag check and visibility
        // change cannot interleave with another's.
        synchronized (this) {
            if (visible) {
                return;
            }

            // Removes any pending auto-hide and leftover animations before new ones start.
            clearAnimations();

            AlphaAnimation titleAnim = new AlphaAnimation(0f, 1f);
            titleAnim.setDuration(300);
            titleAnim.setFillAfter(false);

            AnimationSet animSet = new AnimationSet(false);
            AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
            // Slides from 80dp below its resting place up to it; on a display of density 2.0 that
            // is a 160px starting offset.
            TranslateAnimation transAnim = new TranslateAnimation(0f, 0f,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    80, context.getResources().getDisplayMetrics()),
                    0f);
            animSet.addAnimation(alphaAnim);
            animSet.addAnimation(transAnim);
            // The description waits 200ms and then animates for 500ms, so it settles 700ms after
            // show(), well after the 300ms title fade.
            animSet.setStartOffset(200);
            animSet.setDuration(500);
            animSet.setFillAfter(false);

            animSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removeCallbacks(hideRunnable);
                    setVisibility(View.VISIBLE);
                    // The hint stays fully shown for 3000ms after the description settles, and
                    // then hideRunnable fades it out.
                    postDelayed(hideRunnable, 3000);
                }
            });

            setVisibility(View.VISIBLE);
            titleLayout.startAnimation(titleAnim);
            desc.startAnimation(animSet);
            visible = true;
        }
    }

    /**
     * Hides at once with no fade and, unlike the timed path, does not call the Listener.
     */
    public void hide() {
        synchronized (this) {
            if (!visible) {
                return;
            }
            clearAnimations();
            setVisibility(View.GONE);
            visible = false;
        }
    }

    private void clearAnimations() {
        removeCallbacks(hideRunnable);
        titleLayout.clearAnimation();
        desc.clearAnimation();
        clearAnimation();
    }

    /**
     * Posted with postDelayed; the isShown check skips the fade when this view or an ancestor is
     * already hidden or detached.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isShown()) {
                return;
            }

            AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
            alphaAnim.setDuration(300);

            // A new listener captures the current Listener, so a setListener call during the fade
            // does not change which listener is told.
            hideListener = new HideAnimationListener(listener);
            alphaAnim.setAnimationListener(hideListener);
            startAnimation(alphaAnim);
        }
    };

}
