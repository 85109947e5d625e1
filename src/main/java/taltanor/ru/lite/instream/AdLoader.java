package taltanor.ru.lite.instream;

import android.content.Context;
import android.view.ViewGroup;

import h.c.a.d.a.a.h_2;
import h.c.a.d.a.a.i_2;
import h.c.a.d.a.a.j_2;
import h.c.a.d.a.a.l_2;
import h.c.a.d.a.a.p;
import h.c.a.d.a.a.q;

import java.util.ArrayList;

import taltanor.ru.lite.stats.TrafficReporter;

/**
 * Loads one ad for adUnitId into container and reports request and answer stats tagged "ima".
 */
public class AdLoader implements h_2.a,
        h.c.a.d.a.a.d.a {

    private Context context;

    private String adUnitId;
    private ViewGroup container;

    private p sdk;
    private q adRequest;
    private h_2 loader;
    private ArrayList<String[]> trackingParams;
    private i_2 ad;

    private TrafficReporter statsSender;
    private AdLoadListener listener;

    public AdLoader(Context context, String adUnitId, ViewGroup container) {
        this.adUnitId = adUnitId;
        this.container = container;
        this.context = context;
        statsSender = new TrafficReporter(context);
    }

    private void requestAd() {
        h.c.a.d.a.a.b adContainer = sdk.a();
        // The container is given to the SDK before the request is built, so the ad is shown inside
        // it.
        adContainer.b(container);
        l_2 request = sdk.c();
        request.c(adUnitId);
        request.i(adContainer);

        request.b(new h.c.a.d.a.a.v.b() {
            @Override
            public h.c.a.d.a.a.v.d e() {
                return new h.c.a.d.a.a.v.d(0, 120);
            }
        });

        loader.c(request);

        // A new list is built for each report, so a list already passed to statsSender is never
        // changed afterwards.
        trackingParams = new ArrayList<>();
        trackingParams.add(new String[]{"adsst", "request"});
        trackingParams.add(new String[]{"adstp", "ima"});
        trackingParams.add(new String[]{"adstm", Long.toString(System.currentTimeMillis())});
        statsSender.reportWithServerName(0, 0, trackingParams, "0", null);
    }

    @Override
    public void a(j_2 adsManagerLoadedEvent) {
        // The answer stat is sent before the listener receives the ad.
        trackingParams = new ArrayList<>();
        trackingParams.add(new String[]{"adsst", "answer"});
        trackingParams.add(new String[]{"adstp", "ima"});
        trackingParams.add(new String[]{"adstm", Long.toString(System.currentTimeMillis())});
        statsSender.reportWithServerName(0, 0, trackingParams, "0", null);

        ad = adsManagerLoadedEvent.a();
        if (listener != null) {
            listener.onAdReady(ad);
        }
    }

    @Override
    public void b(h.c.a.d.a.a.d adErrorEvent) {
        // On error the stored ad is dropped. No stat is sent for a failed load.
        ad = null;
        if (listener != null) {
            listener.onAdFailed();
        }
    }

    public void loadAd() {
        // loadAd must run before requestAd, which uses sdk and loader. Each call builds a new
        // request and loader and hands this object to the loader before the request is sent.
        sdk = p.e();

        adRequest = sdk.d();
        adRequest.c("ru");
        loader = sdk.b(context, adRequest);

        loader.b(this);
        loader.a(this);

        requestAd();
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public interface AdLoadListener {
        void onAdReady(i_2 ad);

        void onAdFailed();
    }
}
