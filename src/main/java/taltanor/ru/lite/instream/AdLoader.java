/*
 * Runs one IMA ad load. loadAd builds the SDK factory, Russian-language settings and an AdsLoader
 * that reports back to this object, then calls requestAd. requestAd sends a single request for
 * adTagUrl into a display container wrapping container, and right after that sends a "request"
 * stats row. When the AdsManager arrives, an "answer" row is sent, the manager is stored and
 * handed to AdLoadListener.onAdReady. On an error the stored manager is cleared and onAdFailed is
 * called. setListener has to come before the callbacks fire, or they reach no listener.
 */
package taltanor.ru.lite.instream;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;

import taltanor.ru.lite.stats.TrafficReporter;

/**
 * Loads one ad for adTagUrl into container and reports request and answer stats tagged "ima".
 */
public class AdLoader implements AdsLoader.AdsLoadedListener,
        AdErrorEvent.AdErrorListener {

    private Context context;

    private String adTagUrl;
    private ViewGroup container;

    private ImaSdkFactory sdk;
    private ImaSdkSettings sdkSettings;
    private AdsLoader loader;
    /**
     * A fresh list is built for each report, holding three key/value pairs: the stage, the "ima"
     * tag and the current time in milliseconds.
     */
    private ArrayList<String[]> trackingParams;
    private AdsManager ad;

    private TrafficReporter statsSender;
    private AdLoadListener listener;

    public AdLoader(Context context, String adTagUrl, ViewGroup container) {
        this.adTagUrl = adTagUrl;
        this.container = container;
        this.context = context;
        statsSender = new TrafficReporter(context);
    }

    /**
     * Relies on loadAd having already set sdk and loader.
     */
    private void requestAd() {
        AdDisplayContainer adContainer = sdk.createAdDisplayContainer();
        adContainer.setAdContainer(container);
        AdsRequest request = sdk.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adContainer);

        // Progress is fixed at 0 out of 120, so the content never appears to advance.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                return new VideoProgressUpdate(0, 120);
            }
        });

        loader.requestAds(request);

        trackingParams = new ArrayList<>();
        trackingParams.add(new String[]{"adsst", "request"});
        trackingParams.add(new String[]{"adstp", "ima"});
        trackingParams.add(new String[]{"adstm", Long.toString(System.currentTimeMillis())});
        // Every report in this class passes the same zeros, "0" and null and varies only the pair
        // list.
        statsSender.reportWithServerName(0, 0, trackingParams, "0", null);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        trackingParams = new ArrayList<>();
        trackingParams.add(new String[]{"adsst", "answer"});
        trackingParams.add(new String[]{"adstp", "ima"});
        trackingParams.add(new String[]{"adstm", Long.toString(System.currentTimeMillis())});
        statsSender.reportWithServerName(0, 0, trackingParams, "0", null);

        // The manager stays in ad until onAdError clears it or a later load replaces it.
        ad = adsManagerLoadedEvent.getAdsManager();
        if (listener != null) {
            listener.onAdReady(ad);
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        ad = null;
        if (listener != null) {
            listener.onAdFailed();
        }
    }

    /**
     * Each call creates a new loader with this object as listener and sends a new request. Loaders
     * from earlier calls keep this object registered.
     */
    public void loadAd() {
        sdk = ImaSdkFactory.getInstance();

        sdkSettings = sdk.createImaSdkSettings();
        sdkSettings.setLanguage("ru");
        loader = sdk.createAdsLoader(context, sdkSettings);

        loader.addAdsLoadedListener(this);
        loader.addAdErrorListener(this);

        requestAd();
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public interface AdLoadListener {
        void onAdReady(AdsManager ad);

        void onAdFailed();
    }
}
