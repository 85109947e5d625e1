/*
 * Plays a live HLS stream in a draggable floating overlay window that has play/pause, fullscreen
 * and close buttons and a horizontal strip of channel icons. onCreate reads the window size,
 * stream URL, position, channel index and channel list from the PLAYER_PREFERENCES store, builds
 * the views, creates the player through initPlayer, and adds the root view to the WindowManager.
 * releasePlayer and initPlayer work as a pair on player errors and channel switches: the first
 * saves the position and play state and empties playerContainer, and the second builds a new
 * player from those fields and refills the container. While the player is ready, two 30-second
 * Handler loops send traffic reports for the current channel on background threads.
 * releaseAndClose removes the window, cancels the loops and stops the service.
 */
package taltanor.ru.lite.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import guide.model.Channel;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;

import java.util.ArrayList;
import java.util.List;

import limehd.ru.lise.R;

import taltanor.ru.lite.MainActivity;
import taltanor.ru.lite.adapter.ChannelIconAdapter;
import taltanor.ru.lite.analytics.DeviceInfo;
import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.lite.stats.TrafficReporter;
import taltanor.ru.mathlibrary.Prefs;

public class PlayerWindowService extends Service {
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private FrameLayout.LayoutParams playerLayoutParams;
    private RelativeLayout.LayoutParams playerContainerParams, fullscreenButtonParams, controlsContainerParams, playButtonParams, closeButtonParams, channelContainerParams;

    private RelativeLayout rootLayout, playerContainer, channelContainer, controlsContainer;
    private ImageView playPauseButton, fullscreenButton, closeButton;
    private PlayerView playerView;

    private SimpleExoPlayer player;
    private String streamUrl;
    /**
     * The last track group array seen by onTracksChanged. initPlayer resets it to null so that the
     * first tracks of each new player are checked.
     */
    private TrackGroupArray lastTrackGroups;
    private DefaultDataSourceFactory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackParameters;
    private DefaultTrackSelector.SelectionOverride trackOverride;
    /**
     * rendererIndex and groupIndex are set by updateTrackSelection and read by applyTrackSelection
     * when it builds the override.
     */
    private int rendererIndex = 0;
    private int groupIndex = 0;
    private DefaultBandwidthMeter bandwidthMeter;
    private TrackNameProvider trackNameProvider;

    private List<Channel> channels;

    /**
     * The window size comes from preferences. Each control button is one fifth of the width wide
     * and listHeight tall.
     */
    private int savedHeight = 0, savedWidth = 0;
    private int listHeight = 0, listItemWidth = 0;

    /**
     * Position in ms passed to seekTo when a player is built. releasePlayer refreshes it, and a
     * channel switch resets it to 0.
     */
    private long playerPosition = 0;
    /**
     * The playlist start time in whole seconds from the last HLS timeline. While it is 0, neither
     * report sender sends anything.
     */
    public long currentPositionSec = 0;
    /**
     * wasPlaying is copied from the player on release. isPlaying follows the button and is the
     * value applied at the end of initPlayer.
     */
    private boolean wasPlaying = false;
    private boolean isPlaying = true;
    /**
     * Index into channels of the channel now playing. It is persisted under
     * current_position_player_window.
     */
    private int currentIndex = 0;

    private RecyclerView channelRecycler;
    private ChannelIconAdapter channelAdapter;

    /**
     * statsRunnable and counterRunnable call back into their start methods, which re-post them,
     * forming two 30-second loops. rebuildRunnable is posted on counterHandler after a player
     * error.
     */
    private Runnable statsRunnable;
    private Handler statsHandler;

    private Runnable counterRunnable;
    private Handler counterHandler;

    private Runnable rebuildRunnable;

