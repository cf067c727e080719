/*
 * Lays out editor screens at one fixed phone configuration and checks that the labels it names
 * fit. Each test reaches a screen through helpers in the other test classes, then calls
 * assertToolsReadWhole or assertReadWhole. Both find every shown TextView whose trimmed text
 * matches a label, ignoring case, and pass it to assertReadsWhole. That method reads the view's
 * Layout for line count, word breaks, ellipses, width and height. It then maps the text into
 * window coordinates and tests it against the view's visible rect and against any view drawn after
 * it. Tests that set static state put it back with finally blocks or reset() calls.
 */
package com.bravonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.release.FragmentBgList;
import com.bravonex.app.release.GridCanvasTest;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.VideoCropActivity;
import com.bravonex.app.slideshow.SlideshowTest;
import com.bravonex.app.videoedit.VideoEditActivity;
import com.bravonex.app.videoedit.VideoEditActivityTest;
import com.bravonex.app.videogrid.VideoGridSaveTest;
import com.bravonex.app.videogrid.VideoGridTest;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screens on a phone's screen (360 x 640 dp at xxhdpi, 1080 x 1920 px): each label named reads
 * whole where it is laid out, no word broken inside, no line cut off or shortened, none under another view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreenTest {

    /**
     * Holds the photos and clips the helpers create; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // --- photo editor ---

    /** The photo editor from MainPage's grid: each tool, each text tab (scrolled to, as the user scrolls its row) and the Background panel's first tile read whole. */
    @Test
    public void thePhotoEditorsToolsTextTabsAndNoBackgroundReadWhole() throws Exception {
        ImageContainer.getInstance().setIsNoBg(false); // a new collage's, which earlier tests may leave set
        // Two solid photos, one red and one blue, open a two-photo grid in the editor.
        EditorActivity editor = GridCanvasTest.openGrid(EditorSaveTest.photo(tmp, "a.png", Color.RED), EditorSaveTest.photo(tmp, "b.png", Color.BLUE));
        assertToolsReadWhole(editor, R.id.editor_blur, R.id.editor_ratio, R.id.editor_filter, R.id.editor_background, R.id.editor_text,
                R.id.editor_add_photo, R.id.editor_layout, R.id.editor_sticker, R.id.editor_watermark, R.id.editor_border_meme, R.id.editor_doodle);

        // Text opens on its Style list first; idling attaches that fragment before it is looked up
        // by tag.
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        // The Style list's Cancel brings back the text's tabs.
        editor.findFragment("FragmentTextTemplate").requireView().findViewById(R.id.cancelBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertToolsReadWhole(editor, R.id.text_tab_font, R.id.text_tab_template, R.id.text_tab_color, R.id.text_tab_alpha,
                R.id.text_tab_curve, R.id.text_tab_background);
        // Closes the text tool before the Background panel is opened.
        editor.findViewById(R.id.btn_cancel).performClick();

        editor.findViewById(R.id.editor_background).performClick();
        ShadowLooper.idleMainLooper();
        // The tiles are bound after the panel attaches, so the test waits until the first child
        // has a nonzero width; assertReadsWhole fails on a zero-sized view.
        RecyclerView tiles = editor.findFragment(FragmentBgList.TAG).requireView().findViewById(R.id.cb_right_panel_1);
        EditorSaveTest.await(() -> tiles.getChildCount() > 0 && tiles.getChildAt(0).getWidth() > 0);
        assertReadWhole(tiles, "No background");
    }

    /** The video grid from MainPage: its Music tool, scrolled to, reads whole. */
    @Test
    public void theVideoGridsMusicReadsWhole() throws Exception {
        // Two empty files serve as clip paths; the grid is opened through its picker.
        EditorActivity editor = VideoGridTest.openVideoGrid(VideoGridTest.openVideoGridPicker(), tmp.newFile("a.mp4").getPath(), tmp.newFile("b.mp4").getPath());
        ShadowLooper.idleMainLooper();
        // The finally block runs even when the check fails, so AppConfig.mode and the video-grid
        // flag, both static, are reset for later tests.
        try {
            assertToolsReadWhole(editor, R.id.editor_music);
        } finally {
            AppConfig.mode = 0;
            ImageContainer.getInstance().setVideoGridMode(false);
        }
    }

    /** Each tool is shown and, scrolled into view as the user scrolls its row, its label reads whole there. */
    private static void assertToolsReadWhole(EditorActivity editor, int... ids) {
        for (int id : ids) {
            TextView tool = editor.findViewById(id);
            // The label's text goes into the message, so a failure names the missing tool.
            assertTrue(tool.getText() + " is not shown", tool.isShown());
            // With immediate set to true, the scrolling parent jumps without animation, so the
            // tool already sits in its visible position when it is checked.
            tool.requestRectangleOnScreen(new Rect(0, 0, tool.getWidth(), tool.getHeight()), true);
            assertReadsWhole(tool, tool.getText().toString());
        }
    }

    // --- video editor ---

    /**
     * The video editor on a real clip: the Filter panel's group tabs, the Background panel's "No background" tile, the Sticker
     * panel's Store (with the preview keeping its room; its Done only with its delete bubble), the text tabs, the font list's rows and the text's
     * Background tab, each opened from the editor's tool bar or tabs.
     */
    @Test
    public void theVideoEditorsPanelsReadWhole() throws Exception {
        VideoEditActivity activity = VideoEditActivityTest.open(VideoEditActivityTest.clip(tmp.getRoot(), 3));
        settle();
        View root = activity.getWindow().getDecorView();
        // Called before the text tool is opened, whose font list is inspected below.
        VideoEditActivityTest.haveFontList();

        VideoEditActivityTest.clickTool(activity, 5, R.string.filter_text);
        TabLayout groups = activity.findViewById(R.id.filter_tab);
        // Each group tab is selected and the looper advanced before that tab's own label is
        // checked.
        for (int i = 0; i < groups.getTabCount(); i++) {
            groups.getTabAt(i).view.performClick();
            settle();
            assertReadWhole(root, groups.getTabAt(i).getText().toString());
        }
        VideoEditActivityTest.clickTool(activity, 6, R.string.background_text);
        settle();
        // The panel's tabs are made once its list has loaded on a worker thread.
        List<TextView> noBackground = new ArrayList<>();
        // Polls the whole window until a shown "No background" appears, because the panel's tabs
        // only exist once its list has loaded.
        EditorSaveTest.await(() -> { find(root.getRootView(), "No background", noBackground); return !noBackground.isEmpty(); });
        assertReadWhole(root, "No background");
        VideoEditActivityTest.clickTool(activity, 7, R.string.sticker_text);
        settle();
        View preview = activity.findViewById(R.id.gl_preview);
        // The preview's size goes into the message; both sides must be positive.
        assertTrue(preview.getWidth() + "x" + preview.getHeight(), preview.getWidth() > 0 && preview.getHeight() > 0);
        assertReadWhole(root, "Store");
        assertFalse(activity.findViewById(R.id.sticker_bubble_done_textview).isShown());

        VideoEditActivityTest.clickTool(activity, 4, R.string.text_text);
        settle();
        assertReadWhole(root, "Background");
        // The font list's rows apply their font when tapped; none offers a download or a delete.
        ListView list = activity.findViewById(R.id.edit_font_list);
        // At least one row is needed; otherwise the loop below would check nothing.
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse("row " + i + " shows Delete", list.getChildAt(i).findViewById(R.id.font_trash_bin_btn).isShown());
            assertFalse("row " + i + " shows Download", list.getChildAt(i).findViewById(R.id.font_download_btn).isShown());
        }
        ((ViewGroup) activity.findViewById(R.id.video_text_tabs)).getChildAt(2).performClick();
        // The tab's page can take longer than a second to show on a busy machine (it failed once in CI).
        List<TextView> shown = new ArrayList<>();
        // Up to 50 rounds, each one second of looper time plus 100 ms of real sleep, so the page
        // gets at most about 5 s of wall time to appear.
        for (int i = 0; i < 50 && shown.isEmpty(); i++) {
            settle();
            Thread.sleep(100);
            find(root, "No background", shown);
        }
        assertReadWhole(root, "No background");
    }

    /**
     * Advances the paused main looper's clock by one second and runs everything posted to fall due
     * within it.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // --- trim, picker, slideshow ---

    /** The video grid from MainPage: its picker's title row, then a clip cell's Trim: the trim screen's bar and end time. */
    @Test
    public void videoGridPickerAndTrimScreenReadWhole() throws Exception {
        ImageSelector picker = VideoGridTest.openVideoGridPicker();
        // The search starts from the window root, so both labels may sit anywhere in the picker's
        // window.
        assertReadWhole(picker.findViewById(R.id.selector_back), "<", "Google Photos");

        // The lavfi source makes a 64 x 64 clip, 4 s long at 10 fps, which is why the trim
        // screen's end time reads "00:04.0" below.
        String clip = VideoGridSaveTest.clipOf(tmp.getRoot(), "a.mp4", "testsrc=size=64x64:rate=10:duration=4", 4);
        EditorActivity editor = VideoGridTest.openVideoGrid(picker, clip);
        // Tapping the first clip cell opens that cell's edit fragment, which holds the Trim row.
        VideoGridTest.clipCells(editor, 1).get(0).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentEditVideoGrid").requireView().findViewById(R.id.trim_layout).performClick();
        // Robolectric does not start activities itself, so the trim screen is built from the
        // intent the editor recorded.
        VideoCropActivity trim = Robolectric.buildActivity(VideoCropActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        View play = trim.findViewById(R.id.video_play);
        // Polls until the play button is visible, up to 200 rounds of 50 ms, which is 10 s of
        // sleep.
        for (int i = 0; i < 200 && play.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertReadWhole(trim.findViewById(R.id.crop_top_bar), "Cancel", "Done", "00:04.0");
        new VideoGridTest().reset();
    }

    /** The slideshow from MainPage: its save button's dialog. */
    @Test
    public void slideshowSaveDialogReadsWhole() throws Exception {
        EditorActivity editor = SlideshowTest.openSlideshow(EditorSaveTest.photo(tmp, "a.png", Color.RED), EditorSaveTest.photo(tmp, "b.png", Color.BLUE));
        editor.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        assertReadWhole(editor.findFragment("SlideShowSaveDialog").requireView(), "Save", "Join Premium for Full HD");
        new SlideshowTest().reset();
    }

    /** Each label is shown by a view under root and reads whole there. */
    static void assertReadWhole(View root, String... labels) {
        for (String label : labels) {
            List<TextView> shown = new ArrayList<>();
            // The search starts from the root view, so root only chooses the window; every match
            // in that window must read whole, not just the first.
            find(root.getRootView(), label, shown);
            assertFalse("\"" + label + "\" is not shown", shown.isEmpty());
            for (TextView view : shown) assertReadsWhole(view, label);
        }
    }

    private static void find(View view, String label, List<TextView> out) {
        // Text is trimmed and compared ignoring case, so " STORE " matches "Store"; copies that
        // are not shown are skipped.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(label) && view.isShown()) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so matches come out in drawing order.
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), label, out);
        }
    }

    private static void assertReadsWhole(TextView view, String label) {
        Layout layout = view.getLayout();
        // getLayout is null until the view has been laid out; a zero width or height counts as not
        // laid out.
        assertTrue("\"" + label + "\" has no layout", layout != null && view.getWidth() > 0 && view.getHeight() > 0);
        CharSequence text = layout.getText();
        int lines = layout.getLineCount();
        // For example, a label wrapped to two lines in a view with maxLines 1 fails here.
        assertTrue("\"" + label + "\" has " + lines + " lines, " + view.getMaxLines() + " shown", lines <= view.getMaxLines());
        // Compound padding includes any compound drawables, leaving the box the text itself may
        // use.
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
        for (int i = 0; i < lines; i++) {
            int end = layout.getLineEnd(i);
            // getLineEnd gives the offset just after the line. If a letter or digit sits on both
            // sides of it, a word was split: "Backgr/ound" has end 6, and 'r' and 'o' are both
            // letters. The last line is skipped because nothing follows it.
            if (i < lines - 1 && end > 0 && end < text.length()
                    && Character.isLetterOrDigit(text.charAt(end - 1)) && Character.isLetterOrDigit(text.charAt(end))) {
                fail("\"" + label + "\" breaks inside a word: " + text.subSequence(0, end) + "/" + text.subSequence(end, text.length()));
            }
            // A nonzero ellipsis count means characters on this line were replaced by an ellipsis.
            assertEquals("\"" + label + "\" is shortened", 0, layout.getEllipsisCount(i));
            // The 1 px slack absorbs float line widths: a 200.4 px line fits a 200 px box.
            assertTrue("\"" + label + "\" is " + layout.getLineWidth(i) + " px wide in " + width, layout.getLineWidth(i) <= width + 1);
        }
        assertTrue("\"" + label + "\" needs " + layout.getLineBottom(lines - 1) + " px of height in " + height,
                layout.getLineBottom(lines - 1) <= height + 1);

        // intersect shrinks shownText to the overlap with the visible rect. It equals textRect
        // only if no part of the text is clipped by a parent or by the screen edge.
        Rect textRect = textRect(view, layout);
        Rect visible = new Rect();
        assertTrue("\"" + label + "\" is off the screen", view.getGlobalVisibleRect(visible));
        Rect shownText = new Rect(textRect);
        assertTrue("\"" + label + "\" is cut by its parents: " + textRect + " shows " + visible,
                shownText.intersect(visible) && shownText.equals(textRect));
        // The one-element array is a flag shared by the whole recursion; it marks when the walk
        // has passed the label.
        View cover = drawnOver(view.getRootView(), view, textRect, new boolean[1]);
        if (cover != null) fail("\"" + label + "\" is under " + cover + " (" + windowRect(cover) + ")");
    }

    /** The label's text in window coordinates. */
    private static Rect textRect(TextView view, Layout layout) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The text's horizontal span is the union of its lines: lines spanning 40 to 160 and 20 to
        // 180 give 20 to 180.
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (int i = 0; i < layout.getLineCount(); i++) {
            left = Math.min(left, (int) layout.getLineLeft(i));
            right = Math.max(right, (int) Math.ceil(layout.getLineRight(i)));
        }
        // Layout coordinates start inside the padding and move with scrolling, so the window
        // position plus padding minus scroll maps them to window pixels.
        int x = at[0] + view.getCompoundPaddingLeft() - view.getScrollX();
        int y = at[1] + view.getExtendedPaddingTop() - view.getScrollY();
        return new Rect(x + left, y + layout.getLineTop(0), x + right, y + layout.getLineBottom(layout.getLineCount() - 1));
    }

    private static Rect windowRect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A shown view drawn after the label (a leaf, or a group with a background) whose box meets the label's text. */
    private static View drawnOver(View view, TextView label, Rect text, boolean[] passed) {
        // The walk visits views in child order. Reaching the label sets the flag, so only views
        // visited after it count as drawn over it.
        if (view == label) {
            passed[0] = true;
            return null;
        }
        // A leaf draws itself, and a group counts only if it has a background. Ancestors are
        // skipped because their box always contains the label.
        if (passed[0] && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && (!(view instanceof ViewGroup) || view.getBackground() != null)
                && !isAncestor(view, label) && Rect.intersects(windowRect(view), text)) {
            return view;
        }
        // Only VISIBLE groups are descended into, so INVISIBLE and GONE subtrees are never
        // searched.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View cover = drawnOver(group.getChildAt(i), label, text, passed);
                if (cover != null) return cover;
            }
        }
        return null;
    }

    private static boolean isAncestor(View view, View child) {
        // Climbs the parents until it reaches a parent that is not a View, which is the view root.
        for (Object p = child.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == view) return true;
        }
        return false;
    }
}
