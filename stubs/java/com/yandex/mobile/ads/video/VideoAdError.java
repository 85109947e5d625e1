/* Stand-in for the Yandex video ads SDK's VideoAdError; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video;

public class VideoAdError {
    private final String description;

    public VideoAdError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
