package com.bravonex.app.store.ui;

import static com.bravonex.app.release.EditorSaveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.bravonex.app.R;
import com.bravonex.app.cloud.FontListManager;
import com.bravonex.app.cloud.fontlist.FontListRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The store's font page: a font already in the fonts folder shows as downloaded; a tapped one downloads from the catalogue's URL. */
@RunWith(RobolectricTestRunner.class)
public class StoreFontTest {
    private final MockWebServer server = new MockWebServer();
    private final File info = FontListManager.INSTANCE.getInfoFile();
    private final File onDisk = new File(FontListManager.INSTANCE.getFontsDir(), "Ab.ttf");
    private final File tapped = new File(FontListManager.INSTANCE.getFontsDir(), "Cd.ttf");
    private final String baseUrl = FontListRepository.BASE_URL;

    @After
    public void tearDown() throws Exception {
        onDisk.delete();
        tapped.delete();
        info.delete();
        FontListManager.INSTANCE.clearCache();
        FontListRepository.BASE_URL = baseUrl;
        server.shutdown();
    }

    @Test
    public void aFontOnDiskShowsDownloadedAndATappedFontDownloads() throws Exception {
        server.enqueue(new MockResponse().setBody("font"));
        server.start();
        // The catalogue from an earlier visit, and the font that visit downloaded.
        info.getParentFile().mkdirs();
        String variant = "{\"font_url\":\"%s\",\"tags\":[\"Selected\"],\"preview_url\":[{\"lang\":\"xx\",\"url\":\"http://127.0.0.1:9/p.png\"}]}";
        Files.write(info.toPath(), ("{\"code\":0,\"data\":{\"font_list\":[{\"family_name\":\"F\",\"languages\":[\"xx\"],\"variants\":["
                + String.format(variant, server.url("/f/Ab.ttf")) + "," + String.format(variant, server.url("/f/Cd.ttf")) + "]}]}}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(onDisk.toPath(), "font".getBytes(StandardCharsets.UTF_8));
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, new StoreActivity.StoreIntentBuilder(
                RuntimeEnvironment.getApplication()).setTab(StoreActivity.TAB_FONT).getIntent()).setup().get();
        RecyclerView list = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.store_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && row(list, 1) != null);

        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.store_downloaded_btn).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.store_item_btn).getVisibility());
        row(list, 1).findViewById(R.id.store_item_btn).performClick();
        waitFor(() -> tapped.isFile() && row(list, 1).findViewById(R.id.store_downloaded_btn).getVisibility() == View.VISIBLE);
        assertEquals("/f/Cd.ttf", server.takeRequest().getPath());
    }

    @Test
    public void theFontListComesFromTheFontServer() throws Exception {
        RecyclerView list = openWithServerList("[{\"lang\":\"xx\",\"url\":\"http://127.0.0.1:9/p.png\"}]");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(server.takeRequest().getPath().startsWith("/v4/font"));
    }

    @Test
    public void aFontWithNoPreviewStillShowsItsRow() throws Exception {
        RecyclerView list = openWithServerList("[]");
        waitFor(() -> list.getAdapter().getItemCount() == 1 && row(list, 0) != null);
    }

    /** The language picker open when the screen turns: the new screen shows no empty dialog in its place. */
    @Test
    public void aTurnWithTheLanguagePickerOpenLeavesNoEmptyDialog() throws Exception {
        info.getParentFile().mkdirs();
        Files.write(info.toPath(), ("{\"code\":0,\"data\":{\"font_list\":[{\"family_name\":\"F\",\"languages\":[\"xx\"],\"variants\":["
                + "{\"font_url\":\"http://127.0.0.1:9/Ab.ttf\",\"tags\":[\"Selected\"],\"preview_url\":[]}]}]}}").getBytes(StandardCharsets.UTF_8));
        ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class, new StoreActivity.StoreIntentBuilder(
                RuntimeEnvironment.getApplication()).setTab(StoreActivity.TAB_FONT).getIntent()).setup();
        TabLayout tabs = store.get().getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.store_tag_tabs);
        waitFor(() -> tabs.getTabCount() == 2);
        Thread.sleep(200); // the page selects its first tag 100 ms after it lists them
        shadowOf(Looper.getMainLooper()).idle();
        tap(tabs.getTabAt(1).view);
        tap(tabs.getTabAt(1).view);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        store.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The font page's list, with no stored catalogue and the font server answering one font with these previews. */
    private RecyclerView openWithServerList(String previews) throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"font_list\":[{\"family_name\":\"F\",\"languages\":[\"xx\"],"
                + "\"variants\":[{\"font_url\":\"http://127.0.0.1:9/Ef.ttf\",\"tags\":[\"Selected\"],\"preview_url\":" + previews + "}]}]}}"));
        server.start();
        FontListRepository.BASE_URL = server.url("/").toString();
        info.getParentFile().mkdirs();
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, new StoreActivity.StoreIntentBuilder(
                RuntimeEnvironment.getApplication()).setTab(StoreActivity.TAB_FONT).getIntent()).setup().get();
        return activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.store_list);
    }

    /** The list laid out, and its row at a position (null until bound). */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
