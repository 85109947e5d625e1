package taltanor.ru.lite.instream;

import android.content.Context;

/**
 * Loads an ad for a fixed slot. Only the a, c and f callbacks are passed to LoaderListener. The
 * rest are ignored.
 */
public class InstreamAdLoader implements com.my.target.p6.a.c {
    private int slotId;
    private Context context;
    private LoaderListener listener;

    public InstreamAdLoader(Context context){
        this.slotId = 791400;
        this.context = context;
    }

    public void load(){
        // Each load() builds a new ad. This class keeps no reference to it.
        com.my.target.p6.a ad = new com.my.target.p6.a(slotId, context);
        ad.n(this);
        ad.k();
    }

    public void setListener(LoaderListener listener){
        this.listener = listener;
    }

    @Override
    public void a(com.my.target.p6.a ad) {
        if(listener!=null){listener.onAdLoaded(ad);}
    }

    @Override
    public void i(com.my.target.p6.a ad, com.my.target.p6.a.b section) {

    }

    @Override
    public void b(com.my.target.p6.a ad, com.my.target.p6.a.b section) {

    }

    @Override
    public void g(com.my.target.p6.a ad, com.my.target.p6.a.b section) {

    }

    @Override
    public void d(com.my.target.p6.a ad, com.my.target.p6.a.b section) {

    }

    @Override
    public void c(String name, com.my.target.p6.a ad) {
        if(listener!=null){listener.onAdStarted();}
    }

    @Override
    public void e(float totalDuration, float timeLeft, com.my.target.p6.a ad) {

    }

    @Override
    public void h(String name, com.my.target.p6.a ad) {
    }

    /**
     * Reported here as onAdFinished, while InstreamAdFragment reports the same callback as
     * onAdError.
     */
    @Override
    public void f(String name, com.my.target.p6.a ad) {
        if(listener!=null){listener.onAdFinished();}
    }

    /**
     * Events that arrive while no listener is set are dropped.
     */
    public interface LoaderListener{
        void onAdLoaded(com.my.target.p6.a ad);
        void onAdStarted();
        void onAdFinished();
    }
}
