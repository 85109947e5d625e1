/*
 * Hosts a full-screen instream video ad. onCreateView builds an overlay with skip, learn-more and
 * ads-off controls and a remaining-time label. attachAd then puts the ad's default player into the
 * video container and registers a listener on the ad. When a banner starts, two one-second Handler
 * tickers count down the time left and the delay before skipping is allowed, and completion
 * cancels both. The lifecycle methods pause and resume the ad together with the tickers, and every
 * outcome or button press reaches the host through an InstreamListener that may be left null.
 */
package taltanor.ru.lite.instream;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import limehd.ru.lise.R;

public class InstreamAdFragment extends Fragment {
    /**
     * Both stay null until attachAd runs; adView is the ad's player, whose view is placed into
     * videoContainer.
     */
    private com.my.target.instreamads.InstreamAd ad = null;
    private com.my.target.instreamads.InstreamAdPlayer adView = null;

    private RelativeLayout rootContainer;
    private RelativeLayout videoContainer;
    private Button offButton;
    private Button skipButton;
    private TextView learnMoreView;
    private TextView timeLeftView;

    private boolean skipped;
    /**
     * Optional; every use is null-checked, so events are dropped while it is unset.
     */
    private InstreamListener listener;

    public static InstreamAdFragment newInstance() {
        return new InstreamAdFragment();
    }

    public InstreamAdFragment() {
    }

    /**
     * Called from attachAd, so onCreateView must already have run, because videoContainer is
     * dereferenced here. removeAllViews keeps a repeated attach from stacking several player
     * views.
     */
    private void setupAd() {
        adView = ad.getPlayer();
        videoContainer.removeAllViews();
        videoContainer.addView(adView.getView());

        ad.setListener(new  com.my.target.instreamads.InstreamAd.InstreamAdListener() {
            @Override
            public void onLoad(com.my.target.instreamads.InstreamAd ad) {

            }

            @Override
            public void onBannerStart(com.my.target.instreamads.InstreamAd ad, com.my.target.instreamads.InstreamAd.InstreamAdBanner section) {
                learnMoreView.setVisibility(View.VISIBLE);
                learnMoreView.bringToFront();

                // A zero or negative duration shows no remaining-time countdown. For example, a
                // duration of 15.4 first shows 15 and then drops by one each second.
                if(section.duration > 0){
                    timeLeft = section.duration;
                    timeLeftHandler = new Handler();
                    timeLeftView.setText("Осталось " + (int)section.duration + " сек.");
                    timeLeftHandler.postDelayed(timeLeftTicker, 1000);
                }

                if(section.allowClose){
                    // A close delay of 1 second or less, including 0, is replaced by 5. With a
                    // delay of 3 the button shows 3 while disabled and becomes enabled on the
                    // third tick.
                    if(section.allowCloseDelay > 1){skipCountdown = section.allowCloseDelay;} else skipCountdown = 5;
                    skipButton.setEnabled (false);
                    skipButton.setVisibility(View.VISIBLE);
                    skipButton.setText("Пропустить через " + (int)skipCountdown + " сек.");
                    skipHandler = new Handler();
                    skipHandler.postDelayed(skipTicker, 1000);
                }
                timeLeftView.bringToFront();
                if(listener!=null){listener.onAdStarted();}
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

            }

            @Override
            public void onBannerTimeLeftChange(float totalDuration, float timeLeft, com.my.target.instreamads.InstreamAd ad) {

            }

            @Override
            public void onComplete(String name, com.my.target.instreamads.InstreamAd ad) {
                // Pending ticks are cancelled before the host is told, so the countdown labels
                // stop changing once the ad completes.
                if(skipHandler!=null){skipHandler.removeCallbacks(skipTicker);}
                if(timeLeftHandler!=null){timeLeftHandler.removeCallbacks(timeLeftTicker);}
                if(listener!=null){listener.onAdEnded();}
            }

            @Override
            public void onError(String name, com.my.target.instreamads.InstreamAd ad) {
                // Unlike onComplete, this leaves the tickers posted; onPause, onStop or release
                // removes them.
                if(listener!=null){listener.onAdError();}
            }

        });

    }

