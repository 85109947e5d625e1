/* Stand-in for the IMA SDK's progress provider; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
