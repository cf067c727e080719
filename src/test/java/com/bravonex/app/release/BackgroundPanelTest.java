package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.resources.PurchaseQueries;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.resources.bg.BackgroundPaths;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesList;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.store.ui.DetailPreviewDlgFragment;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.common.PatternRegistry;
import com.bravonex.baselib.support.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The editor's Background button: the background list from a local server, its colour and photo rows, a paid package. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TestName test = new TestName();
    private final MockWebServer server = new MockWebServer();
    private final String listUrl = BackgroundPaths.LIST_URL;
    private ActivityController<EditorActivity> editorController;
    private EditorActivity editor;
    private FragmentBgList panel;
    private RecyclerView list;
    /** Holds the panel's list request (new=1) of the test whose panel is still loading, until its store button is tapped. */
    private final CountDownLatch listHeld = new CountDownLatch(1);

    @Before
    public void openPanel() throws Exception {
        // The purchases as a fresh start has read them: earlier tests' screens keep the purchase state watched.
        PurchaseQueries.clearCutOff();
        PurchaseStatusLiveData.getInstance().refreshPurchase("test");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                if (r.getPath().contains("new=1") && test.getMethodName().endsWith("WhileThePanelLoads")) listHeld.await(10, TimeUnit.SECONDS);
                if (r.getPath().equals("/sky.zip")) return new MockResponse().setBody(new Buffer().write(skyZip()));
                // Offline, the list is the one the app ships (the background asset); the store test lists a free package.
                return !r.getPath().startsWith("/v1/background") || test.getMethodName().startsWith("offline")
                        ? new MockResponse().setResponseCode(404)
                        : test.getMethodName().startsWith("aStore") ? new MockResponse().setBody("{\"data\":{\"packages\":[{\"id\":7,"
                        + "\"pkgName\":\"bg.sky\",\"name\":\"Sky\",\"version\":1,\"type\":4,\"is_new\":1,\"file_prefix\":\"sky_\",\"path\":\""
                        + server.url("/sky.zip") + "\",\"preview\":{\"count\":1,\"base_url\":\"" + server.url("/p") + "\"}}]}}")
                        : new MockResponse().setBody("{\"data\":{\"packages\":[{\"id\":9,\"pkgName\":\"bg.paid\",\"name\":\"Paid\","
                        + "\"version\":1,\"type\":1,\"product_id\":\"sku9\",\"is_new\":1,\"file_prefix\":\"p\","
                        + "\"preview\":{\"count\":2,\"base_url\":\"" + server.url("/p") + "\"}}]}}");
            }
        });
        server.start();
        setStatic(BackgroundPaths.class.getField("LIST_URL"),
                listUrl.replace(ServerUrls.getApiBaseUrl(), server.url("").toString().replaceAll("/$", "")));
        EditImage[] images = new EditImage[2];
        for (int i = 0; i < 2; i++) {
            Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.GRAY);
            File f = tmp.newFile("p" + i + ".png");
            try (FileOutputStream os = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            images[i] = new EditImage(f.getAbsolutePath());
        }
        ImageContainer.getInstance().setImages(images);
        AppConfig.mode = 0;
        Context context = ApplicationProvider.getApplicationContext();
        editorController = Robolectric.buildActivity(EditorActivity.class, new Intent(context, EditorActivity.class)).setup();
        editor = editorController.get();
        ViewGroup canvas = editor.findViewById(R.id.canvas_layout);
        waitFor(() -> canvas.getChildCount() > 0);
        editor.findViewById(R.id.editor_background).performClick();
        ShadowLooper.idleMainLooper();
        panel = (FragmentBgList) editor.findFragment(FragmentBgList.TAG);
        list = panel.requireView().findViewById(R.id.cb_right_panel_1);
        // none, photo, colours, the paid package (offline: the shipped one), the two built-in pattern packages
        if (!test.getMethodName().endsWith("WhileThePanelLoads")) waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
    }

    @After
    public void tearDown() throws Exception {
        setStatic(BackgroundPaths.class.getField("LIST_URL"), listUrl);
        // A package downloaded in a store test is not kept by the next test's manager.
        BackgroundResourcesManager.getInstance().resetInstance();
        server.shutdown();
    }

    @Test
    public void pickingAColourSetsTheCollageBackground() {
        row(2).performClick();
        ShadowLooper.idleMainLooper();
        View colors = editor.findFragment("FragmentBgColor").requireView();
        // column 0 is the eyedropper (a photo edit has one); cell 10001 the first colour
        View cell = colors.findViewById(10001);
        int color = ((ShapeDrawable) cell.findViewById(R.id.bgthumb).getBackground()).getPaint().getColor();
        cell.performClick();

        assertEquals(color, ImageContainer.getInstance().getBgColor());
        assertEquals(3, ImageContainer.getInstance().getBackgroundId());
        assertEquals(color, backgroundPixel());
    }

    @Test
    public void offlineTheShippedListLoadsAndItsColourRowOpensTheColours() {
        row(2).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.findFragment("FragmentBgColor"));
    }

    @Test
    public void theEyedropperAsksAFreeUserForPremium() {
        row(2).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup canvas = editor.findViewById(R.id.editor_canvas);
        int layers = canvas.getChildCount();
        View colors = editor.findFragment("FragmentBgColor").requireView();
        ((ViewGroup) colors.findViewById(R.id.colorthumb_panel)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.findFragment(NewPremiumDlgFragment.TAG));
        assertEquals(layers, canvas.getChildCount());
    }

    @Test
    public void aPhotoPickedInThePhotoRowBecomesTheBackground() throws Exception {
        row(1).performClick();
        File photo = tmp.newFile("bg.png");
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Intent picker = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowLooper.idleMainLooper();

        assertTrue(ImageContainer.getInstance().isFullFrameBg());
        assertNotNull(ImageContainer.getInstance().getBgPath());
        assertEquals(Color.BLUE, backgroundPixel());
        // The 20-px picture covers the canvas, as in the save: its far corner is blue too.
        PlainBackgroundView background = find(editor.findViewById(R.id.canvas_layout));
        Bitmap shot = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(shot));
        assertEquals(Color.BLUE, shot.getPixel(shot.getWidth() - 2, shot.getHeight() - 2));
    }

    @Test
    public void aBuiltInPatternOpensItsPagesAndAppliesTheTappedPattern() throws Exception {
        row(4).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.findFragment(FragmentBgListSub.TAG));
        FragmentBgItemPage page = null;
        for (Fragment f : editor.findFragment(FragmentBgListSub.TAG).getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentBgItemPage && page == null) page = (FragmentBgItemPage) f;
        }
        ((ViewGroup) page.requireView().findViewById(R.id.pageContainer1)).getChildAt(1).performClick();
        waitFor(() -> ImageContainer.getInstance().getBgPattenIndex1() == 1);
        assertEquals(2, ImageContainer.getInstance().getBgPattenIndex0());
        assertEquals(-20, ImageContainer.getInstance().getBgColor());
        // The pattern's picture tiles the canvas, and the save shows it where the canvas does (its outer spacing).
        int pattern = BitmapFactory.decodeResource(editor.getResources(), PatternRegistry.Companion.getPatternItem(2, 1).getPatternResId()).getPixel(0, 0);
        assertEquals(pattern, backgroundPixel());
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);
        int saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath()).getPixel(2, 2);
        assertTrue(Integer.toHexString(saved), Math.abs(Color.red(pattern) - Color.red(saved)) < 12
                && Math.abs(Color.green(pattern) - Color.green(saved)) < 12 && Math.abs(Color.blue(pattern) - Color.blue(saved)) < 12);
    }

    @Test
    public void aPaidBackgroundStaysLockedForAFreeUser() {
        int backgroundId = ImageContainer.getInstance().getBackgroundId();
        View paid = row(3);
        ImageView state = paid.findViewById(R.id.bgthumb_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.icon_premium, Shadows.shadowOf(state.getDrawable()).getCreatedFromResId());

        paid.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(panel.getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG));
        assertEquals(backgroundId, ImageContainer.getInstance().getBackgroundId());
    }

    /** A shake while no listed package is on the device picks a colour or leaves the background as it is, on screen as in the collage's state. */
    @Test
    public void shakingWithNoDownloadedPackagePicksNoPackage() {
        BackgroundResourcesList listed = new BackgroundResourcesList();
        listed.add(new BackgroundResourcesInfo());
        BackgroundResourcesManager.getInstance().setCachedList(listed);
        editor.currentEditor.applyBackgroundColor(Color.GREEN);
        // each shake picks a colour or a package at even odds: thirty shakes reach the package pick
        for (int i = 0; i < 30; i++) editor.currentEditor.randomizeBackground();
        assertEquals(ImageContainer.getInstance().getBgColor(), backgroundPixel());
    }

    /** A list entry parsed into an info already marked downloaded points it at the pack's folder. */
    @Test
    public void aPackParsedIntoADownloadedInfoKeepsItsFolder() throws Exception {
        BackgroundResourcesInfo info = new BackgroundResourcesInfo();
        info.archieveState = 2;
        BackgroundResourcesInfo.parseJson4Bg(new org.json.JSONObject("{\"id\":5,\"pkgName\":\"bg.pack\",\"version\":1}"), info, false);
        assertEquals(BackgroundPaths.getPackageDir("bg.pack"), info.archivesPath);
    }

    /** The panel's store button, its list loaded: a package downloaded in the store is drawn on the canvas. */
    @Test
    public void aStoreBackgroundTappedInThePanelIsDrawnOnTheCanvas() throws Exception {
        downloadInTheStoreAndDrawFromThePanel();
    }

    /** The store button tapped while the panel still loads its list: the package downloaded in the store is listed on return. */
    @Test
    public void aStoreBackgroundIsListedOnReturnWhenTheStoreOpensWhileThePanelLoads() throws Exception {
        downloadInTheStoreAndDrawFromThePanel();
    }

    /** The panel's store button: a package downloaded in the store, back in the editor, tapped in the panel, its picture tapped, is drawn as the background. */
    private void downloadInTheStoreAndDrawFromThePanel() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        panel.requireView().findViewById(R.id.goToStore).performClick();
        listHeld.countDown();
        editorController.pause().stop();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, Shadows.shadowOf(editor).getNextStartedActivity()).setup().get();
        Fragment page = store.getSupportFragmentManager().getFragments().get(0);
        RecyclerView packages = page.requireView().findViewById(R.id.store_list);
        waitFor(() -> packages.getAdapter().getItemCount() == 1);
        packages.measure(0, 0);
        packages.layout(0, 0, 1080, 1920);
        packages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.store_item_banner).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) page.getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG)).getDialog().findViewById(R.id.download_btn).performClick();
        // The download closes the store: the editor comes back with its panel.
        waitFor(store::isFinishing);
        editorController.restart().resume();
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        list.layout(0, 0, 2000, 200);
        // Downloaded packages head the panel's packages, before the two built-in ones.
        row(3).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pages = editor.findFragment(FragmentBgListSub.TAG).requireView().findViewById(R.id.viewPager);
        Fragment sky = (Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
        ((ViewGroup) sky.requireView().findViewById(R.id.pageContainer1)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, backgroundPixel());
    }

    /** The package as the store serves it: its data file, one picture (red) and its thumbnail. */
    private static byte[] skyZip() {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
            Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            b.compress(Bitmap.CompressFormat.PNG, 100, png);
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (String name : new String[]{"data", "sky_01.png", "thumbnail/sky_01.png"}) {
                    z.putNextEntry(new ZipEntry(name));
                    z.write(name.equals("data") ? "{\"version\":1}".getBytes() : png.toByteArray());
                }
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A pixel of the collage's background view, drawn anew. */
    private int backgroundPixel() {
        PlainBackgroundView background = find(editor.findViewById(R.id.canvas_layout));
        Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(shot));
        return shot.getPixel(4, 4);
    }

    private static PlainBackgroundView find(View v) {
        if (v instanceof PlainBackgroundView) return (PlainBackgroundView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PlainBackgroundView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static void setStatic(Field f, Object value) throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
    }
}
