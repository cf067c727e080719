package com.bravonex.app.sns;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bravonex.baselib.support.ServerUrls;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Asks the account server to send the activation mail of an email account again. */
public class PasswordResetRequest {
    static OkHttpClient client = new OkHttpClient();
    private final String email;
    private final String password;
    private final SimpleSnsCallback<JSONObject> callback;

    private PasswordResetRequest(String email, String password, SimpleSnsCallback<JSONObject> callback) {
        this.email = email;
        this.password = password;
        this.callback = callback;
    }

    public static PasswordResetRequest create(String email, String password, SimpleSnsCallback<JSONObject> callback) {
        return new PasswordResetRequest(email, password, callback);
    }

    /** Sends the request; the answer reaches the callback on the main thread while the fragment is added. */
    public void execute(final Fragment fragment) {
        final Handler main = new Handler(Looper.getMainLooper());
        String body;
        try {
            body = new JSONObject().put("email", email).put("password", password).toString();
        } catch (Exception e) {
            callback.onFailure(1, e);
            return;
        }
        Request request = new Request.Builder()
                .url(ServerUrls.getSocialBaseUrl() + "/v1/user/email/resend")
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, fragment, null, 1, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    int code = json.optInt("code", 1);
                    deliver(main, fragment, code == 0 ? json : null, code, code == 0 ? null : new SnsServerException(code));
                } catch (Exception e) {
                    deliver(main, fragment, null, 1, e);
                }
            }
        });
    }

    private void deliver(Handler main, final Fragment fragment, final JSONObject result, final int code, final Exception e) {
        main.post(() -> {
            if (fragment != null && !fragment.isAdded()) return;
            if (result != null) callback.onResult(result);
            else callback.onFailure(code, e);
        });
    }
}
