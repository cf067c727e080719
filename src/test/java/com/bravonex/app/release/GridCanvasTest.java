package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.model.MaterialLayoutInfo;
import com.bravonex.app.release.repo.RepoLayoutInfo;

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

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridCanvasTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The layout, spacing and background the tests change, back to a new collage's. */
    @Before
    @After
    public void reset() {
        ImageContainer ic = ImageContainer.getInstance();
        ic.setLayoutPackageIndex(null);
        ic.setOuter_space(0f);
        ic.setInner_space(0f);
        ic.setIsNoBg(true);
        ic.setBgType(0);
        ic.setBgPath(null);
        AppConfig.mode = 0;
    }

    /** The editor opened on count photos (the left half of each opaque, the right half clear), its canvas on screen. */
    private EditorActivity open(int count) throws Exception {
        EditImage[] images = new EditImage[count];
        for (int i = 0; i < count; i++) {
            Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.TRANSPARENT);
            for (int x = 0; x < 30; x++) for (int y = 0; y < 60; y++) b.setPixel(x, y, Color.RED);
            File f = tmp.newFile("p" + i + ".png");
            try (FileOutputStream os = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            images[i] = new EditImage(f.getAbsolutePath());
        }
        ImageContainer.getInstance().setImages(images);
        ImageContainer.getInstance().setScale(1f);
        AppConfig.mode = 0;
        Context context = ApplicationProvider.getApplicationContext();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, new Intent(context, EditorActivity.class)).setup().get();
        waitForCanvas(editor);
        return editor;
    }

    private String photo(String name) throws Exception {
        return photo(name, Color.BLUE);
    }

    private String photo(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return png(name, b);
    }

    /** The picture written to tmp as a PNG photo. */
    private String png(String name, Bitmap b) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f.getAbsolutePath();
    }

    /** MainPage's Grid: the picker with the paths picked, then the editor it opens, its canvas on screen. */
    public static EditorActivity openGrid(String... paths) throws Exception {
        return openGrid(null, paths);
    }

    /** The same, from the home card of the layout given (null: the Grid button). */
    private static EditorActivity openGrid(com.bravonex.app.grids.GridItemInfo layout, String... paths) throws Exception {
        return openGridController(layout, paths).get();
    }

    /** The same, with the editor's controller (which takes the editor away and back, as a screen it opens does). */
    public static org.robolectric.android.controller.ActivityController<EditorActivity> openGridController(com.bravonex.app.grids.GridItemInfo layout, String... paths) throws Exception {
        com.bravonex.app.MainPage home = Robolectric.buildActivity(com.bravonex.app.MainPage.class).setup().get();
        home.openGrid(layout, null);
        ImageSelector picker = Robolectric.buildActivity(ImageSelectorWithLayout.class, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        for (String path : paths) picker.selectPath(path);
        picker.findViewById(R.id.selector_next).performClick();
        org.robolectric.android.controller.ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, org.robolectric.Shadows.shadowOf(picker).getNextStartedActivity()).setup();
        waitForCanvas(editor.get());
        return editor;
    }

    private static ViewGroup waitForCanvas(EditorActivity editor) throws InterruptedException {
        ViewGroup canvasLayout = editor.findViewById(R.id.canvas_layout);
        for (int i = 0; i < 250 && (canvasLayout.getChildCount() == 0 || canvasLayout.getChildAt(0) != editor.currentEditor.getContainer()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(editor.currentEditor.getContainer(), canvasLayout.getChildAt(0));
        return canvasLayout;
    }

    @Test
    public void theEditorShowsOneCellPerPickedPhoto() throws Exception {
        EditorActivity editor = open(3);
        ViewGroup canvas = waitForCanvas(editor);
        for (int i = 1; i <= 3; i++) {
            GridImageView cell = canvas.findViewById(i);
            assertNotNull(cell.getBitmap());
            assertEquals(editor.selectedImages[i - 1].getLayoutItem(), cell.getItem());
        }
        assertNull(canvas.findViewById(4));
        assertEquals(canvas, editor.getPhotoView().getParent().getParent().getParent());
    }

    @Test
    public void aLayoutTappedInTheLayoutPanelLaysThePhotosOutInItsCells() throws Exception {
        EditorActivity editor = open(2);
        editor.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup panel = editor.findFragment("FragmentLayout").requireView().findViewById(R.id.panel1);
        View item = panel.getChildAt(1);
        // its thumbnail shows its cells: g2_2 is a top cell of two thirds over a bottom third
        assertEquals("g2_2", item.getTag());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.bgthumb)).getDrawable()).getBitmap();
        assertEquals(Color.WHITE, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 3));
        assertEquals(Color.TRANSPARENT, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() * 2 / 3));
        item.performClick();
        ViewGroup canvas = waitForCanvas(editor);
        assertEquals("g2_2", ImageContainer.getInstance().getLayoutPackageIndex());
        GridShape top = ((GridController) canvas.findViewById(1)).getItem();
        GridShape bottom = ((GridController) canvas.findViewById(2)).getItem();
        assertEquals(editor.selectedImages[0].getLayoutItem(), top);
        assertEquals(100f, top.shapeWidth, 0.01f);
        assertEquals(66.67f, top.shapeHeight, 0.01f);
        assertEquals(66.67f, bottom.shapeY, 0.01f);
        assertEquals(33.33f, bottom.shapeHeight, 0.01f);
    }

    @Test
    public void theLayoutPanelsMoreButtonListsTheLayoutsUnderAHeading() throws Exception {
        EditorActivity editor = open(2);
        editor.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentLayout").requireView().findViewById(R.id.moreLayout).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = editor.findFragment("FragmentMoreLayout").requireView().findViewById(R.id.layouts);
        for (int i = 0; i < 250 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        TextView heading = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals(editor.getString(R.string.layout_classic), heading.getText().toString());
    }

    /** A layout of the More list passed through a Parcel (as in a Bundle) comes back the same, and what follows it still reads. */
    @Test
    public void aMoreLayoutComesBackFromAParcel() {
        MaterialLayoutInfo info = new MaterialLayoutInfo(new com.google.gson.Gson().fromJson(
                "{\"id\":\"12\",\"pkgName\":\"layout_12\",\"version\":3,\"path\":\"http://host/12.zip\"}", RepoLayoutInfo.class));
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        MaterialLayoutInfo copy = MaterialLayoutInfo.CREATOR.createFromParcel(parcel);
        assertEquals(info, copy);
        assertEquals("http://host/12.zip", copy.archivesUrl);
        assertEquals(7, parcel.readInt());
        parcel.recycle();
    }

    /** The collage saved into a folder of its own, as decoded from the JPEG. */
    private Bitmap save(EditorActivity editor) throws Exception {
        File out = tmp.newFolder();
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> out.list().length == 1 && !editor.isBusy);
        return BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
    }

    @Test
    public void theLayoutPanelsCancelPutsTheLayoutBackAndAMoreRowLaysTheCellsOut() throws Exception {
        EditorActivity editor = openGrid(EditorSaveTest.photo(tmp, "r.png", Color.RED), EditorSaveTest.photo(tmp, "g.png", Color.GREEN), photo("b.png"));
        String layout = ImageContainer.getInstance().getLayoutPackageIndex();
        Bitmap before = save(editor);
        editor.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        View panel = editor.findFragment("FragmentLayout").requireView();
        ((ViewGroup) panel.findViewById(R.id.panel1)).getChildAt(1).performClick();
        waitForCanvas(editor);
        panel.findViewById(R.id.layoutTrialCancel).performClick();
        EditorSaveTest.await(() -> java.util.Objects.equals(layout, ImageContainer.getInstance().getLayoutPackageIndex()));
        waitForCanvas(editor);
        assertTrue(before.sameAs(save(editor)));
        // More: a row of the list lays the cells out in its layout.
        panel.findViewById(R.id.moreLayout).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = editor.findFragment("FragmentMoreLayout").requireView().findViewById(R.id.layouts);
        EditorSaveTest.await(() -> list.getAdapter().getItemCount() > 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        EditorSaveTest.await(() -> !java.util.Objects.equals(layout, ImageContainer.getInstance().getLayoutPackageIndex()));
        waitForCanvas(editor);
        assertTrue(!before.sameAs(save(editor)));
    }

    @Test
    public void aSecondCollageStartsOnALayoutOfItsOwnPhotoCount() throws Exception {
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(ApplicationProvider.getApplicationContext(), out.getAbsolutePath());
        EditorActivity first = openGrid(photo("a.png"), photo("b.png"), photo("c.png"));
        first.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) first.findFragment("FragmentLayout").requireView().findViewById(R.id.panel1)).getChildAt(0).performClick();
        waitForCanvas(first);
        assertEquals("g3_1", ImageContainer.getInstance().getLayoutPackageIndex());
        // Grid again with two photos: its Layout panel opens and its save reaches the result page.
        EditorActivity second = openGrid(photo("d.png"), photo("e.png"));
        second.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(second.findFragment("FragmentLayout").requireView().findViewById(R.id.panel1));
        second.onSaveClicked(false);
        EditorSaveTest.await(() -> org.robolectric.Shadows.shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(com.bravonex.app.cloud.share.newshare.NewShareActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLayoutTappedOnTheHomeCardIsTheEditorsLayout() throws Exception {
        com.bravonex.app.MainPage home = Robolectric.buildActivity(com.bravonex.app.MainPage.class).setup().get();
        home.openGrid(new com.bravonex.app.grids.GridItemInfo("home_card_layout", "", "Home", 0, 2), null);
        open(2);
        assertEquals("home_card_layout", ImageContainer.getInstance().getLayoutPackageIndex());
    }

    /** The editor on a home card's layout that the Layout panel's list lacks: the Layout button opens the panel. */
    @Test
    public void theLayoutPanelOpensOnALayoutItsListLacks() throws Exception {
        EditorActivity editor = openGrid(new com.bravonex.app.grids.GridItemInfo("home_card_layout", "", "Home", 0, 2),
                photo("a.png", Color.RED), photo("b.png", Color.BLUE));
        EditorSaveTest.tap(editor.findViewById(R.id.editor_layout));
        assertNotNull(editor.findFragment("FragmentLayout").requireView().findViewById(R.id.panel1));
    }

    @Test
    public void aBackgroundColourReachesTheSavedCollage() throws Exception {
        EditorActivity editor = open(1);
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.currentEditor.applyBackgroundColor(Color.GREEN);
        assertEquals(Color.GREEN, ImageContainer.getInstance().getBgColor());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        int left = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2);
        int right = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2);
        assertTrue(Integer.toHexString(left), Color.red(left) > 200 && Color.green(left) < 60);
        assertTrue(Integer.toHexString(right), Color.green(right) > 200 && Color.red(right) < 60);
    }

    /** A touch with one finger per x, y pair, dispatched to the view. */
    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aTappedCellsEdgeHandleDraggedResizesTheCellsInTheSave() throws Exception {
        EditorActivity editor = openGrid(new com.bravonex.app.grids.GridItemInfo("g2_2", "", "Home", 0, 2),
                photo("a.png", Color.RED), photo("b.png", Color.BLUE));
        View top = waitForCanvas(editor).findViewById(1);
        top.performClick();
        PhotoView layer = editor.getPhotoView();
        layer.draw(new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888)));
        // the top cell's bottom edge (two thirds down) dragged to the middle
        float x = layer.getWidth() / 2f, y = layer.getHeight() * 2 / 3f;
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        touch(layer, MotionEvent.ACTION_MOVE, x, layer.getHeight() / 2f + 2);
        touch(layer, MotionEvent.ACTION_UP, x, layer.getHeight() / 2f + 2);
        waitForCanvas(editor);
        assertEquals(50f, editor.selectedImages[0].getLayoutItem().shapeHeight, 1f);
        Bitmap saved = save(editor);
        int above = saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 45 / 100);
        int below = saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 58 / 100);
        assertTrue(Integer.toHexString(above), Color.red(above) > 200 && Color.blue(above) < 60);
        assertTrue(Integer.toHexString(below), Color.blue(below) > 200 && Color.red(below) < 60);
    }

    /** From MainPage's grid, a cell tapped through the window shows its edge handle (the blue one of the edge between the two cells) on the canvas; the save holds none. */
    @Test
    public void theSaveAfterACellTapHasNoHandle() throws Exception {
        EditorActivity editor = openGrid(photo("a.png", Color.RED), photo("b.png", Color.GREEN));
        EditorSaveTest.tap(waitForCanvas(editor).findViewById(1));
        assertTrue(EditorSaveTest.pixels(EditorSaveTest.drawn(editor.getPhotoView()), HANDLE_L) > 0);
        assertEquals(0, EditorSaveTest.pixels(save(editor), HANDLE_L));
    }

    /** The colour of a vertical edge's handle picture (icon_handle_l). */
    private static final int HANDLE_L = 0xFF299CF0;

    @Test
    public void aPinchOnACellZoomsItsPhotoInTheSave() throws Exception {
        // white photos with a green square in the middle third
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 20; x < 40; x++) for (int y = 20; y < 40; y++) b.setPixel(x, y, Color.GREEN);
        EditorActivity editor = openGrid(png("g0.png", b), png("g1.png", b));
        // one finger stays, the other moves out to twice the distance
        pinch(waitForCanvas(editor).findViewById(1), -20, 20, -20, 60);
        // a quarter of the cell's longer side from its centre: white at scale 1 (the square reaches a sixth), green at 2
        GridShape shape = editor.selectedImages[0].getLayoutItem();
        boolean wide = shape.shapeWidth >= shape.shapeHeight;
        Bitmap saved = save(editor);
        int p = saved.getPixel(Math.round(saved.getWidth() * (shape.shapeX + shape.shapeWidth * (wide ? 0.75f : 0.5f)) / 100f),
                Math.round(saved.getHeight() * (shape.shapeY + shape.shapeHeight * (wide ? 0.5f : 0.75f)) / 100f));
        assertTrue(Integer.toHexString(p), Color.green(p) > 200 && Color.red(p) < 60);
    }

    /** Two fingers on the cell's centre row, put down x0 and x1 px from its centre, moved to x0to and x1to and lifted, the touches sent through the window. */
    private static void pinch(View cell, float x0, float x1, float x0to, float x1to) {
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        View window = cell.getRootView();
        float cx = at[0] + cell.getWidth() / 2f, cy = at[1] + cell.getHeight() / 2f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(window, MotionEvent.ACTION_DOWN, cx + x0, cy);
        touch(window, MotionEvent.ACTION_POINTER_DOWN | second, cx + x0, cy, cx + x1, cy);
        touch(window, MotionEvent.ACTION_MOVE, cx + x0to, cy, cx + x1to, cy);
        touch(window, MotionEvent.ACTION_POINTER_UP | second, cx + x0to, cy, cx + x1to, cy);
        touch(window, MotionEvent.ACTION_UP, cx + x0to, cy);
    }

    /** From MainPage's grid, two fingers spread evenly on a cell's centre (60 to 150 px apart): the photo zooms without moving aside, its red half meeting its blue half at the cell's centre in the save. */
    @Test
    public void anEvenPinchKeepsThePhotosCentre() throws Exception {
        Bitmap halves = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        android.graphics.Paint blue = new android.graphics.Paint();
        blue.setColor(Color.BLUE);
        new Canvas(halves).drawRect(30, 0, 60, 60, blue);
        EditorActivity editor = openGrid(png("halves.png", halves), photo("b.png", Color.GREEN));
        pinch(waitForCanvas(editor).findViewById(1), -30, 30, -75, 75);
        GridShape shape = editor.selectedImages[0].getLayoutItem();
        Bitmap saved = save(editor);
        // a tenth of the cell's width left and right of its centre
        float x = saved.getWidth() * (shape.shapeX + shape.shapeWidth / 2) / 100f, y = saved.getHeight() * (shape.shapeY + shape.shapeHeight / 2) / 100f;
        float d = saved.getWidth() * shape.shapeWidth / 1000f;
        int left = saved.getPixel(Math.round(x - d), Math.round(y)), right = saved.getPixel(Math.round(x + d), Math.round(y));
        assertTrue(Integer.toHexString(left) + " " + Integer.toHexString(right), Color.red(left) > 200 && Color.blue(left) < 60 && Color.blue(right) > 200 && Color.red(right) < 60);
    }
}