    @Override
    public void onPause() {
        super.onPause();
        if(ad!=null){ad.pause();}
        // Both countdowns pause at their current values. onResume posts them again.
        stopTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(ad!=null){ad.resume();}
        // Each ticker is posted again with a full one-second delay, so any part of a second that
        // had passed before the pause is lost. A handler exists only once a banner with that
        // countdown has started.
        if(skipHandler!=null){skipHandler.postDelayed(skipTicker, 1000);}
        if(timeLeftHandler!=null){timeLeftHandler.postDelayed(timeLeftTicker, 1000);}
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pausing again after onPause is harmless, and so is stopTimers, because removing
        // callbacks that are not pending does nothing.
        if(ad!=null){ad.pause();}
        stopTimers();
    }

    private void stopTimers(){
        if(skipHandler!=null){skipHandler.removeCallbacks(skipTicker);}
        if(timeLeftHandler!=null){timeLeftHandler.removeCallbacks(timeLeftTicker);}
    }

    /**
     * attachAd must come first, since ad is dereferenced here without a null check.
     */
    public void resumeAd(int posMSec) {
            ad.startPreroll();
    }

    public void attachAd(com.my.target.instreamads.InstreamAd ad) {
        this.ad = ad;
        // The default player has to be chosen before setupAd, which reads it through getPlayer.
        ad.useDefaultPlayer();
        setupAd();
    }


    /**
     * Seconds until skipping is allowed; onBannerStart sets it and skipTicker decrements it.
     */
    private float skipCountdown = 0;
    private Handler skipHandler;
    private Runnable skipTicker = new Runnable() {
        @Override
        public void run() {
            // When a decrement lands exactly on 0, this run both posts one more tick and enables
            // the button. That extra tick only repeats the enabling.
            if(skipCountdown > 0) {
                skipCountdown--;
                skipButton.setText("Пропустить через " + (int) skipCountdown + " сек.");
                if(skipHandler!=null){skipHandler.postDelayed(skipTicker, 1000);}
            }
            // a fractional delay steps past zero, so anything not above zero ends the countdown
            if(skipCountdown <= 0){
                skipButton.setText("Пропустить");skipButton.setEnabled(true);
            }
        }
    };

    /**
     * Seconds left in the current banner, decremented once per tick.
     */
    private float timeLeft = 0;
    private Handler timeLeftHandler;
    private Runnable timeLeftTicker = new Runnable() {
        @Override
        public void run() {
            // The int cast truncates toward zero, so 0.4 decremented to -0.6 still shows 0. The
            // ticker then stops because timeLeft is no longer above 0.
            if(timeLeft > 0) {
                timeLeft--;
                timeLeftView.setText("Осталось " + (int) timeLeft + " сек.");
                if(timeLeftHandler!=null){timeLeftHandler.postDelayed(timeLeftTicker, 1000);}
            }
        }
    };

    private void onLearnMoreClick(){
        if(listener!=null){listener.onLearnMore();}
        // The host is notified before the ad handles the click.
        if(ad!=null){ad.handleClick();}
    }

    public void setListener(InstreamListener listener){
        this.listener = listener;
    }

    /**
     * Needs attachAd to have set adView. The handlers are cleared so a later onResume cannot restart the
     * tickers.
     */
    public void release(){
        adView.stopAdVideo();
        adView.destroy();

        // This must run before the handlers are nulled, since afterwards no reference would remain
        // to remove the posted tickers from.
        stopTimers();

        skipHandler = null;
        timeLeftHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_instream, container, false);

        rootContainer = view.findViewById(R.id.root_container);
        videoContainer = view.findViewById(R.id.video_container);

        offButton = view.findViewById(R.id.btn_off_ads);
        // This only forwards to the host; the fragment itself takes no action on ads-off.
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null){listener.onOffAdsClick();}
            }
        });

        skipButton = view.findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is told first, and then the ad is asked to skip the current banner.
                skipped = true;
                if(listener!=null){listener.onSkip();}
                if(ad!=null){ad.skipBanner();}
            }
        });

        learnMoreView = view.findViewById(R.id.learn_more);
        learnMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLearnMoreClick();
            }
        });

        // Even an empty listener makes the root clickable, so taps on the overlay are consumed
        // instead of reaching views underneath.
        rootContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        timeLeftView = view.findViewById(R.id.time_left);

        return view;
    }

    /**
     * Implemented by the host. onAdStarted fires at each banner start, onAdEnded fires after the
     * tickers are cancelled on completion, and onAdError fires on any ad error.
     */
    public interface InstreamListener{
        void onAdEnded();
        void onAdError();
        void onAdStarted();
        void onSkip();
        void onOffAdsClick();
        void onLearnMore();
    }
}
