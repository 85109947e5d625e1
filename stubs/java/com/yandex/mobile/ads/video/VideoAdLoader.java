/* Stand-in for the Yandex video ads SDK's VideoAdLoader; see VmapRequestConfiguration. */
package com.yandex.mobile.ads.video;

import android.content.Context;

import com.yandex.mobile.ads.video.models.ad.Creative;
import com.yandex.mobile.ads.video.models.ad.MediaFile;
import com.yandex.mobile.ads.video.models.ad.VideoAd;

import java.util.Collections;
import java.util.List;

import standin.AdServer;

public class VideoAdLoader {
    private OnVideoAdLoadedListener listener;

    public VideoAdLoader(Context context) {
    }

    public void setOnVideoAdLoadedListener(OnVideoAdLoadedListener listener) {
        this.listener = listener;
    }

    public void loadAd(Context context, final VastRequestConfiguration configuration) {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (configuration.adBreak == null) {
                    listener.onVideoAdFailedToLoad(new VideoAdError("no ad break"));
                    return;
                }
                MediaFile file = new MediaFile(AdServer.mediaUrl(), 640, 360, "video/mp4");
                // The duration, 5000 ms, and the landing address are fixed here, where the SDK
                // reads both from the loaded VAST creative.
                Creative creative = new Creative(5000, "http://ads.example/landing", Collections.singletonList(file));
                listener.onVideoAdLoaded(Collections.singletonList(new VideoAd(Collections.singletonList(creative))));
            }
        });
    }

    public abstract static class OnVideoAdLoadedListener {
        public abstract void onVideoAdLoaded(List<VideoAd> videoAds);

        public abstract void onVideoAdFailedToLoad(VideoAdError error);
    }
}
