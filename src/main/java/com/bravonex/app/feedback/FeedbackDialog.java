/*
 * Shows a feedback checklist of six items in a borderless dialog with a transparent background,
 * and tracks which items are checked. A click on an item flips that item's boolean, adds or
 * subtracts its bit in selectedMask, swaps its checkbox icon, and dims or restores the confirm
 * button. Confirm dismisses the dialog and shows a success toast only when at least one item is
 * checked. Cancelling finishes the Activity held in the weak reference passed to setActivity, if
 * that Activity is still alive.
 */
package com.bravonex.app.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bravonex.app.R;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.common.ToastUtils;

import java.lang.ref.WeakReference;

public class FeedbackDialog extends Dialog implements View.OnClickListener {
    private final Context context;

    private View cancelButton;
    private View confirmButton;

    private TextView buttonText;
    private TextView titleView;
    /**
     * The arrays have ten slots, but only indexes 1 to 6 are filled and used, so item n sits at
     * index n and index 0 stays empty.
     */
    private View[] itemViews;
    private ImageView[] itemIcons;
    private boolean[] itemChecked;
    /**
     * Bit n-1 is set while item n is checked. For example, items 1 and 3 checked give 1 + 4 = 5.
     * Zero means nothing is selected.
     */
    private int selectedMask;
    private byte type;
    private WeakReference<Activity> activityRef;

    public FeedbackDialog (Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog are ignored, but the second button or the back key can still
        // cancel it and run the cancel listener below.
        this.setCanceledOnTouchOutside(false);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.user_feedback_dialog);

        initViews();
    }

    private void initViews() {
        itemChecked = new boolean[10];
        itemViews = new View[10];
        itemIcons = new ImageView[10];

        titleView = findViewById(R.id.title);

        itemViews[1] = findViewById(R.id.item1);
        itemViews[2] = findViewById(R.id.item2);
        itemViews[3] = findViewById(R.id.item3);
        itemViews[4] = findViewById(R.id.item4);
        itemViews[5] = findViewById(R.id.item5);
        itemViews[6] = findViewById(R.id.item6);
        itemViews[1].setOnClickListener(this);
        itemViews[2].setOnClickListener(this);
        itemViews[3].setOnClickListener(this);
        itemViews[4].setOnClickListener(this);
        itemViews[5].setOnClickListener(this);
        itemViews[6].setOnClickListener(this);

        itemIcons[1] = findViewById(R.id.item_icon1);
        itemIcons[2] = findViewById(R.id.item_icon2);
        itemIcons[3] = findViewById(R.id.item_icon3);
        itemIcons[4] = findViewById(R.id.item_icon4);
        itemIcons[5] = findViewById(R.id.item_icon5);
        itemIcons[6] = findViewById(R.id.item_icon6);

        buttonText = findViewById(R.id.button1_text);
        confirmButton = findViewById(R.id.button1);
        confirmButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.button2);
        cancelButton.setOnClickListener(this);

        // Only cancel() reaches this listener. The dismiss() called by the confirm button does
        // not, so confirming leaves the Activity open.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(activityRef != null) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                // With nothing checked the click does nothing, which matches the dimmed button.
                if(selectedMask > 0) {
                    this.dismiss();
                    ToastUtils.show2(context, R.string.succeeded);
                }
                break;
            case R.id.button2:
                this.cancel();
                break;
            case R.id.item1:
                toggleItem(1);
                break;
            case R.id.item2:
                toggleItem(2);
                break;
            case R.id.item3:
                toggleItem(3);
                break;
            case R.id.item4:
                toggleItem(4);
                break;
            case R.id.item5:
                toggleItem(5);
                break;
            case R.id.item6:
                toggleItem(6);
                break;
            default:
                break;
        }
    }

    private void toggleItem(int index) {
        itemChecked[index] = !itemChecked[index];
        if(itemChecked[index]) {
            // Compound assignment narrows the double from Math.pow back to int. For index 4 this
            // adds 2^3 = 8, and unchecking the same item subtracts the same 8, so the mask stays
            // exact.
            selectedMask += Math.pow(2, index-1);
        } else {
            selectedMask -= Math.pow(2, index-1);
        }

        Resources resources = TheApplication.getAppContext().getResources();
        // Icons come from the application context's resources rather than the dialog's context,
        // with no theme passed.
        Drawable icon = itemChecked[index] ? ResourcesCompat.getDrawable(resources , R.drawable.checkbox_selected, null) : ResourcesCompat.getDrawable(resources , R.drawable.checkbox, null);
        itemIcons[index].setImageDrawable(icon);

        // Half alpha shows that confirm is inactive, and onClick enforces the same rule by
        // requiring selectedMask above zero.
        if(selectedMask > 0) {
            confirmButton.setAlpha(1.0f);
        } else {
            confirmButton.setAlpha(0.5f);
        }
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Holding a weak reference lets cancel finish the Activity without this dialog keeping that
     * Activity alive.
     */
    public void setActivity(WeakReference<Activity> activityRef) {
        this.activityRef = activityRef;
    }
}
