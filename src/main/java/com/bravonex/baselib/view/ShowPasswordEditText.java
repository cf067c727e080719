/*
 * An edit text whose right-hand compound drawable toggles password masking. It loads a hide icon
 * and a show icon, then starts with the hide icon and masked password input. On each ACTION_UP
 * inside the icon area it swaps icons through updateIcon, which also switches the input type
 * between masked and visible password. Touch events still go on to the normal edit text handling
 * afterwards.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.bravonex.baselib.R;

public class ShowPasswordEditText extends AppCompatEditText {

    private static final int hideIconRes;
    private static final int showIconRes;

    private Drawable currentIcon;
    private Drawable showIcon;
    private Drawable hideIcon;

    static {
        hideIconRes = R.drawable.icon_hidepassword;
        showIconRes = R.drawable.icon_showpassword;
    }

    public ShowPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcons();
    }

    public ShowPasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initIcons();
    }

    private void initIcons() {
        hideIcon = getContext().getResources().getDrawable(hideIconRes);
        showIcon = getContext().getResources().getDrawable(showIconRes);
        updateIcon(hideIcon);
    }

    private void updateIcon(Drawable drawable) {
        // Does nothing when the icon is unchanged. Only the right slot (index 2) is replaced; the
        // left, top and bottom drawables are kept.
        if (currentIcon != drawable) {
            currentIcon = drawable;

            Drawable[] drawables = getCompoundDrawables();
            if (currentIcon != drawables[2]) {
                setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], currentIcon, drawables[3]);
                // The hide icon pairs with masked input and the show icon with visible text.
                if(currentIcon == hideIcon){
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentIcon != null) {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) {
                // Check that the user has clicked on the show/hide password icon.
                float x = event.getX();
                float y = event.getY();
                final int right = getWidth() - getPaddingRight();
                final int bottom = getHeight() - getPaddingBottom();
                // The hit box is the icon's intrinsic size measured in from the bottom-right
                // padding corner. The bounds are strict, so a touch exactly on an edge does not
                // toggle.
                boolean xInRage = x < right && x > (right - currentIcon.getIntrinsicWidth());
                boolean yInRange = y < bottom && y > (bottom - currentIcon.getIntrinsicHeight());
                boolean hit = xInRage && yInRange;
                if (hit) {
                    updateIcon(currentIcon == hideIcon? showIcon : hideIcon);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
