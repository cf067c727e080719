/*
 * Drives a pushed "pull" action end to end against a local MockWebServer. The broadcast leads
 * CloudConfigUpdater to request /getversions and then the config list. The tests check whether the
 * premiumplan annual_id served by the fake server reaches CubeCfgDataWrapper and the bound
 * ICloudConfigService. serve decides what the fake server answers and must be called before
 * server.start. pushPull points AppEnvironment at the server and blocks until the pull's future
 * completes.
 */
package com.base.cube.deepcloudconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.base.cube.env.AppEnvironment;
import com.base.cube.ipc.CloudConfigService;
import com.base.cube.ipc.ICloudConfigService;
import com.bravonex.app.magiccubeconfig.CubeCfgDataWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigPullTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * A /getversions request gets the given status and version 7. Every other request gets a data
     * list with one func_type 3 item, whose key_value is a JSON string holding annual_id = sku.
     */
    private void serve(int status, String sku) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    if (request.getPath().startsWith("/getversions")) {
                        return new MockResponse().setResponseCode(status).setBody("{\"version\":7}");
                    }
                    JSONObject item = new JSONObject().put("func_type", "3").put("section", "premiumplan")
                            .put("key_value", new JSONObject().put("annual_id", sku).toString());
                    return new MockResponse().setBody(new JSONObject().put("data", new JSONArray().put(item)).toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void pushPull() throws Exception {
        // Removes the URL's trailing slash so the app can append its own paths.
        AppEnvironment.setHost(server.url("/").toString().replaceAll("/$", ""));
        String data = new JSONObject().put("action", "pull")
                .put("info", new JSONObject().put("exp_id", "p1").put("unixtime", System.currentTimeMillis() / 1000 + 60)).toString();
        app.sendBroadcast(new Intent("com.base.cube.action.push.data.receive").setPackage(app.getPackageName()).putExtra("data", data));
        // The broadcast is delivered on the paused main looper, so it must be idled before the
        // receiver runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 20 seconds; a timeout throws and fails the test.
        CloudConfigUpdater.getInstance().pullConfig().get(20, TimeUnit.SECONDS);
    }

    @Test
    public void pushedPullFetchesConfigFromServer() throws Exception {
        serve(200, "sku.pulled");
        server.start();
        // The default comes back before any pull, so the later check proves that the pull changed
        // the value.
        assertEquals("sku.default", CubeCfgDataWrapper.getString("premiumplan", "annual_id", "sku.default"));
        pushPull();
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS).getPath().startsWith("/getversions?"));
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS).getPath().contains("/GetCloudMsgAdv?"));
        assertEquals("sku.pulled", CubeCfgDataWrapper.getString("premiumplan", "annual_id", "sku.default"));
        // Takes the binder returned by onBind and casts it straight to the interface; the 3
        // matches the served func_type.
        ICloudConfigService service = (ICloudConfigService) Robolectric.buildService(CloudConfigService.class).create().get().onBind(new Intent());
        assertEquals("sku.pulled", service.getStringValue(3, "premiumplan", "annual_id", "x"));
    }

    @Test
    public void failingServerKeepsConfig() throws Exception {
        serve(500, "sku.other");
        server.start();
        pushPull();
        // Takes every recorded request. Since /getversions answers 500, none of them may be the
        // config fetch.
        for (int i = server.getRequestCount(); i > 0; i--) {
            assertTrue(server.takeRequest().getPath().startsWith("/getversions?"));
        }
        assertNotEquals("sku.other", CubeCfgDataWrapper.getString("premiumplan", "annual_id", "sku.default"));
    }
}
