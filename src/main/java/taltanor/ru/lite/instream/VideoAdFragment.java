/*
 * Plays one video ad creative in a VideoView, with a skip countdown, an optional "learn more"
 * link, Tracker creative events and TrafficReporter stats rows. newInstance stores the VideoAd and
 * Creative in static fields shared by all instances, so a later call replaces them for existing
 * fragments too. The lifecycle fixes the order of setup: onAttach creates the tracker,
 * onCreateView finds the views and sets the 10-second cap, and onResume creates the reporter and
 * the list and then calls startPlayback. startPlayback picks a media file, starts the video, sends
 * the impression, start and "show", and arms a 5-second watchdog. Once the video is prepared, a
 * one-second Timer drives the skip countdown, the clock and the quartiles, and outcomes reach the
 * VideoAdListener as AdEvent values.
 */
package taltanor.ru.lite.instream;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.yandex.mobile.ads.video.models.ad.Creative;
import com.yandex.mobile.ads.video.models.ad.MediaFile;
import com.yandex.mobile.ads.video.models.ad.VideoAd;
import com.yandex.mobile.ads.video.tracking.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import taltanor.ru.lite.stats.TrafficReporter;

public class VideoAdFragment extends Fragment {

    private Context context;
    /**
     * Static, so whatever newInstance stored last is what every instance plays. Nothing is placed
     * in fragment arguments, so a recreated fragment reads the same static values.
     */
    private static VideoAd videoAd;
    private static Creative creative;

    private VideoView videoView;
    private Button skipButton;
    private View learnMoreView;
    /**
     * Set by the error listener and never reset. Once set, the completion listener no longer
     * reports COMPLETE.
     */
    private boolean hasError;
    /**
     * One flag per tracker event, so each event is sent at most once per playback; startPlayback
     * resets them all. completeSent is also set by a click-through and by the watchdog, which
     * blocks a later COMPLETE.
     */
    private boolean startSent;
    private boolean firstQuartileSent;
    private boolean midpointSent;
    private boolean thirdQuartileSent;
    private boolean completeSent;
    private Timer timer;
    private VideoAdListener listener;
    private TextView timeText;

    private View progressBar;
    private View rootView;

    /**
     * Seconds left before skip becomes active. startTimer overwrites this with the capped
     * duration.
     */
    private int remainingSeconds = 6;
    /**
     * Starts at -1 because the first tick runs at once and brings it to 0.
     */
    private int elapsedSeconds = -1;

    private Tracker tracker;
    /**
     * Cap on the skip countdown, set to 10 in onCreateView.
     */
    private int maxDurationSeconds;

    private Handler handler;

    private TrafficReporter statsSender;
    private ArrayList<String[]> trackingParams;

    public static VideoAdFragment newInstance(VideoAd videoAd, Creative creative) {
        VideoAdFragment.videoAd = videoAd;
        VideoAdFragment.creative = creative;
        return new VideoAdFragment();
    }

    /**
     * Returns the larger of the width and height overshoot, and the result is negative only when
     * both sides are smaller than the player. Example: 1280x720 against 1920x1080 gives max(-640,
     * -360) = -360.
     */
    private int calculateSizeDifference(
            int cand,
            int candAlt,
            int target,
            int targetAlt
    ) {
        int option1 = cand - target;
        int option2 = candAlt - targetAlt;

        return Math.max(option1, option2);
    }

    /**
     * This needs onResume to have created trackingParams and statsSender first. The same list is cleared
     * and refilled for every report.
     */
    private void sendClickThroughEvent() {

        if (listener != null) {
            listener.onAdClicked();
        }

        if (trackingParams.size() > 0) {
            trackingParams.clear();
        }

        trackingParams.add(new String[]{"adsst", "complete_url"});
        trackingParams.add(new String[]{"adstp", "yandex"});
        trackingParams.add(new String[]{"adstm", Long.toString(System.currentTimeMillis())});
        statsSender.reportWithServerName(0, 0, trackingParams, "0", null);
    }

