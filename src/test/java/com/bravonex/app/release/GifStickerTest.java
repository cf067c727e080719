package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.NewShareActivity;
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.store.ui.SearchActivity;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.ffmpeg.AMFService;
import com.giphy.sdk.ui.views.GiphyGridView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The sticker panel's search: a GIF picked on the Giphy tab goes on the canvas with no Back, and the save turns the collage into an MP4 in which it plays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifStickerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        GiphyGridView.apiBaseUrl = null;
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aGifPickedOnTheGiphyTabPlaysInTheSavedMp4() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AMFService service = Robolectric.buildService(AMFService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AMFService.class), service.onBind(null));
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        PathUtil.setSavePath(app, tmp.newFolder("out").getPath());
        // A GIF of half a second of red, then half a second of blue; the search answers it for the GIFs tab.
        File gif = new File(tmp.getRoot(), "a.gif");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-filter_complex",
                "color=c=red:s=40x40:r=4:d=0.5[a];color=c=blue:s=40x40:r=4:d=0.5[b];[a][b]concat=n=2:v=1:a=0,format=rgb8", gif.getPath())
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    if (request.getPath().equals("/a.gif")) return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(gif.toPath())));
                } catch (java.io.IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
                if (!request.getPath().startsWith("/v1/gifs/trending")) return new MockResponse().setBody("{\"data\":[]}");
                return new MockResponse().setBody("{\"data\":[{\"id\":\"a\",\"images\":{\"downsized\":{\"url\":\""
                        + server.url("/a.gif") + "\",\"width\":\"40\",\"height\":\"40\"}}}]}");
            }
        });
        GiphyGridView.apiBaseUrl = server.url("/v1/").toString();
        File photo = tmp.newFile("green.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.GREEN);
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }

        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openScrapbook(null);
        ImageSelector picker = Robolectric.buildActivity(ImageSelector.class, shadowOf(home).getNextStartedActivity()).setup().get();
        picker.selectPath(photo.getPath());
        picker.findViewById(R.id.selector_next).performClick();
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, shadowOf(picker).getNextStartedActivity()).setup();
        EditorActivity editor = controller.get();
        waitFor(() -> ((ViewGroup) editor.findViewById(R.id.canvas_layout)).getChildCount() > 0);
        editor.findViewById(R.id.editor_sticker).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("StickerView").requireView().findViewById(R.id.search_btn).performClick();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        controller.pause().stop();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        search.findViewById(R.id.giphy_gifs).performClick();
        RecyclerView grid = (RecyclerView) ((ViewGroup) search.findViewById(R.id.giphy_grid_view)).getChildAt(0);
        waitFor(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        // No Back: the store that opened the search for the editor has closed, so the editor comes back.
        assertTrue(store.isFinishing());
        controller.restart().start().resume();
        waitFor(() -> editor.getPhotoView().hasGifContent());
        StickerGifItem item = null;
        for (BaseItem i : editor.getPhotoView().getItems()) if (i instanceof StickerGifItem) item = (StickerGifItem) i;

        editor.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        ((NewPhotoSaveDialog) editor.findFragment("NewPhotoSaveDialog")).requireView().findViewById(R.id.save_btn).performClick();
        waitFor(() -> !editor.isBusy);
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(NewShareActivity.class.getName(), result.getComponent().getClassName());
        NewShareInfoItem info = NewShareInfoItem.fromIntent(result);
        assertTrue(info.isVideoType() && info.getPath().endsWith(".mp4"));
        // At the GIF's place the frames turn from red to blue; the photo shows at its own place, below the GIF.
        Bitmap first = frame(info.getPath(), "0.2"), later = frame(info.getPath(), "0.7");
        float[] dst = item.getDstPoints();
        float sx = first.getWidth() / (float) editor.getPhotoView().getWidth(), sy = first.getHeight() / (float) editor.getPhotoView().getHeight();
        int x = (int) ((dst[0] + dst[8]) / 2 * sx), y = (int) ((dst[1] + dst[9]) / 2 * sy);
        int red = first.getPixel(x, y), blue = later.getPixel(x, y);
        assertTrue(Integer.toHexString(red) + " " + Integer.toHexString(blue),
                Color.red(red) > 200 && Color.blue(red) < 60 && Color.blue(blue) > 150 && Color.red(blue) < 60);
        float[] cell = editor.getPhotoView().getCustomGridItems().get(0).getDstPoints();
        int elsewhere = first.getPixel((int) (cell[16] * sx), (int) ((cell[17] + cell[11]) / 2 * sy));
        assertTrue(Integer.toHexString(elsewhere), Color.green(elsewhere) > 200 && Color.red(elsewhere) < 60);
    }

    /** A GIF of one white pixel, shown for a quarter second. */
    private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEZAAAALAAAAAABAAEAAAICRAEAOw==";

    /** A GIF handed over from the search (as its pick does) while its download is slow: the Sticker panel left meanwhile, the GIF still lands on the canvas. */
    @Test
    public void aGifStillDownloadingWhenTheStickerPanelIsLeftLandsOnTheCanvas() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(java.util.Base64.getDecoder().decode(GIF))).setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS));
        com.bravonex.app.common.StoreMediaSaver.PendingImageHolder.setPendingImage(new com.giphy.sdk.core.models.Image(server.url("/a.gif").toString(), 40, 40));
        EditorActivity editor = GridCanvasTest.openGrid(EditorSaveTest.photo(tmp, "red.png", Color.RED), EditorSaveTest.photo(tmp, "blue.png", Color.BLUE));
        EditorSaveTest.tap(editor.findViewById(R.id.editor_sticker));
        ((androidx.fragment.app.DialogFragment) editor.findFragment("StickerLoadingDialog")).requireDialog().cancel();
        EditorSaveTest.back(editor);
        assertTrue(editor.findFragment("StickerView") == null);
        waitFor(() -> editor.getPhotoView().hasGifContent());
        assertTrue(editor.getPhotoView().hasGifContent());
    }

    /** The same slow GIF while the editor is away (Home pressed): its download ends meanwhile, and the GIF is on the canvas on the return. */
    @Test
    public void aGifWhoseDownloadEndsWhileTheEditorIsAwayLandsOnTheCanvas() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(java.util.Base64.getDecoder().decode(GIF))).setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS));
        com.bravonex.app.common.StoreMediaSaver.PendingImageHolder.setPendingImage(new com.giphy.sdk.core.models.Image(server.url("/a.gif").toString(), 40, 40));
        ActivityController<EditorActivity> controller = GridCanvasTest.openGridController(null, EditorSaveTest.photo(tmp, "red.png", Color.RED));
        EditorSaveTest.tap(controller.get().findViewById(R.id.editor_sticker));
        controller.pause().stop();
        Thread.sleep(1500);
        waitFor(() -> controller.get().getPhotoView().hasGifContent());
        controller.restart().start().resume();
        assertTrue(controller.get().getPhotoView().hasGifContent());
    }

    private Bitmap frame(String video, String at) throws Exception {
        File f = new File(tmp.getRoot(), "frame" + at + ".png");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-ss", at, "-i", video, "-frames:v", "1", f.getPath()).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return BitmapFactory.decodeFile(f.getPath());
    }
}
