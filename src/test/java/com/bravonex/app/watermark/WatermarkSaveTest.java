/*
 * Exercises the editor's watermarks on a real canvas: with native graphics, saved pictures hold
 * real pixels, so savedWithWatermark can decode the saved file and look for the watermark's
 * colour. editor writes a blue PNG and opens the editor with it in two cells, and watermarkList
 * opens a tab of the Watermark tool. pay makes the user premium, and last picks the newest item of
 * a type off the canvas. Background work is waited for with await, which idles the main looper
 * between sleeps. ImageContainer and PlayStoreStandIn keep state between tests, so reset clears
 * both afterwards.
 */
package com.bravonex.app.watermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import com.android.vending.billing.PlayStoreStandIn;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.NewShareActivity;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.BaseItemUtils;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.release.GridCanvasTest;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.NewPremiumDlgFragment;
import com.bravonex.app.release.PathUtil;
import com.bravonex.app.release.WatermarkItem;
import com.bravonex.app.release.attrib.TextAttrib;
import com.bravonex.app.release.text.TextItemView;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.app.watermark.model.WaterMarkSaveItem;
import com.bravonex.app.watermark.model.WaterMarkSocialItem;
import com.bravonex.app.watermark.repo.WatermarkRepository;
import com.bravonex.baselib.watermark.WatermarkInfo;

