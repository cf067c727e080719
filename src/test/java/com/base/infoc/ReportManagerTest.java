/*
 * Checks that ReportManager delivers event reports to the URL set with setServerUrl. A
 * GridMainDataInfo reported immediately reaches the server carrying its event name and fields. An
 * event whose first upload fails is sent again on the next flush. Each test starts its own
 * MockWebServer, and stop clears the URL before shutting the server down.
 */
package com.base.infoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravonex.app.infoc.gridplus.GridMainDataInfo;
import com.bravonex.baselib.stats.InfocReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        ReportManager.setServerUrl(null);
        server.shutdown();
    }

    @Test
    public void reportReachesServer() throws Exception {
        // One queued empty 200 response answers the single expected upload.
        server.enqueue(new MockResponse());
        server.start();
        ReportManager.setServerUrl(server.url("/report").toString());
        new GridMainDataInfo("gp", (byte) 1, (byte) 3, (byte) 0).reportImmediately();
        // takeRequest with a timeout returns null when nothing arrives, so a missing report fails
        // here on the getBody call.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        String body = request.getBody().readUtf8();
        // The body is given as the assertion message, so a failure shows what was sent. usertype=3
        // matches the third constructor argument.
        assertTrue(body, body.contains("event=grid_maindata_android") && body.contains("usertype=3") && body.contains("uptime="));
    }

    @Test
    public void reportOutsideTheEeaCarriesTheAdvertisingId() throws Exception {
        server.enqueue(new MockResponse());
        server.start();
        ReportManager.setServerUrl(server.url("/report").toString());
        new GridMainDataInfo("gp", (byte) 1, (byte) 3, (byte) 0).reportImmediately();
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        // Runs under the default test locale, which the test name treats as outside the EEA.
        assertTrue(body, body.contains("gaid="));
    }

    @Test
    public void failedEventsAreSentAgainOnTheNextFlush() throws Exception {
        AtomicBoolean failed = new AtomicBoolean();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the first upload holding event=first gets 500. compareAndSet flips failed
                // exactly once, so the resend gets 200.
                boolean first = request.getBody().readUtf8().contains("event=first") && failed.compareAndSet(false, true);
                return new MockResponse().setResponseCode(first ? 500 : 200);
            }
        });
        server.start();
        ReportManager.setServerUrl(server.url("/report").toString());
        InfocReporter.report("first", "a=1", false);
        ReportManager.flush().get(10, TimeUnit.SECONDS);
        ReportManager.flush().get(10, TimeUnit.SECONDS);
        // Two requests arrive: the failed upload on the first flush and the resend on the second.
        assertEquals(2, server.getRequestCount());
        assertTrue(failed.get());
    }
}
