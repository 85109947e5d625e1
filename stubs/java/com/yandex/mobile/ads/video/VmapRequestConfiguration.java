/*
 * Stand-in for the Yandex video ads SDK (not served here). The ad stand-ins answer every request
 * for a page id with one ad break of one ad, whose creative is standin.AdServer's short video,
 * and a request for no page id with its failure callback.
 */
package com.yandex.mobile.ads.video;

public class VmapRequestConfiguration {
    final String pageId;

    VmapRequestConfiguration(String pageId) {
        this.pageId = pageId;
    }

    public static class Builder {
        private final String pageId;

        public Builder(String pageId) {
            this.pageId = pageId;
        }

        public VmapRequestConfiguration build() {
            return new VmapRequestConfiguration(pageId);
        }
    }
}
