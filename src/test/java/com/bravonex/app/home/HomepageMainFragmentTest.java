/*
 * Tests HomepageMainFragment attached to MainPage's content view. One test posts a feed with an
 * empty block to the shared feed LiveData. The other sets the companion promotion before the page
 * starts, then checks the promotion card, the premium text and the draft entry. tearDown clears
 * the promotion, which would otherwise carry into the next test.
 */
package com.bravonex.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabManager;
import com.bravonex.app.newhome.model.HomeDataRepository;
import com.bravonex.app.newhome.model.HomeFeedRepository;
import com.bravonex.app.newhome.model.HomePageDetailData;
import com.bravonex.app.newhome.model.HomePageResponse;
import com.bravonex.app.release.draft.DraftActivity;
import com.bravonex.app.resources.PurchaseStatusLiveData;
import com.bravonex.baselib.sns.data.response.ResponseWithDataSource;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The older home on the main page: its promotion card and premium entry, unpaid. */
@RunWith(RobolectricTestRunner.class)
public class HomepageMainFragmentTest {
    @After
    public void tearDown() {
        // The promotion lives on the companion, so without this one test's card would show up in
        // the next.
        HomepageMainFragment.Companion.setPromotion(null);
    }

    /** The server's feed whose first block, of layouts, lists no entries: no promotion, and the home list shows the built-in layouts' card. */
    @Test
    public void aFeedBlockWithoutEntriesShowsNoPromotion() {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        HomepageMainFragment fragment = new HomepageMainFragment();
        // commitNow attaches the fragment at once, so requireView works on the following lines.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The response is tagged as coming from the remote source; its only block has type 14 and
        // no objects.
        HomeFeedRepository.INSTANCE.getIndexPageData().setValue(new ResponseWithDataSource<>(new Gson().fromJson(
                "{\"data\":{\"index\":[{\"block_id\":1,\"type\":14}]}}", HomePageResponse.class), HomeDataRepository.INSTANCE.getSourceRemote()));
        // The shared value is cleared right away; the assertions below must hold after both
        // updates.
        HomeFeedRepository.INSTANCE.getIndexPageData().setValue(null);
        assertNotEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.func_promotion_card).getVisibility());
        // The home list belongs to the activity, so it is looked up there rather than in the
        // fragment's view.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.homeListView)).getAdapter().getItemCount());
    }

    @Test
    public void unpaidUserSeesThePromotionTheJoinOfferAndTheDraftEntry() {
        Context app = RuntimeEnvironment.getApplication();
        // Offline, so the page is built without any network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The promotion must be set before MainPage is built so that the fragment finds it when
        // its view is created; "Summer sale" is the field expected in func_name.
        HomepageMainFragment.Companion.setPromotion(new HomePageDetailData(0, "", new ArrayList<>(), new ArrayList<>(), 2,
                new ArrayList<>(), "", "Summer sale", "", "", "", 0, "", false));
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        HomepageMainFragment fragment = new HomepageMainFragment();
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.requireView();
        assertEquals("Summer sale", ((TextView) root.findViewById(R.id.func_name)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.func_promotion_card).getVisibility());

        // Pushing IabManager's pay info into the purchase LiveData makes the premium entry show
        // the join offer.
        PurchaseStatusLiveData.getInstance().getPurchaseInfoData().setValue(IabManager.getInstance().getPremiumPayInfo());
        assertEquals(home.getString(R.string.join_premium_cta), ((TextView) root.findViewById(R.id.premium_state_text)).getText().toString());
        while (shadowOf(home).getNextStartedActivity() != null) ;
        root.findViewById(R.id.draft).performClick();
        assertEquals(DraftActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
