/* Stand-in for the Yandex video ads SDK's Creative; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video.models.ad;

import java.util.List;

public class Creative {
    private final int durationMillis;
    private final String clickThroughUrl;
    private final List<MediaFile> mediaFiles;

    public Creative(int durationMillis, String clickThroughUrl, List<MediaFile> mediaFiles) {
        this.durationMillis = durationMillis;
        this.clickThroughUrl = clickThroughUrl;
        this.mediaFiles = mediaFiles;
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }
}
