/*
 * Temporarily points PromotionApiClient's static base URL at a MockWebServer, then opens
 * MaterialPromotionActivity for promotion 12. It waits for the title and the sticker card to
 * appear, and restores the URL and stops the server in the finally block.
 */
package com.bravonex.app.material.promotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.material.promotion.apiservice.PromotionApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** A promotion page loads its title and sticker card from a local promotion server. */
@RunWith(RobolectricTestRunner.class)
public class MaterialPromotionActivityTest {
    @Test
    public void promotionLoadsTitleAndStickerCard() throws Exception {
        // A local server that answers the promotion request.
        MockWebServer server = new MockWebServer();
        // The one queued answer: a promotion named Holiday with a single sticker pack, whose order
        // lists only stickers.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"name\":\"Holiday\",\"color\":\"#336699\","
                + "\"stickers\":[{\"id\":\"9\",\"pkgName\":\"pack.holiday\",\"name\":\"Snow\",\"type\":4}],\"order\":[\"stickers\"]}}"));
        server.start();
        // The promotion client's base URL is its own setting, fixed when the class loads.
        Field f = PromotionApiClient.class.getDeclaredField("baseUrl");
        // The field is private, so access must be opened before get.
        f.setAccessible(true);
        // Kept so that the finally block can put the original URL back.
        Object original = f.get(null);
        // setStatic writes through Unsafe, which also works on a static final field.
        setStatic(f, server.url("/").toString());
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MaterialPromotionActivity.class)
                    .putExtra("EXTRA_PROMOTE_ID", 12);
            MaterialPromotionActivity activity = Robolectric.buildActivity(MaterialPromotionActivity.class, intent).setup().get();
            TextView title = activity.findViewById(R.id.banner_title);
            // Polls up to 200 rounds of looper idle plus a 25 ms sleep until the title shows the
            // loaded name.
            for (int i = 0; i < 200 && !"Holiday".contentEquals(title.getText()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals("Holiday", title.getText().toString());
            // takeRequest returns the first request, whose path must start with the endpoint for
            // promotion 12.
            assertTrue(server.takeRequest().getPath().startsWith("/v2/specialholiday/12"));
            RecyclerView list = activity.findViewById(R.id.main_list);
            assertTrue(list.getAdapter().getItemCount() > 0);
            // the sticker card, below the empty head, shows its heading
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            // Laying the list out at 1080×1920 creates view holders, so position 1 can be fetched.
            list.layout(0, 0, 1080, 1920);
            TextView cardTitle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_title);
            assertEquals(activity.getString(R.string.selected_sticker), cardTitle.getText().toString());
        } finally {
            // Restored even if an assertion failed, so later tests see the original URL.
            setStatic(f, original);
            server.shutdown();
        }
    }

    /**
     * Writes a static reference field at its base and offset through sun.misc.Unsafe, skipping
     * access and final checks; the value's type is not checked against the field.
     */
    private static void setStatic(Field f, Object value) throws Exception {
        Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        u.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
    }
}
