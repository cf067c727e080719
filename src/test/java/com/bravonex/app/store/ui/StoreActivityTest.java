package com.bravonex.app.store.ui;

import static com.bravonex.app.release.EditorSaveTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.release.GridCanvasTest;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.resources.StoreUrl;
import com.bravonex.app.store.ui.search.SearchHistoryFragment;
import com.bravonex.app.resources.bg.BackgroundPaths;
import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerList;
import com.bravonex.app.resources.sticker.StickerListLiveData;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerUtils;
import com.base.cube.deepcloudconfig.CloudConfigCache;
import com.bravonex.baselib.support.ServerUrls;
import com.bravonex.baselib.sns.login.IUserSnsProfile;
import com.bravonex.baselib.sns.login.Injector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The sticker store against a local store server: list, download a free pack, manage it; a paid pack stays locked. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private final String apiUrl = StickerUtils.apiUrl, storeUrl = StoreUrl.storeUrl, bgUrl = BackgroundPaths.LIST_URL;

    @Before
    public void pointStoreAtLocalServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String packs = "["
                            + "{\"id\":\"7\",\"pkgName\":\"pack.free\",\"name\":\"Free\",\"version\":1,\"type\":4,\"path\":\"" + server.url("/free.zip") + "\",\"preview\":{\"count\":1,\"base_url\":\"" + server.url("/p/") + "\"}},"
                            + "{\"id\":\"8\",\"pkgName\":\"pack.paid\",\"name\":\"Paid\",\"version\":1,\"type\":1,\"price\":0.99,\"points\":50,\"product_id\":\"sku8\",\"path\":\"" + server.url("/paid.zip") + "\"}]";
                if (r.getPath().startsWith("/v1/sticker")) {
                    return new MockResponse().setBody("{\"data\":{\"packages\":" + packs + "}}");
                } else if (r.getPath().startsWith("/v1/material/store")) {
                    return new MockResponse().setBody("{\"data\":{\"stickers\":" + packs + "}}");
                }
                return new MockResponse().setBody(new Buffer().write(zip()));
            }
        });
        server.start();
        // The store's list URLs are its own settings, built once from the server base URLs.
        String local = server.url("").toString().replaceAll("/$", "");
        setStatic(StickerUtils.class.getField("apiUrl"), apiUrl.replace(ServerUrls.getCdnBaseUrl(), local));
        setStatic(StoreUrl.class.getField("storeUrl"), storeUrl.replace(ServerUrls.getPayBaseUrl(), local));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        setStatic(StickerUtils.class.getField("apiUrl"), apiUrl);
        setStatic(StoreUrl.class.getField("storeUrl"), storeUrl);
        setStatic(BackgroundPaths.class.getField("LIST_URL"), bgUrl);
        StickerResourceManager.getInstance().clearInstance();
        ImageContainer.getInstance().reset();
        try {
            server.shutdown();
        } catch (IOException e) {
            // a detail's preview may still be loading from the server when the test ends
        }
    }

    @Test
    public void listsDownloadsFreePackShowsItInManagerAndKeepsPaidPackLocked() throws Exception {
        Intent intent = new StoreActivity.StoreIntentBuilder(RuntimeEnvironment.getApplication())
                .setTab(StoreActivity.TAB_STICKER).setStartFromMain(true).getIntent();
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = page.getView().findViewById(R.id.store_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(server.takeRequest().getPath().startsWith("/v1/sticker"));

        StickerInfo free = (StickerInfo) openDetailAndDownload(page, list, 0);
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return free.isDownloadedToLocal() && list.findViewHolderForAdapterPosition(0).itemView
                    .findViewById(R.id.store_downloaded_btn).getVisibility() == View.VISIBLE;
        });

        StickerInfo paid = (StickerInfo) openDetailAndDownload(page, list, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paid.isDownloadedToLocal());
        for (int i = server.getRequestCount(); i > 1; i--) assertNotEquals("/paid.zip", server.takeRequest().getPath());

        activity.findViewById(R.id.store_manage_btn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        StoreManagerActivity manager = Robolectric.buildActivity(StoreManagerActivity.class, next).setup().get();
        RecyclerView managed = manager.findViewById(R.id.manager_recycle);
        waitFor(() -> managed.getAdapter() != null && managed.getAdapter().getItemCount() > 0);
    }

    /** From MainPage's Store, a finger on a pack row's Free opens its detail, whose download asks the local server for the pack's zip. */
    @Test
    public void aFingerOnARowsFreeGetsThePacksZip() throws Exception {
        com.bravonex.app.MainPage home = Robolectric.buildActivity(com.bravonex.app.MainPage.class).setup().get();
        tap(home.findViewById(R.id.main_feature_store_entry));
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = page.getView().findViewById(R.id.store_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        StickerInfo free = (StickerInfo) row.findViewById(R.id.store_item_banner).getTag();
        tap(row.findViewById(R.id.price_btn));
        DialogFragment detail = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG);
        assertNotNull("a tap on Free opened no detail", detail);
        tap(detail.getDialog().findViewById(R.id.download_btn));
        waitFor(free::isDownloadedToLocal);
        List<String> asked = new ArrayList<>();
        for (int i = server.getRequestCount(); i > 0; i--) asked.add(server.takeRequest().getPath());
        assertTrue(asked.toString(), asked.contains("/free.zip"));
    }

    /** Signed in, so points can pay: the paid pack's row shows its price and its point price, not the layout's Free. */
    @Test
    public void aPaidPacksRowShowsItsPriceAndPointPrice() throws Exception {
        Injector.getInstance().setProfile(new IUserSnsProfile() {
            public long getUserId() { return 7; }
            public String getAccessToken() { return "token"; }
            public boolean isLoggedIn() { return true; }
            public boolean isPremium() { return false; }
        });
        try {
            StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, new StoreActivity.StoreIntentBuilder(
                    RuntimeEnvironment.getApplication()).setTab(StoreActivity.TAB_STICKER).getIntent()).setup().get();
            RecyclerView list = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.store_list);
            waitFor(() -> list.getAdapter().getItemCount() == 2);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            View row = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("USD $ 0.99", ((TextView) row.findViewById(R.id.price_btn)).getText().toString());
            assertEquals(View.VISIBLE, row.findViewById(R.id.point_price_btn).getVisibility());
            assertEquals("50", ((TextView) row.findViewById(R.id.point_price_text)).getText().toString());
        } finally {
            Injector.getInstance().setProfile(null);
        }
    }

    @Test
    public void openingADetailMarksNoPackDownloaded() throws Exception {
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, new StoreActivity.StoreIntentBuilder(
                RuntimeEnvironment.getApplication()).setTab(StoreActivity.TAB_STICKER).getIntent()).setup().get();
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = page.getView().findViewById(R.id.store_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        int downloaded = downloadedPacks();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.store_item_banner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment detail = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG);
        waitFor(() -> detail.getDialog().isShowing());
        assertEquals(downloaded, downloadedPacks());
    }

    /** The packs on disk: the shipped one, unpacked at the first start, and those downloaded. */
    private static int downloadedPacks() {
        return StickerResourceManager.getInstance().getResourceList() == null ? 0 : StickerResourceManager.getInstance().getResourceList().size();
    }

    @Test
    public void aDownloadedBackgroundLandsInItsFolderAndReachesTheBackgroundManager() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return !r.getPath().startsWith("/v1/background") ? new MockResponse().setBody(new Buffer().write(zip()))
                        : new MockResponse().setBody("{\"data\":{\"packages\":[{\"id\":7,\"pkgName\":\"bg.sky\",\"name\":\"Sky\",\"version\":1,\"type\":4,"
                        + "\"path\":\"" + server.url("/bg.zip") + "\",\"preview\":{\"count\":1,\"base_url\":\"" + server.url("/p") + "\"}}]}}");
            }
        });
        setStatic(BackgroundPaths.class.getField("LIST_URL"), bgUrl.replace(ServerUrls.getApiBaseUrl(), server.url("").toString().replaceAll("/$", "")));
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, new StoreActivity.StoreIntentBuilder(
                RuntimeEnvironment.getApplication()).setTab(StoreActivity.TAB_BACKGROUND).getIntent()).setup().get();
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = page.getView().findViewById(R.id.store_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        BackgroundResourcesInfo sky = (BackgroundResourcesInfo) openDetailAndDownload(page, list, 0);
        waitFor(() -> BackgroundResourcesManager.getInstance().containsResource(sky));
        assertTrue(new File(BackgroundPaths.getPackageDir("bg.sky"), "01.png").isFile());
    }

    @Test
    public void serverErrorShowsLoadFailedOnEmptyPage() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setResponseCode(500);
            }
        });
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class,
                new StoreActivity.StoreIntentBuilder(RuntimeEnvironment.getApplication()).getIntent()).setup().get();
        android.widget.TextView empty = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.store_empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.store_load_failed), empty.getText().toString());
    }

    /** The sticker panel's store button opens the store; a pack downloaded there shows in the panel, and deleting it in the manager takes it out. */
    @Test
    public void packDownloadedFromTheStickerPanelsStoreShowsInThePanelUntilDeleted() throws Exception {
        EditorActivity editor = openStickerPanel();
        android.view.ViewGroup panel = (android.view.ViewGroup) editor.findFragment("StickerView").requireView();
        // the panel's own store button (the pack row's items carry the same id)
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i).getId() == R.id.pg_store_icon_font_root) panel.getChildAt(i).performClick();
        }
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(StoreActivity.TAB_STICKER, next.getIntExtra(StoreActivity.EXTRA_TAB, -1));
        assertEquals(2, next.getIntExtra(StoreActivity.EXTRA_ENTRY_TYPE, -1));
        assertFalse(next.getBooleanExtra(StoreActivity.EXTRA_FROM_MAIN, true));

        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, next).setup().get();
        Fragment page = store.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = page.getView().findViewById(R.id.store_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        StickerInfo free = (StickerInfo) openDetailAndDownload(page, list, 0);
        // the download's broadcast makes the panel list the pack and turn to its page (after the free-crop page,
        // before the shipped pack's page)
        androidx.viewpager.widget.ViewPager pager = panel.findViewById(R.id.sticker_view_page);
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());

        store.findViewById(R.id.store_manage_btn).performClick();
        StoreManagerActivity manager = Robolectric.buildActivity(StoreManagerActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        RecyclerView managed = manager.findViewById(R.id.manager_recycle);
        waitFor(() -> managed.getAdapter() != null && managed.getAdapter().getItemCount() > 0);
        int rows = managed.getAdapter().getItemCount();
        managed.measure(0, 0);
        managed.layout(0, 0, 1080, 1920);
        for (int i = 0; i < managed.getChildCount(); i++) {
            View remove = managed.getChildAt(i).findViewById(R.id.manager_btn);
            if (free.equals(remove.getTag())) remove.performClick();
        }
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(free.isDownloadedToLocal());
        assertEquals(rows - 1, managed.getAdapter().getItemCount());
    }

    /** With the cloud's sticker search on, the sticker panel's search opens the sticker search on its history: the trending tags. */
    @Test
    public void stickerPanelsSearchOpensTheStickerSearchOnTheTrendingTags() throws Exception {
        File config = File.createTempFile("cloudmsg", ".json");
        Files.write(config.toPath(), "{\"data\":[{\"func_type\":3,\"section\":\"sticker\",\"key_value\":\"{\\\"search_switch\\\":\\\"1\\\"}\"}]}".getBytes());
        CloudConfigCache.getInstance().applyConfigFile(config.getPath());
        Files.write(config.toPath(), "{\"data\":[]}".getBytes());
        try {
            EditorActivity editor = openStickerPanel();
            editor.findFragment("StickerView").requireView().findViewById(R.id.search_btn).performClick();
            StoreActivity store = Robolectric.buildActivity(StoreActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
            ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, shadowOf(store).getNextStartedActivity()).create();
            // the history screen as it opens (the offline label request replaces it later)
            List<ViewGroup> trending = new ArrayList<>();
            search.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                    if (f instanceof SearchHistoryFragment) trending.add(v.findViewById(R.id.content_trending));
                }
            }, true);
            search.start().resume().visible();
            ViewGroup tags = trending.get(0);
            assertEquals(10, tags.getChildCount());
            assertEquals("love", ((TextView) tags.getChildAt(0).findViewById(R.id.search_history_item)).getText().toString());
        } finally {
            CloudConfigCache.getInstance().applyConfigFile(config.getPath());
        }
    }

    /** From MainPage's grid, the sticker panel's Search, back to the editor, Search again: the search opens as it did the first time. */
    @Test
    public void theStickerPanelsSecondSearchOpensTheSearchAsTheFirst() throws Exception {
        ActivityController<EditorActivity> controller = GridCanvasTest.openGridController(null,
                EditorSaveTest.photo(tmp, "a.png", 0xFFFF0000), EditorSaveTest.photo(tmp, "b.png", 0xFF0000FF));
        EditorActivity editor = controller.get();
        EditorSaveTest.tap(editor.findViewById(R.id.editor_sticker));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View search = editor.findFragment("StickerView").requireView().findViewById(R.id.search_btn);
        EditorSaveTest.tap(search);
        Intent first = shadowOf(editor).getNextStartedActivity();
        assertTrue(first.getBooleanExtra(StoreActivity.EXTRA_SEARCH, false));

        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        EditorSaveTest.tap(search);
        Intent second = shadowOf(editor).getNextStartedActivity();
        assertEquals(first.toUri(0), second.toUri(0));
    }

    /** A sticker list reply without "data" leaves the cached list in place, and the sticker search gets that list. */
    @Test
    public void aStickerListReplyWithoutDataKeepsTheCachedList() throws Exception {
        String good = "{\"data\":{\"packages\":[{\"id\":\"7\",\"pkgName\":\"pack.cached\",\"name\":\"Cached\",\"version\":1,\"type\":4}]}}";
        File cache = StickerUtils.getInfoFile(1);
        Files.write(cache.toPath(), good.getBytes());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return new MockResponse().setBody("{\"code\":0}");
            }
        });
        setStatic(StickerListLiveData.class.getDeclaredField("instance"), null);
        List<StickerList> got = new ArrayList<>();
        androidx.lifecycle.Observer<StickerList> observer = got::add;
        StickerListLiveData.getInstance().observeForever(observer);
        waitFor(() -> !got.isEmpty());
        StickerListLiveData.getInstance().removeObserver(observer);
        assertEquals("pack.cached", got.get(0).get(0).packageName);
        assertEquals(good, new String(Files.readAllBytes(cache.toPath())));
    }

    private Object openDetailAndDownload(Fragment page, RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View banner = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.store_item_banner);
        Object info = banner.getTag();
        banner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment detail = (DialogFragment) page.getChildFragmentManager().findFragmentByTag(DetailPreviewDlgFragment.TAG);
        detail.getDialog().findViewById(R.id.download_btn).performClick();
        return info;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A sticker pack unlocked in a new run, before anything read the unlocked list, keeps the packs unlocked in earlier runs. */
    @Test
    public void aStickerUnlockInANewRunKeepsTheEarlierUnlocks() throws Exception {
        assertTrue(keepsEarlierUnlocks(StickerResourceManager.class, "sticker_unlock_file", () -> StickerResourceManager.unlock("pack.new")));
    }

    /** A background pack unlocked in a new run, before anything read the unlocked list, keeps the packs unlocked in earlier runs. */
    @Test
    public void aBackgroundUnlockInANewRunKeepsTheEarlierUnlocks() throws Exception {
        assertTrue(keepsEarlierUnlocks(BackgroundResourcesManager.class, "background_unlock_file", () -> BackgroundResourcesManager.unlockPackage("pack.new")));
    }

    /** Saves pack.old as unlocked by an earlier run, starts from an unread list, unlocks pack.new: whether both are then saved. */
    private static boolean keepsEarlierUnlocks(Class<?> manager, String fileName, Runnable unlockNew) throws Exception {
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath(fileName);
        Field unlocked = manager.getDeclaredField("unlockedPackages");
        Files.write(saved.toPath(), "[\"pack.old\"]".getBytes());
        setStatic(unlocked, new HashSet<String>());
        try {
            unlockNew.run();
            String json = new String(Files.readAllBytes(saved.toPath()));
            return json.contains("pack.old") && json.contains("pack.new");
        } finally {
            saved.delete();
            setStatic(unlocked, new HashSet<String>());
        }
    }

    private static void setStatic(Field f, Object value) throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
    }

    private static byte[] zip() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("01.png"));
                z.write(new byte[]{1, 2, 3});
                z.closeEntry();
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An editor on two photos with its sticker panel open. */
    private static EditorActivity openStickerPanel() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo.getPath()), new EditImage(photo.getPath())});
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.findViewById(R.id.editor_sticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }
}
