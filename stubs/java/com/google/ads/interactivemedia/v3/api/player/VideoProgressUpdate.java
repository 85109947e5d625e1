/* Stand-in for the IMA SDK's progress update; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    private final long currentTimeMs;
    private final long durationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
        this.durationMs = durationMs;
    }
}