    /**
     * Only PRESS_SKIP and COMPLETE add a stage pair. The other events send a row with just the
     * "yandex" tag and the time.
     */
    private void reportEvent(final AdEvent event) {
        if (listener != null) {
            listener.onAdEvent(event);
        }

        if (trackingParams.size() > 0) {
            trackingParams.clear();
        }

        if (event == AdEvent.PRESS_SKIP) {
            trackingParams.add(new String[]{"adsst", "skip"});
        }

        if (event == AdEvent.COMPLETE) {
            trackingParams.add(new String[]{"adsst", "complete"});
        }

        trackingParams.add(new String[]{"adstp", "yandex"});
        trackingParams.add(new String[]{"adstm", Long.toString(System.currentTimeMillis())});
        statsSender.reportWithServerName(0, 0, trackingParams, "0", null);
    }

    private void startPlayback() {
        // The view is looked up again on every playback.
        videoView = rootView.findViewById(limehd.ru.lise.R.id.video_view_ads);

        // Resetting the flags and the tick count lets each playback send start, the quartiles and
        // complete at most once, counted from its own beginning.
        elapsedSeconds = -1;
        startSent = false;
        firstQuartileSent = false;
        midpointSent = false;
        thirdQuartileSent = false;
        completeSent = false;

        learnMoreView.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        try {
            boolean creativeHasDuration = true;
            // The duration is truncated to whole seconds. A 12500 ms creative gives 12, which is
            // above the cap of 10, so the countdown uses 10; a creative under 1000 ms gives 0 and
            // counts as having no duration.
            long adDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(creative.getDurationMillis());

            if (adDurationSeconds <= 0) {
                adDurationSeconds = 0;
                creativeHasDuration = false;
            } else if (adDurationSeconds > maxDurationSeconds) {
                adDurationSeconds = maxDurationSeconds;
            }

            final long durationSeconds = adDurationSeconds;
            final boolean hasDuration = creativeHasDuration;

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    final String clickThroughUrl = creative.getClickThroughUrl();
                    if (clickThroughUrl != null) {
                        learnMoreView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tracker.trackCreativeEvent(creative, "clickTracking");

                                if (videoView.isPlaying()) {
                                    videoView.pause();
                                }

                                learnMoreView.setVisibility(View.GONE);
                                skipButton.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);

                                videoView.stopPlayback();

                                sendClickThroughEvent();

                                // Marking the ad complete keeps both the completion listener and
                                // the watchdog from reporting it again.
                                completeSent = true;

                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl)));
                                } catch (ActivityNotFoundException activityNotFoundException) {
                                    String goTo = "https://";
                                    String[] linkParts = clickThroughUrl.split("://");
                                    for (int i = 1; i < linkParts.length; i++) {
                                        goTo = "https://" + linkParts[i];
                                    }
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goTo)));
                                }
                            }
                        });
                        learnMoreView.setVisibility(View.VISIBLE);
                    }

                    // Without a positive duration the skip button stays hidden, so such an ad
                    // cannot be skipped from it.
                    skipButton.setVisibility(hasDuration ? View.VISIBLE : View.GONE);

                    progressBar.setVisibility(View.INVISIBLE);

                    timeText.setText("Реклама");

                    startTimer();
                }

                private void startTimer() {
                    // The clock and the quartiles use the creative's full duration, while the skip
                    // countdown uses the capped value. For a 30-second ad with the cap of 10, the
                    // skip text counts down from 9 and skip becomes active on the tenth tick,
                    // while the clock keeps counting 30 seconds down.
                    final int totalSeconds = creative.getDurationMillis() / 1000;
                    remainingSeconds = (int) durationSeconds;

                    final TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer thread. The counters updated here are then
                            // read by the runnable posted to the UI thread below.
                            remainingSeconds = remainingSeconds - 1;
                            elapsedSeconds++;
                            int secondsLeft = totalSeconds - elapsedSeconds;
                            float progress = (float) elapsedSeconds / totalSeconds;
                            // The else-if chain sends at most one quartile per tick, and a window
                            // no tick lands in is never sent. For a 2 s ad the ticks give 0, 0.5
                            // and 1.0, so only midpoint fires. With totalSeconds 0, progress is not a
                            // number and no quartile fires.
                            if (!firstQuartileSent && progress >= 0.25 && progress < 0.5) {
                                tracker.trackCreativeEvent(creative, "firstQuartile");
                                firstQuartileSent = true;
                            } else if (!midpointSent && progress >= 0.5 && progress < 0.75) {
                                tracker.trackCreativeEvent(creative, "midpoint");
                                midpointSent = true;
                            } else if (!thirdQuartileSent && progress >= 0.75 && progress < 1) {
                                tracker.trackCreativeEvent(creative, "thirdQuartile");
                                thirdQuartileSent = true;
                            }

                            try {
                                // After detach getActivity returns null; the resulting
                                // NullPointerException is caught and reported as EXCEPTION.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // Once remaining reaches 0, the skip click listener is
                                            // set again on every later tick. Pressing skip only
                                            // reports PRESS_SKIP, and closing the ad is left to
                                            // the listener.
                                            if (remainingSeconds <= 0) {
                                                skipButton.setText("Пропустить");
                                                skipButton.requestFocus();
                                                skipButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        reportEvent(AdEvent.PRESS_SKIP);
                                                    }
                                                });
                                            } else {
                                                skipButton.setText("Пропустить через " + remainingSeconds);
                                            }
                                            // secondsLeft turns negative once the elapsed ticks
                                            // pass the full duration, and from then on the clock
                                            // text stops changing.
                                            if (secondsLeft >= 0) {
                                                // 75 seconds shows as "1:15". A null Locale means
                                                // no localized digits.
                                                timeText.setText("Реклама · " + String.format((java.util.Locale) null, "%d:%02d", secondsLeft / 60, secondsLeft % 60));
                                            }
                                        } catch (IllegalStateException ex) {
                                            reportEvent(AdEvent.EXCEPTION);
                                        }
                                    }
                                });
                            } catch (NullPointerException ex) {
                                reportEvent(AdEvent.EXCEPTION);
                            }
                        }
                    };

                    // A new Timer is created on each prepare. onPause and onDestroy cancel the
                    // current one.
                    timer = new Timer();
                    timer.schedule(timerTask, 0, 1000);

                }

            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (hasError) {
                        return;
                    }

                    if (!completeSent) {
                        tracker.trackCreativeEvent(creative, "complete");
                        reportEvent(AdEvent.COMPLETE);
                        completeSent = true;
                    }

                }
            });

            // Returning true tells MediaPlayer the error is handled, so it does not go on to call
            // the completion listener for it.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    hasError = true;
                    reportEvent(AdEvent.PLAYER_ERROR);
                    return true;
                }
            });

            // Throws when the creative has no media files. The outer catch then reports
            // AFTER_FIND_CREATE_EXCEPTION before the impression is tracked.
            MediaFile mediaFile = selectMediaFile(creative);
            tracker.trackAdEvent(videoAd, "impression");

            videoView.setVideoPath(mediaFile.getUri());
            videoView.start();

            // "show" is sent as soon as playback is requested, not when the first frame appears.
            if (trackingParams.size() > 0) {
                trackingParams.clear();
            }
            trackingParams.add(new String[]{"adsst", "show"});
            trackingParams.add(new String[]{"adstp", "yandex"});

            trackingParams.add(new String[]{"adstm", Long.toString(System.currentTimeMillis())});
            statsSender.reportWithServerName(0, 0, trackingParams, "0", null);

            // Close the ad if playback has not started within 5 seconds
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // An ad that completed or was clicked through is left alone. Setting
                    // completeSent keeps a late completion from also reporting COMPLETE.
                    if (!completeSent && !videoView.isPlaying()) {
                        tracker.trackCreativeEvent(creative, "close");
                        reportEvent(AdEvent.EXCEPTION);
                        completeSent = true;
                    }
                }
            }, 5000);

            // startSent was reset at the top of this method, so start is sent on every playback,
            // right after the video is started.
            if (!startSent) {
                tracker.trackCreativeEvent(creative, "start");
                startSent = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            reportEvent(AdEvent.AFTER_FIND_CREATE_EXCEPTION);
        }
    }

    @Override
    public void onPause() {
        // Cancelling stops the ticks. The next onResume starts playback again from the beginning.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated on every resume, before startPlayback and the report methods use them.
        statsSender = new TrafficReporter(context);
        trackingParams = new ArrayList<>();

        startPlayback();

        // The listener gets onPause and onAdStarted right after playback is started, not when it
        // ends.
        if (listener != null) {
            listener.onPause();
            listener.onAdStarted();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the pending 5-second watchdog so it cannot fire after the fragment has stopped.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Throws on an empty list. The player size comes from rootView, so it reads 0x0 until layout
     * has run; in that case every difference is positive and the closest-fit branch keeps the
     * smallest file.
     */
    MediaFile selectMediaFile(Creative creative) throws Exception {
        List<MediaFile> mediaFiles = creative.getMediaFiles();
        if (mediaFiles.isEmpty()) {
            throw new Exception("Media files is empty");
        }
        int playerWidth = rootView.getWidth();
        int playerHeight = rootView.getHeight();

        MediaFile mediaFileSmall = null;
        MediaFile mediaFileCompare = null;
        // Randomly pick either the smallest file or the one closest to the player size
        boolean minimalFromCompare = new Random().nextBoolean();
        if (minimalFromCompare) {
            for (MediaFile mediaFile : mediaFiles) {

                // On a tie the earlier file is kept, because only a strictly smaller longer side
                // replaces the current pick.
                if (mediaFileCompare == null ||
                        Math.max(mediaFile.getWidth(), mediaFile.getHeight()) <
                                Math.max(mediaFileCompare.getWidth(), mediaFileCompare.getHeight())) {
                    mediaFileCompare = mediaFile;
                }
            }
        } else {
            for (MediaFile mediaFile : mediaFiles) {
                // The first file becomes the starting pick whatever its difference.
                if (mediaFileSmall == null) {
                    int diff =
                            calculateSizeDifference(mediaFile.getWidth(), mediaFile.getHeight(), playerWidth,
                                    playerHeight);
                    if (diff == 0) {
                        mediaFileSmall = mediaFile;
                        break;
                    } else {
                        mediaFileSmall = mediaFile;
                    }
                } else {
                    int diff =
                            calculateSizeDifference(mediaFileSmall.getWidth(), mediaFileSmall.getHeight(), playerWidth,
                                    playerHeight);
                    int newDiff =
                            calculateSizeDifference(mediaFile.getWidth(), mediaFile.getHeight(), playerWidth,
                                    playerHeight);

                    // An exact fit stops the search. Otherwise a new file replaces the pick only
                    // when both differences have the same sign and the new one is nearer to 0.
                    // Against 1920x1080, 640x360 (-720) is replaced by 1280x720 (-360).
                    if (newDiff == 0) {
                        mediaFileSmall = mediaFile;
                        break;
                    } else if (newDiff < 0 && diff < 0) {
                        if (newDiff > diff) {
                            mediaFileSmall = mediaFile;
                        }
                    } else if (newDiff > 0 && diff > 0) {
                        if (newDiff < diff) {
                            mediaFileSmall = mediaFile;
                        }
                    }
                }
            }
        }

        // In the smallest-file branch, the loop's result replaces mediaFileSmall.
        if (minimalFromCompare) {
            mediaFileSmall = mediaFileCompare;
        }

        if (mediaFileSmall == null) {
            String filesDescription = "";
            for (MediaFile v : mediaFiles) {
                filesDescription += (v.getMimeType() + v.getUri() + " " + v.getHeight() + v.getWidth()
                        + v.getId() + v.getBitrate());
            }
            throw new Exception("Not found candidat media file " + filesDescription);
        } else {
            return mediaFileSmall;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The tracker is created here so that it exists before onResume calls startPlayback.
        tracker = new Tracker(context);
    }

    public void setListener(VideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(limehd.ru.lise.R.layout.fragment_video_ad, container, false);
        progressBar = rootView.findViewById(limehd.ru.lise.R.id.progressBar);
        timeText = rootView.findViewById(limehd.ru.lise.R.id.timeTextView);

        skipButton = rootView.findViewById(limehd.ru.lise.R.id.buttonSkip);
        learnMoreView = rootView.findViewById(limehd.ru.lise.R.id.learnMore);

        // startPlayback reads this cap, so onCreateView must run before onResume.
        maxDurationSeconds = 10;

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stopping the timer and the video here means no ticks or playback go on after the
        // fragment is destroyed.
        if (timer != null) {
            timer.purge();
            timer.cancel();
        }

        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Outcomes passed to VideoAdListener.onAdEvent. EXCEPTION covers the watchdog close and
     * failures in the timer task, while AFTER_FIND_CREATE_EXCEPTION covers failures during the
     * setup in startPlayback.
     */
    public enum AdEvent {
        PRESS_SKIP,
        COMPLETE,
        PLAYER_ERROR,
        AFTER_FIND_CREATE_EXCEPTION,
        EXCEPTION
    }

    /**
     * onAdEvent can be called on the Timer thread when getActivity fails there. The other calls
     * come from lifecycle methods or view and player listeners.
     */
    public interface VideoAdListener {
        void onAdStarted();

        void onPause();

        void onAdEvent(AdEvent event);

        void onAdClicked();
    }

}
