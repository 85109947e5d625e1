package taltanor.ru.lite.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One GET request for a text answer, sent with the device JSON as its User-Agent the way
 * TrafficReporter sends its requests. The answer reaches the Callback on the main thread: the body
 * when the server answers 2xx with a body, onEmpty for any other answer, onError when no answer
 * came.
 */
public abstract class TextLoader {

    public interface Callback {
        void onLoaded(String response);
        void onError(Exception e);
        void onEmpty();
    }

    private static final OkHttpClient client = new OkHttpClient();

    static void get(String url, String deviceJson, final Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        if (deviceJson != null) {
            requestBuilder.header("User-Agent", deviceJson);
        }
        requestBuilder.url(Server.url(url));
        client.newCall(requestBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Server.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body() != null ? response.body().string() : "";
                final boolean empty = !response.isSuccessful() || body.isEmpty();
                response.close();
                Server.post(new Runnable() {
                    @Override
                    public void run() {
                        if (empty) {
                            callback.onEmpty();
                        } else {
                            callback.onLoaded(body);
                        }
                    }
                });
            }
        });
    }
}
