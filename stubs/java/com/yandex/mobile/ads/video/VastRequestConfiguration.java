/* Stand-in for the Yandex video ads SDK's VastRequestConfiguration; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video;

import com.yandex.mobile.ads.video.models.vmap.AdBreak;

import java.util.Map;

public class VastRequestConfiguration {
    final AdBreak adBreak;

    VastRequestConfiguration(AdBreak adBreak) {
        this.adBreak = adBreak;
    }

    public static class Builder {
        private final AdBreak adBreak;

        public Builder(AdBreak adBreak) {
            this.adBreak = adBreak;
        }

        /**
         * Parameters are dropped here; the SDK sends them with the request.
         */
        public Builder setParameters(Map<String, String> parameters) {
            return this;
        }

        public VastRequestConfiguration build() {
            return new VastRequestConfiguration(adBreak);
        }
    }
}
