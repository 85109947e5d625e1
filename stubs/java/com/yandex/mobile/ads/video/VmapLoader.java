/* Stand-in for the Yandex video ads SDK's VmapLoader; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video;

import android.content.Context;

import com.yandex.mobile.ads.video.models.vmap.AdBreak;
import com.yandex.mobile.ads.video.models.vmap.Vmap;

import java.util.Collections;

import standin.AdServer;

public class VmapLoader {
    private OnVmapLoadedListener listener;

    /**
     * Both Context arguments are ignored: the answer is built locally, unlike the SDK, which
     * requests the VMAP over the network.
     */
    public VmapLoader(Context context) {
    }

    public void setOnVmapLoadedListener(OnVmapLoadedListener listener) {
        this.listener = listener;
    }

    public void loadVmap(Context context, final VmapRequestConfiguration configuration) {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (configuration.pageId == null || configuration.pageId.isEmpty()) {
                    listener.onVmapFailedToLoad(new VmapError("no page id"));
                } else {
                    listener.onVmapLoaded(new Vmap(Collections.singletonList(new AdBreak(configuration.pageId))));
                }
            }
        });
    }

    public abstract static class OnVmapLoadedListener {
        public abstract void onVmapLoaded(Vmap vmap);

        public abstract void onVmapFailedToLoad(VmapError error);
    }
}
