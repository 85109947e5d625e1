/*
 * Loads a VMAP ad schedule from a URL, and then the VAST video ads for chosen breaks in it. The
 * constructor prepares the VMAP request, and loadVmap fetches it and stores the result for
 * getVmap. initVideoAdLoader must run before requestAdBreak, which loads the ads for one AdBreak.
 * Results go to a VmapListener and a VideoAdLoadListener, and each of these is optional.
 */
package taltanor.ru.lite.instream.video;

import android.content.Context;

import com.yandex.mobile.ads.video.VastRequestConfiguration;
import com.yandex.mobile.ads.video.VideoAdError;
import com.yandex.mobile.ads.video.VideoAdLoader;
import com.yandex.mobile.ads.video.VmapError;
import com.yandex.mobile.ads.video.VmapLoader;
import com.yandex.mobile.ads.video.VmapRequestConfiguration;
import com.yandex.mobile.ads.video.models.ad.VideoAd;
import com.yandex.mobile.ads.video.models.vmap.AdBreak;
import com.yandex.mobile.ads.video.models.vmap.Vmap;

import java.util.HashMap;
import java.util.List;

public class AdBreakManager {
    private Context context;
    /**
     * Null until onVmapLoaded stores a result.
     */
    private Vmap vmap;

    private VmapLoader vmapLoader;
    /**
     * Created only by initVideoAdLoader and dereferenced by requestAdBreak through startVastLoad.
     */
    private VideoAdLoader videoAdLoader;

    private VmapRequestConfiguration vmapRequestConfiguration;

    private VmapListener vmapListener;
    private VideoAdLoadListener videoAdListener;

    private void startVastLoad(VastRequestConfiguration vastRequestConfiguration) {
        videoAdLoader.loadAd(context, vastRequestConfiguration);
    }

    public AdBreakManager(Context context, String vmapUrl){
        this.context = context;
        vmapLoader = new VmapLoader(context);

        // Only the URL is captured here; nothing is fetched until loadVmap runs.
        vmapRequestConfiguration = new VmapRequestConfiguration.Builder(vmapUrl).build();

    }

    public Vmap getVmap(){
        return vmap;
    }

    public void initVideoAdLoader(){
        videoAdLoader = new VideoAdLoader(context);
        videoAdLoader.setOnVideoAdLoadedListener(new VideoAdLoader.OnVideoAdLoadedListener() {
            @Override
            public void onVideoAdFailedToLoad(VideoAdError videoAdError) {
                // Errors and results are dropped when no listener is set.
                if(videoAdListener!=null){
                    videoAdListener.onAdFailedToLoad(videoAdError);
                }
            }

            @Override
            public void onVideoAdLoaded(List<VideoAd> list) {
                if(videoAdListener!=null){
                    videoAdListener.onAdLoaded(list);
                }
            }
        });
    }

    /**
     * A null parameters map leaves the request without extra parameters.
     */
    public void requestAdBreak(AdBreak adBreak, HashMap<String, String> parameters){
        VastRequestConfiguration.Builder builder = new VastRequestConfiguration.Builder(adBreak);
        if(parameters!=null){builder.setParameters(parameters);}
        startVastLoad(builder.build());
    }

    public void loadVmap(){
        vmapLoader.loadVmap(context, vmapRequestConfiguration);
        vmapLoader.setOnVmapLoadedListener(new VmapLoader.OnVmapLoadedListener() {
            @Override
            public void onVmapFailedToLoad(VmapError vmapError) {
                if(vmapListener!=null){vmapListener.onVmapFailedToLoad(vmapError);}
            }

            @Override
            public void onVmapLoaded(Vmap vmap) {
                // The schedule is stored before the listener is notified, so onVmapLoaded can read
                // it through getVmap.
                AdBreakManager.this.vmap = vmap;
                if(vmapListener!=null){vmapListener.onVmapLoaded();}
            }
        });
    }

    public void setVideoAdListener(VideoAdLoadListener listener){
        this.videoAdListener = listener;
    }

    public void setVmapListener(VmapListener listener){
        this.vmapListener = listener;
    }
}
