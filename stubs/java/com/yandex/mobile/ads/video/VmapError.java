/* Stand-in for the Yandex video ads SDK's VmapError; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video;

public class VmapError {
    private final String description;

    public VmapError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
