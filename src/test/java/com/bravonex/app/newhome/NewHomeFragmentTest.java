/*
 * Drives MainPage's home feed under Robolectric. Each test points HomeDataRepository's base URL at
 * a local MockWebServer, resets the static feed state, loads the page and waits for the list to
 * fill. Offline, built-in cards appear; online, the queued JSON blocks become cards, and their
 * taps are checked against the started activity, AppConfig.mode and ImageContainer. One test
 * scrolls to a lower card with synthetic touch events. tearDown restores every static the cards
 * change, since all tests share one process.
 */
package com.bravonex.app.newhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPage;
import com.bravonex.app.MyProfileActivity;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.newhome.model.HomeDataRepository;
import com.bravonex.app.newhome.model.HomeFeedRepository;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.ImageSelectorBase;
import com.bravonex.app.release.ImageSelectorWithLayout;
import com.bravonex.app.release.NewPremiumDlgFragment;
import com.bravonex.app.release.draft.DraftActivity;
import com.bravonex.app.resources.PurchaseQueries;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.app.store.ui.StoreActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Job 1: the home feed becomes cards; the tool cards, the premium banner and the drafts entry open their screens. */
@RunWith(RobolectricTestRunner.class)
public class NewHomeFragmentTest {
    /**
     * Serves the queued feed responses; its request count shows whether the feed was fetched.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * HomeDataRepository's BASE_URL field, looked up once so that tearDown can write it back.
     */
    private Field baseUrl;
    /**
     * The feed URL as it was before the test.
     */
    private Object feedUrl;

    @Before
    public void pointFeedAtLocalServer() throws Exception {
        // The server must be started before url() is read for the base URL.
        server.start();
        baseUrl = HomeDataRepository.class.getDeclaredField("BASE_URL");
        baseUrl.setAccessible(true);
        feedUrl = baseUrl.get(null);
        setStatic(baseUrl, server.url("/").toString());
        // Clears any feed state left over from an earlier test before the page is built.
        resetFeed();
    }

    /**
     * A fresh feed, as at the program's start: a test that ends with a home screen open leaves it watching
     * the old feed, and the looper reset may drop the collector's next dispatch.
     */
    private static void resetFeed() throws Exception {
        // Both fields are static; replacing the holder and clearing the flag gives the next
        // MainPage the same state as a cold start.
        setStatic(HomeFeedRepository.class.getDeclaredField("indexPageData"), new HomeFeedRepository.IndexPageData());
        setStatic(HomeFeedRepository.class.getDeclaredField("collecting"), false);
        // The cut-off in PurchaseQueries is cleared as part of that same starting state.
        PurchaseQueries.clearCutOff();
    }

    @After
    public void tearDown() throws Exception {
        // Puts the URL back before stopping the server, then resets the feed, the image container
        // and AppConfig.mode, which the card clicks change.
        setStatic(baseUrl, feedUrl);
        server.shutdown();
        resetFeed();
        ImageContainer.getInstance().reset();
        AppConfig.mode = 0;
    }

