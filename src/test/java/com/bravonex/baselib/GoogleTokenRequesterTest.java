package com.bravonex.baselib;

import static org.junit.Assert.assertEquals;

import com.bravonex.baselib.http.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The sign-in code's token exchange, against a local token server: the callback hears how it ended. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTokenRequesterTest {
    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<String> told = new LinkedBlockingQueue<>();
    private Field field;
    private Object client;

    @Before
    public void setUp() throws Exception {
        server.start();
        field = HttpClient.class.getDeclaredField("client");
        field.setAccessible(true);
        client = field.get(HttpClient.getInstance());
        // The token address is written in the code, so the shared client sends its requests here.
        field.set(HttpClient.getInstance(), ((OkHttpClient) client).newBuilder().addInterceptor(chain ->
                chain.proceed(chain.request().newBuilder().url(server.url("/token")).build())).build());
    }

    @After
    public void tearDown() throws Exception {
        field.set(HttpClient.getInstance(), client);
        server.shutdown();
    }

    private String answer(MockResponse response) throws Exception {
        server.enqueue(response);
        GoogleTokenRequester.requestToken("code", new GoogleTokenRequester.TokenCallback() {
            @Override
            public void onSuccess(String token, long expires) {
                told.add("success " + token);
            }

            @Override
            public void onFailure(Call call, Exception e) {
                told.add("failure");
            }
        });
        return told.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void anAnswerThatIsNotJsonIsAFailure() throws Exception {
        assertEquals("failure", answer(new MockResponse().setBody("<html>busy</html>")));
    }

    @Test
    public void aRefusedCodeIsAFailure() throws Exception {
        assertEquals("failure", answer(new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}")));
    }
}
