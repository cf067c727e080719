/*
 * Exchanges an OAuth authorization code for an access token at Google's token endpoint,
 * asynchronously on the shared OkHttp client. On success the token goes to AccessTokenStore, and
 * the callback receives it with an absolute expiry time. Setup, network, status and parse failures
 * all reach callback.onFailure. Results arrive on OkHttp's dispatcher thread, but setup failures
 * are reported on the caller's thread.
 */
package com.bravonex.baselib;

import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.http.HttpClient;
import com.bravonex.baselib.util.CrashlyticsUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class GoogleTokenRequester {

  public static void requestToken(String authCode, TokenCallback callback) {
    try {
      // The client id and secret come from string resources. If reading them fails, the outer
      // catch reports the error with a null Call.
      String client_id = TheApplication.getAppContext().getString(R.string.encoded_client_id);
      String client_sec = TheApplication.getAppContext().getString(R.string.encoded_client_sec);
      OkHttpClient client = HttpClient.getInstance().getClient();
      FormBody requestBody = new FormBody.Builder()
          .add("grant_type", "authorization_code")
          .add("client_id", client_id)
          .add("client_secret", client_sec)
          .add("redirect_uri", "")
          .add("code", authCode)
          .build();
      Request request = new Request.Builder()
          .url("https://www.googleapis.com/oauth2/v4/token")
          .post(requestBody)
          .build();
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          if (callback != null) {
            callback.onFailure(call, e);
          }
        }

        @Override
        public void onResponse(Call call, Response response) {
          try {
            // The body is parsed before the status check so that an error response's "error" field
            // can go into the exception message. A non-JSON body throws, and the catch below
            // handles it.
            JSONObject jsonObject = new JSONObject(response.body().string());
            if (!response.isSuccessful()) {
              throw new IOException("Token request failed: " + response.code() + " " + jsonObject.optString("error"));
            }
            long expires = jsonObject.optLong("expires_in");
            // expires_in is in seconds. For example, 3600 becomes now plus 3,600,000 ms. A missing
            // field reads as 0, so expiresAt is simply now.
            long expiresAt = expires * 1000 + System.currentTimeMillis();
            String accessToken = jsonObject.optString("access_token");
            AccessTokenStore.getInstance().setAccessToken(accessToken);
            if (callback != null) {
              callback.onSuccess(accessToken, expiresAt);
            }
          } catch (Exception e) {
            // Parse and status failures are logged before they are reported. Network failures that
            // reach onFailure above are not logged.
            CrashlyticsUtils.logException(e);
            if (callback != null) {
              callback.onFailure(call, e);
            }
          }
        }
      });
    } catch (Exception e) {
      if (callback != null) {
        // No Call exists when building the request fails, so null is passed.
        callback.onFailure(null, e);
      }
    }
  }

  public interface TokenCallback {
    /**
     * expires is an epoch-millisecond instant, not a duration.
     */
    void onSuccess(String token, long expires);
    void onFailure(Call call, Exception e);
  }

}
