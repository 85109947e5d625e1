/* Stand-in for the IMA SDK's ad request; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    String adTagUrl;
    AdDisplayContainer container;

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        this.container = container;
    }

    /**
     * The provider is ignored here, whereas IMA polls it for ad timing.
     */
    public void setContentProgressProvider(ContentProgressProvider provider) {
    }
}