    private TrafficReporter trafficReporter;
    /**
     * Extra key/value pairs sent with each stats report.
     */
    private ArrayList<String[]> statsParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The order matters here. restoreState must run before the layout params and
        // channelContainer are used below, because readPreferences creates them, and initPlayer
        // needs the streamUrl and playerPosition that it loads.
        rootLayout = new RelativeLayout(getApplicationContext());
        playerContainer = new RelativeLayout(getApplicationContext());
        controlsContainer = new RelativeLayout(getApplicationContext());
        closeButton = new ImageView(getApplicationContext());
        fullscreenButton = new ImageView(getApplicationContext());
        playPauseButton = new ImageView(getApplicationContext());
        trafficReporter = new TrafficReporter(getApplicationContext());

        counterRunnable = new Runnable() {
            @Override
            public void run() {
                startPeriodicReport();
            }
        };
        // Handlers created with no argument here are bound to the thread running onCreate, so the
        // loop runnables run on that thread, while the network sends start their own threads.
        counterHandler = new Handler();

        // A channel switch in the meantime has built a player already.
        rebuildRunnable = new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    initPlayer(getApplicationContext());
                }
            }
        };

        statsRunnable = new Runnable() {
            @Override
            public void run() {
                startStatsReport();
            }
        };
        statsHandler = new Handler();

        statsParams = new ArrayList<>();
        statsParams.add(new String[]{"evtp", "40"});

        restoreState();
        // channels may be empty or shorter than the saved index, so the start event is guarded,
        // and the player is built either way.
        try {
            EventReporter.reportWindowedStart(this, channels.get(currentIndex));
        }catch (Exception e) {
            e.printStackTrace();
        }
        initPlayer(getApplicationContext());

        playerContainer.setLayoutParams(playerContainerParams);
        playerContainer.setKeepScreenOn(true);

        controlsContainer.setLayoutParams(controlsContainerParams);
        controlsContainer.setBackgroundColor(getResources().getColor(R.color.colorAlphaBlack));

        playPauseButton.setLayoutParams(playButtonParams);
        fullscreenButton.setLayoutParams(fullscreenButtonParams);
        closeButton.setLayoutParams(closeButtonParams);

        // isPlaying starts as true, so the button first shows the stop icon.
        playPauseButton.setImageResource(R.drawable.player_service_stop);
        fullscreenButton.setImageResource(R.drawable.player_service_full);
        closeButton.setImageResource(R.drawable.player_service_close);

        controlsContainer.addView(fullscreenButton);
        controlsContainer.addView(playPauseButton);
        controlsContainer.addView(closeButton);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips isPlaying and the icon together, then applies the new state to the player.
                if (isPlaying) {
                    isPlaying = false;
                    playPauseButton.setImageResource(R.drawable.player_service_play);
                } else {
                    isPlaying = true;
                    playPauseButton.setImageResource(R.drawable.player_service_stop);
                }
                player.setPlayWhenReady(isPlaying);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerPosition = 0;
                releaseAndClose();
            }
        });

        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openMainActivity saves the channel index and cancels the reports before the
                // window is torn down.
                openMainActivity();
                releaseAndClose();
            }
        });

        rootLayout.setBackgroundColor(getResources().getColor(R.color.colorBlack));
        rootLayout.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rootLayout.addView(playerContainer);
        // channelContainer was created by createChannelList during restoreState; it may hold no
        // icon strip.
        rootLayout.addView(channelContainer);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The overlay becomes visible only with this call, using the params from
        // createWindowParams.
        windowManager.addView(rootLayout, windowParams);

        // Any touch shows the controls; dragging moves the floating window
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            // This is the same object as windowParams, so changing its x and y and calling
            // updateViewLayout moves the whole window.
            private WindowManager.LayoutParams params = windowParams;
            private int startParamX, startParamY;
            private float startTouchX, startTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The first touch after the bars are hidden shows both of them and schedules
                // hiding again.
                if (controlsContainer.getVisibility() == View.GONE) {
                    controlsContainer.setVisibility(View.VISIBLE);
                    channelContainer.setVisibility(View.VISIBLE);
                    hideControlsDelayed();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startParamX = params.x;
                        startParamY = params.y;
                        startTouchX = event.getRawX();
                        startTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The window moves by the finger's offset since ACTION_DOWN. Starting at x
                        // 0, y 100 with the touch at raw (200, 300) and moving to (250, 280) gives
                        // x 50 and y 80.
                        params.x = startParamX + (int) (event.getRawX() - startTouchX);
                        params.y = startParamY + (int) (event.getRawY() - startTouchY);
                        windowManager.updateViewLayout(rootLayout, params);
                        break;
                }
                // Returning true consumes ACTION_DOWN, so the later ACTION_MOVE events of the
                // gesture keep arriving.
                return true;
            }
        });
    }

    /**
     * The player is released before the view is removed. Pending rebuilds and both report loops
     * are cancelled so that none of them runs after stopSelf.
     */
    private void releaseAndClose() {
        releasePlayer();
        windowManager.removeView(rootLayout);
        counterHandler.removeCallbacks(rebuildRunnable);
        cancelCounterCallbacks();
        cancelStatsCallbacks();
        stopSelf();
    }

    /**
     * Hides both bars 5 seconds after each call, with each call posting its own runnable on a new
     * Handler.
     */
    private void hideControlsDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                controlsContainer.setVisibility(View.GONE);
                channelContainer.setVisibility(View.GONE);
            }
        }, 5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds a fresh PlayerView, track selector and SimpleExoPlayer on every call, starting at
     * playerPosition, and adds playerView and controlsContainer to playerContainer; releasePlayer
     * is what empties that container beforehand.
     */
    private void initPlayer(Context context) {
        playerView = new PlayerView(context);
        bandwidthMeter = new DefaultBandwidthMeter();
        // The JSON from DeviceInfo is passed as the user-agent argument of the data source
        // factory, and bandwidthMeter observes the transfers.
        dataSourceFactory = new DefaultDataSourceFactory(context, DeviceInfo.buildDeviceJson(context), bandwidthMeter);
        playerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(playerLayoutParams);
        playerView.setUseController(false);
        lastTrackGroups = null;
        playerView.requestFocus();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackParameters = new DefaultTrackSelector.ParametersBuilder().build();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        trackSelector.setParameters(trackParameters);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).setTrackSelector(trackSelector).setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).build();
        AudioAttributes.Builder audioParametersBuilder = new AudioAttributes.Builder();
        audioParametersBuilder.setUsage(C.USAGE_MEDIA);
        audioParametersBuilder.setContentType(C.CONTENT_TYPE_MOVIE);
        final AudioAttributes audioAttributes = audioParametersBuilder.build();
        // true lets the player handle audio focus for these media attributes.
        player.setAudioAttributes(audioAttributes, true);
        player.setPlayWhenReady(wasPlaying);
        // EventLogger writes the player's events and track selections to logcat.
        player.addAnalyticsListener(new EventLogger(trackSelector));

        HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
        factory.setPlaylistParserFactory(new com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory());
        // When no URL was saved, streamUrl is the empty string read by readPreferences.
        HlsMediaSource mediaSource = factory.createMediaSource(Uri.parse(streamUrl));

        player.addListener(new Player.EventListener() {


            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int reason) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // releasePlayer saves the position and the play state, and initPlayer rebuilds
                // from them a second later, so a stream that keeps failing is asked once a second.
                // The check stops this from running once the player has already been released.
                if (player != null) {
                    releasePlayer();
                    counterHandler.postDelayed(rebuildRunnable, 1000);
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                try {
                    // This uses integer division by 1,000,000, so 2,500,000 gives 2. Any failure,
                    // including a null manifest or one that is not an HlsManifest, leaves 0, and with 0 both
                    // report senders do nothing.
                    currentPositionSec = ((HlsManifest) manifest).mediaPlaylist.startTimeUs/1000000;
                } catch (Exception e) {
                    currentPositionSec = 0;
                }
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // This is a reference comparison, so the support checks and logs run once for each
                // new track group array.
                if (trackGroups != lastTrackGroups) {
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (mappedTrackInfo != null) {
                        if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                            Log.e("logs", "error_unsupported_video");
                        }
                        if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                            Log.e("logs", "error_unsupported_audio");
                        }
                    }
                    lastTrackGroups = trackGroups;
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // Only the ready state starts the report loops; it falls through to the ended state's break.
                    case Player.STATE_READY:
                        startPeriodicReport();
                        startStatsReport();
                    case Player.STATE_ENDED:
                        break;
                }

            }
        });
        // After prepare, seekTo moves to the position saved by releasePlayer or read from
        // preferences.
        player.prepare(mediaSource);
        player.seekTo(playerPosition);
        playerView.setPlayer(player);
        // If the track selector has no mapped track info yet, updateTrackSelection returns without
        // changing anything.
        updateTrackSelection();
        // This call decides whether playback starts, replacing the wasPlaying value set when the
        // player was built.
        player.setPlayWhenReady(isPlaying);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerContainer.setBackgroundColor(Color.BLACK);
        playerContainer.addView(playerView);
        // controlsContainer is added back here because releasePlayer removed every child of
        // playerContainer.
        playerContainer.addView(controlsContainer);
        hideControlsDelayed();
    }

    private void startPeriodicReport() {
        try {
            // The pending callback is removed first, so repeated entries into the ready state do not start
            // parallel 30-second loops. This loop continues only while setChannel returns true,
            // and a channel id that is not numeric throws and ends it.
            counterHandler.removeCallbacks(counterRunnable);
            if (trafficReporter != null) {
                try {
                    // The channel id string is parsed as a long, so "42" gives 42L. Playback time
                    // is sent, and the loop continues, only when setChannel returns true.
                    if (trafficReporter.setChannel(Long.parseLong(channels.get(currentIndex).getId()))) {
                        sendPlaybackTime(channels.get(currentIndex).getId());
                        counterHandler.postDelayed(counterRunnable, 30000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the periodic loop, this one reschedules whatever setChannel returns. It stops only on
     * an exception, such as a non-numeric id or an index outside the channel list.
     */
    private void startStatsReport() {
        try {
            statsHandler.removeCallbacks(statsRunnable);
            if (trafficReporter != null) {
                try {
                    trafficReporter.setChannel(Long.parseLong(channels.get(currentIndex).getId()));
                    sendPlaybackInfo();
                    statsHandler.postDelayed(statsRunnable, 30000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does something only while a player exists, so a second call is a no-op. It saves the
     * position and play state for the next initPlayer, and removing all views also takes
     * controlsContainer out.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            playerContainer.removeAllViews();
            wasPlaying = player.getPlayWhenReady();
            player.release();
            player = null;
            // trackSelector becomes null together with player; updateTrackSelection checks player
            // before it touches the selector.
            trackSelector = null;
        }
    }

    /**
     * The request runs on its own thread. time is Unix seconds, so 1,234,567 ms gives 1,234.
     */
    private void sendPlaybackTime(final String id) {
        if (currentPositionSec > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis() / 1000;
                    trafficReporter.sendCounterRequest(currentPositionSec, time);
                }
            }).start();
        }
    }

    /**
     * Sends the same position and seconds timestamp as sendPlaybackTime, together with statsParams
     * and a "0" argument.
     */
    private void sendPlaybackInfo() {
        if (currentPositionSec > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long time = System.currentTimeMillis() / 1000;
                    trafficReporter.reportWithServerName(currentPositionSec, time, statsParams, "0", null);
                }
            }).start();
        }
    }

    /**
     * Stops both report loops, sets the default-player flag, saves the channel index under the
     * same key that readPreferences reads, and then starts MainActivity.
     */
    private void openMainActivity() {
        cancelCounterCallbacks();
        cancelStatsCallbacks();

        Prefs.setDefaultPlayer(getApplicationContext(), true);
        SharedPreferences sharedPreferences = getSharedPreferences("PLAYER_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("current_position_player_window", currentIndex);
        editor.apply();
        editor.commit();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is required to start an activity from the application context; REORDER_TO_FRONT
        // brings an existing MainActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * Scans the mapped tracks of the video renderers and, when there is more than one track, sets
     * an override on groupIndex and one collected track index, which applyTrackSelection then
     * applies.
     */
    private void updateTrackSelection() {
        if (player == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        List<Integer> indices = new ArrayList<>();
        List<CharSequence> tracks = new ArrayList<>();

        trackNameProvider = new DefaultTrackNameProvider(getResources());

        // Only renderers that have track groups and that play video are collected. indices
        // holds each track's position within its group, and groupIndex ends as the last group
        // seen.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length == 0) {
                continue;
            }
            if (player.getRendererType(i) != C.TRACK_TYPE_VIDEO)
                continue;

            rendererIndex = i;
            trackOverride = trackSelector.getParameters().getSelectionOverride(i, trackGroups);
            for (int j = 0; j < trackGroups.length; j++) {
                TrackGroup trackGroup = trackGroups.get(j);
                for (int n = 0; n < trackGroup.length; n++) {
                    groupIndex = j;
                    indices.add(n);
                    tracks.add(trackNameProvider.getTrackName(trackGroup.getFormat(n)));
                }
            }
        }

        if (tracks.size() > 1) {
            // list has one slot more than indices and holds only nulls, so parseFloat throws on
            // list[1] at once. minBitrate then stays 1 and maxBitrate 2, and the else branch sets
            // qualityIndex to 1.
            String[] list = new String[indices.size() + 1];
            float minBitrate = 1;
            float maxBitrate = 2;
            try {
                minBitrate = Float.parseFloat(list[1]);
                maxBitrate = Float.parseFloat(list[list.length-1]);
            } catch (Exception e) {
                minBitrate = 1;
            }
            int qualityIndex;
            if (maxBitrate < minBitrate) {
                qualityIndex = 0;
                try {
                    qualityIndex = tracks.size();
                } catch (NullPointerException e) {
                }
            } else {
                qualityIndex = 1;
            }
            // The & evaluates both sides. With qualityIndex 1 and at least two tracks, the
            // override uses groupIndex and indices.get(0), the first collected track index.
            if (qualityIndex != 0 & qualityIndex <= indices.size()) {
                trackOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, indices.get(qualityIndex-1));
                applyTrackSelection();
            }
        }
    }

    /**
     * Window params are made first, then the preferences are read, which also builds the layout
     * params and the channel strip.
     */
    private void restoreState() {
        createWindowParams();
        readPreferences();
    }

    private void readPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences("PLAYER_PREFERENCES", Context.MODE_PRIVATE);
        savedHeight = sharedPreferences.getInt("height_on_window", 0);
        savedWidth = sharedPreferences.getInt("width_on_window", 0);
        // Missing keys give zero sizes, an empty URL, position 0 and index 0.
        streamUrl = sharedPreferences.getString("url_on_window", "");
        playerPosition = sharedPreferences.getLong("player_pos_on_window", 0);
        currentIndex = sharedPreferences.getInt("current_position_player_window", 0);
        String channelsString = sharedPreferences.getString("player_channel_list", null);
        if (channelsString != null) {
            // Gson turns the stored JSON array into a List of Channel through the anonymous
            // TypeToken. With no stored list, an empty list is used.
            channels = new com.google.gson.Gson().fromJson(channelsString, new com.google.gson.reflect.TypeToken<List<Channel>>() {
            }.getType());
        } else channels = new ArrayList<>();

        // A saved width of 600 gives buttons 120 wide and (int) 99.6 = 99 tall. The controls bar
        // is as wide as the window and as tall as one button.
        listItemWidth = (int) (savedWidth / 5f);
        listHeight = (int) (listItemWidth * 0.83f);

        playerContainerParams = new RelativeLayout.LayoutParams(savedWidth, savedHeight);

        fullscreenButtonParams = new RelativeLayout.LayoutParams(listItemWidth, listHeight);
        fullscreenButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        playButtonParams = new RelativeLayout.LayoutParams(listItemWidth, listHeight);
        playButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        closeButtonParams = new RelativeLayout.LayoutParams(listItemWidth, listHeight);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        controlsContainerParams = new RelativeLayout.LayoutParams(savedWidth, listHeight);
        controlsContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        channelContainerParams = new RelativeLayout.LayoutParams(savedWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        createChannelList();
        channelContainer.setLayoutParams(channelContainerParams);
    }

    /**
     * TYPE_APPLICATION_OVERLAY is the overlay type from Android O on, and TYPE_PHONE is used below
     * that. FLAG_NOT_FOCUSABLE leaves key input to the window underneath.
     */
    private void createWindowParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        else
            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

        // The window starts at the left edge, 100 px below the top.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = 0;
        windowParams.y = 100;
    }

    /**
     * Creates a new channelContainer and RecyclerView on each call. The strip is attached to the
     * container only when there are at least two channels and the adapter setup succeeds.
     */
    private void createChannelList() {
        channelRecycler = new RecyclerView(getApplicationContext());
        channelContainer = new RelativeLayout(getApplicationContext());
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (channels != null && channels.size() > 1) {
            try {
                channelAdapter = new ChannelIconAdapter(getApplicationContext(), inflater, channels, currentIndex, false);
                channelAdapter.setIconListener(new ChannelIconAdapter.IconClickListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Tapping the current channel does nothing. Otherwise the new index is
                        // persisted and highlighted before switchChannel rebuilds the player.
                        if (currentIndex != position) {
                            currentIndex = position;
                            channelAdapter.setCurrentIndex(currentIndex);
                            SharedPreferences sharedPreferences = getSharedPreferences("PLAYER_PREFERENCES", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("current_position_player_window", currentIndex);
                            editor.apply();
                            editor.commit();
                            switchChannel();
                        }
                    }

                    @Override
                    public void onDataChanged() {
                        channelAdapter.notifyDataSetChanged();
                    }
                });
                channelRecycler.setAdapter(channelAdapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                channelRecycler.setLayoutManager(layoutManager);
                channelRecycler.setVisibility(View.VISIBLE);
                // Scrolls so that the playing channel's icon is in view.
                channelRecycler.scrollToPosition(currentIndex);

                channelContainer.addView(channelRecycler);
                return;
            } catch (Exception e) {
            }
        }
        // Reached with zero or one channel or when the setup threw. The recycler stays hidden and
        // outside the container, which is left empty.
        channelRecycler.setVisibility(View.GONE);
    }

    private void switchChannel() {
        // streamUrl must be set before the rebuild, because initPlayer builds the media source
        // from it. The new stream starts at 0, not at the previous channel's position.
        streamUrl = channels.get(currentIndex).getStream();
        EventReporter.reportWindowedStart(this, channels.get(currentIndex));
        releasePlayer();
        playerPosition = 0;
        initPlayer(getApplicationContext());
        try {
            isPlaying = true;
            playPauseButton.setImageResource(R.drawable.player_service_stop);
            player.setPlayWhenReady(isPlaying);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the rendererIndex renderer back on and sets or clears the override for its track
     * groups. A NullPointerException, for example with no mapped info, is caught and only printed.
     */
    private void applyTrackSelection() {
        try {
            DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);

            parameters.setRendererDisabled(rendererIndex, false);

            if (trackOverride != null) parameters.setSelectionOverride(rendererIndex, trackGroups, trackOverride);
            else parameters.clearSelectionOverrides(rendererIndex);

            trackSelector.setParameters(parameters);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both checks are evaluated because of the single &. A null handler or runnable leaves nothing
     * to cancel.
     */
    private void cancelCounterCallbacks() {
        try {
            if (counterHandler != null & counterRunnable != null)
                counterHandler.removeCallbacks(counterRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void cancelStatsCallbacks() {
        try {
            if (statsHandler != null & statsRunnable != null)
                statsHandler.removeCallbacks(statsRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
