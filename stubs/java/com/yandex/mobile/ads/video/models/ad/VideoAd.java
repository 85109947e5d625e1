/* Stand-in for the Yandex video ads SDK's VideoAd; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video.models.ad;

import java.util.List;

public class VideoAd {
    private final List<Creative> creatives;

    public VideoAd(List<Creative> creatives) {
        this.creatives = creatives;
    }

    public List<Creative> getCreatives() {
        return creatives;
    }
}