    @Test
    public void offlineTheBuiltInCardsOpenTheirScreens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Offline for this whole test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The program's start loads the built-in layouts (the splash screen's second covers it).
        for (int i = 0; i < 100 && GridInfoManager.getGridItemInfo("g1_3") == null; i++) Thread.sleep(20);
        // The controller is kept so that the page can be paused and resumed later.
        ActivityController<MainPage> page = Robolectric.buildActivity(MainPage.class).setup();
        MainPage home = page.get();
        RecyclerView list = home.findViewById(R.id.homeListView);
        // Waits for both the tools card and the layout card.
        waitFor(list, () -> list.findViewById(R.id.main_feature_grid_entry) != null && list.findViewById(R.id.layout_list) != null);
        // The layout card: its first rows open the scrapbook and the heart layouts.
        RecyclerView layouts = list.findViewById(R.id.layout_list);
        // The first layout row must set AppConfig.mode to 4.
        layouts.getChildAt(0).findViewById(R.id.img_click_area).performClick();
        assertEquals(4, AppConfig.mode);
        assertEquals("scrapbook", ImageContainer.getInstance().getNewMainPageContent().getContentId());
        layouts.getChildAt(1).findViewById(R.id.img_click_area).performClick();
        // The second row must fill the preview layout list.
        assertNotNull(ImageContainer.getInstance().getPreviewLayoutList());
        // A built-in layout's tile (the circle) opens the picker, the editor starting on that layout.
        layouts.getChildAt(2).findViewById(R.id.img_click_area).performClick();
        assertEquals("g1_3", ImageContainer.getInstance().getSelectedLayout().getId());
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // Earlier starts were drained, so the grid tool's start is next; it opens the layout
        // picker for nine images.
        list.findViewById(R.id.main_feature_grid_entry).performClick();
        assertEquals(ImageSelectorWithLayout.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(9, ImageContainer.getInstance().getImageCount());
        // Nothing reached the server: offline, the built-in cards need no feed request.
        assertEquals(0, server.getRequestCount());

        // A tap while the picker opens is ignored; back on the home screen the user button opens the profile.
        home.findViewById(R.id.main_feature_social_entry).performClick();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // Pausing and resuming brings the page back to the foreground, after which the same button
        // opens the profile.
        page.pause().resume();
        home.findViewById(R.id.main_feature_social_entry).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverFeedBecomesCardsThatOpenTheirScreens() throws Exception {
        // Three blocks: type 12 with one object, type 13 with none, and type 17 titled "Summer
        // sale"; all three must become cards.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"index\":["
                + "{\"block_id\":1,\"type\":12,\"objects\":[{\"object_id\":5,\"type\":22}]},"
                + "{\"block_id\":2,\"type\":13},"
                + "{\"block_id\":3,\"type\":17,\"title\":\"Summer sale\",\"objects\":[{\"object_id\":6,\"type\":22}]}]}}"));
        // The purchase value before the page starts; waitFor also waits for it to change, which
        // shows the home screen has read the purchases.
        Object readBefore = PurchaseStatusLiveData.getInstance().getPurchaseInfoData().getValue();
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        RecyclerView list = home.findViewById(R.id.homeListView);
        waitFor(list, () -> list.findViewById(R.id.promoted_banner_title) != null
                && PurchaseStatusLiveData.getInstance().getPurchaseInfoData().getValue() != readBefore);
        // The first request must be the remote config call with platform=android.
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getPath().startsWith("/v2/remote/config?"));
        assertEquals("android", request.getRequestUrl().queryParameter("platform"));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Summer sale", ((TextView) list.findViewById(R.id.promoted_banner_title)).getText().toString());

        // Parallel tables: tool i opens screens[i] with mode modes[i] and image count counts[i];
        // for example, the edit tool opens ImageSelector with mode 5 and one image.
        int[] tools = {R.id.main_feature_grid_entry, R.id.main_feature_edit_entry, R.id.main_feature_slideshow_entry, R.id.main_feature_more_tool_entry};
        Class<?>[] screens = {ImageSelectorWithLayout.class, ImageSelector.class, ImageSelector.class, ImageSelector.class};
        int[] modes = {0, 5, 6, 1}, counts = {9, 1, 9, 9};
        for (int i = 0; i < tools.length; i++) {
            list.findViewById(tools[i]).performClick();
            Intent picker = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), picker.getComponent().getClassName());
            assertEquals(modes[i], AppConfig.mode);
            assertEquals(counts[i], ImageContainer.getInstance().getImageCount());
            // The grid and edit tools select for all items; slideshow and more tools select image
            // items only.
            assertEquals(i == 0 || i == 1 ? ImageSelectorBase.SelectionMode.SELECT_FOR_ALL_ITEMS : ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS,
                    picker.getSerializableExtra("item_selection_mode"));
        }

        // The home screen read the purchases (billing answers unpaid): the premium banner offers the subscription; premium stays locked.
        assertEquals(home.getString(R.string.mainpage_freetrial), ((TextView) list.findViewById(R.id.premium_state_text)).getText().toString());
        // Idling after the click commits the premium dialog fragment; the user must still not be
        // premium.
        list.findViewById(R.id.bottom_premium).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(NewPremiumDlgFragment.TAG));
        assertFalse(IabUtils.isPremiumUser());

        // Each card tap is read straight off the queue of started activities.
        list.findViewById(R.id.draft).performClick();
        assertEquals(DraftActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aSwipeUpScrollsTheFeedToItsLowerCardsThatOpenTheirScreens() throws Exception {
        // Five type-17 blocks, "Sale 1" to "Sale 5", each with one type-2 object whose action
        // content is its own number, so a tap on the last card carries "5".
        StringBuilder cards = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            cards.append(i > 1 ? "," : "").append("{\"block_id\":").append(i).append(",\"type\":17,\"title\":\"Sale ").append(i)
                    .append("\",\"objects\":[{\"object_id\":").append(i).append(",\"type\":2,\"action_content\":\"").append(i).append("\"}]}");
        }
        server.enqueue(new MockResponse().setBody("{\"data\":{\"index\":[" + cards + "]}}"));
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        RecyclerView list = home.findViewById(R.id.homeListView);
        // Waits until the five cards are loaded and at least one is laid out.
        EditorSaveTest.await(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
        assertEquals(5, list.getAdapter().getItemCount());
        // At 360×640dp the fifth card is not laid out on the first screen.
        assertEquals(null, list.getLayoutManager().findViewByPosition(4));

        // A finger's swipe up the list: down, moves, up, sent to the window; the fling settles.
        int[] at = new int[2];
        // Touch coordinates are window coordinates, so the list's offset in the window is added.
        list.getLocationInWindow(at);
        // Swipes down the horizontal middle of the list.
        float x = at[0] + list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Twelve events 16 ms apart: DOWN at i=0, MOVE for 1 to 10, UP at 11. y goes from 90% to
        // 10% of the list height; for example, i=5 gives 0.9−0.8·0.5, which is 50%, and UP repeats
        // the i=10 point.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float y = at[1] + list.getHeight() * (0.9f - 0.8f * Math.min(i, 10) / 10);
            // Sent to the decor view so that normal window dispatch brings the events to the list.
            home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, action, x, y, 0));
        }
        // Advances the looper clock by two seconds so the fling can settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The last card, below the first screen, is now fully shown, and a tap on it opens the store on its item.
        View last = list.getLayoutManager().findViewByPosition(4);
        // The card must lie wholly within the list's bounds.
        assertTrue(last != null && last.getTop() >= 0 && last.getBottom() <= list.getHeight());
        EditorSaveTest.tap(last.findViewById(R.id.touch_view));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        // The store opens on the last card's item, whose jump id is "5".
        assertEquals("5", store.getStringExtra(StoreActivity.EXTRA_JUMP_ID));
    }

    @Test
    public void emptyAndUnknownBlocksAreSkippedAndTheLastFeedShowsOffline() throws Exception {
        // A type 12 block without objects and an unknown type 99 must be skipped; only the type 13
        // block becomes a card.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"index\":[{\"type\":12},{\"type\":99,\"objects\":[{}]},{\"type\":13}]}}"));
        RecyclerView list = Robolectric.buildActivity(MainPage.class).setup().get().findViewById(R.id.homeListView);
        // Waits until there is exactly one request and exactly one card.
        waitFor(list, () -> server.getRequestCount() == 1 && list.getAdapter().getItemCount() == 1);

        // Offline, the next start shows the saved feed (the tools card only), not the built-in cards.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The second page starts as a fresh launch; offline, it must show the one-card feed saved
        // from the last fetch and send no second request.
        resetFeed();
        RecyclerView again = Robolectric.buildActivity(MainPage.class).setup().get().findViewById(R.id.homeListView);
        waitFor(again, () -> again.findViewById(R.id.main_feature_grid_entry) != null);
        assertEquals(1, again.getAdapter().getItemCount());
        assertEquals(1, server.getRequestCount());
    }

    /** Lays the list out until the condition holds; the feed and the purchases load off the main thread. */
    static void waitFor(RecyclerView list, BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of: idle the looper, lay the list out at 1080×1920 so that new cards
        // get views findViewById can reach, then sleep 10 ms. The final assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes a static field through sun.misc.Unsafe. A Boolean goes in with putBoolean, for a
     * primitive boolean field such as collecting; anything else is stored as a reference.
     */
    private static void setStatic(Field f, Object value) throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        if (value instanceof Boolean) unsafe.putBoolean(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), (Boolean) value);
        else unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
    }
}
