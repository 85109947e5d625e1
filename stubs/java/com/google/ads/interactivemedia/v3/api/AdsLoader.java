/* Stand-in for the IMA SDK's loader; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

/**
 * Answers each request later through AdServer.post and never fetches the ad tag, unlike the IMA
 * SDK: a missing tag or container gives an error, anything else gives a manager.
 */
public class AdsLoader {
    private final Context context;
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();

    AdsLoader(Context context) {
        this.context = context;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                if (request.adTagUrl == null || request.adTagUrl.isEmpty() || request.container == null) {
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(new AdErrorEvent("no ad tag"));
                    }
                    return;
                }
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(context, request.container.container));
                for (AdsLoadedListener listener : loadedListeners) {
                    listener.onAdsManagerLoaded(event);
                }
            }
        });
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
