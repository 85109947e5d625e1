/*
 * Sends the five values as a form-encoded POST to the rating address after Server.url rewrites it,
 * with the device JSON also as User-Agent. The call runs asynchronously on a new OkHttpClient.
 */
package taltanor.ru.lite.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a rating, or a rating with feedback, to the server. Nothing comes back to the caller.
 */
public class RatingSender {
    private static final String RATING_URL = "http://lite.example/api/rating";

    public static void sendRating(String rating, String androidId, String email, String text, String deviceJson) {
        FormBody body = new FormBody.Builder()
                .add("rating", rating)
                .add("device_id", androidId)
                .add("email", email)
                .add("text", text)
                .add("device", deviceJson)
                .build();
        Request request = new Request.Builder()
                .header("User-Agent", deviceJson)
                .url(Server.url(RATING_URL))
                .post(body)
                .build();
        // A failed request is ignored, so a lost rating is neither retried nor reported anywhere.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection; the body is never read.
                response.close();
            }
        });
    }
}
