/*
 * Builds and holds one Retrofit client for the promotion endpoint and turns its reply into an
 * org.json JSONObject. The singleton is created on first getInstance call, which builds the
 * service with a timed OkHttp client against a base URL fixed at class load. fetchPromotion adds
 * fixed query options and per-request device and locale headers, then checks the HTTP status and
 * the body's code field; each failure is raised as an ApiException through Exceptions.propagate,
 * so it reaches the subscriber's error callback instead of a value.
 */
package com.bravonex.app.material.promotion.apiservice;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.bravonex.app.material.promotion.ApiException;
import com.bravonex.app.points.PointsUtils;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.AppVersion;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.http.HttpClientBase;
import com.bravonex.baselib.release.GdprCheckUtils;

import io.reactivex.Observable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class PromotionApiClient extends HttpClientBase {

    /**
     * Evaluated once when the class loads, so the debug flag must be settled before the first use
     * of this client.
     */
    private static final String baseUrl = AppVersion.isDebug() ? AppConfig.INSTANCE.getStageApiUrl() : AppConfig.INSTANCE.getCdnApiUrl();

    private IMaterialPromotionAPIService service;

    /**
     * The holder class is initialized only on the first call, and class initialization makes that
     * one-time creation thread-safe.
     */
    public static PromotionApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final PromotionApiClient INSTANCE = new PromotionApiClient();
    }

    private PromotionApiClient() {
        service = createService();
    }

    /**
     * The RxJava2 adapter lets the interface return Observable, and the Gson converter parses the
     * body into the JsonObject it declares.
     */
    private IMaterialPromotionAPIService createService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(IMaterialPromotionAPIService.class);
    }

    private OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = createClientBuilder("material");

        // The same timeout in seconds is applied to each of the client's timeouts
        builder.connectTimeout(PointsUtils.getMaxCount(), TimeUnit.SECONDS);
        builder.readTimeout(PointsUtils.getMaxCount(), TimeUnit.SECONDS);
        builder.writeTimeout(PointsUtils.getMaxCount(), TimeUnit.SECONDS);

        return builder.build();
    }

    /**
     * Built again for every request, so a changed locale or device key shows up on the next fetch.
     */
    protected Map<String, String> buildHeaders() {
        Map<String,String> headermap=new HashMap<>();

        String deviceKey = GdprCheckUtils.getDeviceKey();

        headermap.put("X-DeviceID", deviceKey);
        // Sends only the last character of the device key, for example "7" for a key ending in 7,
        // and an empty string when the key is null or empty.
        headermap.put("X-DeviceTailID", TextUtils.isEmpty(deviceKey)?"":deviceKey.substring(deviceKey.length()-1));
        String country = DialogUtils.getCountryCode(Locale.getDefault().getCountry());
        headermap.put("X-Country", country);
        String localeTag = DialogUtils.getLocaleString();
        headermap.put("X-Locale", localeTag);

        headermap.put("X-Version", DialogUtils.getVersionName(TheApplication.getApplication().getApplicationContext()));
        headermap.put("X-Platform", "android");
        headermap.put("X-PlatformVersion", Build.VERSION.RELEASE);
        headermap.put("X-AppID", String.valueOf(808645));
        return headermap;
    }

    public Observable<JSONObject> fetchPromotion(int id) {
        Map<String, String> options = new HashMap<>();
        // Fixed per-type values sent with every request regardless of the id.
        options.put("background_ml", "2");
        options.put("sticker_ml", "1");
        options.put("filter_ml", "12");
        options.put("poster_ml", "1");
        return service.getPromotedMaterial(String.valueOf(id), options, buildHeaders()).subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<Response<JsonObject>>() {
                    @Override
                    public void accept(Response<JsonObject> response) throws Exception {
                        // A non-200 status throws here, so the map step below only sees successful
                        // HTTP responses.
                        checkResponse(response, "getPromotedMaterial");
                    }
                }).map(new Function<Response<JsonObject>, JSONObject>() {
                    @Override
                    public JSONObject apply(Response<JsonObject> response) throws Exception {
                        JsonObject resObject = response.body();
                        JSONObject data = null;
                        // An empty body is reported as ApiException code 100.
                        if (resObject == null || TextUtils.isEmpty(resObject.toString())) {
                            Exceptions.propagate(new ApiException(100, "response body is null"));
                            // Never reached, because propagate always throws.
                            return null;
                        }
                        // A non-zero code in the body becomes an ApiException carrying that same
                        // code.
                        int code = resObject.get("code").getAsInt();
                        if (code != 0) {
                            Exceptions.propagate(new ApiException(code));
                            return null;
                        }
                        try {
                            // Re-parses the Gson tree from its string form, since callers work
                            // with org.json objects.
                            data = new JSONObject(resObject.toString());
                        } catch (JSONException e) {
                            // A failed conversion is reported with code 100, the same code as an
                            // empty body.
                            Exceptions.propagate(new ApiException(100, "JsonObject to JSONObject error."));
                        }
                        return data;
                    }
                });
    }

    /**
     * Returns true only for HTTP 200; a null response raises code 120 and any other status raises
     * code 110 with the HTTP status attached, so the false returns are never reached.
     */
    protected boolean checkResponse(Response<JsonObject> response, String methodName) {
        boolean success = false;
        if (response == null) {
            Exceptions.propagate(new ApiException(120, "no response"));
            return false;
        }
        if (response.code() == HttpURLConnection.HTTP_OK) {
            success = true;
        } else {
            ApiException exception = new ApiException(110, "http error");
            exception.setHttpErrorCode(response.code());
            Exceptions.propagate(exception);
        }
        return success;
    }
}
