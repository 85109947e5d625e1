/*
 * Builds the playlist address from a base plus the tz and moscow query parameters and sends it
 * through TextLoader with the device JSON as User-Agent. The answer is relayed to the Callback
 * given to setCallback. A failed or empty answer from MAIN_URL starts one more request to
 * SECOND_URL with the same arguments, so the caller hears only the second address's failure or
 * emptiness. setCallback must come before load, since every outcome calls the stored callback
 * directly.
 */
package taltanor.ru.lite.network;

import android.net.Uri;

import taltanor.ru.lite.analytics.EventReporter;

/**
 * Fetches the playlist from the main address and, when that request gets no usable answer, from
 * the second one. Each request is reported with EventReporter.reportStreamRequest.
 */
public class PlaylistLoader {
    static final String MAIN_URL = "http://lite.example/api/v4/playlist";
    static final String SECOND_URL = "http://pl.example/api/pl/playlist";

    public interface Callback extends TextLoader.Callback {
    }

    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Every load starts at the main address, and main=true is what allows the single fallback.
     */
    public void load(final String deviceJson, final String timeZoneHour, final boolean moscow) {
        request(MAIN_URL, deviceJson, timeZoneHour, moscow, true);
    }

    private void request(String base, final String deviceJson, final String timeZoneHour, final boolean moscow, final boolean main) {
        // The query is added before TextLoader applies Server.url, which keeps path and query.
        // With tz "3" and moscow true, MAIN_URL becomes .../api/v4/playlist?tz=3&moscow=true.
        String address = Uri.parse(base).buildUpon()
                .appendQueryParameter("tz", timeZoneHour)
                .appendQueryParameter("moscow", String.valueOf(moscow))
                .build().toString();
        TextLoader.get(address, deviceJson, new TextLoader.Callback() {
            @Override
            public void onLoaded(String response) {
                EventReporter.reportStreamRequest(true, main, null);
                callback.onLoaded(response);
            }

            @Override
            public void onError(Exception e) {
                // String.valueOf turns a null message into the text "null" instead of passing null
                // to the report.
                EventReporter.reportStreamRequest(false, main, String.valueOf(e.getMessage()));
                // The fallback request passes main=false, so its own failure ends the chain
                // instead of retrying again.
                if (main) {
                    request(SECOND_URL, deviceJson, timeZoneHour, moscow, false);
                } else {
                    callback.onError(e);
                }
            }

            @Override
            public void onEmpty() {
                EventReporter.reportStreamRequest(false, main, "Пустой ответ");
                if (main) {
                    request(SECOND_URL, deviceJson, timeZoneHour, moscow, false);
                } else {
                    callback.onEmpty();
                }
            }
        });
    }
}
