/*
 * Builds the request address by adding the id, tz and moscow query parameters to the base url,
 * then fetches it through TextLoader with the device JSON. Each of TextLoader's three outcomes
 * goes on to Callback, and a loaded answer carries this loader's channel id so that answers can be
 * matched to channels. The callback is used without a null check, so it has to be set before an
 * answer arrives.
 */
package taltanor.ru.lite.network;

import android.net.Uri;

/**
 * Fetches one channel's programme guide from the given address, for the time-zone hour asked or
 * Moscow time. The answer is {"data":[{"begin","end","title","desc"},...]}; a channel without a
 * guide answers empty.
 */
public class EpgLoader {

    public interface Callback {
        /**
         * The id is the one this loader was made with, not one read from the answer.
         */
        void onLoaded(String response, String id);
        void onEmpty();
        void onError(Exception ex);
    }

    private String url;
    private String channelId;
    private int timeZoneHour;
    private boolean moscow;
    private Callback callback;

    public EpgLoader(String url, String channelId, int timeZoneHour, boolean moscow) {
        this.url = url;
        this.channelId = channelId;
        this.timeZoneHour = timeZoneHour;
        this.moscow = moscow;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void load(String deviceJson) {
        // E.g. id "5", tz 3 and moscow false append id=5&tz=3&moscow=false, each value URL-encoded
        // by the builder.
        String address = Uri.parse(url).buildUpon()
                .appendQueryParameter("id", channelId)
                .appendQueryParameter("tz", String.valueOf(timeZoneHour))
                .appendQueryParameter("moscow", String.valueOf(moscow))
                .build().toString();
        TextLoader.get(address, deviceJson, new TextLoader.Callback() {
            @Override
            public void onLoaded(String response) {
                callback.onLoaded(response, channelId);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }

            @Override
            public void onEmpty() {
                callback.onEmpty();
            }
        });
    }
}
