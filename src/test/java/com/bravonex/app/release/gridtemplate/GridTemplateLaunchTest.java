package com.bravonex.app.release.gridtemplate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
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

    @Test
    public void homeTemplateOpensTheEditorInTheTemplatesLayout() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("template"));
            z.write("{\"isGridTemplate\":1,\"name\":\"g2_2\",\"ratio\":3}".getBytes());
            z.putNextEntry(new ZipEntry("layer"));
            z.write("[\"{\\\"angle\\\":1.5707964}\",\"{\\\"angle\\\":-1.5707964}\"]".getBytes());
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return r.getPath().startsWith("/v1/background") ? new MockResponse().setBody("{\"data\":{\"packages\":[]}}")
                        : new MockResponse().setBody(new Buffer().write(zip.toByteArray()));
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
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo.getPath()), new EditImage(photo.getPath())});
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(main, EditorActivity.class).putExtras(picker.getExtras())).setup().get();
        for (int i = 0; i < 600 && editor.currentEditor.getGridTemplate() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull(editor.currentEditor.getGridTemplate());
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
}
