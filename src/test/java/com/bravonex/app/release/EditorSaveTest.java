/*
 * End-to-end save tests for the collage editor, plus the helpers the other editor tests share:
 * photo writes one-colour PNGs, tap, drag, dragOnScreen and back send input, drawn renders a view,
 * and where and pixels find a colour in a picture. A test usually sets the save folder through
 * PathUtil, opens the editor with picked photos, acts on a panel, calls onSaveClicked and waits
 * through await until the background render has written a file or started the result page. The
 * written bitmap is then decoded and checked for size, format, colours or where an item lies.
 * Settings kept in the ImageContainer singleton are reset in finally blocks so they do not leak
 * into later tests.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;

import com.bravonex.app.cloud.share.newshare.NewShareActivity;
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 60 x 60 photo of one colour, in tmp. */
    public static String photo(TemporaryFolder tmp, String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // TemporaryFolder.newFile throws if the file already exists, so every call within one test
        // passes a different name.
        File f = tmp.newFile(name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f.getAbsolutePath();
    }

    /** The save task renders on its own thread: the main looper runs until its result (a file or a dialog) is there. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 500 rounds, about 10 seconds, running the main looper each
        // time so the save's posted result is delivered. It returns quietly on a timeout, leaving
        // the failure to the next assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void savingThePickedPhotosWritesTheCollage() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("out");
        // The save folder is a fresh temporary folder, so listing it finds only this save.
        PathUtil.setSavePath(context, out.getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{
                new EditImage(photo(tmp, "red.png", Color.RED)), new EditImage(photo(tmp, "blue.png", Color.BLUE))});

        // Mode 0 is set before the activity is built because the editor reads it while it is
        // created.
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup().get();
        editor.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        NewPhotoSaveDialog dialog = (NewPhotoSaveDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("NewPhotoSaveDialog");
        // The save dialog is a fragment found by its tag; its save button starts the render.
        dialog.getView().findViewById(R.id.save_btn).performClick();
        // A started activity marks the save's end, since the result page is opened after the file
        // is written.
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);

        // Only files named with the app's save prefix are counted.
        File[] saved = out.listFiles((dir, n) -> n.startsWith("PhotoGrid_Plus_"));
        assertEquals(1, saved.length);
        // The result page opens with the saved picture.
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(NewShareActivity.class.getName(), result.getComponent().getClassName());
        // The intent's share item must carry the exact path that was written.
        assertEquals(saved[0].getAbsolutePath(), NewShareInfoItem.fromIntent(result).getPath());
        NewShareActivity page = Robolectric.buildActivity(NewShareActivity.class, result).setup().get();
        assertTrue(!page.isFinishing());
        // It shows the saved picture, laid out with a height.
        RecyclerView list = page.findViewById(R.id.result_page_list);
        ImageView[] picture = {null};
        // The list fills asynchronously, so each round measures and lays it out again at 1080 x
        // 1920 until the pager's first page shows an image with a drawable.
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            ViewPager pager = list.findViewById(R.id.preview_card_viewpager);
            picture[0] = pager != null && pager.getChildCount() > 0 ? pager.getChildAt(0).findViewById(R.id.preview_image) : null;
            return picture[0] != null && picture[0].getDrawable() != null;
        });
        assertTrue(picture[0].getHeight() > 0);
        // The page as a user sees it (its window, once the picture has faded in) shows the picture, once: in its card's pager.
        assertSame(picture[0], list.findViewById(R.id.preview_image));
        View window = page.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap shown = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The window is drawn, the looper advanced by a second for the fade-in, then drawn again,
        // so the checked bitmap is the state after the fade.
        window.draw(new android.graphics.Canvas(shown));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        window.draw(new android.graphics.Canvas(shown));
        assertTrue(hasRedAndBlue(shown));
        Bitmap collage = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        assertNotNull(collage);
        // The default save is 1080 wide, and with two photos on the default grid it is also 1080
        // high.
        assertEquals(1080, collage.getWidth());
        assertEquals(1080, collage.getHeight());
        assertTrue(hasRedAndBlue(collage));
    }

    /** From MainPage's grid, saved: the result page's Try again opens MainPage for a new collage, and the old editor closes. */
    @Test
    public void theResultPagesTryAgainOpensMainPage() throws Exception {
        File out = tmp.newFolder("again");
        PathUtil.setSavePath(ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
        EditorActivity editor = GridCanvasTest.openGrid(photo(tmp, "red5.png", Color.RED), photo(tmp, "blue5.png", Color.BLUE));
        // The starts so far (picker, editor) are recorded app-wide: later checks see only the editor's.
        while (shadowOf(editor).getNextStartedActivityForResult() != null) { }
        // onSaveClicked(false) saves without going through the save dialog.
        editor.onSaveClicked(false);
        // The result page is started for a result here, so the wait watches the for-result queue.
        await(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<NewShareActivity> pageController = Robolectric.buildActivity(NewShareActivity.class, request.intent);
        // The page is given the editor as its caller before setup, so it has a calling activity to
        // answer when Try again finishes it.
        shadowOf(pageController.get()).setCallingActivity(editor.getComponentName());
        NewShareActivity page = pageController.setup().get();
        RecyclerView list = page.findViewById(R.id.result_page_list);
        // The list is laid out at 1080 x 1920 so its Try again button exists to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewById(R.id.try_again_btn).performClick();
        assertTrue(page.isFinishing());

        // The page's result code and intent are handed back to the editor, which is what makes the
        // editor open MainPage and finish.
        shadowOf(editor).receiveResult(request.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(com.bravonex.app.MainPage.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    /**
     * Samples a grid every 40 pixels, starting at 5; a 1080-wide picture gives x = 5, 45, up to
     * 1045, 27 columns. A sample counts as red when red is over 200 and blue under 60, and as blue
     * the other way round, so a mixed pixel counts as neither.
     */
    private static boolean hasRedAndBlue(Bitmap picture) {
        boolean red = false, blue = false;
        for (int x = 5; x < picture.getWidth(); x += 40) {
            for (int y = 5; y < picture.getHeight(); y += 40) {
                int p = picture.getPixel(x, y);
                red |= Color.red(p) > 200 && Color.blue(p) < 60;
                blue |= Color.blue(p) > 200 && Color.red(p) < 60;
            }
        }
        return red && blue;
    }

    @Test
    public void aGridSaveWithAShippedStickerWritesItsDraftAndOpensTheResultPage() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("sticker");
        PathUtil.setSavePath(context, out.getAbsolutePath());
        // Clearing the sticker manager makes the shipped pack be seeded again for this test.
        com.bravonex.app.resources.sticker.StickerResourceManager.getInstance().clearInstance();
        com.bravonex.app.MainPage home = Robolectric.buildActivity(com.bravonex.app.MainPage.class).setup().get();
        home.openGrid();
        // The picker is built from the intent MainPage started, so the grid flow runs as a user
        // opens it.
        ImageSelector picker = Robolectric.buildActivity(ImageSelectorWithLayout.class, shadowOf(home).getNextStartedActivity()).setup().get();
        picker.selectPath(photo(tmp, "red3.png", Color.RED));
        picker.selectPath(photo(tmp, "blue3.png", Color.BLUE));
        picker.findViewById(R.id.selector_next).performClick();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        // The canvas is laid out only after the photos load, so the wait ends once it has layout
        // params.
        await(() -> editor.getPhotoView().getLayoutParams() != null);

        pickShippedSticker(editor);
        assertEquals(1, editor.getPhotoView().getDeconItems().size());

        editor.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        ((NewPhotoSaveDialog) editor.findFragment("NewPhotoSaveDialog")).requireView().findViewById(R.id.save_btn).performClick();
        // Waiting for the result page also waits for the draft, since the draft is checked only
        // after it.
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertNotNull(result);
        assertEquals(NewShareActivity.class.getName(), result.getComponent().getClassName());
        // The draft keeps the sticker.
        File[] drafts = new File(com.bravonex.baselib.filelog.StoragePaths.getDraftDirPath()).listFiles();
        // Exactly one draft folder is expected, holding one file ending in .draft.
        assertEquals(1, drafts.length);
        File[] json = drafts[0].listFiles((dir, n) -> n.endsWith(".draft"));
        // The draft file is JSON whose jsonStr field holds the collage's own JSON as a string,
        // which Draft parses back into its items.
        com.google.gson.JsonObject saved = com.google.gson.JsonParser.parseString(
                new String(java.nio.file.Files.readAllBytes(json[0].toPath()), "UTF-8")).getAsJsonObject();
        java.util.List<BaseItem> assets = com.bravonex.app.release.draft.Draft.Companion.fromJson(saved.get("jsonStr").getAsString()).getAssets();
        // The only item kept must be a StickerItem; the list is printed if not.
        assertTrue(String.valueOf(assets), assets.size() == 1 && assets.get(0) instanceof StickerItem);

        // Reopened from Drafts, the unpaid user's collage draws its sticker where it was, and its save carries the sticker and the watermark.
        File again = tmp.newFolder("again");
        PathUtil.setSavePath(context, again.getAbsolutePath());
        // The write permission is granted before the draft reopens, and its later save writes into
        // the second folder.
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditorActivity reopened = reopenDraft(home);
        // The reopened canvas is ready once getMvitems reaches 2; the next test, which adds a text
        // as well, waits for 3.
        await(() -> reopened.getPhotoView().getMvitems().size() == 2);
        BaseItem sticker = reopened.getPhotoView().getDeconItems().get(0), was = editor.getPhotoView().getDeconItems().get(0);
        // A zero width or height would mean the sticker reopened without its bitmap's size.
        assertTrue(sticker.getItemWidth() + "x" + sticker.getItemHeight(), sticker.getItemWidth() > 0 && sticker.getItemHeight() > 0);
        // The reopened sticker's centre x must match the first editor's within 1 pixel.
        assertEquals(was.getCenterX(), sticker.getCenterX(), 1f);
        reopened.onSaveClicked(false);
        await(() -> shadowOf(reopened).peekNextStartedActivity() != null);
        Bitmap picture = BitmapFactory.decodeFile(again.listFiles()[0].getPath());
        // More than 100 pixels of each colour must be found in the save; the labels name which one
        // failed.
        assertTrue("sticker", pixels(picture, Color.rgb(229, 57, 53)) > 100);
        assertTrue("watermark", pixels(picture, Color.rgb(229, 118, 68)) > 100);
    }

    /**
     * A shipped sticker and a text "Hello World" dragged down-left on a grid collage, saved unpaid, reopened from Drafts:
     * each is drawn where it was, on the reopened canvas and in its save.
     */
    @Test
    public void aDraggedStickerAndTextReopenFromDraftsWhereTheyWereDragged() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File first = tmp.newFolder("dragged"), again = tmp.newFolder("reopened");
        PathUtil.setSavePath(context, first.getAbsolutePath());
        com.bravonex.app.resources.sticker.StickerResourceManager.getInstance().clearInstance();
        // White and cyan photos keep the red sticker and the black text apart from the photos' own
        // colours.
        EditorActivity editor = GridCanvasTest.openGrid(photo(tmp, "white.png", Color.WHITE), photo(tmp, "cyan.png", Color.CYAN));
        pickShippedSticker(editor);
        // The sticker goes to a quarter of the width and 65% of the height, the text to 35% and
        // 85%, as fractions of the canvas.
        drag(editor.getPhotoView(), editor.getPhotoView().getDeconItems().get(0), 0.25f, 0.65f);
        drag(editor.getPhotoView(), TextPanelTest.typeText(editor, "Hello World"), 0.35f, 0.85f);
        editor.onSaveClicked(false);
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        // The result-page intent is taken off the queue so it is not confused with later starts.
        shadowOf(editor).getNextStartedActivity(); // the result page
        Bitmap saved = BitmapFactory.decodeFile(first.listFiles()[0].getPath());

        com.bravonex.app.MainPage home = Robolectric.buildActivity(com.bravonex.app.MainPage.class).setup().get();
        PathUtil.setSavePath(context, again.getAbsolutePath());
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditorActivity reopened = reopenDraft(home);
        // The canvas is drawn only after getMvitems reaches 3, so every item is placed before the
        // picture is taken.
        await(() -> reopened.getPhotoView().getMvitems().size() == 3);
        Bitmap canvas = drawn(reopened.getPhotoView());
        reopened.onSaveClicked(false);
        await(() -> shadowOf(reopened).peekNextStartedActivity() != null);
        Bitmap savedAgain = BitmapFactory.decodeFile(again.listFiles()[0].getPath());

        // Each is where the first save shows it: on the reopened canvas (its size to the save's) and in its save.
        float k = saved.getWidth() / (float) canvas.getWidth();
        for (int colour : new int[]{STICKER, TEXT}) {
            // was, shown and again2 are the colour's mean position in the first save, on the
            // reopened canvas and in the second save.
            float[] was = where(saved, colour), shown = where(canvas, colour), again2 = where(savedAgain, colour);
            String at = (colour == STICKER ? "sticker " : "text ") + java.util.Arrays.toString(was) + " canvas " + java.util.Arrays.toString(shown) + " save " + java.util.Arrays.toString(again2);
            // The tolerance is 3 canvas pixels after scaling the first save down by k, and 8 save
            // pixels between the two saves. If a colour is missing, where returns NaN and the
            // check fails.
            assertTrue(at, Math.hypot(was[0] / k - shown[0], was[1] / k - shown[1]) < 3 && Math.hypot(was[0] - again2[0], was[1] - again2[1]) < 8);
        }
    }

    /**
     * On a phone, the Sticker panel open over the canvas's lower part and a sticker there: a finger on the screen drags it up
     * (the collage is shown whole above the panel), and the save has it at its new place.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneAStickerDraggedWhileTheStickerPanelIsOpenIsThereInTheSave() throws Exception {
        File out = tmp.newFolder("panel");
        PathUtil.setSavePath(ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
        com.bravonex.app.resources.sticker.StickerResourceManager.getInstance().clearInstance();
        EditorActivity editor = GridCanvasTest.openGrid(photo(tmp, "white6.png", Color.WHITE), photo(tmp, "cyan6.png", Color.CYAN));
        // The Sticker button is tapped through the window, so the panel opens as on the
        // phone-sized screen set by the Config qualifiers.
        tap(editor.findViewById(R.id.editor_sticker));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        java.util.List<View> pages = ((StickerViewFragment.StickerPagerAdapter) ((ViewPager) editor.findViewById(R.id.sticker_view_page)).getAdapter()).getPageViews();
        // The first child of the last page is the shipped pack's first sticker, tapped where the
        // screen shows it.
        tap(((com.bravonex.app.release.sticker.StickerViewPage) pages.get(pages.size() - 1)).getRecyclerView().getChildAt(0));
        PhotoView items = editor.getPhotoView();
        BaseItem sticker = items.getDeconItems().get(0);
        // This first drag goes straight to the canvas and puts the sticker in its lower part,
        // under the open panel.
        drag(items, sticker, 0.5f, 0.85f);

        // This drag goes through the window while the panel is still open, so the window must
        // route the touch to the sticker.
        dragOnScreen(items, sticker, 0.3f, 0.3f);
        editor.onSaveClicked(false);
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getPath());
        float[] at = where(saved, STICKER);
        // The sticker's centre in the save must lie within 8 pixels of 30% of its width and
        // height, e.g. (324, 324) on a 1080-square save.
        assertTrue(java.util.Arrays.toString(at), Math.hypot(at[0] - 0.3f * saved.getWidth(), at[1] - 0.3f * saved.getHeight()) < 8);
    }

    /** The shipped sticker's colour and the text's (black). */
    private static final int STICKER = Color.rgb(229, 57, 53), TEXT = Color.BLACK;

    /** A finger put on the item's centre (as drawn) and moved in steps to (x, y) (parts of the canvas), the canvas drawn after each, as a user drags it. */
    public static void drag(PhotoView view, BaseItem item, float x, float y) {
        // An identity matrix means the touches are dispatched straight to the PhotoView in its own
        // coordinates.
        drag(view, new android.graphics.Matrix(), view, item, x, y);
    }

    /** The same by a finger on the screen: the touches go to the window, at the places where the canvas's points are shown. */
    static void dragOnScreen(PhotoView view, BaseItem item, float x, float y) {
        // The matrix maps canvas coordinates to window coordinates, and the events go to the root
        // view, the way the screen delivers a finger.
        android.graphics.Matrix toWindow = new android.graphics.Matrix();
        view.transformMatrixToGlobal(toWindow);
        drag(view.getRootView(), toWindow, view, item, x, y);
    }

    private static void drag(View target, android.graphics.Matrix toTarget, PhotoView view, BaseItem item, float x, float y) {
        // The view is drawn first so the item's centre is the one last drawn before it is read.
        drawn(view);
        float[] at = item.getCenter();
        // dx and dy run from the centre to the target, with x and y taken as fractions of the
        // view. For example, a centre at (100, 200) and x = 0.5 on a 400-wide view gives dx = 100.
        float dx = x * view.getWidth() - at[0], dy = y * view.getHeight() - at[1];
        long t = android.os.SystemClock.uptimeMillis();
        // Twelve events are sent: a down at i = 0, moves at 1 to 10 and an up at 11.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            // step is capped at 1, so the up lands on the same point as the last move; at i = 3
            // with dx = 100 the finger is 30 pixels along.
            float step = Math.min(i, 10) / 10f;
            float[] p = {at[0] + dx * step, at[1] + dy * step};
            toTarget.mapPoints(p);
            // Events are spaced 20 ms apart from a shared down time, so the series reads as one
            // gesture.
            target.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, action, p[0], p[1], 0));
            // Redrawing after each event lets the canvas update its drawn state as it would on
            // screen.
            drawn(view);
        }
    }

    /** A finger's tap on the view as the screen shows it (drawn: a pager scrolls as it draws; scrolled into view, as the user scrolls its row): down and up sent to its window. */
    public static void tap(View view) {
        // The root is drawn first so pagers settle their scroll; the rectangle request then brings
        // the view on screen before its position is read.
        drawn(view.getRootView());
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A tap at x, y of the view, down and up sent to its window where the screen shows that point. */
    public static void tap(View view, float x, float y) {
        // The tap point is mapped from the view to window coordinates, so a view that is covered
        // or scrolled off does not get the touch.
        android.graphics.Matrix toWindow = new android.graphics.Matrix();
        view.transformMatrixToGlobal(toWindow);
        float[] p = {x, y};
        toWindow.mapPoints(p);
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            // Down and up carry the same time, so the gesture is a tap and not a long press.
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, p[0], p[1], 0));
        }
        // The looper runs afterwards so the click's posted work is done when tap returns.
        ShadowLooper.idleMainLooper();
    }

    /** The phone's Back key pressed and let go on the activity. */
    public static void back(android.app.Activity activity) {
        // Back is sent as a down and an up key event through dispatchKeyEvent, the way a hardware
        // key reaches the activity.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        // The looper runs after the key, so a panel's posted close has happened before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    /** The item layer as drawn on screen. */
    public static Bitmap drawn(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must be laid out
        // before it is drawn.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(picture));
        return picture;
    }

    /** Where the pixels near that colour lie (the saved JPEG's colours shift a little): their mean x, y and their count. */
    public static float[] where(Bitmap picture, int color) {
        float x = 0, y = 0, n = 0;
        for (int i = 0; i < picture.getWidth(); i++) {
            for (int j = 0; j < picture.getHeight(); j++) {
                int p = picture.getPixel(i, j);
                // A pixel matches when its alpha is over 200 and its red, green and blue
                // differences from the colour add up to less than 40. Near-transparent pixels
                // never count.
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    x += i;
                    y += j;
                    n++;
                }
            }
        }
        // The count is returned as the third element. With no match n is 0 and both means are NaN,
        // which fails any distance check.
        return new float[]{x / n, y / n, n};
    }

    /** MainPage's Drafts, the first draft tapped: the editor it opens. */
    private static EditorActivity reopenDraft(com.bravonex.app.MainPage home) throws InterruptedException {
        // Drafts opens through MainPage; the draft activity is built from the intent MainPage
        // started.
        home.openDrafts();
        RecyclerView list = Robolectric.buildActivity(com.bravonex.app.release.draft.DraftActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get().findViewById(R.id.draft_pager);
        // The draft list fills asynchronously, so the wait runs until it has at least one child.
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // Started activities are recorded app-wide, so the editor's intent is read off home's
        // shadow even though the draft list started it.
        return Robolectric.buildActivity(EditorActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The sticker panel's shipped pack: its first sticker goes on the canvas (the window laid out at 480x800). */
    private static void pickShippedSticker(EditorActivity editor) {
        editor.findViewById(R.id.editor_sticker).performClick();
        View root = editor.getWindow().getDecorView();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The root is laid out at 480 x 800 so the sticker pager's pages exist.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        java.util.List<View> pages = ((StickerViewFragment.StickerPagerAdapter) ((ViewPager) editor.findFragment("StickerView")
                .requireView().findViewById(R.id.sticker_view_page)).getAdapter()).getPageViews();
        RecyclerView page = ((com.bravonex.app.release.sticker.StickerViewPage) pages.get(pages.size() - 1)).getRecyclerView();
        // Tile 0 of the last page, the shipped pack's first sticker, is created and bound by hand,
        // then clicked.
        RecyclerView.ViewHolder tile = page.getAdapter().createViewHolder(page, page.getAdapter().getItemViewType(0));
        page.getAdapter().bindViewHolder(tile, 0);
        tile.itemView.performClick();
    }

    /** How many pixels of the picture are near that colour (the saved JPEG's colours shift a little). */
    public static int pixels(Bitmap picture, int color) {
        // Returns the count that where places in its third element, so no match gives 0.
        return (int) where(picture, color)[2];
    }

    @Test
    public void theRatioAndTheCustomWidthSizeTheSavedCollage() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("ratio");
        PathUtil.setSavePath(context, out.getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo(tmp, "green.png", Color.GREEN))});
        // With scale set to 0.5, both saves are expected to be twice as high as they are wide,
        // e.g. 1080 x 2160 and 300 x 600.
        ImageContainer.getInstance().setScale(0.5f);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.onSaveClicked(false);
        // The first save uses the default resolution; each wait counts files, so the second save
        // has to add a second file.
        await(() -> out.list().length == 1 && !editor.isBusy);
        // updateCustomWidth(300) makes the second save 300 wide.
        editor.updateCustomWidth(300);
        editor.onSaveClicked(false);
        await(() -> out.list().length == 2 && !editor.isBusy);
        ImageContainer.getInstance().setScale(1f);

        // The width is the chosen resolution (1080 by default) or the custom width, the height follows the canvas.
        java.util.Set<Integer> widths = new java.util.HashSet<>();
        for (File f : out.listFiles()) {
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
            widths.add(b.getWidth());
            assertEquals(2f, b.getHeight() / (float) b.getWidth(), 0.01f);
        }
        // The set of widths must be exactly 1080 and 300, so each save has its own width.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(1080, 300)), widths);
    }

    /** From MainPage's grid, a paid user (bought through the store stand-in) picks 2048P in the save dialog: the save is 2048 wide. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aPaidUsers2048PSaveHasThatSize() throws Exception {
        File out = tmp.newFolder("hd");
        PathUtil.setSavePath(ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
        EditorActivity editor = GridCanvasTest.openGrid(photo(tmp, "red4.png", Color.RED), photo(tmp, "blue4.png", Color.BLUE));
        try {
            // The editor is made a paid user before the save dialog opens, so the dialog offers
            // the 2048P size.
            com.bravonex.app.watermark.WatermarkSaveTest.pay(editor);
            editor.findViewById(R.id.editor_save).performClick();
            ShadowLooper.idleMainLooper();
            View dialog = editor.findFragment("NewPhotoSaveDialog").requireView();
            // Tapping the resolution row opens an AlertDialog listing the sizes by label.
            dialog.findViewById(R.id.save_resolution_container).performClick();
            AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
            // The item is picked by its label "2048P", not by a fixed position.
            shadowOf(sizes).clickOnItem(java.util.Arrays.asList(shadowOf(sizes).getItems()).indexOf("2048P"));
            dialog.findViewById(R.id.save_btn).performClick();
            await(() -> out.list().length == 1 && !editor.isBusy);
        } finally {
            // This runs in finally so the paid state is cleared even when a step fails.
            com.android.vending.billing.PlayStoreStandIn.reset();
        }
        assertEquals(2048, BitmapFactory.decodeFile(out.listFiles()[0].getPath()).getWidth());
    }

    @Test
    public void theFormatPickedInTheSaveDialogIsTheSavedFormat() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("format");
        PathUtil.setSavePath(context, out.getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo(tmp, "yellow.png", Color.YELLOW))});
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        try {
            // A plain green background is applied before saving.
            editor.currentEditor.applyBackgroundColor(Color.GREEN);
            editor.findViewById(R.id.editor_save).performClick();
            ShadowLooper.idleMainLooper();
            NewPhotoSaveDialog dialog = (NewPhotoSaveDialog) editor.getSupportFragmentManager().findFragmentByTag("NewPhotoSaveDialog");
            dialog.getView().findViewById(R.id.save_format_container).performClick();
            // Item 1 of the format dialog is expected to save as PNG, which the file name's ending
            // checks below.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            dialog.getView().findViewById(R.id.save_btn).performClick();
            await(() -> out.list().length == 1 && !editor.isBusy);
        } finally {
            // The background settings live in the ImageContainer singleton, so they are put back
            // here even if a step fails.
            ImageContainer.getInstance().setIsNoBg(true);
            ImageContainer.getInstance().setBgColor(-20);
        }
        assertTrue(out.list()[0], out.list()[0].endsWith(".png"));
    }

    @Test
    public void theBlurredPhotoBackgroundReachesTheSavedCollage() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("blur");
        PathUtil.setSavePath(context, out.getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo(tmp, "red2.png", Color.RED))});
        // A 10 outer space leaves a margin around the photo where the background shows.
        ImageContainer.getInstance().setOuter_space(10f);
        AppConfig.mode = 0;
        try {
            EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
            editor.findViewById(R.id.editor_blur).performClick();
            ShadowLooper.idleMainLooper();
            // The switch in the Blur panel turns on the blurred-photo background.
            editor.findFragment("FragmentBlur").requireView().findViewById(R.id.switchBlurLayout).performClick();
            editor.onSaveClicked(false);
            await(() -> out.list().length == 1 && !editor.isBusy);
        } finally {
            ImageContainer.getInstance().setOuter_space(0f);
            ImageContainer.getInstance().setIsNoBg(true);
            ImageContainer.getInstance().setBgType(0);
        }
        // The outer margin shows the background: the blurred red photo, not a plain colour.
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        // The pixel at (5, 5) lies in the outer margin, so it shows the background and not the
        // photo.
        int corner = saved.getPixel(5, 5);
        assertTrue(Integer.toHexString(corner), Color.red(corner) > 200 && Color.green(corner) < 60 && Color.blue(corner) < 60);
    }

    /** From MainPage's grid, the Blur panel's bar at 10 and at 90: the canvas's blurred margin changes, and so does the save's. */
    @Test
    public void theBlurBarSetsTheSavedBlurAsItSetsTheCanvass() throws Exception {
        // The photo's left half is red and its right half is drawn with a default Paint, which
        // paints black, so blurring mixes the two and its strength shows in the margin.
        Bitmap halves = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        new android.graphics.Canvas(halves).drawRect(30, 0, 60, 60, new android.graphics.Paint());
        File photo = tmp.newFile("halves.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ImageContainer.getInstance().setOuter_space(10f);
        Bitmap[] canvas = new Bitmap[2], saved = new Bitmap[2];
        try {
            EditorActivity editor = GridCanvasTest.openGrid(photo.getPath());
            editor.findViewById(R.id.editor_blur).performClick();
            ShadowLooper.idleMainLooper();
            View panel = editor.findFragment("FragmentBlur").requireView();
            panel.findViewById(R.id.switchBlurLayout).performClick();
            // Two rounds at bar values 10 and 90, each saving into its own folder, so each round's
            // wait finds a single file.
            for (int i = 0; i < 2; i++) {
                File out = tmp.newFolder("blur" + i);
                PathUtil.setSavePath(ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
                SeekBar bar = panel.findViewById(com.elmevia.collagemaker.R.id.inner_seek_bar);
                bar.setProgress(i == 0 ? 10 : 90);
                // setProgress alone does not call onStopTrackingTouch, so the listener is called
                // by hand to apply the value as a lifted finger would.
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
                // The half-second sleep and the looper run let the new blur be worked out before
                // the canvas is drawn.
                Thread.sleep(500);
                ShadowLooper.idleMainLooper();
                canvas[i] = drawn(editor.currentEditor.getContainer());
                editor.onSaveClicked(false);
                await(() -> out.list().length == 1 && !editor.isBusy);
                saved[i] = BitmapFactory.decodeFile(out.listFiles()[0].getPath());
            }
        } finally {
            ImageContainer.getInstance().setOuter_space(0f);
            ImageContainer.getInstance().setIsNoBg(true);
            ImageContainer.getInstance().setBgType(0);
        }
        // Both the drawn canvas and the saved picture must differ between 10 and 90.
        assertTrue("canvas", !canvas[0].sameAs(canvas[1]));
        assertTrue("save", !saved[0].sameAs(saved[1]));
    }

    @Test
    public void theBorderPanelsTopAndBottomSpacesShowOnTheCanvasAndInTheSave() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("border");
        PathUtil.setSavePath(context, out.getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo(tmp, "green2.png", Color.GREEN))});
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        try {
            editor.findViewById(R.id.editor_border_meme).performClick();
            ShadowLooper.idleMainLooper();
            View panel = editor.findFragment("FragmentBorderMeme").requireView();
            // The top bar is set to 30 and the bottom bar to 20, each applied through its
            // stop-tracking listener.
            for (int[] bar : new int[][]{{R.id.up_seek_bar, 30}, {R.id.down_seek_bar, 20}}) {
                SeekBar seekBar = panel.findViewById(bar[0]);
                seekBar.setProgress(bar[1]);
                shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
            }
            // The wait ends once the root layout holds the view with id 1 and the editor is no
            // longer busy.
            await(() -> editor.currentEditor.rootLayout.findViewById(1) != null && !editor.isBusy);
            int top = ((ViewGroup.MarginLayoutParams) editor.currentEditor.rootLayout.findViewById(1).getLayoutParams()).topMargin;
            // Its top margin must be at least 30% of the canvas height, e.g. 300 on a 1000-high
            // canvas.
            assertTrue("" + top, top >= Math.round(editor.currentEditor.canvasHeight * 0.3f));
            editor.onSaveClicked(false);
            await(() -> out.list().length == 1 && !editor.isBusy);
        } finally {
            // The spaces are reset in finally so the next test starts without bands.
            ImageContainer.getInstance().setUp_space(0f);
            ImageContainer.getInstance().setDown_space(0f);
        }
        // The photo lies between a band of 30% of the height above it and one of 20% below.
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        int x = saved.getWidth() / 2, h = saved.getHeight();
        // The middle of the save must be the green photo.
        assertTrue(Color.green(saved.getPixel(x, h / 2)) > 200 && Color.red(saved.getPixel(x, h / 2)) < 60);
        // h/4 falls inside the top band (the top 30%) and 9h/10 inside the bottom band (the bottom
        // 20%); on a 2000-high save that is 500 of 0 to 600, and 1800 of 1600 to 2000. Neither
        // pixel may match the middle one.
        for (int y : new int[]{h / 4, h * 9 / 10}) {
            assertTrue(y + ": " + Integer.toHexString(saved.getPixel(x, y)), saved.getPixel(x, y) != saved.getPixel(x, h / 2));
        }
    }

    @Test
    public void aFailedWriteShowsTheErrorDialog() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The save path is an ordinary file, not a folder, so the write is expected to fail.
        PathUtil.setSavePath(context, tmp.newFile("not_a_folder").getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo(tmp, "grey.png", Color.GRAY))});
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.onSaveClicked(false);
        // The failure arrives as an AlertDialog, so the wait watches for the latest dialog rather
        // than a file.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.common_dialog_error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK the editor is no longer busy and no result page has been started.
        assertTrue(!editor.isBusy && shadowOf(editor).peekNextStartedActivity() == null);
    }

    @Test
    public void withoutPickedPhotosTheEditorCloses() {
        // With no picked photos the editor has nothing to show and must finish as soon as it is
        // created.
        ImageContainer.getInstance().setImages(null);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertTrue(editor.isFinishing());
    }
}
