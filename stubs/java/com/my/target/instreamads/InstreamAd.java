/*
 * Stand-in for the myTarget instream SDK (not served here). A load for a slot answers with one
 * preroll banner of standin.AdServer's short video (5 s, closable after 2 s); a load for slot 0
 * or less answers onNoAd. The banner ends after its duration, or at once when skipped.
 */
package com.my.target.instreamads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import standin.AdServer;

public class InstreamAd {
    private final int slotId;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InstreamAdBanner banner = new InstreamAdBanner(5f, true, 2f);
    private InstreamAdListener listener;
    private InstreamAdPlayer player;
    private boolean playing;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            complete();
        }
    };

    public InstreamAd(int slotId, Context context) {
        this.slotId = slotId;
        this.context = context;
    }

    public void setListener(InstreamAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdServer.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (slotId <= 0) {
                    listener.onNoAd("no slot", InstreamAd.this);
                } else {
                    listener.onLoad(InstreamAd.this);
                }
            }
        });
    }

    public void useDefaultPlayer() {
        if (player == null) {
            player = new DefaultPlayer(context);
        }
    }

    public InstreamAdPlayer getPlayer() {
        return player;
    }

    public void startPreroll() {
        playing = true;
        ((DefaultPlayer) player).play();
        listener.onBannerStart(this, banner);
        // Only the end is scheduled, so onBannerTimeLeftChange never fires here, though the SDK
        // reports the time left while a banner plays.
        handler.postDelayed(finish, (long) (banner.duration * 1000));
    }

    public void pause() {
        if (playing) {
            handler.removeCallbacks(finish);
            listener.onBannerPause(this, banner);
        }
    }

    public void resume() {
        if (playing) {
            listener.onBannerResume(this, banner);
            // The end is set a full duration, 5 s, after each resume rather than after the time
            // left, whereas the SDK's banner runs only its remaining time.
            handler.postDelayed(finish, (long) (banner.duration * 1000));
        }
    }

    public void skipBanner() {
        complete();
    }

    /**
     * Empty here, unlike the SDK, which acts on a click on the playing banner.
     */
    public void handleClick() {
    }

    private void complete() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(finish);
        listener.onBannerComplete(this, banner);
        listener.onComplete("preroll", this);
    }

    public static class InstreamAdBanner {
        public final float duration;
        public final boolean allowClose;
        public final float allowCloseDelay;

        InstreamAdBanner(float duration, boolean allowClose, float allowCloseDelay) {
            this.duration = duration;
            this.allowClose = allowClose;
            this.allowCloseDelay = allowCloseDelay;
        }
    }

    public interface InstreamAdListener {
        void onLoad(InstreamAd ad);

        void onNoAd(String reason, InstreamAd ad);

        void onError(String reason, InstreamAd ad);

        void onBannerStart(InstreamAd ad, InstreamAdBanner banner);

        void onBannerComplete(InstreamAd ad, InstreamAdBanner banner);

        void onBannerPause(InstreamAd ad, InstreamAdBanner banner);

        void onBannerResume(InstreamAd ad, InstreamAdBanner banner);

        void onBannerTimeLeftChange(float timeLeft, float duration, InstreamAd ad);

        void onComplete(String section, InstreamAd ad);
    }

    private static class DefaultPlayer implements InstreamAdPlayer {
        private final VideoView view;

        DefaultPlayer(Context context) {
            view = new VideoView(context);
        }

        void play() {
            view.setVideoPath(AdServer.mediaUrl());
            view.start();
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void stopAdVideo() {
            view.stopPlayback();
        }

        @Override
        public void destroy() {
            view.stopPlayback();
        }
    }
}
