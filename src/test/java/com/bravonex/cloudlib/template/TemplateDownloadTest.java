/*
 * Drives the template pipeline end to end against a local MockWebServer. A list request returns
 * two posters, then the free one is downloaded, unpacked, applied and deleted through
 * TemplateHandler messages. The list result and each step's event arrive on one callback, which
 * stores them in fields the test polls. The shared HttpClient's OkHttp client is swapped by
 * reflection for one that sends every request to the mock server. The server must therefore have
 * its two responses queued in call order: list first, archive second.
 */
package com.bravonex.cloudlib.template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.resources.BaseResourcesInfo;
import com.bravonex.cloudlib.template.task.TemplateCallbackAdapter;
import com.bravonex.cloudlib.template.task.TemplateEvent;
import com.bravonex.cloudlib.template.task.TemplateHandler;
import com.bravonex.cloudlib.template.task.TemplateLoadResult;
import com.bravonex.cloudlib.template.task.TemplateMessageFactory;
import com.bravonex.cloudlib.template.task.TemplateRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class TemplateDownloadTest {
    /**
     * Events accumulate across all steps; send uses the list's size before each message to find
     * the one event that step added.
     */
    private final List<TemplateEvent> events = new ArrayList<>();
    private TemplateLoadResult result;
    private final TemplateCallbackAdapter callback = new TemplateCallbackAdapter() {
        @Override
        public void onEvent(TemplateEvent event) {
            events.add(event);
        }

        @Override
        public void onResult(TemplateLoadResult r) {
            result = r;
        }
    };

    @Test
    public void posterListLoadsAndFreeTemplateDownloadsUnpacksAppliesAndDeletes() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // The first poster's path points at the mock server. The second has type 1 and a product
        // id but no path, and is expected to come back locked for payment.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"poster\":[{\"id\":501,\"type\":4,\"path\":\""
                + server.url("/501.zip") + "\"},{\"id\":22,\"type\":1,\"product_id\":\"pack22\"}]}}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip())));
        Field f = HttpClient.class.getDeclaredField("client");
        f.setAccessible(true);
        Object original = f.get(HttpClient.getInstance());
        // The interceptor keeps each request's path and query but replaces scheme, host and port,
        // so whatever base address the library uses lands on the mock server with its original
        // path.
        f.set(HttpClient.getInstance(), new OkHttpClient.Builder().addInterceptor(c -> c.proceed(c.request().newBuilder()
                .url(c.request().url().newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build()).build())).build());
        // TemplateTask.templateDir is fixed when the class loads, maybe by an earlier test's application.
        new File(LocalTemplateChecker.templateRoot()).mkdirs();
        TemplateRequest request = new TemplateRequest();
        request.type = 160;
        request.forceRemote = true;
        Message.obtain(new TemplateHandler(callback), 8960, request).sendToTarget();
        // Polls up to 200 rounds of 25 ms, about 5 seconds, idling the paused main looper each
        // round so anything posted there is delivered, until onResult has set the result.
        for (int i = 0; i < 200 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Puts the original client back before the assertions, so later tests in the same process
        // use it again.
        f.set(HttpClient.getInstance(), original);
        assertTrue(result.success);
        List<TemplateInfo> list = (List<TemplateInfo>) result.data;
        assertEquals(BaseResourcesInfo.RESOURCE_LOCKED_WITH_MONEY, list.get(1).getLockState());
        // takeRequest returns requests in arrival order: the first is the list call, and the next
        // one, taken after the download step, is the archive.
        assertTrue(server.takeRequest().getPath().startsWith("/v1/poster"));
        TemplateInfo info = list.get(0);
        TemplateHandler handler = new TemplateHandler(callback);

        // Codes 178, 177 and 176 each go through send and must each yield exactly one event with
        // the same code. After 178 the archive is on disk and unpacked. After 177 the payload is a
        // container whose imageCount of 2 comes from template.json. After 176 the template is no
        // longer downloaded.
        TemplateEvent done = send(handler, 178, info);
        assertTrue(done.success);
        assertEquals("/501.zip", server.takeRequest().getPath());
        assertTrue(TemplateManager.getInstance().isDownloaded(info));
        assertTrue(new File(info.getDecompressedPath(), "template.json").exists());

        TemplateEvent applied = send(handler, 177, info);
        assertEquals(2, ((TemplateContainer) applied.payload).imageCount);
        assertEquals(501, LocalTemplateChecker.getCurrentTemplateId());

        assertTrue(send(handler, 176, info).success);
        assertFalse(TemplateManager.getInstance().isDownloaded(info));
        server.shutdown();
    }

    private TemplateEvent send(TemplateHandler handler, int code, TemplateInfo info) throws Exception {
        int before = events.size();
        // Each step is wrapped by TemplateMessageFactory and sent as message 8977 on the same
        // handler, so steps run in the order the test sends them.
        Message.obtain(handler, 8977, TemplateMessageFactory.create(code, info)).sendToTarget();
        for (int i = 0; i < 200 && events.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Exactly one new event is required; if the wait times out, the size is unchanged and the
        // assertion fails here.
        assertEquals(before + 1, events.size());
        assertEquals(code, events.get(before).code);
        return events.get(before);
    }

    private static byte[] zip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("template.json"));
            // The archive holds only template.json; its imageCount of 2 is what the apply step
            // reports back.
            z.write("{\"imageCount\":2,\"maskImages\":[\"m1.png\"]}".getBytes());
            z.closeEntry();
        }
        return out.toByteArray();
    }
}
