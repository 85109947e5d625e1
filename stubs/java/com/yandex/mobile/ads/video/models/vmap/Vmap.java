/* Stand-in for the Yandex video ads SDK's Vmap; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video.models.vmap;

import java.util.List;

public class Vmap {
    private final List<AdBreak> adBreaks;

    public Vmap(List<AdBreak> adBreaks) {
        this.adBreaks = adBreaks;
    }

    public List<AdBreak> getAdBreaks() {
        return adBreaks;
    }
}
