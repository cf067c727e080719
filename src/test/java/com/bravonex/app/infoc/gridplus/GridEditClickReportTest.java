/*
 * Points ReportManager at a local MockWebServer, queues two grid editor click reports and flushes
 * them. The posted bodies are then searched for one line per report carrying the expected fields.
 */
package com.bravonex.app.infoc.gridplus;

import static org.junit.Assert.assertTrue;

import com.base.infoc.ReportManager;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class GridEditClickReportTest {
    /**
     * Local server that receives the flushed reports.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        // The server URL is global, so it is cleared before the server stops, keeping later tests
        // from posting here.
        ReportManager.setServerUrl(null);
        server.shutdown();
    }

    @Test
    public void editorMenuClickIsQueuedAndFlushedWithTheLoadedPhotoCount() throws Exception {
        // Every request gets an empty default response (status 200), so the flush can complete.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        server.start();
        ReportManager.setServerUrl(server.url("/report").toString());
        // Three slots with one null, so the click report must count two photos.
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage("/a.jpg"), null, new EditImage("/b.jpg")});

        // Expected as act=1 with menu 12 and the loaded photo count.
        GridEditClickReport.reportImageClick(12);
        // Expected as act=2 with menu 7, photo_nb=0 and video_nb=1.
        GridEditClickReport.reportNoImageAction(7);
        // flush returns a future; waiting up to 10 s makes every queued report reach the server
        // before the bodies are read.
        ReportManager.flush().get(10, TimeUnit.SECONDS);

        StringBuilder all = new StringBuilder();
        // Reads all recorded request bodies into one string, since the reports may arrive in one
        // batch or several.
        for (int i = server.getRequestCount(); i > 0; i--) all.append(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        String body = all.toString();
        assertTrue(body, hasLine(body, "event=grid_editclick_android", "menu=12", "photo_nb=2", "video_nb=0", "act=1"));
        assertTrue(body, hasLine(body, "event=grid_editclick_android", "menu=7", "photo_nb=0", "video_nb=1", "act=2"));
    }

    /**
     * True when some newline-separated line, split on '&', contains every given key=value pair in
     * any order; for example, "a=1&b=2" matches the fields "b=2" and "a=1".
     */
    private static boolean hasLine(String body, String... fields) {
        for (String line : body.split("\n")) {
            java.util.List<String> parts = java.util.Arrays.asList(line.split("&"));
            if (parts.containsAll(java.util.Arrays.asList(fields))) return true;
        }
        return false;
    }
}
