package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoodlePanelTest {

    private static void stroke(DoodleView v, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x + 20, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x + 30, 60, 0));
    }

    @Test
    public void undoRedoAndCloseDriveTheDoodleLayer() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DoodleView doodle = new DoodleView(activity, null);
        activity.addContentView(doodle, new ViewGroup.LayoutParams(400, 400));
        FragmentDoodleTop panel = new FragmentDoodleTop();
        panel.bindDoodleView(doodle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        View redo = panel.requireView().findViewById(R.id.action_redo);

        doodle.setCanEdit(true);
        stroke(doodle, 10);
        stroke(doodle, 100);
        assertEquals(2, doodle.doodleList.size());

        panel.requireView().findViewById(R.id.action_undo).performClick();
        assertEquals(1, doodle.doodleList.size());
        assertTrue(redo.isEnabled());

        redo.performClick();
        assertEquals(2, doodle.doodleList.size());
        assertFalse(redo.isEnabled());

        panel.requireView().findViewById(R.id.action_close).performClick();
        assertFalse(doodle.getEditing());
        stroke(doodle, 200);
        assertEquals(2, doodle.doodleList.size());
    }

    @Test
    public void theEditorsDoodleButtonOpensThePanelOverTheDoodleLayer() {
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage("/none.png")});
        com.bravonex.app.common.AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.findViewById(R.id.editor_doodle).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        FragmentDoodleTop panel = (FragmentDoodleTop) editor.findFragment("FragmentDoodleTop");
        stroke(editor.getDoodleView(), 10);
        assertEquals(1, editor.getDoodleView().doodleList.size());
        panel.requireView().findViewById(R.id.action_undo).performClick();
        assertEquals(0, editor.getDoodleView().doodleList.size());
    }
}
