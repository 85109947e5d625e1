/* Stand-in for the IMA SDK's ad event; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    public enum AdEventType { LOADED, STARTED, COMPLETED, ALL_ADS_COMPLETED }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
