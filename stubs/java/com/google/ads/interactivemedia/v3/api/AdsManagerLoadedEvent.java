/* Stand-in for the IMA SDK's loaded event; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager manager;

    AdsManagerLoadedEvent(AdsManager manager) {
        this.manager = manager;
    }

    public AdsManager getAdsManager() {
        return manager;
    }
}
