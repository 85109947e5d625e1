/* Stand-in for ExoPlayer's cast extension (not served here); see CastPlayer. */
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
