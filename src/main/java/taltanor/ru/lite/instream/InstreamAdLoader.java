/*
 * Wraps the loading of one instream ad. load builds a new ad for the fixed slot, registers this
 * loader as its listener and starts the request, and the result comes back through LoaderListener.
 * A loaded ad is handed over as the type InstreamAdFragment.attachAd accepts, and attachAd then
 * registers the fragment's own listener on that same ad.
 */
package taltanor.ru.lite.instream;

import android.content.Context;

/**
 * Loads an ad for a fixed slot. Only the onLoad, onNoAd and onError callbacks are passed to LoaderListener. The
 * rest are ignored.
 */
public class InstreamAdLoader implements com.my.target.instreamads.InstreamAd.InstreamAdListener {
    /**
     * Set once by the constructor and never changed afterwards.
     */
    private int slotId;
    private Context context;
    private LoaderListener listener;

    public InstreamAdLoader(Context context){
        this.slotId = 791400;
        this.context = context;
    }

    /**
     * Each call creates a separate ad object, so calling load twice can deliver two onAdLoaded
     * callbacks.
     */
    public void load(){
        com.my.target.instreamads.InstreamAd ad = new com.my.target.instreamads.InstreamAd(slotId, context);
        ad.setListener(this);
        ad.load();
    }

    /**
     * Set this before load, because callbacks that arrive while it is null are dropped.
     */
    public void setListener(LoaderListener listener){
        this.listener = listener;
    }

    @Override
    public void onLoad(com.my.target.instreamads.InstreamAd ad) {
        if(listener!=null){listener.onAdLoaded(ad);}
    }

    @Override
    public void onBannerStart(com.my.target.instreamads.InstreamAd ad, com.my.target.instreamads.InstreamAd.InstreamAdBanner section) {

    }

    @Override
    public void onBannerComplete(com.my.target.instreamads.InstreamAd ad, com.my.target.instreamads.InstreamAd.InstreamAdBanner section) {

    }

    @Override
    public void onBannerResume(com.my.target.instreamads.InstreamAd ad, com.my.target.instreamads.InstreamAd.InstreamAdBanner section) {

    }

    @Override
    public void onBannerPause(com.my.target.instreamads.InstreamAd ad, com.my.target.instreamads.InstreamAd.InstreamAdBanner section) {

    }

    @Override
    public void onNoAd(String name, com.my.target.instreamads.InstreamAd ad) {
        if(listener!=null){listener.onNoAd();}
    }

    @Override
    public void onBannerTimeLeftChange(float totalDuration, float timeLeft, com.my.target.instreamads.InstreamAd ad) {

    }

    @Override
    public void onComplete(String name, com.my.target.instreamads.InstreamAd ad) {
    }

    /**
     * Reported here as onAdError, as InstreamAdFragment reports the same callback.
     */
    @Override
    public void onError(String name, com.my.target.instreamads.InstreamAd ad) {
        if(listener!=null){listener.onAdError();}
    }

    public interface LoaderListener{
        void onAdLoaded(com.my.target.instreamads.InstreamAd ad);
        void onNoAd();
        void onAdError();
    }
}
