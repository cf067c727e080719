/*
 * Drives the doodle tool's top panel and its DoodleView through synthetic touches and button
 * clicks. The panel is either bound by hand to a bare DoodleView or opened from the editor's
 * Doodle button. Strokes are counted through doodleList after each step. The later tests also save
 * the collage and read the written file's pixels, to show that strokes drawn while editing reach
 * the save and that touches after the panel closes draw nothing.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodlePanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends one stroke: a down at (x, 10), a move to (x + 20, 40) and an up at (x + 30, 60), with
     * event times 0, 5 and 9. With x = 100 the stroke covers the box from (100, 10) to (130, 60),
     * which the save check below relies on.
     */
    private static void stroke(DoodleView v, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x + 20, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x + 30, 60, 0));
    }

    @Test
    public void undoRedoAndCloseDriveTheDoodleLayer() {
        // A bare FragmentActivity hosts the view and panel, so this test needs no editor or picked
        // photos.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DoodleView doodle = new DoodleView(activity, null);
        activity.addContentView(doodle, new ViewGroup.LayoutParams(400, 400));
        FragmentDoodleTop panel = new FragmentDoodleTop();
        // The panel is bound to the view before it is committed, so its buttons act on this
        // DoodleView from the start.
        panel.bindDoodleView(doodle);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();
        View redo = panel.requireView().findViewById(R.id.action_redo);

        // Editing is switched on by hand, since here there is no Doodle button to do it.
        doodle.setCanEdit(true);
        stroke(doodle, 10);
        stroke(doodle, 100);
        assertEquals(2, doodle.doodleList.size());

        panel.requireView().findViewById(R.id.action_undo).performClick();
        assertEquals(1, doodle.doodleList.size());
        // After one undo there is something to redo, so the redo button is enabled.
        assertTrue(redo.isEnabled());

        redo.performClick();
        assertEquals(2, doodle.doodleList.size());
        // After the redo the redo stack is empty again, so the button is disabled once more.
        assertFalse(redo.isEnabled());

        panel.requireView().findViewById(R.id.action_close).performClick();
        assertFalse(doodle.getEditing());
        // After Close, getEditing is false and the third stroke adds nothing, so the count stays
        // at 2.
        stroke(doodle, 200);
        assertEquals(2, doodle.doodleList.size());
    }

    @Test
    public void theEditorsDoodleButtonOpensThePanelOverTheDoodleLayer() {
        // The editor reads its photos from the ImageContainer singleton, so they are set before
        // the activity is built; the path only has to be present, not to exist.
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage("/none.png")});
        com.bravonex.app.common.AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.findViewById(R.id.editor_doodle).performClick();
        // The panel's fragment is added through posted work, so the main looper runs before the
        // fragment is looked up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        FragmentDoodleTop panel = (FragmentDoodleTop) editor.findFragment("FragmentDoodleTop");
        // The stroke goes straight to the editor's DoodleView; no setCanEdit call is made, so
        // opening the panel has to be what enables drawing.
        stroke(editor.getDoodleView(), 10);
        assertEquals(1, editor.getDoodleView().doodleList.size());
        panel.requireView().findViewById(R.id.action_undo).performClick();
        assertEquals(0, editor.getDoodleView().doodleList.size());
    }

    /** From MainPage's grid, the tool bar's Doodle: after a stroke Undo can be tapped and undoes it; Done closes the panel, later strokes are ignored and the save keeps the strokes. */
    @Test
    public void afterAStrokeUndoCanBeTappedAndDoneClosesThePanel() throws Exception {
        // Each test writes into its own temporary folder, so the single saved file can be found by
        // listing it.
        java.io.File out = tmp.newFolder("out");
        PathUtil.setSavePath(androidx.test.core.app.ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
        // openGrid goes through the grid flow from MainPage with two black photos, so a white
        // stroke stands out in the saved picture.
        EditorActivity editor = GridCanvasTest.openGrid(EditorSaveTest.photo(tmp, "a.png", android.graphics.Color.BLACK), EditorSaveTest.photo(tmp, "b.png", android.graphics.Color.BLACK));
        editor.findViewById(R.id.editor_doodle).performClick();
        ShadowLooper.idleMainLooper();
        View panel = editor.findFragment("FragmentDoodleTop").requireView();
        DoodleView doodle = editor.getDoodleView();
        stroke(doodle, 10);
        // Undo must be enabled as soon as one stroke exists, not only after a second one.
        assertTrue(panel.findViewById(R.id.action_undo).isEnabled());
        panel.findViewById(R.id.action_undo).performClick();
        assertEquals(0, doodle.doodleList.size());

        stroke(doodle, 100);
        panel.findViewById(R.id.action_close).performClick();
        ShadowLooper.idleMainLooper();
        // Done must remove the fragment and hide the popup container that held it.
        assertEquals(null, editor.findFragment("FragmentDoodleTop"));
        assertFalse(editor.findViewById(R.id.fragment_popup).isShown());
        // This stroke comes after the panel has closed, so the count stays at the single stroke
        // drawn before Done.
        stroke(doodle, 200);
        assertEquals(1, doodle.doodleList.size());
        editor.onSaveClicked(false);
        // The save runs off the main thread; the wait ends once one file is written and isBusy has
        // cleared.
        EditorSaveTest.await(() -> out.list().length == 1 && !editor.isBusy);
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeFile(out.listFiles()[0].getPath());
        // k scales view coordinates to saved pixels. For example, a 1080-wide save of a 480-wide
        // view gives k = 2.25, so the stroke's box from (100, 10), 30 x 50, becomes the crop from
        // (225, 22), 67 x 112.
        float k = saved.getWidth() / (float) doodle.getWidth();
        // Any white pixel in that crop shows the kept stroke was drawn into the save.
        assertTrue(EditorSaveTest.pixels(android.graphics.Bitmap.createBitmap(saved, (int) (100 * k), (int) (10 * k), (int) (30 * k), (int) (50 * k)), android.graphics.Color.WHITE) > 0);
    }

    /** From MainPage's grid, a text typed, the Doodle panel opened and closed by Back: a drag through the window moves the text and draws nothing into the save. */
    @Test
    public void afterBackClosesTheDoodlePanelADragMovesATextAndDrawsNothing() throws Exception {
        java.io.File out = tmp.newFolder("back");
        PathUtil.setSavePath(androidx.test.core.app.ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
        EditorActivity editor = GridCanvasTest.openGrid(EditorSaveTest.photo(tmp, "a.png", android.graphics.Color.RED), EditorSaveTest.photo(tmp, "b.png", android.graphics.Color.BLUE));
        // The text is typed before the panel opens, so the later drag has an item to move.
        BaseItem text = TextPanelTest.typeText(editor, "Hello");
        EditorSaveTest.tap(editor.findViewById(R.id.editor_doodle));
        assertTrue(editor.findFragment("FragmentDoodleTop") != null);
        // Back is sent as key events through the activity, not as a click on the panel's Close
        // button.
        EditorSaveTest.back(editor);
        assertEquals(null, editor.findFragment("FragmentDoodleTop"));
        // The centre is cloned because the array returned by getCenter is compared after the drag.
        float[] was = text.getCenter().clone();
        // dragOnScreen sends the touches to the window, so they pass through whatever is layered
        // over the canvas, as real touches do.
        EditorSaveTest.dragOnScreen(editor.getPhotoView(), text, 0.3f, 0.8f);
        // A shift of more than 20 pixels shows the drag went to the text and not to the doodle
        // layer.
        assertTrue(Math.hypot(text.getCenter()[0] - was[0], text.getCenter()[1] - was[1]) > 20);
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> out.list().length == 1 && !editor.isBusy);
        // No white line in the red cell that the drag crossed.
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeFile(out.listFiles()[0].getPath());
        int w = saved.getWidth(), h = saved.getHeight();
        // The crop spans x from w/20 to 9w/20 and y from h/20 to 19h/20, e.g. 54 to 486 and 54 to
        // 1026 on a 1080-square save. No pure white pixel may lie there.
        assertEquals(0, EditorSaveTest.pixels(android.graphics.Bitmap.createBitmap(saved, w / 20, h / 20, w * 2 / 5, h * 9 / 10), android.graphics.Color.WHITE));
    }
}