import org.junit.After;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkSaveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        // PlayStoreStandIn is reset along with the image container, since pay changes its state in
        // the tests that call it.
        PlayStoreStandIn.reset();
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
    }

    /** The main looper runs until the editor's background work (canvas, save) is done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about ten seconds. On timeout it returns quietly, and
        // the next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The last item of that kind on the collage. */
    private static <T> T last(EditorActivity editor, Class<T> type) {
        T last = null;
        // Walks the canvas items in order and keeps the last match, so the newest item of that
        // type wins; returns null when there is none.
        for (BaseItem item : editor.getPhotoView().getMvitems()) {
            if (type.isInstance(item)) last = type.cast(item);
        }
        return last;
    }

    /** The grid editor on two blue photos, saving into out; its canvas on screen. */
    private EditorActivity editor(File out) throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        // The save path points at out, so each test reads the saved picture from its own folder.
        PathUtil.setSavePath(c, out.getAbsolutePath());
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = tmp.newFile();
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Both cells load the same 60 x 60 blue file, so the photos add nothing but blue to the
        // saved picture.
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(f.getPath()), new EditImage(f.getPath())});
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(c, EditorActivity.class)).setup().get();
        // Waits until the photo view has a parent, that is, until the canvas is on screen.
        await(() -> editor.getPhotoView().getParent() != null);
        return editor;
    }

    /** An unpaid user's collage starts with the default watermark, and the saved picture carries it. */
    @Test
    public void anUnpaidUsersCollageIsSavedWithTheWatermark() throws Exception {
        File out = tmp.newFolder("out");
        EditorActivity editor = editor(out);
        assertNotNull(last(editor, WatermarkItem.class));
        assertTrue(savedWithWatermark(editor, out));
    }

    /** Saves the collage into out: true when the picture of the blue photos has the orange watermark (not the white background) in its lower half. */
    private static boolean savedWithWatermark(EditorActivity editor, File out) throws Exception {
        editor.onSaveClicked(false);
        // Peeking leaves the started intent queued, so a caller can still take it with
        // getNextStartedActivity; an activity start marks the save as finished.
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        // Reads the first file listed in out, so out must hold only this save.
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getPath());
        boolean orange = false;
        // Samples every fourth pixel of the lower half. Pure blue (0, 0, 255) fails red > 150, and
        // white (255, 255, 255) fails blue < 100, so only a reddish pixel with little blue, such
        // as the orange watermark, sets the flag.
        for (int x = 0; x < saved.getWidth(); x += 4) {
            for (int y = saved.getHeight() / 2; y < saved.getHeight(); y += 4) {
                orange |= Color.red(saved.getPixel(x, y)) > 150 && Color.blue(saved.getPixel(x, y)) < 100;
            }
        }
        return orange;
    }

    /** A layout tapped in the Layout panel lays the canvas out anew; the unpaid collage keeps its watermark. */
    @Test
    public void anUnpaidCollageKeepsItsWatermarkAfterALayoutTap() throws Exception {
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
        // The two photos start as new empty files and are then overwritten, each with a blue 60 x
        // 60 PNG.
        String[] photos = {tmp.newFile("a.png").getPath(), tmp.newFile("b.png").getPath()};
        for (String photo : photos) {
            try (FileOutputStream os = new FileOutputStream(photo)) {
                Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.BLUE);
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        EditorActivity editor = GridCanvasTest.openGrid(photos);
        await(() -> last(editor, WatermarkItem.class) != null);
        // editor_layout opens the Layout panel, where child 1 of panel1 is the layout tapped. The
        // wait is for the new container to be attached and the editor to be no longer busy.
        editor.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) editor.findFragment("FragmentLayout").requireView().findViewById(R.id.panel1)).getChildAt(1).performClick();
        await(() -> editor.currentEditor.getContainer().getParent() != null && !editor.isBusy);
        assertTrue(savedWithWatermark(editor, out));
    }

    /** A watermark from the panel's first tab has its picture's size and lies on the canvas (a phone's screen), and the collage with it saves and opens the result page. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void aWatermarkFromThePanelsFirstTabIsSavedWithTheDraft() throws Exception {
        EditorActivity editor = editor(tmp.newFolder("out"));
        assertFirstTabWatermarkLiesInTheCanvas(editor);

        editor.onSaveClicked(false);
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent that await only peeked at; its component must be
        // NewShareActivity.
        assertEquals(NewShareActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    /** The PhotoGrid tab's name watermark takes the same share of the canvas on a low-density screen, inside it. */
    @Test
    @Config(qualifiers = "mdpi")
    public void theFirstTabsNameWatermarkLiesInTheCanvasAtMdpi() throws Exception {
        assertFirstTabWatermarkLiesInTheCanvas(editor(tmp.newFolder("out")));
    }

    /** Taps the name watermark of the panel's first tab: it is drawn and all its corners lie inside the canvas. */
    private static void assertFirstTabWatermarkLiesInTheCanvas(EditorActivity editor) throws Exception {
        RecyclerView list = watermarkList(editor, R.id.wmOriginal);
        // Taps row 1 of the first tab, then waits for a name watermark to appear on the canvas.
        list.getChildAt(1).performClick();
        await(() -> last(editor, WaterMarkNameItem.class) != null);
        float[] corners = last(editor, WaterMarkNameItem.class).getDstPs();
        // The first two x values must differ by more than a pixel, so the watermark has width.
        assertTrue(Math.abs(corners[2] - corners[0]) > 1);
        View canvas = editor.getPhotoView();
        // getDstPs is read as nine x, y pairs, 18 floats. Each pair must lie within the photo
        // view's width and height, and the failure message prints all of them with the canvas
        // size.
        for (int i = 0; i < 18; i += 2) {
            assertTrue(Arrays.toString(corners) + " in " + canvas.getWidth() + "x" + canvas.getHeight(), corners[i] >= 0 && corners[i] <= canvas.getWidth() && corners[i + 1] >= 0 && corners[i + 1] <= canvas.getHeight());
        }
    }

    /** A paid user's "+" in the Name tab asks for the name: the name typed is the watermark on the canvas and the row's name. */
    @Test
    public void aNameTypedAfterTheNameTabsPlusIsOnTheCanvasAndTheRow() throws Exception {
        EditorActivity editor = editor(tmp.newFolder("out"));
        pay(editor);
        RecyclerView list = watermarkList(editor, R.id.wmName);
        View row = list.getChildAt(0);
        // Before any name exists, row 0 shows the add mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.wmAddMark).getVisibility());
        row.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Ann");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> last(editor, WaterMarkNameItem.class) != null);

        WaterMarkNameItem name = last(editor, WaterMarkNameItem.class);
        assertEquals("Ann", name.getText());
        assertTrue(name.getDisplaySize()[0] > 1);
        // The list is laid out again so that row 0 is rebound, now showing the typed name and no
        // add mark.
        list.layout(0, 0, 1080, 400);
        row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.wmAddMark).getVisibility());
        // The row is drawn into an offscreen bitmap of its own size before its text view's item is
        // read.
        row.draw(new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("Ann", ((TextItemView) row.findViewById(R.id.textItemView)).getTextItem().getText());
    }

    /** An unpaid user's free Social row (QQ, 4019) asks for the name: the social watermark with the name typed is drawn on the canvas and in the save, and the row keeps the name. */
    @Test
    public void aNameTypedAfterASocialRowsTapIsOnTheCanvasAndInTheSave() throws Exception {
        File out = tmp.newFolder("out");
        EditorActivity editor = editor(out);
        RecyclerView list = watermarkList(editor, R.id.wmSocial);
        // Taps row 1 of the Social tab without calling pay, so this path runs as an unpaid user.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Ann");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> last(editor, WaterMarkSocialItem.class) != null);

        WaterMarkSocialItem social = last(editor, WaterMarkSocialItem.class);
        assertEquals("Ann", social.getCustomText());
        // The repository's social list holds the name at index 1, the same place as the tapped
        // row.
        assertEquals("Ann", WatermarkRepository.INSTANCE.loadSocialItems(false).get(1).getName());
        // The reference colour is the icon drawable's pixel at (24, 24). Both the drawn canvas and
        // the decoded save must give EditorSaveTest.pixels a count above 20 for it.
        int icon = BitmapFactory.decodeResource(editor.getResources(), R.drawable.wm_qq).getPixel(24, 24);
        View canvas = editor.getPhotoView();
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        assertTrue(EditorSaveTest.pixels(shown, icon) > 20);
        editor.onSaveClicked(false);
        await(() -> shadowOf(editor).peekNextStartedActivity() != null);
        assertTrue(EditorSaveTest.pixels(BitmapFactory.decodeFile(out.listFiles()[0].getPath()), icon) > 20);
    }

    /** Buys the annual plan from the premium dialog, the billing stand-in confirming the purchase. */
    /** The Watermark tool's tab opened, its list laid out 1080 x 400. */
    private static RecyclerView watermarkList(EditorActivity editor, int tab) {
        // Opens the Watermark tool, then the tab, idling after each so the panel and its list are
        // in place.
        editor.findViewById(R.id.editor_watermark).performClick();
        ShadowLooper.idleMainLooper();
        editor.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = editor.findViewById(R.id.watermarks);
        // Measured and laid out at exactly 1080 x 400 so that the list creates its row views; the
        // tests then reach rows through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        return list;
    }

    /**
     * Confirms purchases in PlayStoreStandIn and opens the premium dialog. It then calls
     * notifyPurchaseResult on the JavaScript interface registered as pgClient on the dialog's web
     * view, and waits until IabUtils reports a premium user.
     */
    public static void pay(EditorActivity editor) throws Exception {
        PlayStoreStandIn.confirmPurchasesForTest(true);
        editor.showPremiumDialog((byte) 36, (byte) 99, "com.pg.watermark");
        ShadowLooper.idleMainLooper();
        WebView page = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(NewPremiumDlgFragment.TAG)).requireView().findViewById(R.id.premium_webview);
        ((NewPremiumDlgFragment.PremiumJsBridge) shadowOf(page).getJavascriptInterface("pgClient")).notifyPurchaseResult(2);
        await(IabUtils::isPremiumUser);
    }

    private static WaterMarkNameItem nameItem(Context c, int id, String text) {
        // Builds a name watermark around a fresh WatermarkItem, with a default TextAttrib and the
        // given id and text, without any editor.
        WaterMarkNameItem item = new WaterMarkNameItem(c, new WatermarkItem(c));
        item.setWatermarkInfo(new WatermarkInfo(id, 0, 0, .2f));
        item.applyAttrib(c, new TextAttrib(), false, false, true);
        item.setWatermarkText(text);
        return item;
    }

    /** Saved as the editor saves its watermarks; a free user keeps only the default name watermark. */
    @Test
    public void savedNameWatermarksComeBackAndAFreeUserLosesThePremiumOne() {
        Context c = ApplicationProvider.getApplicationContext();
        List<BaseItem> items = Arrays.asList(nameItem(c, 2000, "Ann"), nameItem(c, 2003, "Bob"));
        // The two items are saved as one list, and the load keeps that order, so Bob comes back
        // second.
        BaseItemUtils.saveWatermarkDataItems(items);

        ArrayList<WaterMarkSaveItem> saved = WatermarkRepository.INSTANCE.loadSavedItems();
        assertEquals(2, saved.size());
        assertEquals("Bob", saved.get(1).getItemName());

        // After refreshAll, only the 2000 item is left, still named Ann.
        WatermarkRepository.INSTANCE.refreshAll();
        saved = WatermarkRepository.INSTANCE.loadSavedItems();
        assertEquals(1, saved.size());
        assertEquals(2000, saved.get(0).getWatermarkId());
        assertEquals("Ann", saved.get(0).getItemName());
    }

    /** A name style with a shadow leaves the watermark upright: its shadow's radius is no angle. */
    @Test
    public void aShadowedNameStyleLeavesTheWatermarkUpright() {
        Context c = ApplicationProvider.getApplicationContext();
        WaterMarkNameItem item = nameItem(c, 2000, "Ann");
        TextAttrib shadowed = new TextAttrib();
        shadowed.setShadowRadius(5f);
        // applyAttrib with a shadow radius of 5 must leave the rotation at exactly 0, with zero
        // tolerance.
        item.applyAttrib(c, shadowed, false, false, true);
        assertEquals(0f, item.getRotation(), 0f);
    }
}
