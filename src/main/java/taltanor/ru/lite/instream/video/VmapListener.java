/*
 * Receives the result of AdBreakManager.loadVmap; on success, read the schedule through getVmap.
 */
package taltanor.ru.lite.instream.video;

import com.yandex.mobile.ads.video.VmapError;

public interface VmapListener {
    void onVmapLoaded();
    void onVmapFailedToLoad(VmapError error);
}
