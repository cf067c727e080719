/*
 * Shows a full-screen list of three image effects and hands the choice to another editor screen.
 * The swap entry is disabled when the shared ImageContainer holds exactly one image. Picking an
 * entry starts ImageEditor with an effect_mode extra, while the back button and the Back key
 * return to EditorActivity; every exit clears the logo's views and finishes this activity.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravonex.app.R;
import com.bravonex.app.common.ErrorDialog;
import com.bravonex.baselib.common.ToastUtils;

import java.lang.ref.WeakReference;

public class EffectsList extends ParentActivity {

    ListView effectsList = null;

    private boolean swapEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // If the layout fails to inflate, the error flag stops all view setup below and an
        // ErrorDialog is shown instead.
        try {
            setContentView(R.layout.effect_list);
        } catch (Exception e) {
            e.printStackTrace();
            this.load_view_error = true;
            new ErrorDialog(this).show();
        }
        if (!this.load_view_error) {
            TextView tvDoAdjustBack = (TextView) findViewById(R.id.backBtn);
            tvDoAdjustBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor();
                }
            });

            EditImage[] images =
                    ImageContainer.getInstance().getImages();

            // Only exactly one image disables swap; null or any other count keeps it enabled. The
            // gray swap icon's alpha is set on the drawable taken from resources, 50 when disabled
            // and 255 otherwise.
            if (images != null && images.length == 1) {
                swapEnabled = false;
                this.getResources()
                        .getDrawable(R.drawable.icon_swapgray).setAlpha(50);
                ToastUtils.showToast(new WeakReference<Context>
                                (this), getString
                        (R.string.not_support_swap));
            } else {
                this.getResources()
                        .getDrawable(R.drawable.icon_swapgray)
                        .setAlpha(255);
            }

            effectsList = (ListView) findViewById(R.id.effects_list);

            int icons[] = {R.drawable.icon_swapgray,
                    R.drawable.icon_sissergray,
                    R.drawable.icon_sketchgray}; // resource ids of icons

            // Entries line up by index with icons and labels; only the swap entry can be shown as
            // off.
            boolean iconState[] = {swapEnabled, true, true};

            String[] labels =
                    getResources().getStringArray(R.array.effects);

            // Takes entries 0, 1 and 3 of the string array and skips entry 2, so the array needs
            // at least four items.
            String labelText[] = {labels[0], labels[1], labels[3]};
            EffectsListAdapter adapter = new EffectsListAdapter(this,
                    labelText, icons, iconState);

            effectsList.setAdapter(adapter);
            effectsList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                View v, int position, long id) {
                            // Positions follow the label order above: 0 is swap, 1 is
                            // move/zoom/rotate, 2 is sketch; a tap on disabled swap only repeats
                            // the toast.
                            if (position == 0) {
                                if (swapEnabled) {
                                    openEditorWithEffect("exchange");
                                } else {
                                    ToastUtils.showToast(
                                            new WeakReference<Context>
                                                    (EffectsList.this),
                                            getString
                                                    (R.string.not_support_swap));
                                }
                            } else if (position == 1) {
                                openEditorWithEffect("move_zoom_rotate");
                            } else if (position == 2) {
                                openEditorWithEffect("sketch");
                            }
                        }
                    });
        }
    }

    private void openEditor() {
        Intent i_gallery = new Intent(this,
                EditorActivity.class);
        // The editor open below comes back with its items (onNewIntent), not a second one.
        i_gallery.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (logo != null) {
            logo.removeAllViews();
        }
        startActivity(i_gallery);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        if (logo != null) {
            logo.removeAllViews();
        }
        super.onDestroy();
    }

    /**
     * Back is consumed and routed to openEditor, so it behaves like the on-screen back button
     * instead of only finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openEditor();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unlike openEditor, this adds no intent flags; the chosen mode travels in the effect_mode
     * extra, and this list finishes right after starting ImageEditor.
     */
    private void openEditorWithEffect(String effect) {
        Intent i_gallery = new Intent();
        i_gallery.setClass(this,
                ImageEditor.class);
        i_gallery.putExtra("effect_mode", effect);
        if (logo != null) {
            logo.removeAllViews();
        }
        startActivity(i_gallery);
        finish();
    }

}
