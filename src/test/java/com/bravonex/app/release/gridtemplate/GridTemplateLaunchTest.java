package com.bravonex.app.release.gridtemplate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.bravonex.app.MainPage;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.resources.bg.BackgroundPaths;
import com.bravonex.baselib.support.ServerUrls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** A home template (MainPage.launchGridTemplate) reaches the editor through the picker and is laid out in its layout. */
@RunWith(RobolectricTestRunner.class)
public class GridTemplateLaunchTest {
    private final MockWebServer server = new MockWebServer();

    private final String listUrl = BackgroundPaths.LIST_URL;

    private static void setListUrl(String url) throws Exception {
        Field f = BackgroundPaths.class.getField("LIST_URL"), u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), url);
    }

    @After
    public void tearDown() throws Exception {
        setListUrl(listUrl);
        ImageContainer.getInstance().reset();
        AppConfig.mode = 0;
        server.shutdown();
    }

    /** A template zip of a g2_2 layout with these further entries (name, bytes). */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("template"));
            z.write("{\"isGridTemplate\":1,\"name\":\"g2_2\",\"ratio\":3}".getBytes());
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                z.write((byte[]) entries[i + 1]);
            }
        }
        return zip.toByteArray();
    }

    private static File png(String name, int colour) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /** MainPage's template, served as the zip, through the picker (a red and a blue photo) to the editor, which applies it. */
    private EditorActivity launch(byte[] zip) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return r.getPath().startsWith("/v1/background") ? new MockResponse().setBody("{\"data\":{\"packages\":[]}}")
                        : new MockResponse().setBody(new Buffer().write(zip));
            }
        });
        server.start();
        // the template's background list comes from the code's own list address, pointed at the local server
        setListUrl(listUrl.replace(ServerUrls.getApiBaseUrl(), server.url("").toString().replaceAll("/$", "")));
        GridTemplateLaunchInfo info = new GridTemplateLaunchInfo(server.url("/t.zip").toString(),
                String.valueOf(System.nanoTime()), 2, null, false);
        MainPage main = Robolectric.buildActivity(MainPage.class).setup().get();
        main.launchGridTemplate(info, null);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(info, picker.getParcelableExtra("extra_grid_template"));
        assertEquals(2, ImageContainer.getInstance().getImageCount());

        // what the picker does with the two photos picked: the editor gets them and the picker's extras
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(png("r.png", Color.RED).getPath()), new EditImage(png("b.png", Color.BLUE).getPath())});
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(main, EditorActivity.class).putExtras(picker.getExtras())).setup().get();
        for (int i = 0; i < 600 && editor.currentEditor.getGridTemplate() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull(editor.currentEditor.getGridTemplate());
        return editor;
    }

    /** The editor's save, decoded. */
    private static Bitmap save(EditorActivity editor) throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out");
        out.mkdirs();
        com.bravonex.app.release.PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        com.bravonex.app.release.EditorSaveTest.await(() -> !editor.isBusy);
        return android.graphics.BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
    }

    @Test
    public void homeTemplateOpensTheEditorInTheTemplatesLayout() throws Exception {
        EditorActivity editor = launch(zip("layer", "[\"{\\\"angle\\\":1.5707964}\",\"{\\\"angle\\\":-1.5707964}\"]".getBytes()));
        assertEquals("com.bravonex.resource.grid.basic_2_2", ImageContainer.getInstance().getLayoutPackageIndex());
        assertNull(editor.findFragment("GridTemplateDownloadFragment"));
        // once the canvas is up again, each cell's photo is turned as the template's layer gives (radians to degrees)
        android.view.ViewGroup canvas = editor.findViewById(com.bravonex.app.R.id.canvas_layout);
        java.util.function.IntFunction<Float> turn = id -> ((com.bravonex.app.release.GridImageView) canvas.findViewById(id)).getGridRotationDegrees();
        for (int i = 0; i < 200 && turn.apply(1) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(90f, turn.apply(1), 0f);
        assertEquals(270f, turn.apply(2), 0f);
    }

    /** The template's filter groups, in which its filters are looked up: silhouette (24), sky (23), then the catalog's, each once. */
    @Test
    public void aTemplatesFilterGroupsHoldSilhouetteOnce() throws Exception {
        java.util.List<com.bravonex.imagelib.resources.filter.FilterGroupInfo> groups = launch(zip()).currentEditor.getGridTemplate().getTemplateInfo().getFilterGroups();
        assertEquals("24", groups.get(0).id);
        assertEquals("23", groups.get(1).id);
        assertEquals(1, groups.stream().filter(g -> "24".equals(g.id)).count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTemplatesTextAndStickerAreInItsSave() throws Exception {
        java.nio.file.Path sticker = png("s.png", Color.GREEN).toPath();
        EditorActivity editor = launch(zip(
                "text", "[\"{\\\"contentString\\\":\\\"SUMMER\\\",\\\"scaleV2\\\":0.3,\\\"centerStringV2\\\":\\\"{0.5,0.8}\\\",\\\"colorString\\\":\\\"[\\\\\\\"0xFFFFFF00\\\\\\\"]\\\"}\"]".getBytes(),
                "sticker", "[\"{\\\"viewIndex\\\":3,\\\"center\\\":\\\"{0.5,0.3}\\\",\\\"identifier\\\":\\\"s.png\\\",\\\"alpha\\\":1}\"]".getBytes(),
                "stickerImage/s.png", java.nio.file.Files.readAllBytes(sticker)));
        com.bravonex.app.release.PhotoView layer = editor.getPhotoView();
        for (int i = 0; i < 200 && (layer.getParent() == null || layer.getDeconItems().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("SUMMER", ((com.bravonex.app.release.TextItem) layer.getTextItems().get(0)).getText());
        Bitmap saved = save(editor);
        // the sticker's green about a third down, the text's yellow in the lower part, both over the photos
        int green = 0, yellow = 0;
        for (int x = saved.getWidth() / 4; x < saved.getWidth() * 3 / 4; x++) {
            for (int y = 0; y < saved.getHeight(); y++) {
                int p = saved.getPixel(x, y);
                if (y > saved.getHeight() / 5 && y < saved.getHeight() * 2 / 5 && Color.green(p) > 200 && Color.red(p) < 60 && Color.blue(p) < 60) green++;
                if (y > saved.getHeight() * 3 / 5 && y < saved.getHeight() * 9 / 10 && Color.green(p) > 200 && Color.red(p) > 200 && Color.blue(p) < 80) yellow++;
            }
        }
        assertTrue("green " + green, green > 100);
        assertTrue("yellow " + yellow, yellow > 20);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aTemplatesTextIsCentredInTheSaveAtItsTemplateCentre() throws Exception {
        EditorActivity editor = launch(zip("text", "[\"{\\\"contentString\\\":\\\"SUMMER\\\",\\\"scaleV2\\\":0.3,\\\"centerStringV2\\\":\\\"{0.5,0.6}\\\",\\\"colorString\\\":\\\"[\\\\\\\"0xFFFFFF00\\\\\\\"]\\\"}\"]".getBytes()));
        com.bravonex.app.release.EditorSaveTest.await(() -> !editor.getPhotoView().getTextItems().isEmpty());
        // on a phone's screen, where the text's 30 px size is scaled up most (to 0.45 of the 1080 px canvas, the 1.5 of a template without a label)
        Bitmap saved = save(editor);
        float[] text = com.bravonex.app.release.EditorSaveTest.where(saved, Color.YELLOW);
        String at = text[0] / saved.getWidth() + ", " + text[1] / saved.getHeight();
        assertTrue(at, Math.abs(text[0] / saved.getWidth() - 0.5f) < 0.03f && Math.abs(text[1] / saved.getHeight() - 0.6f) < 0.03f);
    }
}
