/* Stand-in for the Yandex video ads SDK's MediaFile; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video.models.ad;

public class MediaFile {
    private final String uri;
    private final int width;
    private final int height;
    private final String mimeType;

    public MediaFile(String uri, int width, int height, String mimeType) {
        this.uri = uri;
        this.width = width;
        this.height = height;
        this.mimeType = mimeType;
    }

    public String getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getId() {
        return uri;
    }

    /**
     * Always 0 here; the SDK gives the bitrate the VAST states.
     */
    public int getBitrate() {
        return 0;
    }
}
