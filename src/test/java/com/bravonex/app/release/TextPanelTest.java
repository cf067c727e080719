package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.cloud.FontListManager;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.resources.bg.BackgroundPaths;
import com.bravonex.baselib.common.PatternRegistry;
import com.bravonex.baselib.support.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EditorActivity editor;

    @Before
    public void openEditor() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File photo = tmp.newFile("p.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo.getAbsolutePath())});
        AppConfig.mode = 0;
        editor = Robolectric.buildActivity(EditorActivity.class, new Intent(context, EditorActivity.class)).setup().get();
        waitFor(() -> ((ViewGroup) editor.findViewById(R.id.canvas_layout)).getChildCount() > 0);
    }

    @After
    public void resetEditorState() {
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theTextButtonOpensThePanelAndTheTypedTextGoesOnTheCanvas() throws Exception {
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.findFragment("FragmentTextTemplate"));
        View panel = editor.findFragment(FragmentTextEditNew.fragmentTag).getView();
        EditText input = panel.findViewById(R.id.edit_text);
        input.setText("Hello");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();

        BaseItem item = editor.getPhotoView().getSelectedItem();
        assertEquals("Hello", ((TextItem) item).getText());
        assertNull(editor.findFragment(FragmentTextEditNew.fragmentTag));
    }

    /** The Style list's Cancel, then Back: the text closes with its Style list, and the Watermark panel opened next lies under none of it. */
    @Test
    public void backAfterTheStyleListsCancelLeavesNoPanelOfTheText() throws Exception {
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        View styleList = editor.findFragment("FragmentTextTemplate").requireView();
        styleList.findViewById(R.id.cancelBtn).performClick();
        editor.onBackPressed();
        editor.findViewById(R.id.editor_watermark).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(editor.isFinishing());
        assertFalse(styleList.isShown());
        assertEquals(0, ((ViewGroup) editor.findViewById(R.id.fragment_text)).getChildCount());
        assertTrue(editor.findViewById(R.id.wmLogo).isShown());
    }

    /** Text, then Watermark on the tool bar: the text panel closes as its Cancel does, and a tap on the Watermark panel's Logo tab reaches it. */
    @Test
    public void anotherToolTappedWhileTheTextPanelIsOpenShowsItsPanelOnTop() {
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.editor_watermark).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View logo = editor.findViewById(R.id.wmLogo);
        boolean[] tapped = {false};
        logo.setOnTouchListener((v, e) -> tapped[0] = true);
        int[] at = new int[2];
        logo.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                at[0] + logo.getWidth() / 2f, at[1] + logo.getHeight() / 2f, 0));
        assertTrue(tapped[0]);
        assertNull(editor.findFragment(FragmentTextEditNew.fragmentTag));
    }

    /** A text typed from the tool bar and selected, its panel's Background tab open: its rows (the list the app ships), laid out. */
    private RecyclerView openTextBackgroundTab() throws Exception {
        TextItem text = typeText(editor, "Hello");
        editor.showTextPanel(true, true, 0, text.getText(), "", "");
        ShadowLooper.idleMainLooper();
        // The purchases as a fresh start has read them (the panel's rows wait for them), as BackgroundPanelTest does.
        com.bravonex.app.resources.PurchaseQueries.clearCutOff();
        com.bravonex.app.resources.PurchaseStatusLiveData.getInstance().refreshPurchase("test");
        // The background list's server answers 404: the panel lists what the app ships.
        MockWebServer server = new MockWebServer();
        QueueDispatcher notFound = new QueueDispatcher();
        notFound.setFailFast(true);
        server.setDispatcher(notFound);
        server.start();
        String listUrl = BackgroundPaths.LIST_URL;
        BackgroundPanelTest.setStatic(BackgroundPaths.class.getField("LIST_URL"),
                listUrl.replace(ServerUrls.getApiBaseUrl(), server.url("").toString().replaceAll("/$", "")));
        RecyclerView rows;
        try {
            editor.findFragment(FragmentTextEditNew.fragmentTag).getView().findViewById(R.id.text_tab_background).performClick();
            ShadowLooper.idleMainLooper();
            rows = editor.findFragment(FragmentBgList.TAG).requireView().findViewById(R.id.cb_right_panel_1);
            // none, photo, colours, the two built-in pattern packages (the first: group 2), the shipped package
            waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 6);
        } finally {
            BackgroundPanelTest.setStatic(BackgroundPaths.class.getField("LIST_URL"), listUrl);
            server.shutdown();
        }
        rows.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 2000, 200);
        return rows;
    }

    /** A text typed from the tool bar, its Background tab, a built-in pattern tapped there: the save shows the pattern in the text's box. */
    @Test
    public void aPatternPickedInTheTextsBackgroundTabIsUnderTheTextInTheSave() throws Exception {
        RecyclerView rows = openTextBackgroundTab();
        TextItem text = (TextItem) editor.getPhotoView().getSelectedItem();
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pages = editor.findFragment(FragmentBgListSub.TAG).requireView().findViewById(R.id.viewPager);
        Fragment page = (Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
        ((ViewGroup) page.requireView().findViewById(R.id.pageContainer1)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();

        File out = tmp.newFolder("out");
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        float[] box = text.getDstPoints();
        float sx = saved.getWidth() / (float) editor.getPhotoView().getWidth(), sy = saved.getHeight() / (float) editor.getPhotoView().getHeight();
        int pixel = saved.getPixel((int) ((box[0] + 2) * sx), (int) ((box[1] + 2) * sy));
        int pattern = BitmapFactory.decodeResource(editor.getResources(), PatternRegistry.Companion.getPatternItem(2, 1).getPatternResId()).getPixel(0, 0);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pattern) - Color.red(pixel)) < 12
                && Math.abs(Color.green(pattern) - Color.green(pixel)) < 12 && Math.abs(Color.blue(pattern) - Color.blue(pixel)) < 12);
    }

    /** The text's Background tab: its colours, then a pattern package, open over the text panel, which stays; the colour goes to the text; the patterns' Cancel shows the tab again. */
    @Test
    public void theBackgroundTabsColoursAndPatternsOpenOverTheTextPanelAndCancelReturnsToIt() throws Exception {
        RecyclerView rows = openTextBackgroundTab();
        TextItem text = (TextItem) editor.getPhotoView().getSelectedItem();
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // in a text's colours column 0 is the eyedropper, 1 the colour adder; cell 10002 the first colour
        View cell = editor.findFragment("FragmentBgColor").requireView().findViewById(10002);
        cell.performClick();
        assertEquals(((ShapeDrawable) cell.findViewById(R.id.bgthumb).getBackground()).getPaint().getColor(), text.getBackgroundColor());
        assertTrue(rows.isShown());
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rows.isShown());
        editor.findFragment(FragmentBgListSub.TAG).requireView().findViewById(R.id.btn_up).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(editor.findFragment(FragmentBgListSub.TAG));
        assertTrue(rows.isShown());
    }

    @Test
    public void aFontPickedInTheFontPanelIsSetOnTheSelectedText() throws Exception {
        TextItem text = new TextItem(editor, "Hello");
        openFontPanel(text);
        RecyclerView list = editor.findFragment("FragmentTextFont").getView().findViewById(R.id.edit_font_list);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("serif".equals(((TextView) row.findViewById(R.id.font_text)).getText().toString())) row.performClick();
        }
        ShadowLooper.idleMainLooper();
        assertEquals("serif", text.getFontName());
    }

    @Test
    public void theOpacityBarSetsTheSelectedTextsAlpha() {
        TextItem text = new TextItem(editor, "Hello");
        editor.getPhotoView().addItem(text);
        editor.getPhotoView().bringItemToFront(text);
        editor.showTextPanel(true, true, 4, text.getText(), "", "");
        ShadowLooper.idleMainLooper();
        SeekBar bar = editor.findFragment("FragmentTextAlpha").getView().findViewById(R.id.alpha_seek_bar);
        assertEquals(255, bar.getProgress());
        bar.setProgress(100);
        assertEquals(100, text.getTextAlpha());
    }

    @Test
    public void anImageTextStyleAsksAFreeUserToSubscribeAndAddsNothing() throws Exception {
        tapFirstImageText();
        waitFor(() -> editor.findFragment("NewPremiumDlgFragment") != null);
        assertNotNull(editor.findFragment("NewPremiumDlgFragment"));
        assertEquals(0, editor.getPhotoView().getTextItemSize());
    }

    /** The Text tool's Image text tab: its first cell tapped. */
    private void tapFirstImageText() throws Exception {
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        View panel = editor.findFragment("FragmentTextTemplate").getView();
        panel.findViewById(R.id.tabImageText).performClick();
        RecyclerView list = panel.findViewById(R.id.textTemplateRecyclerView);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }

    /** The Text tool opened with no text selected and its Style list's first row tapped: its new text is on the canvas. */
    private void tapFirstStyleRow() throws Exception {
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = editor.findFragment("FragmentTextTemplate").requireView().findViewById(R.id.textTemplateRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> editor.getPhotoView().getTextItemSize() == 1);
    }

    /** The Text tool's Style list: its first row tapped puts a text in that style (yellow) on the canvas, and it is in the save. */
    @Test
    public void aStyleRowTappedPutsItsStyledTextOnTheCanvasAndInTheSave() throws Exception {
        tapFirstStyleRow();

        TextItem text = (TextItem) editor.getPhotoView().getSelectedItem();
        assertEquals(0xFFFFEB3B, text.getTextColor());
        assertTrue(EditorSaveTest.pixels(save(), 0xFFFFEB3B) > 100);
    }

    /** A Style row tapped with no text selected puts its new text at the canvas's centre, as a typed text is put. */
    @Test
    public void aStyleRowsNewTextLiesAtTheCanvasCentre() throws Exception {
        tapFirstStyleRow();

        float[] box = editor.getPhotoView().getSelectedItem().getDstPs();
        View canvas = editor.getPhotoView();
        assertEquals(canvas.getWidth() / 2f, (box[0] + box[4]) / 2f, 2f);
        assertEquals(canvas.getHeight() / 2f, (box[1] + box[13]) / 2f, 2f);
    }

    /** An Image text tapped unpaid asks to subscribe; bought there (the store stand-in confirming), the tap adds the image text to the canvas: its picture is drawn inside its bounds, and the save differs there from the save before. */
    @Test
    public void anImageTextBoughtFromThePremiumDialogIsAddedToTheCanvas() throws Exception {
        Bitmap without = save();
        com.android.vending.billing.PlayStoreStandIn.confirmPurchasesForTest(true);
        try {
            tapFirstImageText();
            waitFor(() -> editor.findFragment("NewPremiumDlgFragment") != null && editor.findFragment("NewPremiumDlgFragment").getView() != null);
            android.webkit.WebView web = editor.findFragment("NewPremiumDlgFragment").getView().findViewById(R.id.premium_webview);
            waitFor(() -> org.robolectric.Shadows.shadowOf(web).getJavascriptInterface("pgClient") != null);
            ((NewPremiumDlgFragment.PremiumJsBridge) org.robolectric.Shadows.shadowOf(web).getJavascriptInterface("pgClient")).notifyPurchaseResult(2);
            waitFor(() -> editor.getPhotoView().getTextItemSize() == 1);
        } finally {
            com.android.vending.billing.PlayStoreStandIn.reset();
        }
        assertTrue(com.bravonex.app.iab.IabUtils.isPremiumUser());
        com.bravonex.app.release.text.ImageTextItem item = (com.bravonex.app.release.text.ImageTextItem) editor.getPhotoView().getSelectedItem();

        View canvas = editor.getPhotoView();
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new android.graphics.Canvas(shown));
        Bitmap saved = save();
        Bitmap picture = BitmapFactory.decodeResource(editor.getResources(), item.getImageId());
        int pictureColor = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        float[] box = item.getDstPs();
        float sx = saved.getWidth() / (float) canvas.getWidth(), sy = saved.getHeight() / (float) canvas.getHeight();
        int drawn = 0, changed = 0;
        for (int x = (int) Math.max(0, box[0]); x < Math.min(canvas.getWidth(), box[4]); x++) {
            for (int y = (int) Math.max(0, box[1]); y < Math.min(canvas.getHeight(), box[13]); y++) {
                if (shown.getPixel(x, y) == pictureColor) drawn++;
                if (saved.getPixel((int) (x * sx), (int) (y * sy)) != without.getPixel((int) (x * sx), (int) (y * sy))) changed++;
            }
        }
        assertTrue(box[4] - box[0] < canvas.getWidth());
        assertTrue(drawn > 20);
        assertTrue(changed > 100);
    }

    /** After a save, the Text tool's Recent tab lists the saved text: its row draws it, readable on its mid-grey ground, as a white text is. */
    @Test
    public void aRecentRowDrawsItsText() throws Exception {
        typeText(editor, "Hello World");
        save();
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        View panel = editor.findFragment("FragmentTextTemplate").requireView();
        panel.findViewById(R.id.tabRecentText).performClick();
        RecyclerView list = panel.findViewById(R.id.textTemplateRecyclerView);
        EditorSaveTest.await(() -> list.getAdapter().getItemCount() > 0 && list.getAdapter().getItemViewType(0) == FragmentTextTemplate.TYPE_NONE);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        Bitmap shown = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        shown.eraseColor(0xFF212121);
        row.draw(new android.graphics.Canvas(shown));
        // The text's letters (black) and the mid-grey ground they are drawn on.
        assertTrue(EditorSaveTest.pixels(shown, Color.BLACK) > 100);
        assertTrue(EditorSaveTest.pixels(shown, 0xFF808080) > 100);
    }

    /** Letters coloured in the text's Colour tab (Hello red, World blue), the panel closed with OK: the save shows both colours, faint once its opacity is 30%. */
    @Test
    public void aTextsLetterColoursStayAfterOkAndFadeWithItsOpacity() throws Exception {
        TextItem text = typeText(editor, "Hello World");
        editor.showTextPanel(true, true, 0, text.getText(), "", "");
        ShadowLooper.idleMainLooper();
        View bar = editor.findFragment(FragmentTextEditNew.fragmentTag).requireView();
        bar.findViewById(R.id.text_tab_color).performClick();
        ShadowLooper.idleMainLooper();
        View colours = editor.findFragment("FragmentHighLightColor").requireView();
        EditText letters = colours.findViewById(R.id.highlight_selection_text);
        ViewGroup palette = colours.findViewById(R.id.textcolorthumb_panel);
        letters.setSelection(0, 5);
        palette.findViewWithTag(5).performClick(); // 0xFFF44336
        letters.setSelection(6, 11);
        palette.findViewWithTag(8).performClick(); // 0xFF2196F3
        bar.findViewById(R.id.btn_confirm).performClick();
        ShadowLooper.idleMainLooper();

        Bitmap saved = save();
        assertTrue(EditorSaveTest.pixels(saved, 0xFFF44336) > 100);
        assertTrue(EditorSaveTest.pixels(saved, 0xFF2196F3) > 100);
        // 30% in the Opacity tab: the coloured letters are faint in the save too.
        editor.showTextPanel(true, true, 4, text.getText(), "", "");
        ShadowLooper.idleMainLooper();
        ((SeekBar) editor.findFragment("FragmentTextAlpha").requireView().findViewById(R.id.alpha_seek_bar)).setProgress(77);
        saved = save();
        assertTrue(EditorSaveTest.pixels(saved, 0xFFF44336) < 10);
        assertTrue(EditorSaveTest.pixels(saved, 0xFF2196F3) < 10);
    }

    /** The text's Colour tab opens with no colour marked, as none is picked yet. */
    @Test
    public void theColourTabOpensWithNoColourMarked() throws Exception {
        TextItem text = typeText(editor, "Hello");
        editor.showTextPanel(true, true, 0, text.getText(), "", "");
        ShadowLooper.idleMainLooper();
        EditorSaveTest.tap(editor.findFragment(FragmentTextEditNew.fragmentTag).requireView().findViewById(R.id.text_tab_color));
        ViewGroup palette = editor.findFragment("FragmentHighLightColor").requireView().findViewById(R.id.textcolorthumb_panel);
        int marked = 0;
        for (int i = 0; i < palette.getChildCount(); i++) {
            View frame = palette.getChildAt(i).findViewById(R.id.gridselected);
            if (frame != null && frame.getVisibility() == View.VISIBLE) marked++;
        }
        assertTrue(palette.getChildCount() > 1);
        assertEquals(0, marked);
    }

    /** Done, then the Text tool again: a second text is added, and the first (longer, under it at the centre) stays in the save. */
    @Test
    public void aSecondTextFromTheTextToolLeavesTheFirstInTheSave() throws Exception {
        TextItem first = typeText(editor, "The first and longer text");
        TextItem second = typeText(editor, "2");
        assertEquals("The first and longer text", first.getText());
        assertEquals("2", second.getText());
        Bitmap saved = save();
        float[] box = first.getDstPoints();
        float sx = saved.getWidth() / (float) editor.getPhotoView().getWidth(), sy = saved.getHeight() / (float) editor.getPhotoView().getHeight();
        int dark = 0;
        for (int x = (int) (box[0] * sx); x < (box[0] + (box[4] - box[0]) / 4) * sx; x++) {
            for (int y = (int) (box[1] * sy); y < box[9] * sy; y++) if (Color.red(saved.getPixel(x, y)) < 100) dark++;
        }
        assertTrue("" + dark, dark > 20);
    }

    /** The text typed in the editor's Text tool bar, on the canvas. */
    static TextItem typeText(EditorActivity editor, String typed) {
        editor.findViewById(R.id.editor_text).performClick();
        ShadowLooper.idleMainLooper();
        EditText input = editor.findFragment(FragmentTextEditNew.fragmentTag).requireView().findViewById(R.id.edit_text);
        input.setText(typed);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        return (TextItem) editor.getPhotoView().getSelectedItem();
    }

    /** The editor's save, decoded. */
    private Bitmap save() throws Exception {
        File out = tmp.newFolder();
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);
        return BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
    }

    /** Selects the text and opens the text panel's font tab; its font list once loaded. */
    private FragmentTextFont.FontAdapter openFontPanel(TextItem text) throws Exception {
        editor.getPhotoView().addItem(text);
        editor.getPhotoView().bringItemToFront(text);
        editor.showTextPanel(true, true, 0, text.getText(), "", "");
        ShadowLooper.idleMainLooper();
        editor.findFragment(FragmentTextEditNew.fragmentTag).getView().findViewById(R.id.text_tab_font).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = editor.findFragment("FragmentTextFont").getView().findViewById(R.id.edit_font_list);
        waitFor(() -> list.getAdapter() instanceof FragmentTextFont.FontAdapter);
        return (FragmentTextFont.FontAdapter) list.getAdapter();
    }

    @Test
    public void aFontTheStoreDownloadedIsListedInTheFontPanel() throws Exception {
        File info = FontListManager.INSTANCE.getInfoFile();
        File font = new File(FontListManager.INSTANCE.getFontsDir(), "StoreFont.ttf");
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), ("{\"code\":0,\"data\":{\"font_list\":[{\"family_name\":\"Store\",\"languages\":[\"xx\"],"
                + "\"variants\":[{\"font_url\":\"f/StoreFont.ttf\",\"preview_url\":[{\"lang\":\"xx\",\"url\":\"http://127.0.0.1:9/p.png\"}]}]}]}}")
                .getBytes(StandardCharsets.UTF_8));
        FontListManager.INSTANCE.clearCache();
        font.createNewFile();
        try {
            assertTrue(openFontPanel(new TextItem(editor, "Hello")).indexOfFontName("StoreFont") >= 0);
        } finally {
            font.delete();
            info.delete();
            FontListManager.INSTANCE.clearCache();
            FontManager.INSTANCE.reload();
        }
    }

    /** "Import font", bought from the premium page it opens: the picker lists the storage's root, and the font picked there is set on the text and changes the save. */
    @Test
    public void aFontImportedFromTheStorageIsListedAndAppliedInTheSave() throws Exception {
        TextItem text = new TextItem(editor, "Hello");
        openFontPanel(text);
        Bitmap before = save();
        File font = new File(android.os.Environment.getExternalStorageDirectory(), "Mine.ttf");
        try (java.io.InputStream arvo = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Bold.ttf")) {
            Files.copy(arvo, font.toPath()); // a font of the native graphics' own set
        }
        com.android.vending.billing.PlayStoreStandIn.confirmPurchasesForTest(true);
        try {
            editor.findFragment("FragmentTextFont").requireView().findViewById(R.id.user_font_import).performClick();
            waitFor(() -> editor.findFragment("NewPremiumDlgFragment") != null && editor.findFragment("NewPremiumDlgFragment").getView() != null);
            android.webkit.WebView web = editor.findFragment("NewPremiumDlgFragment").getView().findViewById(R.id.premium_webview);
            ((NewPremiumDlgFragment.PremiumJsBridge) shadowOf(web).getJavascriptInterface("pgClient")).notifyPurchaseResult(2);
            waitFor(() -> editor.findFragment("FragmentFontFilePicker") != null);
        } finally {
            com.android.vending.billing.PlayStoreStandIn.reset();
        }
        ShadowLooper.idleMainLooper();
        RecyclerView files = ((androidx.fragment.app.DialogFragment) editor.findFragment("FragmentFontFilePicker")).requireDialog().findViewById(R.id.list);
        assertNotNull(files.getAdapter());
        files.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 1080, 1200);
        View row = null;
        for (int i = 0; i < files.getChildCount(); i++) {
            if ("Mine.ttf".equals(((TextView) files.getChildAt(i).findViewById(R.id.name)).getText().toString())) row = files.getChildAt(i);
        }
        row.performClick();
        waitFor(() -> "Mine".equals(text.getFontName()));
        try {
            assertEquals("Mine", text.getFontName());
            assertFalse(save().sameAs(before));
        } finally {
            font.delete();
            new File(FontListManager.INSTANCE.getUserFontsDir(), "Mine.ttf").delete();
            FontListManager.INSTANCE.clearCache();
            FontManager.INSTANCE.reload();
        }
    }

    @Test
    public void anImportedFontIsListedInTheFontPanel() throws Exception {
        FragmentTextFont.FontAdapter before = openFontPanel(new TextItem(editor, "Hello"));
        File src = tmp.newFile("MyFont.ttf");
        File copy = new File(FontListManager.INSTANCE.getUserFontsDir(), src.getName());
        copy.getParentFile().mkdirs();
        FontListManager.INSTANCE.importUserFont(src.getPath());
        try {
            FragmentTextFont panel = (FragmentTextFont) editor.findFragment("FragmentTextFont");
            panel.onFontImported(src.getPath());
            RecyclerView list = panel.getView().findViewById(R.id.edit_font_list);
            waitFor(() -> list.getAdapter() != before);
            assertTrue(((FragmentTextFont.FontAdapter) list.getAdapter()).indexOfFontName("MyFont") >= 0);
        } finally {
            copy.delete();
            FontListManager.INSTANCE.clearCache();
            FontManager.INSTANCE.reload();
        }
    }

    /** Back in the font picker at the storage's root (its parent is readable): the key is handled and the picker stays open, the UI thread not stuck. */
    @Test
    public void backInTheFontPickerAtTheStorageRootReturns() throws Exception {
        com.bravonex.app.cloud.FragmentFontFilePicker picker = com.bravonex.app.cloud.FragmentFontFilePicker.Companion.newInstance(path -> { });
        picker.show(editor.getSupportFragmentManager(), "FragmentFontFilePicker");
        ShadowLooper.idleMainLooper();
        for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
            assertTrue(picker.requireDialog().dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK)));
        }
        assertTrue(picker.requireDialog().isShowing());
    }
}
