/*
 * Receives the outcome of AdBreakManager.requestAdBreak: either an error or the list of loaded
 * video ads.
 */
package taltanor.ru.lite.instream.video;

import com.yandex.mobile.ads.video.VideoAdError;
import com.yandex.mobile.ads.video.models.ad.VideoAd;

import java.util.List;

public interface VideoAdLoadListener {
    void onAdFailedToLoad(VideoAdError error);
    void onAdLoaded(List<VideoAd> videoAds);
}
