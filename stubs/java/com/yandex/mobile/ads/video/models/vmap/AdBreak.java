/* Stand-in for the Yandex video ads SDK's AdBreak; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video.models.vmap;

public class AdBreak {
    private final String pageId;

    public AdBreak(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
