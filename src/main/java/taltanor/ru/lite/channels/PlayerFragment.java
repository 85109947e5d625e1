/*
 * Plays a live TV channel in an ExoPlayer view, or in a WebView when the channel has a web link,
 * and overlays controls for switching channels, favourites, a programme guide line with a progress
 * bar, eleven aspect modes, video quality choice and swipe gestures for volume and brightness.
 * newInstance puts the starting channel into static fields; onCreateView binds the views, chooses
 * the stream URL and starts ChannelLoadTask, which resolves currentChannel from the channel map or
 * the stored favourites. After that, loadCurrentChannel is the common path for channel changes: it
 * picks the URL, rebuilds the player through releasePlayer and startPlayback, refreshes the guide
 * and rechecks the favourite star. Lifecycle callbacks, cast mode and head mode decide when the
 * player is released and rebuilt, the player listener drives 30-second statistics loops and error
 * restarts, and user-facing events go to the host through PlayerCallback.
 */
package taltanor.ru.lite.channels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.ads.AdView;

import guide.model.Channel;
import guide.model.ChannelMap;
import guide.model.EpgEntry;
import guide.parse.GuideParser;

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
import java.util.HashMap;
import java.util.List;

import limehd.ru.lise.R;
import taltanor.ru.lite.Services.PlayerWindowService;
import taltanor.ru.lite.adapter.ChannelIconAdapter;
import taltanor.ru.lite.analytics.ConnectivityReceiver;
import taltanor.ru.lite.analytics.DeviceInfo;
import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.lite.analytics.PlayerWebViewClient;
import taltanor.ru.lite.network.EpgLoader;
import taltanor.ru.lite.network.PlaylistLoader;
import taltanor.ru.lite.stats.NetworkUtils;
import taltanor.ru.lite.stats.TrafficReporter;
import taltanor.ru.mathlibrary.AdPreferences;
import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.ScreenUtils;
import taltanor.ru.mathlibrary.TimeOffsetUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to the control view's visibility through onVisibilityChange and to network type changes
 * through onNetworkTypeChanged; both registrations happen inside this class, in startPlayback and
 * onCreateView.
 */
public class PlayerFragment extends Fragment
        implements PlayerControlView.VisibilityListener, ConnectivityReceiver.Listener {

    /**
     * Static, so every instance shares these values: newInstance writes them before the fragment
     * exists, and loadCurrentChannel, ChannelLoadTask and reloadPlaylist overwrite them whenever
     * the channel or the map changes.
     */
    private static String stream;
    /**
     * When either CDN preference is on and this is non-empty, it wins over stream in each URL
     * choice made with a context; otherwise stream is used when non-null.
     */
    private static String cdnUrl;
    /**
     * The URL that onSoundButtonClick switches to when head mode turns on; loadCurrentChannel
     * refreshes it from each new channel.
     */
    private static String urlSound;
    private static String channelName;
    /**
     * Chooses the channel source in ChannelLoadTask (stored favourites instead of the channel map)
     * and the branch the favourite button takes: in this mode the star toggles the channel's
     * selected flag rather than the favorite field.
     */
    private static boolean favoritesMode;
    /**
     * Position of currentChannel in channelList. The prev/next buttons clamp it to the list,
     * nextChannel and previousChannel wrap it, and saveCurrentPosition stores it under the key
     * that resumePlayback compares with it.
     */
    private static int channelIndex;
    /**
     * A non-empty value makes startPlayback load this page into a WebView and build no ExoPlayer
     * for the channel.
     */
    private static String webUrl;
    /**
     * Source of the channel list outside favourites mode; showEpgItems writes the current and next
     * programme back into its Channel objects, and reloadPlaylist replaces it with a freshly
     * parsed map.
     */
    private static ChannelMap channelMap;

    /**
     * Events sent to the host. The prev/next buttons, the back icon, the favourite button and the
     * channel icon list call it without a null check, so setPlayerCallback has to run before the
     * user can reach those controls.
     */
    public interface PlayerCallback {
        void onPlayerCreated();
        void onCastStarted(Channel channel);
        void onChannelLeave(Channel channel);
        void onResumed();
        void onChannelLoading();
        void onPlaybackReady();
        void onCloseCast();
        void onChannelSelected(String channelId);
        void onSendReport(Channel channel);
        void onControlsHidden();
        void onBrightnessChange(boolean increase);
        void onFavoriteAdded(Channel channel);
        void onFavoriteRemoved(Channel channel);
        void onPlaylistLoaded(JSONObject response);
        void onChannelPrepared(Channel channel);
        void onClose();
    }

    /**
     * Name of the SharedPreferences file shared with the popup window: startPopupWindow stores
     * size, URL, position, channel index and channel list there, and saveCurrentPosition and
     * resumePlayback use its channel index key.
     */
    private static final String PREFS_STORE = "PLAYER_PREFERENCES";

    /**
     * Set by showCastState and cleared by hideCastState. While set, loadCurrentChannel updates
     * labels and URLs without starting a player, onResume and onStart skip rebuilding, and
     * onVisibilityChange keeps the controls shown.
     */
    private boolean castMode       = false;
    /**
     * Set by the host through setSkipResume; when true, onStart and onResume leave the player
     * alone.
     */
    private boolean skipResume     = false;
    /**
     * Must be true for onStart or onResume to rebuild playback; set by the host through
     * setResumeOnStart.
     */
    private boolean resumeOnStart  = false;
    /**
     * True while onSoundButtonClick has switched currentUrl to urlSound. onPause then keeps the
     * player running, onStop keeps the timers, the cast and popup buttons are hidden, and
     * loadCurrentChannel clears it on the next channel change.
     */
    private boolean headMode       = false;
    /**
     * Cleared by loadEpg when it issues a request and set again 2 s later, so at most one guide
     * request starts in any 2-second window.
     */
    private boolean epgRequestAllowed   = true;
    /**
     * When true, hiding the controls does not send onControlsHidden to the host.
     */
    boolean suppressEpg     = false;
    /**
     * Gates the 60-second guide refresh loop started in onCreateView. updateEpgInfo clears it on
     * entry and markEpgLoaded sets it when a programme has been shown or a load has finished or
     * failed.
     */
    private boolean epgLoaded      = false;
    /**
     * One guide request per channel: loadEpg sets it and only loadCurrentChannel clears it, so a
     * channel whose request was skipped by the 2-second throttle waits for the next channel
     * change.
     */
    private boolean epgRequested   = false;
    private boolean swipeVolume    = true;
    private boolean swipeBrightness = false;
    private boolean proportionEnabled = true;
    private boolean simplyPanel    = false;
    private boolean favorite;
    private boolean playWhenReady;
    /**
     * Set while reloadPlaylist runs or cools down; onPlayerError reloads the playlist only when it
     * is clear. A successful reload clears it at once, while empty or failed loads, and
     * FavoriteCheckTask during a reload, clear it 60 s later through resetRetryDelay.
     */
    private boolean playlistLoading = false;
    /**
     * Set once the user taps a quality; while set, updateTrackOptions keeps qualityIndex instead
     * of recomputing it from stored or preferred values. Each channel change resets it.
     */
    private boolean qualityUserSelected = false;
    /**
     * Set on ACTION_DOWN when the touch starts inside the swipe zone; MOVE and UP do nothing
     * otherwise.
     */
    private boolean touchActive    = false;
    /**
     * Chooses the swipe target: the right half of the screen changes volume, the left half
     * brightness.
     */
    private boolean rightSide      = false;
    private boolean showControls   = true;
    private boolean moscowFlag     = false;
    private boolean playbackStarted = false;
    /**
     * Mirrors the lock button. While true, startPlayback does not re-show the control panels it
     * would otherwise make visible.
     */
    private boolean controlsLocked = false;
    private boolean epgPanelVisible = false;

    /**
     * Limits Prefs.setVideoGood(true) to the first READY state of each player; startPlayback
     * clears it.
     */
    private boolean playbackReported = false;
    /**
     * Start time of the HLS media playlist in whole seconds, taken in onTimelineChanged.
     * Statistics sends run only while it is positive, and the 0 left by a failed read stops them.
     */
    public long     streamPosition   = 0;

    /**
     * Set by updateTrackOptions to the index of the video renderer; applyQualityTrack applies
     * overrides to this renderer.
     */
    private int rendererIndex   = 0;
    /**
     * Group index used by every quality override; updateTrackOptions leaves it at the last video
     * group that holds tracks.
     */
    private int groupIndex      = 0;
    /**
     * Aspect mode from 0 to 10; changeAspect increments it and applyAspectRatio wraps 11 back to
     * 0. Stored per channel when the proportion preference is on.
     */
    private int aspectMode      = 0;
    /**
     * 0 means AUTO, and k from 1 up selects the k-th entry of the quality list, whose track index
     * is qualityIndices.get(k - 1).
     */
    private int qualityIndex    = 0;
    /**
     * Last type reported by the connectivity receiver, starting as NetworkUtils.TYPE_OTHER.
     */
    private int networkType     = NetworkUtils.TYPE_OTHER;
    /**
     * Display size in pixels, read once in onCreateView; onPlayerTouch builds its swipe zone and
     * left/right split from these.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Popup window size filled by computePlayerSize and stored by startPopupWindow.
     */
    private float windowWidth;
    private float windowHeight;
    private float touchStartY     = 0.0f;
    private float touchCurrentY   = 0.0f;
    private float touchX         = 0.0f;
    /**
     * A vertical drag of this many pixels counts as one volume or brightness step.
     */
    private float touchStepHeight = 0.0f;

    private TextView programInfo;
    private TextView epgInfo;
    private TextView epgNextInfo;

    private LinearLayout durDuration;
    private LinearLayout panelIcons;
    private LinearLayout panelTime;
    private LinearLayout controlPanel;
    private LinearLayout relativeControl;
    private LinearLayout soundLayoutMode;
    private LinearLayout backIcon;

    private ImageView favButton;
    private ImageView pipButton;
    private ImageView closeCastButton;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView lockButton;
    private ImageView soundIcon;
    private ImageView sendReport;

    private MediaRouteButton castButton;

    private TextView qualityButton;
    private TextView qualityLabel;
    private TextView soundText;

    private TextView epgButton;

    private LinearLayout soundPanel;
    private TextView brightnessText;
    private LinearLayout brightnessPanel;

    private RelativeLayout playerControlPanel;
    private RelativeLayout channelsContainer;
    private RelativeLayout relativeQuality;
    private RelativeLayout webContainer;
    private RelativeLayout lockRelative;
    private RelativeLayout listQuality;
    private RelativeLayout containerEpg;
    private RelativeLayout controllerPanel;

    private LinearLayout tvGuideLayout;

    private PlayerView playerView;
    private PlayerControlView playerControlView;
    private AdView playerAdView;
    private TextView castText;
    private TextView exoDur;
    private TextView exoPos;

    private RecyclerView channelRecycler;
    private List<Channel> channelList;
    private Channel currentChannel;
    private SimpleExoPlayer player;
    private ChannelIconAdapter channelListAdapter;
    private TrafficReporter trafficReporter;

    /**
     * Child fragment showing the guide list in containerEpg. It is set to null on each channel
     * change and by hideEpgPanel, which makes the next showEpgPanel build a new one for the
     * current channel.
     */
    private EpgFragment epgDialog;

    /**
     * Key/value pairs sent with each statistics report; recordEvent clears and refills it.
     */
    private ArrayList<String[]> statsParams;
    private PlayerWindowService playerWindowService;
    private Intent serviceIntent;

    private WebView webView;

    private FrameLayout framePlayer;
    private Context context;
    private PlayerCallback playerCallback;

    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultDataSourceFactory dataSourceFactory;

    /**
     * All four handlers are created on the main thread in onCreateView, so their runnables run
     * there.
     */
    private Handler controlsHideHandler;
    private Handler counterHandler;
    private Handler qualityHandler;
    private Handler statsHandler;

    private Runnable controlsHideRunnable;
    private Runnable counterRunnable;
    private Runnable statsRunnable;
    private Runnable qualityHideRunnable;
    /**
     * Posted 1 s after a player error to rebuild playback; releasePlayer removes it.
     */
    private Runnable playerRestartRunnable;

    /**
     * Milliseconds the quality list stays open before qualityHideRunnable hides it.
     */
    private int qualityHideDelay = 5000;
    private HorizontalScrollView qualityScroll;
    private LinearLayout qualityControl;
    private String nextEpgLabel;
    /**
     * The URL startPlayback gives to the HLS source. It stays empty until a stream or CDN URL is
     * found, and an empty value makes startPlayback return without building a player.
     */
    private String currentUrl = "";
    private ConnectivityReceiver networkChangeReceiver;
    /**
     * Time zone in "hours:minutes" form; loadEpg and reloadPlaylist send only the hour part, so
     * "3:0" gives 3.
     */
    private String timeZone = "3:0";

    private DefaultTrackSelector.Parameters trackParameters;
    private DefaultTrackSelector.SelectionOverride selectionOverride;
    /**
     * Created anew by each startPlayback and set to null by releasePlayer; updateTrackOptions and
     * applyQualityTrack read it.
     */
    private DefaultTrackSelector trackSelector;
    private TrackNameProvider trackNameProvider;
    /**
     * Reset to null by each startPlayback and updated by onTracksChanged to the latest track
     * groups.
     */
    private TrackGroupArray lastTrackGroups;

    /**
     * Order matters here: bindViews must come before anything that touches views, context must be
     * set before initPlayerSource and the receiver registration, and the handlers created after
     * ChannelLoadTask starts are in place in time because its onPostExecute is posted to the main
     * thread and cannot run until this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_player,
                container,
                false
        );

        castButton = view.findViewById(R.id.castBtn);

        DisplayMetrics metrics =
                getResources().getDisplayMetrics();

        screenWidth =
                metrics.widthPixels;

        screenHeight =
                metrics.heightPixels;

        // One fiftieth of the height: a 1920-pixel-high display gives 38.4 px per swipe step.
        touchStepHeight =
                screenHeight / 50f;

        bindViews(view);

        // Used only for the quality list's auto-hide; cancelQualityPanelHide removes the pending
        // runnable.
        qualityHandler =
                new Handler();

        qualityHideRunnable =
                new Runnable() {

                    @Override
                    public void run() {
                        qualityScroll
                                .setVisibility(View.GONE);
                    }
                };

        // Replaces the default route button icon with the app's drawable.
        castButton
                .setRemoteIndicatorDrawable(
                        getResources()
                                .getDrawable(
                                        R.drawable.cast_button_drawable));

        // Runs before context is assigned; it works because updateProgressBar with null times only
        // hides views and does not touch context.
        clearEpgInfo();

        // Only its class is used, to build the service intent in startPopupWindow.
        playerWindowService =
                new PlayerWindowService();

        // getActivity() returns null when the fragment is not attached; the methods below check
        // context before using it in many places.
        context = getActivity();

        networkChangeReceiver =
                new ConnectivityReceiver();

        // The receiver is registered only with a context, and onDestroy unregisters it under the
        // same condition.
        if (context != null) {

            simplyPanel =
                    Prefs.getSimplyPanel(context);

            trafficReporter =
                    new TrafficReporter(
                            context);

            swipeVolume =
                    Prefs.getSound(context);

            swipeBrightness =
                    Prefs.getBrightness(context);

            IntentFilter filter =
                    new IntentFilter(
                            ConnectivityManager
                                    .CONNECTIVITY_ACTION);

            context.registerReceiver(
                    networkChangeReceiver,
                    filter);

            networkChangeReceiver
                    .setListener(this);
        }

        timeZone =
                Prefs.getTimeZoneValue(context);

        moscowFlag =
                Prefs.getMoscowFlag(context);

        // Both CDN preferences lead to cdnUrl when it is non-empty; otherwise the static stream is
        // used, and when that is null too, currentUrl stays "" and startPlayback will build
        // nothing. The same cascade is repeated in loadCurrentChannel, onSoundButtonClick and
        // ChannelLoadTask.
        if (Prefs.getUseCdnFlag(context) &&
                cdnUrl != null &&
                cdnUrl.length() > 0) {

            currentUrl = cdnUrl;

        } else if (
                Prefs.getUseCdn(context) &&
                        cdnUrl != null &&
                        cdnUrl.length() > 0) {

            currentUrl = cdnUrl;

        } else if (stream != null) {

            currentUrl = stream;
        }

        // A fresh fragment starts without a user-chosen quality, so updateTrackOptions picks one
        // from stored and preferred values.
        qualityUserSelected = false;

        // Builds the bandwidth meter and data source factory shared by each player this fragment
        // creates.
        initPlayerSource();

        nextEpgLabel =
                getString(
                        R.string.text_next_epg);

        // The channel list is built asynchronously. Until ChannelLoadTask finishes, channelList
        // and currentChannel stay null, and the prev/next buttons, nextChannel and
        // previousChannel do nothing.
        new ChannelLoadTask()
                .execute();

        // Refreshes the guide line once a minute. The loop re-posts itself only when epgLoaded is
        // true at the start of a tick, so the first tick that finds a load still pending ends it
        // for the life of the fragment.
        final Handler epgUpdater =
                new Handler();

        epgUpdater.postDelayed(
                new Runnable() {

                    @Override
                    public void run() {

                        if (epgLoaded) {

                            updateEpgInfo();

                            epgUpdater.postDelayed(
                                    this,
                                    60_000);
                        }
                    }
                },
                60_000);

        // Posted by restartHideTimer after the timer preference's minutes of inactivity; touches
        // and button presses push it back through resetHideTimer.
        controlsHideRunnable =
                new Runnable() {

                    @Override
                    public void run() {
                        onControllerTimeout();
                    }
                };

        controlsHideHandler =
                new Handler();

        // Rebuilds the player after an error; onPlayerError posts it on controlsHideHandler.
        playerRestartRunnable =
                new Runnable() {

                    @Override
                    public void run() {
                        startPlayback();
                    }
                };

        // Starts the inactivity timer as soon as the view exists.
        restartHideTimer();

        // Each run calls scheduleCounterUpdate, which sends the counter and posts this runnable
        // again 30 s later.
        counterRunnable =
                new Runnable() {

                    @Override
                    public void run() {
                        scheduleCounterUpdate();
                    }
                };

        counterHandler =
                new Handler();

        // Each run calls scheduleStatsUpdate, which sends the statistics and posts this runnable
        // again 30 s later.
        statsRunnable =
                new Runnable() {

                    @Override
                    public void run() {
                        scheduleStatsUpdate();
                    }
                };

        statsHandler =
                new Handler();

        statsParams =
                new ArrayList<>();

        // Fills statsParams with event code "0"; onSoundButtonClick uses "20" when entering head
        // mode and showCastState uses "30".
        recordEvent("0");

        return view;
    }

    /**
     * Finds the views and wires their listeners. The lint suppression covers the touch listener on
     * framePlayer, which consumes events without calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {
        qualityControl = view.findViewById(R.id.quality_control);
        qualityScroll = view.findViewById(R.id.scroll_quality_root);
        sendReport = view.findViewById(R.id.send_report);
        panelIcons = view.findViewById(R.id.panel_icons);
        webContainer = view.findViewById(R.id.webPlayer);
        soundLayoutMode = view.findViewById(R.id.soundLayoutMode);
        soundIcon = view.findViewById(R.id.sound_icon);
        // Toggles head mode and restarts playback on the other URL.
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSoundButtonClick();
            }
        });
        lockRelative = view.findViewById(R.id.lockRelative);
        closeCastButton = view.findViewById(R.id.closeCastBtn);
        playerAdView = view.findViewById(R.id.playerAdView);
        castText = view.findViewById(R.id.textGoogleCast);
        channelsContainer = view.findViewById(R.id.relativeChannels);
        controlPanel = view.findViewById(R.id.linearControlPanel);
        relativeControl = view.findViewById(R.id.relative_control);
        relativeQuality = view.findViewById(R.id.relative_quality);
        playerControlPanel = view.findViewById(R.id.player_control_panel);
        channelRecycler = view.findViewById(R.id.recyclerIcons);
        controllerPanel = view.findViewById(R.id.controllerPanel);
        lockButton = view.findViewById(R.id.lockBtn);
        // Sends the current channel to the host for a report; currentChannel is still null before
        // ChannelLoadTask finishes.
        sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerCallback != null) {
                    playerCallback.onSendReport(currentChannel);
                }
            }
        });
        closeCastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerCallback != null) {
                    playerCallback.onCloseCast();
                }
            }
        });
        // Locks or unlocks the controls, then restarts the inactivity timer.
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControlsLock();
                resetHideTimer();
            }
        });
        containerEpg = view.findViewById(R.id.containerEpg);
        epgButton = view.findViewById(R.id.epgButton);
        epgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEpgPanel();
                resetHideTimer();
            }
        });
        // The guide row opens the guide only once epgButton is visible, which updateEpgInfo and
        // showEpgItems arrange when a programme has been shown.
        tvGuideLayout = view.findViewById(R.id.tvGuideLayout);
        tvGuideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (epgButton.getVisibility() == View.VISIBLE) {
                    showEpgPanel();
                    resetHideTimer();
                }
            }
        });
        soundPanel = view.findViewById(R.id.layoutSoundPanel);
        soundText = view.findViewById(R.id.textSound);
        brightnessPanel = view.findViewById(R.id.layoutBrightness);
        brightnessText = view.findViewById(R.id.textBrightness);
        backIcon = view.findViewById(R.id.back_icon);
        // Removes the pending inactivity close after asking the host to close, so the timer does
        // not send a second onClose.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerCallback.onClose();
                controlsHideHandler.removeCallbacks(controlsHideRunnable);
            }
        });
        pipButton = view.findViewById(R.id.buttonImageInImage);
        // Decides pip and cast button visibility from head mode and the UI mode; castButton was
        // already bound in onCreateView.
        updateCastButton();
        // Opens the floating popup player.
        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPopupWindow();
            }
        });
        durDuration = view.findViewById(R.id.durDuration);
        panelTime = view.findViewById(R.id.panelTime);
        exoDur = view.findViewById(R.id.exo_dur);
        exoPos = view.findViewById(R.id.exo_pos);
        prevButton = view.findViewById(R.id.control_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelList != null) {
                    playerCallback.onChannelLeave(currentChannel);
                    // The prev/next buttons stop at the ends of the list by putting the index
                    // back, whereas nextChannel and previousChannel wrap around.
                    // onChannelLeave is reported even when the index does not move. Both buttons
                    // are hidden, and updateChannelButtons restores them 500 ms later from the new
                    // index.
                    channelIndex = channelIndex - 1;
                    // Example: at index 0 a tap computes -1, puts 0 back and loads nothing; at
                    // index 3 it loads channel 2 and moves the icon list highlight there.
                    if (channelIndex >= 0) {
                        resetHideTimer();
                        currentChannel = channelList.get(channelIndex);
                        loadCurrentChannel();
                        channelListAdapter.setCurrentIndex(channelIndex);
                    } else {
                        channelIndex = 0;
                    }
                    playerControlView.show();
                    nextButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateChannelButtons();
                        }
                    }, 500);
                }
            }
        });

        nextButton = view.findViewById(R.id.control_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channelList != null) {
                    playerCallback.onChannelLeave(currentChannel);
                    channelIndex = channelIndex + 1;
                    // Example: with 5 channels at index 4 a tap computes 5, which is not below the
                    // size, so the index returns to 4 and nothing reloads.
                    if (channelIndex < channelList.size()) {
                        resetHideTimer();
                        currentChannel = channelList.get(channelIndex);
                        loadCurrentChannel();
                        channelListAdapter.setCurrentIndex(channelIndex);
                    } else {
                        channelIndex = channelList.size() - 1;
                    }
                    playerControlView.show();
                    nextButton.setVisibility(View.GONE);
                    prevButton.setVisibility(View.GONE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateChannelButtons();
                        }
                    }, 500);
                }
            }
        });
        favButton = view.findViewById(R.id.favButton);
        // The favourite button behaves differently per mode. Outside favourites mode it flips the
        // favorite field that FavoriteCheckTask set, stores or removes the channel and changes the
        // star. In favourites mode it flips the channel's selected flag; any exception there, such
        // as a null currentChannel, is printed and ignored.
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetHideTimer();
                if (!favoritesMode) {
                    if (favorite) {
                        favorite = false;
                        PrefsStore.removeFavorite(context, currentChannel);
                        if (channelListAdapter != null) {
                            channelListAdapter.refreshFavorite(currentChannel);
                        }
                        playerCallback.onFavoriteRemoved(currentChannel);
                        favButton.setImageResource(R.drawable.star_fav_off);
                    } else {
                        favorite = true;
                        PrefsStore.addFavorite(context, currentChannel);
                        if (channelListAdapter != null) {
                            channelListAdapter.refreshFavorite(currentChannel);
                        }
                        playerCallback.onFavoriteAdded(currentChannel);
                        favButton.setImageResource(R.drawable.star_fav_on);
                    }
                    // The white tint is reapplied after each image change.
                    favButton.setColorFilter(favButton.getContext().getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                } else {
                    try {
                        if (currentChannel.isSelected()) {
                            currentChannel.setSelected(false);
                            playerCallback.onFavoriteRemoved(currentChannel);
                            if (channelListAdapter != null) {
                                channelListAdapter.refreshFavorite(currentChannel);
                            }
                            PrefsStore.removeFavorite(context, currentChannel);
                            // After removal the channel at channelIndex is read from channelList
                            // again, as this handler does not change the list; an index past the
                            // end is clamped to the last position without changing the star.
                            if (channelIndex < channelList.size()) {
                                currentChannel = channelList.get(channelIndex);
                                favButton.setImageResource(R.drawable.star_fav_off);
                            } else {
                                channelIndex = channelList.size() - 1;
                            }
                            playerControlView.show();
                        } else {
                            currentChannel.setSelected(true);
                            PrefsStore.addFavorite(context, currentChannel);
                            if (channelListAdapter != null) {
                                channelListAdapter.refreshFavorite(currentChannel);
                            }
                            playerCallback.onFavoriteAdded(currentChannel);
                            favButton.setImageResource(R.drawable.star_fav_on);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        playerView = view.findViewById(R.id.player_view);
        playerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e("logos", "playerFocusChanged: " + hasFocus);
            }
        });
        qualityButton = view.findViewById(R.id.buttonQuality);
        qualityLabel = view.findViewById(R.id.buttonQualityLabel);
        epgInfo = view.findViewById(R.id.epgInformation);
        epgNextInfo = view.findViewById(R.id.epgNextInformation);
        programInfo = view.findViewById(R.id.programInformation);
        programInfo.setText(channelName);
        listQuality = view.findViewById(R.id.listQuality);
        playerControlView = view.findViewById(R.id.playerControlView);
        // The built-in controller is turned off; the separate playerControlView bound in
        // startPlayback provides the controls.
        playerView.setUseController(false);
        // Each tap on this control steps to the next aspect mode.
        relativeControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAspect();
            }
        });
        framePlayer = view.findViewById(R.id.frame_player);
        // Returning true consumes ACTION_DOWN, which is what lets the following MOVE and UP events
        // reach onPlayerTouch for swipes.
        framePlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onPlayerTouch(v, event);
                return true;
            }
        });
    }

    /**
     * Decides by controllerPanel's current visibility rather than by controlsLocked: a visible
     * panel is hidden together with the channel bar and icons and the lock icon shown; any other
     * state shows them again and unlocks.
     */
    private void toggleControlsLock() {
        if (controllerPanel.getVisibility() == View.VISIBLE) {
            controllerPanel.setVisibility(View.GONE);
            playerControlPanel.setVisibility(View.GONE);
            channelsContainer.setVisibility(View.GONE);
            panelIcons.setVisibility(View.GONE);
            lockButton.setImageResource(R.drawable.lock);
            controlsLocked = true;
        } else {
            controllerPanel.setVisibility(View.VISIBLE);
            playerControlPanel.setVisibility(View.VISIBLE);
            channelsContainer.setVisibility(View.VISIBLE);
            panelIcons.setVisibility(View.VISIBLE);
            lockButton.setImageResource(R.drawable.unlock);
            controlsLocked = false;
        }
    }

    /**
     * Resets playWhenReady and creates the bandwidth meter that startPlayback also passes to the
     * player builder, so the data source and the player share one meter instance.
     */
    private void initPlayerSource() {
        playWhenReady = true;
        bandwidthMeter = new DefaultBandwidthMeter();
        // The string from DeviceInfo.buildDeviceJson goes into the factory's user agent parameter,
        // so it is sent as the User-Agent of each stream request.
        dataSourceFactory = new DefaultDataSourceFactory(context, DeviceInfo.buildDeviceJson(context), bandwidthMeter);
    }

    /**
     * Stores the arguments in the static fields instead of a fragment Bundle, so creating another
     * instance overwrites the starting channel of any earlier one. index must be a valid position
     * in the list ChannelLoadTask builds, or its onPostExecute gives up before setting
     * currentChannel.
     */
    public static PlayerFragment newInstance(String streamUrl,
                                             String soundUrl,
                                             String currentChannelName,
                                             boolean isFav,
                                             int index,
                                             ChannelMap map,
                                             String cdnLink,
                                             String link) {
        stream = streamUrl;
        cdnUrl = cdnLink;
        urlSound = soundUrl;
        channelName = currentChannelName;
        webUrl = link;
        favoritesMode = isFav;
        channelIndex = index;
        channelMap = map;
        return new PlayerFragment();
    }

    /**
     * Shows the horizontal channel icon bar only for lists of more than one channel. If building
     * the adapter throws, the method falls through and hides the bar; with the bar preference off
     * the adapter is still created but the bar's visibility is left as it was.
     */
    private void setupChannelList() {
        if (channelList != null && channelList.size() > 1) {
            try {
                channelListAdapter = new ChannelIconAdapter(context, getLayoutInflater(), channelList, channelIndex, true);
                channelListAdapter.setIconListener(new ChannelIconAdapter.IconClickListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Tapping the current icon does nothing; any other tap switches channel
                        // the same way the prev/next buttons do.
                        if (channelIndex != position) {
                            channelIndex = position;
                            channelListAdapter.setCurrentIndex(channelIndex);
                            playerCallback.onChannelLeave(currentChannel);
                            resetHideTimer();
                            currentChannel = channelList.get(channelIndex);
                            loadCurrentChannel();
                            playerControlView.show();
                            nextButton.setVisibility(View.GONE);
                            prevButton.setVisibility(View.GONE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateChannelButtons();
                                }
                            }, 500);
                        }
                    }

                    @Override
                    public void onDataChanged() {
                        channelListAdapter.notifyDataSetChanged();
                    }
                });
                // With no context the bar counts as enabled.
                if (context != null ? Prefs.getBarFlag(context) : true) {
                    channelRecycler.setAdapter(channelListAdapter);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                    layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                    channelRecycler.setLayoutManager(layoutManager);
                    channelRecycler.setVisibility(View.VISIBLE);
                    channelRecycler.scrollToPosition(channelIndex);
                }
                return;
            } catch (Exception ex) {
            }
        }
        channelRecycler.setVisibility(View.GONE);
    }

    /**
     * pip and cast buttons are visible only outside head mode and outside the television UI mode.
     * Any exception, such as a missing activity, hides both if they have been bound.
     */
    private void updateCastButton() {
        try {
            if (!headMode) {
                UiModeManager uiModeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);
                if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                    pipButton.setVisibility(View.VISIBLE);
                    castButton.setVisibility(View.VISIBLE);
                    return;
                }
                pipButton.setVisibility(View.GONE);
                castButton.setVisibility(View.GONE);
            } else {
                pipButton.setVisibility(View.GONE);
                castButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            if (pipButton != null & castButton != null) {
                pipButton.setVisibility(View.GONE);
                castButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 24, or with no context, this returns true, so onPause goes on to release the player.
     * The context must be an Activity.
     */
    private boolean isNotInMultiWindow() {
        if (Build.VERSION.SDK_INT >= 24) {
            if (context != null) {
                return !((Activity) context).isInMultiWindowMode();
            }
        }
        return true;
    }

    /**
     * Connects castButton to the Cast framework and tells the host about the current channel;
     * failures in either step are swallowed.
     */
    private void startCast() {
        try {
            com.google.android.gms.cast.framework.CastButtonFactory.setUpMediaRouteButton(getActivity(), castButton);
            playerCallback.onCastStarted(currentChannel);
        } catch (Exception ex) {
        }
    }

    /**
     * Shared by nextChannel and previousChannel after they have moved channelIndex; channelList
     * must be non-null and the index in range. Unlike the buttons' handlers it hides the prev/next
     * buttons as INVISIBLE, keeping their space, before updateChannelButtons restores them 500 ms
     * later.
     */
    private void selectChannel() {
        resetHideTimer();
        currentChannel = channelList.get(channelIndex);
        loadCurrentChannel();
        if (channelListAdapter != null) {
            channelListAdapter.setCurrentIndex(channelIndex);
        }
        playerControlView.show();
        nextButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateChannelButtons();
            }
        }, 500);
    }

    /**
     * Shows the controls so the user sees the change, then moves to the next of the eleven modes.
     */
    private void changeAspect() {
        playerControlView.show();
        aspectMode += 1;
        applyAspectRatio();
    }

    /**
     * prev shows for any index above 0; next shows only once channelList exists and the index is
     * below its last position, so with 5 channels index 4 hides next. The icon bar is also
     * scrolled to the index.
     */
    private void updateChannelButtons() {
        if (channelIndex > 0) {
            prevButton.setVisibility(View.VISIBLE);
        } else if (prevButton.getVisibility() == View.VISIBLE) {
            prevButton.setVisibility(View.GONE);
        }
        if (channelList != null) {
            if (channelIndex < channelList.size() - 1) {
                nextButton.setVisibility(View.VISIBLE);
            } else if (nextButton.getVisibility() == View.VISIBLE) {
                nextButton.setVisibility(View.GONE);
            }
        }
        channelRecycler.scrollToPosition(channelIndex);
    }

    /**
     * Requests the guide of currentChannel. epgRequested allows one attempt per channel and
     * epgRequestAllowed a 2-second throttle; even a throttled call sets epgRequested. epgButton
     * stays hidden until a programme is shown. Channels without guide data, empty replies and
     * errors all get the placeholder day from fillEmptyEpg.
     */
    private void loadEpg() {
        if (!epgRequested) {
            epgRequested = true;
            epgButton.setVisibility(View.GONE);
            boolean moscow = context != null ? Prefs.getMoscowFlag(context) : false;
            if (epgRequestAllowed) {
                epgRequestAllowed = false;
                try {
                    // Captured so the empty and error callbacks store the placeholder under the
                    // channel that was current when the request started, even after a switch.
                    final String channelId = currentChannel.getId();
                    EpgLoader loader = new EpgLoader("https://epg.example/api/v1/epg", currentChannel.getId(),
                            Integer.parseInt(Prefs.getTimeZoneValue(context).split(":")[0]), moscow);
                    loader.setCallback(new EpgLoader.Callback() {
                        @Override
                        public void onLoaded(String response, String id) {
                            parseEpgResponse(response, id);
                        }

                        @Override
                        public void onEmpty() {
                            markEpgLoaded();
                            fillEmptyEpg(channelId);
                        }

                        @Override
                        public void onError(Exception ex) {
                            markEpgLoaded();
                            fillEmptyEpg(channelId);
                        }
                    });
                    // Channels flagged as having no guide skip the network and get the placeholder
                    // day at once.
                    if (currentChannel.isEpgAvailable()) {
                        loader.load(DeviceInfo.buildDeviceJson(context));
                    } else {
                        fillEmptyEpg(channelId);
                    }
                } catch (IllegalStateException ex) {
                    // Marks the guide as loaded so the one-minute refresh keeps running.
                    markEpgLoaded();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        epgRequestAllowed = true;
                    }
                }, 2000);
            }
        }
    }

    // Without a guide, fills today (from midnight UTC) with hourly "no information" entries.
    private void fillEmptyEpg(String channelId) {
        try {
            List<EpgEntry> programList = new ArrayList<>();
            // Example: at now = 100000 s, 100000 % 86400 = 13600, so the first slot starts at
            // 86400, midnight UTC of that day, and the 24th ends at 172800.
            long now = System.currentTimeMillis() / 1000L;
            long slotEnd = now - now % 86400L;
            for (int hour = 0; hour < 24; hour++) {
                long slotStart = slotEnd;
                slotEnd = slotStart + 3600L;
                programList.add(new EpgEntry(slotStart, slotEnd,
                        "Информация о ТВ передаче отсутствует",
                        "Описание отсутсвует"));
            }
            // Stored under the channel id like a real guide, then shown by updateEpgInfo on the UI
            // thread; context must be an Activity.
            PrefsStore.saveEpg(context, channelId, programList);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateEpgInfo();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs whether or not saving succeeded, so the refresh loop continues.
        markEpgLoaded();
    }

    /**
     * Switches playback to currentChannel, which must be non-null. It leaves head mode, resets the
     * guide flags, restores the channel's stored aspect, picks the URL, and outside cast mode
     * rebuilds the player; in cast mode only labels, URL and favourite state change. Both paths
     * end by saving the channel as the last one and telling the host.
     */
    public void loadCurrentChannel() {
        // updateSoundIcon reads headMode before it is cleared, so leaving head mode shows head_off
        // and hides soundLayoutMode.
        if (this.headMode) {
            updateSoundIcon();
        }
        this.headMode = false;
        if (this.playerCallback != null) {
            this.playerCallback.onChannelLoading();
        }
        // Both guide flags are reset so updateEpgInfo can request the new channel's guide
        // immediately.
        this.epgRequested = false;
        this.epgRequestAllowed = true;
        boolean cast = this.castMode;
        restoreAspectMode();
        clearEpgInfo();
        if (!cast) {
            urlSound = this.currentChannel.getUrlSound();
            cdnUrl = this.currentChannel.getCdn();
            stream = this.currentChannel.getStream();
            webUrl = this.currentChannel.getHref();
            if (context != null) {
                if (Prefs.getUseCdnFlag(this.context) && cdnUrl != null && cdnUrl.length() > 0) {
                    this.currentUrl = cdnUrl;
                } else if (Prefs.getUseCdn(this.context) && cdnUrl != null && cdnUrl.length() > 0) {
                    this.currentUrl = cdnUrl;
                } else if (this.currentChannel.getStream() != null) {
                    this.currentUrl = stream;
                }
            } else {
                // Without a context the plain stream is used, even when null.
                currentUrl = stream;
            }
            // Lets the host see the channel before the player changes; a missing callback is
            // ignored.
            prepareChannelCallback();
            this.qualityUserSelected = false;
            channelName = this.currentChannel.getNameRu();
            try {
                EventReporter.reportChannelSwitch(currentChannel);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The old player is released first, which reports its stop and carries its
            // playWhenReady into the new one.
            releasePlayer();
            startPlayback();
            programInfo.setText(channelName);
            updateEpgInfo();
            hideQualityButtons();
            // Dropping the fragment reference makes the next showEpgPanel build a guide fragment
            // for the new channel id.
            if (epgDialog != null) {
                epgDialog = null;
            }
            // Hides the star until the background check has decided its state.
            new FavoriteCheckTask().execute();
        } else {
            stream = currentChannel.getStream();
            urlSound = currentChannel.getUrlSound();
            cdnUrl = currentChannel.getCdn();
            if (context != null) {
                if (Prefs.getUseCdnFlag(this.context) && cdnUrl != null && cdnUrl.length() > 0) {
                    this.currentUrl = cdnUrl;
                } else if (Prefs.getUseCdn(this.context) && cdnUrl != null && cdnUrl.length() > 0) {
                    this.currentUrl = cdnUrl;
                } else if (stream != null) {
                    this.currentUrl = stream;
                }
            } else {
                currentUrl = stream;
            }
            prepareChannelCallback();
            qualityUserSelected = false;
            channelName = currentChannel.getNameRu();
            programInfo.setText(channelName);
            updateEpgInfo();
            hideQualityButtons();
            if (epgDialog != null) {
                epgDialog = null;
            }
            new FavoriteCheckTask().execute();
        }
        // A null playerCallback throws here and is printed, after the last channel has already
        // been saved.
        try {
            PrefsStore.saveLastChannel(this.context, PlayerFragment.channelName, this.currentChannel.getId());
            this.playerCallback.onChannelSelected(this.currentChannel.getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties and hides the guide texts and times, and hides the progress bar.
     */
    private void clearEpgInfo() {
        epgInfo.setText("");
        epgInfo.setVisibility(View.GONE);
        epgNextInfo.setText("");
        epgNextInfo.setVisibility(View.GONE);
        exoPos.setText("");
        exoPos.setVisibility(View.GONE);
        exoDur.setText("");
        exoDur.setVisibility(View.GONE);
        updateProgressBar(null, null);
    }

    /**
     * Shows the current and next programme. Three sources are tried in order: the programmes
     * already attached to currentChannel, the guide cached in PrefsStore under keys whose part
     * before the first colon is the channel id, and a network request through loadEpg. A
     * NullPointerException anywhere, including a null currentChannel, also leads to loadEpg. In
     * simplified panel mode the guide container is hidden instead.
     */
    private void updateEpgInfo() {
        if (!simplyPanel) {
            boolean foundProgram = false;
            epgLoaded = false;
            try {
                // When the time-zone flag is set, the stored key list is replaced by an empty one
                // and the flag cleared, so the cache search below finds nothing and loadEpg runs.
                if (Prefs.getTimeZoneFlag(context)) {
                    ArrayList<String> list = new ArrayList<>();
                    PrefsStore.saveEpgListKeys(context, list);
                    Prefs.setTimeZoneFlag(context, false);
                }
                String begin;
                String end;
                if (currentChannel.getCurrentProgram() != null) {
                    begin = currentChannel.getCurrentProgram().getBegin();
                    end = currentChannel.getCurrentProgram().getEnd();
                } else {
                    begin = null;
                    end = null;
                }
                // The fast path: the programme attached to the channel is still running in the
                // chosen time zone.
                if (TimeOffsetUtils.isWithinInterval(begin, end, timeZone)) {
                    String start =
                            TimeOffsetUtils.formatDate(begin, "HH:mm", timeZone, moscowFlag);
                    String stop = TimeOffsetUtils.formatDate(end, "HH:mm", timeZone, moscowFlag);
                    String epgTitle = currentChannel.getCurrentProgram().getTitle();
                    epgInfo.setText(epgTitle);
                    exoPos.setText(start);
                    exoPos.setVisibility(View.VISIBLE);
                    exoDur.setText(stop);
                    exoDur.setVisibility(View.VISIBLE);
                    updateProgressBar(begin, end);
                    epgInfo.setVisibility(View.VISIBLE);
                    try {
                        // A missing next programme throws NullPointerException here, which hides
                        // the next-programme line.
                        updateNextEpg(currentChannel.getNextProgram().getTitle(), currentChannel.getNextProgram().getBegin(),
                                currentChannel.getNextProgram().getEnd());
                    } catch (NullPointerException ex) {
                        updateNextEpg(null, null, null);
                    }
                    markEpgLoaded();
                    // The first programme shown for a channel reveals the guide button and closes
                    // any guide panel left from before.
                    if (epgButton.getVisibility() != View.VISIBLE) {
                        epgButton.setVisibility(View.VISIBLE);
                        hideEpgPanel();
                    }
                } else {
                    List<String> epgKeys = PrefsStore.getEpgListKeys(context);
                    if (epgKeys != null && epgKeys.size() != 0) {
                        for (int k = 0; k < epgKeys.size(); k++) {
                            // Example: a key "42:x" belongs to channel "42"; keys of other
                            // channels are skipped.
                            if (!epgKeys.get(k).split(":")[0].equals(currentChannel.getId())) {
                                continue;
                            }
                            // The list is loaded by channel id, not by the key itself.
                            List<EpgEntry> programList = PrefsStore.loadEpg(context, currentChannel.getId());
                            if (programList != null && programList.size() > 0) {
                                // An unexpired first entry leads to a search for the current slot.
                                // Otherwise a placeholder is shown with the first entry as the
                                // next program. If the guide button is still hidden after the
                                // search, meaning no slot matched, EpgClearTask empties this
                                // channel's cached guide.
                                if (!TimeOffsetUtils.isExpired(programList.get(0).getBegin())) {
                                    for (int index = 0; index < programList.size(); index++) {
                                        if (TimeOffsetUtils.isWithinInterval(programList.get(index).getBegin(),
                                                programList.get(index).getEnd(), timeZone)) {
                                            if (index + 1 < programList.size()) {
                                                showEpgItems(programList.get(index), programList.get(index + 1));
                                            } else {
                                                showEpgItems(programList.get(index), null);
                                            }
                                            foundProgram = true;
                                            break;
                                        }
                                    }
                                    if (epgButton.getVisibility() != View.VISIBLE) {
                                        new EpgClearTask(currentChannel.getId()).execute(programList);
                                    }
                                } else {
                                    showEpgItems(new EpgEntry("Информация о ТВ передаче отсутствует"), programList.get(0));
                                    foundProgram = true;
                                }
                            }
                            // The first matching key ends the scan and counts as loaded, even when
                            // its list was empty.
                            markEpgLoaded();
                            break;
                        }
                        // Without a matching slot the method falls through to loadEpg, which does
                        // nothing if this channel has already made its request.
                        if (foundProgram) {
                            return;
                        }
                    }
                    loadEpg();
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                loadEpg();
            }
        } else {
            // Simplified panel mode shows no guide at all.
            try {
                containerEpg.setVisibility(View.GONE);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag that keeps the one-minute guide refresh running.
     */
    private void markEpgLoaded() {
        epgLoaded = true;
    }

    /**
     * Shows a programme and the one after it, and stores both in the channelMap entry of
     * currentChannel so the next updateEpgInfo finds them on its fast path. A channel missing from
     * the map throws NullPointerException, which the caller updateEpgInfo turns into a loadEpg.
     */
    private void showEpgItems(EpgEntry current, EpgEntry next) {
        if (current != null) {
            String begin = current.getBegin();
            String end = current.getEnd();
            // A programme without both times is not displayed, but its successor still is.
            if (end != null & begin != null) {
                String startEpg = TimeOffsetUtils.formatDate(begin, "HH:mm", timeZone, moscowFlag);
                String endEpg = TimeOffsetUtils.formatDate(end, "HH:mm", timeZone, moscowFlag);
                String epgTitle = current.getTitle();
                epgInfo.setText(epgTitle);
                epgInfo.setVisibility(View.VISIBLE);
                exoPos.setText(startEpg);
                exoPos.setVisibility(View.VISIBLE);
                exoDur.setText(endEpg);
                exoDur.setVisibility(View.VISIBLE);
                updateProgressBar(begin, end);
                channelMap.getChannels().get(currentChannel.getId()).setCurrentProgram(current);
                if (epgButton.getVisibility() != View.VISIBLE) {
                    epgButton.setVisibility(View.VISIBLE);
                    hideEpgPanel();
                }
            }
        }
        HashMap<String, Channel> channelMapCur = channelMap.getChannels();
        if (next != null) {
            channelMapCur.get(currentChannel.getId()).setNextProgram(next);
            updateNextEpg(next.getTitle(), next.getBegin(), next.getEnd());
        } else {
            channelMapCur.get(currentChannel.getId()).setNextProgram(null);
            updateNextEpg(null, null, null);
        }
    }

    /**
     * Reads the "data" array of the reply into guide entries, stores them under the id the loader
     * reported and shows them on the UI thread. A malformed reply is printed and leaves the cache
     * untouched; the guide is marked loaded either way.
     */
    private void parseEpgResponse(String response, String channelId) {
        try {
            List<EpgEntry> programList = new ArrayList<>();
            JSONArray array = new JSONObject(response).getJSONArray("data");
            for (int index = 0; index < array.length(); index++) {
                programList.add(new EpgEntry(array.getJSONObject(index), true));
            }
            PrefsStore.saveEpg(this.context, channelId, programList);
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateEpgInfo();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        markEpgLoaded();
    }

    /**
     * A null title hides the line. Otherwise the text is the text_next_epg string, a space, the
     * title, then the time range in brackets directly after it.
     */
    private void updateNextEpg(String title, String begin, String end) {
        if (title != null) {
            String startEnd = TimeOffsetUtils.formatTimeRange(begin, end, timeZone, this.moscowFlag);
            String nextText = nextEpgLabel + " " + title + "(" + startEnd + ")";
            epgNextInfo.setText(nextText);
            epgNextInfo.setVisibility(View.VISIBLE);
        } else {
            epgNextInfo.setText("");
            epgNextInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the elapsed-time bar of the current programme. The usable width is the screen width
     * less 109 dp, and the elapsed share is cut to a whole percent before scaling. Example: with a
     * usable width of 862 px and 30 of 60 minutes passed, the share is 50 and the bar 8.62 * 50 =
     * 431 px. The duration uses the timeZone field, the elapsed time the current preference value.
     */
    private void updateProgressBar(String begin, String end) {
        if (end != null & begin != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels - (int) ScreenUtils.dpToPixels(context, 109);
            long duration = TimeOffsetUtils.getDurationMillis(begin, end, timeZone);
            // bar width follows the share of the program already elapsed
            int barWidth = (int) (width / 100.0f
                    * (int) (TimeOffsetUtils.getElapsedMillis(begin, Prefs.getTimeZoneValue(context)) * 100.0f / duration));
            durDuration.setVisibility(View.VISIBLE);
            panelTime.setVisibility(View.VISIBLE);
            durDuration.setLayoutParams(new LinearLayout.LayoutParams(barWidth, (int) context.getResources().getDimension(R.dimen.timeBarHeight)));
        } else {
            durDuration.setVisibility(View.GONE);
            panelTime.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the popup at 16:9: half the width in portrait, a third of the height in landscape.
     * Example: 1080 x 2160 portrait gives 540 x 303.75; 2160 x 1080 landscape gives 640 x 360.
     */
    private void computePlayerSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        if (height > width) {
            windowWidth = width / 2.0f;
            windowHeight = windowWidth * 9.0f / 16.0f;
        } else {
            windowHeight = height / 3.0f;
            windowWidth = windowHeight * 16.0f / 9.0f;
        }
    }

    /**
     * ZOOM with a fixed centred size; a size larger than the parent pushes the picture past the
     * screen edges, which is how the crop modes enlarge it.
     */
    private void setVideoSize(float width, float height) {
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) width, (int) height, Gravity.CENTER);
        playerView.setLayoutParams(layoutParams);
    }

    /**
     * Puts the top control panel at the parent's top with no margin and removes the lock area's
     * margin, undoing applyFullscreenLayout; updateCastButton restores the pip and cast buttons
     * where allowed.
     */
    public void applyPortraitLayout() {
        updateCastButton();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        if (controlPanel != null) {
            controlPanel.setLayoutParams(params);
        }
        if (lockRelative != null) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) lockRelative.getLayoutParams();
            if (lp != null) {
                lp.setMargins(0, 0, 0, 0);
                lockRelative.setLayoutParams(lp);
            }
        }
        if (channelRecycler != null) {
            channelRecycler.smoothScrollToPosition(channelIndex);
        }
    }

    /**
     * Looks up the platform's status bar height dimension and falls back to 0 when it is absent.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Moves the top controls and the lock area down by the status bar height and hides the pip
     * button.
     */
    public void applyFullscreenLayout() {
        int statusBar = getStatusBarHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.setMargins(0, statusBar, 0, 0);
        if (controlPanel != null) {
            controlPanel.setLayoutParams(params);
        }
        if (pipButton != null) {
            pipButton.setVisibility(View.GONE);
        }
        if (lockRelative != null) {
            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) lockRelative.getLayoutParams();
            if (lp != null) {
                lp.setMargins(0, statusBar, 0, 0);
                lockRelative.setLayoutParams(lp);
            }
        }
        if (channelRecycler != null) {
            channelRecycler.smoothScrollToPosition(channelIndex);
        }
    }

    /**
     * Wraps the mode, stores it per channel when the proportion preference allows, and applies it:
     * 1 to 3 fit the screen at 4:3, 16:9 and 2:1, 4 to 9 enlarge those ratios by 15 or 30 percent,
     * 10 fits the video inside the view, and 0 fills the screen.
     */
    private void applyAspectRatio() {
        if (aspectMode > 10) {
            aspectMode = 0;
        }
        int target = aspectMode;
        if (context != null) {
            proportionEnabled = Prefs.getProportion(context);
            if ((currentChannel != null) & proportionEnabled) {
                PrefsStore.saveScreen(context, currentChannel.getId(), aspectMode);
            }
        }
        switch (target) {
            case 1:
                applyFixedAspect(4, 3);
                break;
            case 2:
                applyFixedAspect(16, 9);
                break;
            case 3:
                applyFixedAspect(2, 1);
                break;
            case 4:
                applyCropZoom(4, 3, 15);
                break;
            case 5:
                applyCropZoom(4, 3, 30);
                break;
            case 6:
                applyCropZoom(16, 9, 15);
                break;
            case 7:
                applyCropZoom(16, 9, 30);
                break;
            case 8:
                applyCropZoom(2, 1, 15);
                break;
            case 9:
                applyCropZoom(2, 1, 30);
                break;
            case 10:
                applyFitResize();
                break;
            default:
                applyFillResize();
                break;
        }
    }

    /**
     * Zoom over the whole parent: the video fills it and the overflowing edges are cropped.
     */
    private void applyFillResize() {
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        playerView.setLayoutParams(params);
    }

    /**
     * Fit mode inside a wrap-content view, so the whole frame is scaled to fit.
     */
    private void applyFitResize() {
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        playerView.setLayoutParams(params);
    }

    /**
     * Enlarges the screen by zoomPercent before fitting the ratio. The percentage uses integer
     * division, so 1080 / 100 * 15 is 150, not 162. Example in landscape 1920 x 1080 at 16:9 and
     * 15: extraW = 19 * 15 = 285, finalW = 2205, finalH = 1230; finalW is not smaller, so the size
     * is 16 * 1230 / 9 = 2186 by 1230.
     */
    private void applyCropZoom(int widthRatio, int heightRatio, int zoomPercent) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenH = metrics.heightPixels;
        int screenW = metrics.widthPixels;
        int extraH = screenH / 100 * zoomPercent;
        int extraW = screenW / 100 * zoomPercent;
        int finalH = screenH + extraH;
        int finalW = screenW + extraW;
        if (finalW < finalH) {
            setVideoSize(finalW, heightRatio * finalW / widthRatio);
        } else {
            setVideoSize(widthRatio * finalH / heightRatio, finalH);
        }
    }

    /**
     * Sizes the video to the ratio across the shorter screen side. Example: portrait 1080 x 2340
     * at 4:3 gives 1080 x 810; landscape 2340 x 1080 at 16:9 gives 1920 x 1080.
     */
    private void applyFixedAspect(int widthRatio, int heightRatio) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenH = metrics.heightPixels;
        int screenW = metrics.widthPixels;
        if (screenW < screenH) {
            setVideoSize(screenW, heightRatio * screenW / widthRatio);
        } else {
            setVideoSize(widthRatio * screenH / heightRatio, screenH);
        }
    }

    /**
     * True only when the guide container exists and is visible.
     */
    public boolean isEpgVisible() {
        return (containerEpg != null) && (containerEpg.getVisibility() == View.VISIBLE);
    }

    /**
     * Saves what the popup player needs into PREFS_STORE, then starts PlayerWindowService and
     * sends the user to the home screen. On API 23 and above without overlay permission it opens
     * the system permission screen with request code 123 instead and starts nothing.
     */
    private void startPopupWindow() {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE).edit();
        computePlayerSize();
        editor.putInt("height_on_window", (int) windowHeight);
        editor.putInt("width_on_window", (int) windowWidth);
        editor.putString("url_on_window", currentUrl);
        try {
            // With no player the position is stored as 0.
            editor.putLong("player_pos_on_window", this.player.getCurrentPosition());
        } catch (Exception ex) {
            editor.putLong("player_pos_on_window", 0);
        }
        editor.putInt("current_position_player_window", channelIndex);

        // The whole channel list goes in as Gson JSON; before ChannelLoadTask finishes the list is
        // null.
        editor.putString("player_channel_list",
                new com.google.gson.Gson().toJson(channelList));

        // apply and then commit both write the edits.
        editor.apply();
        editor.commit();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())), 123);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            serviceIntent = new Intent(getActivity(), playerWindowService.getClass());
            context.startService(serviceIntent);
            goToHomeScreen();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void goToHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void setSuppressEpg(boolean suppress) {
        suppressEpg = suppress;
    }

    public void setShowControls(boolean show) {
        showControls = show;
    }

    public void setPlayerCallback(PlayerCallback callback) {
        playerCallback = callback;
    }

    /**
     * Read by onStart and onResume; without it neither rebuilds playback.
     */
    public void setResumeOnStart(boolean resume) {
        resumeOnStart = resume;
    }

    public void setSkipResume(boolean skip) {
        skipResume = skip;
    }

    /**
     * True when a player exists and is set to play when ready; isPlaybackActive returns the same
     * value, catching the missing player instead of testing for it.
     */
    public boolean isPlayerPlaying() {
        if (player != null) {
            return player.getPlayWhenReady();
        }
        return false;
    }

    public boolean isPlaybackActive() {
        try {
            return player.getPlayWhenReady();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reflects showCastState and hideCastState.
     */
    public boolean isCasting() {
        return castMode;
    }

    public void togglePlaybackControls() {
        if (playerControlView.isVisible()) {
            playerControlView.hide();
        } else {
            playerControlView.show();
        }
    }

    /**
     * Back has two roles: with the guide panel open it scrolls the guide forward, otherwise it
     * cycles the aspect mode and restarts the inactivity timer.
     */
    public void onBackPressed() {
        if ((epgDialog != null) && (containerEpg.getVisibility() == View.VISIBLE)) {
            epgDialog.scrollToNextProgram();
        } else {
            resetHideTimer();
            changeAspect();
        }
    }

    /**
     * Registered on playerControlView by each startPlayback.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        // In cast or head mode the controls are shown again whenever their visibility changes, so
        // they stay up.
        if (castMode | headMode) {
            playerControlView.show();
        }
        // Any value other than VISIBLE hides the quality list. Unless suppressEpg is set, it also sends
        // onControlsHidden, which additionally requires containerEpg to be non-null.
        if (visibility != View.VISIBLE) {
            listQuality.setVisibility(View.GONE);
            if (!suppressEpg && playerCallback != null) {
                if (containerEpg != null) {
                    containerEpg.getVisibility();
                    playerCallback.onControlsHidden();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registered in onCreateView when there was a context.
        if (context != null) {
            context.unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Reports the stop once, then in single-window mode and outside head mode pauses, saves
     * channelIndex and releases the player. Pausing first means releasePlayer keeps playWhenReady
     * false.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playbackStarted) {
            playbackStarted = false;
            EventReporter.reportPlaybackStop(context, currentChannel);
        }
        if (!headMode && isNotInMultiWindow()) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            saveCurrentPosition();
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        clearPlayerFocus();
        // Undoes the false that onPause left in playWhenReady, so the next startPlayback begins
        // playing at once.
        playWhenReady = true;
        if (playerCallback != null) {
            playerCallback.onResumed();
        }
        // Resuming needs resumeOnStart and none of cast mode, head mode or skipResume. When the
        // value compared with 23 is at most 23, or no player exists, playback is rebuilt here.
        // Above 23, onStart rebuilds it instead and onStop releases it.
        if (!castMode & !headMode & !skipResume && resumeOnStart) {
            if (player != null) {
                player.setPlayWhenReady(true);
            }
            if (playerCallback != null) {
                playerCallback.onControlsHidden();
            }
            if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23 || player == null) {
                // The index is saved after resumePlayback has read the popup's one.
                resumePlayback();
                saveCurrentPosition();
            }
        }
    }

    /**
     * On API levels above 23 playback is rebuilt here, under the same cast, head and skip
     * conditions as onResume.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (resumeOnStart && com.google.android.exoplayer2.util.Util.SDK_INT > 23 && !castMode & !headMode & !skipResume) {
            resumePlayback();
        }
    }

    /**
     * Reports the stop once and, outside head mode, stops both statistics loops; above API 23 it
     * also releases the player, which covers the multi-window case that onPause skips.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playbackStarted) {
            playbackStarted = false;
            EventReporter.reportPlaybackStop(context, currentChannel);
        }
        if (!headMode) {
            try {
                cancelCounterTimer();
                cancelStatsTimer();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
                releasePlayer();
            }
        }
    }

    /**
     * Runs when the inactivity timer expires and asks the host to close through onClose, once more
     * when the guide panel is marked open.
     */
    private void onControllerTimeout() {
        if (playerCallback != null) {
            playerCallback.onClose();
        }
        if (epgPanelVisible) {
            if (playerCallback != null) {
                playerCallback.onClose();
            }
        }
    }

    /**
     * Handles gestures only when showControls is set. Each press restarts the inactivity timer and
     * toggles the controls. Inside the inner zone a vertical drag steps volume on the right half
     * or brightness on the left half, only while controllerPanel is visible, so locked controls
     * also lock the swipes; lifting the finger hides the matching level panel 5 s later.
     */
    private void onPlayerTouch(View view, MotionEvent event) {
        if (showControls) {
            resetHideTimer();
            int touchAction = event.getAction();
            if (touchAction == MotionEvent.ACTION_DOWN) {
                touchStartY = event.getY();
                // swipes only count inside the inner 80% of the screen
                int slopPixels = screenWidth / 10;
                // Example on a 1080 x 1920 screen: x must lie between 108 and 972 and y between
                // 192 and 1728, and x above 540 means the right half.
                int btnHeight = screenHeight / 10;
                int controlWidth = slopPixels * 9;
                int controlHeight = btnHeight * 9;
                touchX = event.getX();
                touchActive =
                        touchX > slopPixels & touchX < controlWidth &
                                touchStartY > btnHeight & touchStartY < controlHeight;
                if (touchActive) {
                    rightSide = touchX > screenWidth / 2;
                }
                if (playerControlView.isVisible()) {
                    playerControlView.hide();
                } else {
                    playerControlView.show();
                }
            } else if (touchAction == MotionEvent.ACTION_MOVE) {
                if (touchActive) {
                    touchCurrentY = event.getY();
                    // Positive deltaY is an upward drag and raises the level; each step resets
                    // touchStartY, so a long drag gives one step per touchStepHeight.
                    float deltaY = touchStartY - touchCurrentY;
                    if (deltaY > 0.0f) {
                        if (deltaY > touchStepHeight) {
                            touchStartY = touchCurrentY;
                            if (controllerPanel.getVisibility() == View.VISIBLE) {
                                if (rightSide) {
                                    if (swipeVolume) {
                                        changeVolume(true);
                                    }
                                } else if (swipeBrightness) {
                                    changeBrightness(true);
                                }
                            }
                        }
                    } else if (Math.abs(deltaY) > touchStepHeight) {
                        touchStartY = touchCurrentY;
                        if (controllerPanel.getVisibility() == View.VISIBLE) {
                            if (rightSide) {
                                if (swipeVolume) {
                                    changeVolume(false);
                                }
                            } else if (swipeBrightness) {
                                changeBrightness(false);
                            }
                        }
                    }
                }
            } else if (touchAction == MotionEvent.ACTION_UP && touchActive) {
                if (rightSide) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            soundPanel.setVisibility(View.GONE);
                        }
                    }, 5000);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            brightnessPanel.setVisibility(View.GONE);
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Moves the music stream one step up or down and shows the new level as a percentage. Example:
     * with a maximum of 15, going to 8 shows (int) 53.3 = 53%. Steps below 0 or above the maximum
     * are ignored, and a SecurityException from the audio service is printed.
     */
    private void changeVolume(boolean increase) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        boolean canChange = true;
        int targetVolume;
        if (increase) {
            targetVolume = currentVolume + 1;
            if (targetVolume > maxVolume) {
                canChange = false;
            }
        } else {
            targetVolume = currentVolume - 1;
            if (targetVolume < 0) {
                canChange = false;
            }
        }
        if (canChange) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                soundText.setText((int) (targetVolume * 100.0f / maxVolume) + "%");
                if (soundPanel.getVisibility() != View.VISIBLE) {
                    soundPanel.setVisibility(View.VISIBLE);
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The host changes the brightness and can display the result through showBrightnessLevel. A
     * missing callback throws and is printed.
     */
    private void changeBrightness(boolean increase) {
        try {
            playerCallback.onBrightnessChange(increase);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the brightness percentage; onPlayerTouch hides this panel 5 s after a left-side swipe
     * ends.
     */
    public void showBrightnessLevel(int percent) {
        brightnessText.setText(percent + "%");
        if (brightnessPanel.getVisibility() != View.VISIBLE) {
            brightnessPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches between the channel stream and urlSound and restarts playback unless casting.
     * updateSoundIcon runs first with the old headMode, and the icon set afterwards overrides its
     * image, so entering head mode shows head_on with soundLayoutMode visible and leaving it shows
     * head_off with soundLayoutMode hidden.
     */
    private void onSoundButtonClick() {
        updateSoundIcon();
        if (!headMode) {
            currentUrl = urlSound;
            recordEvent("20");
            headMode = true;
            soundIcon.setImageResource(R.drawable.head_on);
        } else {
            if (context != null) {
                if (Prefs.getUseCdnFlag(context) && cdnUrl != null && cdnUrl.length() > 0) {
                    currentUrl = cdnUrl;
                } else if (Prefs.getUseCdn(context) && cdnUrl != null && cdnUrl.length() > 0) {
                    currentUrl = cdnUrl;
                } else if (stream != null) {
                    currentUrl = stream;
                }
            } else {
                currentUrl = stream;
            }
            recordEvent("0");
            headMode = false;
            soundIcon.setImageResource(R.drawable.head_off);
        }
        // Re-evaluates the pip and cast buttons, which head mode hides.
        updateCastButton();
        if (!isCasting()) {
            releasePlayer();
            startPlayback();
        }
    }

    /**
     * Enters cast mode: records event "30", sends both statistics reports immediately and keeps
     * them repeating, hides the local player UI, shows an ad if enabled and releases the local
     * player.
     */
    public void showCastState() {
        recordEvent("30");
        scheduleStatsUpdate();
        scheduleCounterUpdate();
        castMode = true;
        playerView.setVisibility(View.GONE);
        playerControlPanel.setVisibility(View.GONE);
        lockButton.setVisibility(View.GONE);
        backIcon.setVisibility(View.GONE);
        relativeControl.setVisibility(View.GONE);
        relativeQuality.setVisibility(View.GONE);
        castButton.setVisibility(View.GONE);
        closeCastButton.setVisibility(View.VISIBLE);
        pipButton.setVisibility(View.GONE);
        soundIcon.setVisibility(View.GONE);
        qualityLabel.setVisibility(View.GONE);
        showAds();
        releasePlayer();
        playerControlView.show();
    }

    /**
     * Leaves cast mode, restores the local UI and reloads the current channel, which now rebuilds
     * the player because castMode is already false.
     */
    public void hideCastState() {
        recordEvent("0");
        scheduleStatsUpdate();
        scheduleCounterUpdate();
        castMode = false;
        playerView.setVisibility(View.VISIBLE);
        playerControlPanel.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
        closeCastButton.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        relativeControl.setVisibility(View.VISIBLE);
        relativeQuality.setVisibility(View.VISIBLE);
        qualityLabel.setVisibility(View.VISIBLE);
        updateCastButton();
        hideAds();
        loadCurrentChannel();
    }

    public void nextChannel() {
        if (channelList != null) {
            playerCallback.onChannelLeave(currentChannel);
            // nextChannel wraps to the first channel after the last, and previousChannel wraps
            // to the last channel before the first.
            if (++channelIndex >= channelList.size()) {
                channelIndex = 0;
            }
            selectChannel();
        }
    }

    public void previousChannel() {
        if (channelList != null) {
            playerCallback.onChannelLeave(currentChannel);
            if (--channelIndex < 0) {
                channelIndex = channelList.size() - 1;
            }
            selectChannel();
        }
    }

    /**
     * Builds the guide child fragment on first use and shows containerEpg only when it reports
     * onProgramsLoaded; with a fragment but a hidden container it just shows it again, and with
     * the panel open a further press scrolls the guide back one programme.
     */
    public void showEpgPanel() {
        if (epgDialog == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            Bundle args = new Bundle();
            // The fragment receives the channel id under "key".
            args.putString("key", currentChannel.getId());
            epgDialog = EpgFragment.newInstance();
            epgDialog.setArguments(args);
            epgDialog.setListener(new EpgFragment.EpgListener() {
                @Override
                public void onCloseClicked() {
                    hideEpgPanelView();
                    epgPanelVisible = false;
                    if (playerCallback != null) {
                        playerCallback.onControlsHidden();
                    }
                }

                @Override
                public void onProgramsLoaded() {
                    if (containerEpg.getVisibility() != View.VISIBLE) {
                        epgPanelVisible = true;
                        containerEpg.setVisibility(View.VISIBLE);
                    }
                }
            });
            transaction.replace(R.id.containerEpg, epgDialog);
            transaction.commit();
        } else if (containerEpg.getVisibility() != View.VISIBLE) {
            epgPanelVisible = true;
            containerEpg.setVisibility(View.VISIBLE);
        } else {
            epgDialog.scrollToPreviousProgram();
        }
    }

    /**
     * Hides the container and drops the fragment, so the next showEpgPanel builds a new one;
     * hideEpgPanelView only hides.
     */
    private void hideEpgPanel() {
        containerEpg.setVisibility(View.GONE);
        if (epgDialog != null) {
            epgDialog = null;
        }
    }

    public void hideEpgPanelView() {
        containerEpg.setVisibility(View.GONE);
    }

    public void showPlayerControls() {
        if (playerControlView != null) {
            playerControlView.show();
        }
    }

    public void clearPlayerFocus() {
        if (playerView != null) {
            playerView.requestFocus();
            playerView.clearFocus();
        }
    }

    /**
     * Called after updateTrackOptions has hidden the icon: null hides it, an empty string returns
     * and so leaves it hidden, and any other value shows it.
     */
    private void updateSoundIconVisibility() {
        if (urlSound != null) {
            if (urlSound.length() <= 0) {
                return;
            }
            soundIcon.setVisibility(View.VISIBLE);
        } else {
            soundIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Reads headMode before the caller changes it: outside head mode it shows head_on with
     * soundLayoutMode, inside head mode head_off without it.
     */
    private void updateSoundIcon() {
        if (!headMode) {
            soundIcon.setImageResource(R.drawable.head_on);
            soundLayoutMode.setVisibility(View.VISIBLE);
        } else {
            soundIcon.setImageResource(R.drawable.head_off);
            soundLayoutMode.setVisibility(View.GONE);
        }
    }

    /**
     * Loads a banner ad and shows the cast caption only when there is a context and the common ads
     * preference is on.
     */
    private void showAds() {
        if (context != null && AdPreferences.isCommonAdsEnabled(context)) {
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            playerAdView.setVisibility(View.VISIBLE);
            castText.setVisibility(View.VISIBLE);
            playerAdView.loadAd(adRequest);
        }
    }

    private void hideAds() {
        playerAdView.setVisibility(View.GONE);
        castText.setVisibility(View.GONE);
    }

    /**
     * Takes the aspect mode stored for currentChannel when the proportion preference is on, else
     * 0, and applies it; with the preference on, a null currentChannel is printed and leaves the
     * mode unchanged.
     */
    private void restoreAspectMode() {
        try {
            if (context != null) {
                proportionEnabled = Prefs.getProportion(context);
            }
            if (proportionEnabled) {
                aspectMode = PrefsStore.getScreen(context, currentChannel.getId());
            } else {
                aspectMode = 0;
            }
            applyAspectRatio();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen sizes change with the configuration, so the sizes derived from display metrics
        // are recomputed.
        applyAspectRatio();
    }

    /**
     * Looks up currentChannel's id in the stored favourites in the background and sets the star
     * from the result. The star is hidden in onPreExecute and shown again in onPostExecute.
     */
    private class FavoriteCheckTask
            extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isFavorite = false;
            List<Channel> favs = PrefsStore.getFavorites(context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE));
            if (favs != null) {
                for (int k = 0; k < favs.size(); k++) {
                    if (currentChannel.getId().equals(favs.get(k).getId())) {
                        isFavorite = true;
                        break;
                    }
                }
            }
            return isFavorite;
        }

        @Override
        protected void onPostExecute(Boolean isFavorite) {
            super.onPostExecute(isFavorite);
            favorite = isFavorite;
            favButton.setVisibility(View.VISIBLE);
            if (favorite) {
                favButton.setImageResource(R.drawable.star_fav_on);
            } else {
                favButton.setImageResource(R.drawable.star_fav_off);
            }
            favButton.setColorFilter(favButton.getContext().getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
            // If a playlist reload is in progress, resetRetryDelay clears playlistLoading 60 s
            // later.
            if (playlistLoading) {
                resetRetryDelay();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            favButton.setVisibility(View.GONE);
        }
    }

    public void cancelHideRunnableNow() {
        try {
            controlsHideHandler.removeCallbacks(controlsHideRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarts the inactivity timer; exceptions before the handler exists are ignored.
     */
    private void resetHideTimer() {
        try {
            controlsHideHandler.removeCallbacks(controlsHideRunnable);
            restartHideTimer();
        } catch (Exception ex) {
        }
    }

    private void restartHideTimer() {
        if (context != null) {
            cancelHideRunnableNow();
            if (Prefs.getTimerFlag(context)) {
                // The preference is in minutes: 5 gives a 300000 ms delay. With the timer
                // preference off nothing is posted, so no automatic close is scheduled.
                int delay = Prefs.getTimerTime(context) * 60_000;
                controlsHideHandler.postDelayed(controlsHideRunnable, delay);
            }
        }
    }

    /**
     * Stops the 30-second counter loop when both handler and runnable exist.
     */
    public void cancelCounterTimer() {
        try {
            if ((counterHandler != null) & (counterRunnable != null)) {
                counterHandler.removeCallbacks(counterRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears playlistLoading after 60 s, so player errors in that minute do not start another
     * reload.
     */
    private void resetRetryDelay() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playlistLoading = false;
                }
            }, 60_000);
        } catch (RuntimeException ex) {
        }
    }

    public void cancelStatsTimer() {
        try {
            if ((statsHandler != null) & (statsRunnable != null)) {
                statsHandler.removeCallbacks(statsRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches a fresh playlist after a player error. On success it tells the host, rebuilds
     * channelMap, copies new stream URLs into channelList and into the stored favourites, marks
     * channels found among the favourites as selected, saves the favourites and reruns
     * ChannelLoadTask. Empty or failed loads keep the flag set for 60 s.
     */
    private void reloadPlaylist() {
        playlistLoading = true;
        PlaylistLoader loader = new PlaylistLoader();
        loader.setCallback(new PlaylistLoader.Callback() {
            @Override
            public void onError(Exception ex) {
                markEpgLoaded();
                resetRetryDelay();
            }

            @Override
            public void onLoaded(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (playerCallback != null) {
                        playerCallback.onPlaylistLoaded(object);
                    }
                    channelMap = new ChannelMap(GuideParser.parseChannels(object), GuideParser.parseChannelIds(object));
                    // Each channel gets the stream of the map entry with its id; an id missing
                    // from the new map throws, is ignored and keeps the old stream. channelList
                    // must exist here.
                    for (int k = 0; k < channelList.size(); k++) {
                        try {
                            String newStream = channelMap.getChannels().get(channelList.get(k).getId()).getStream();
                            channelList.get(k).setStream(newStream);
                        } catch (Exception ex) {
                        }
                    }
                    List<Channel> favs = PrefsStore.getFavorites(context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE));
                    if (favs != null) {
                        for (int k = 0; k < favs.size(); k++) {
                            for (int j = 0; j < channelList.size(); j++) {
                                if (favs.get(k).getId().equals(channelList.get(j).getId())) {
                                    favs.get(k).setStream(channelList.get(j).getStream());
                                    channelList.get(j).setSelected(true);
                                    break;
                                }
                            }
                        }
                        PrefsStore.saveFavorites(context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE), favs);
                    }
                    // Clearing epgLoaded stops the one-minute guide refresh at its next tick
                    // unless a programme is shown before then.
                    epgLoaded = false;
                    // ChannelLoadTask then re-resolves currentChannel and the URL from the new
                    // data without restarting playback itself.
                    new ChannelLoadTask().execute();
                    playlistLoading = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onEmpty() {
                markEpgLoaded();
                resetRetryDelay();
            }
        });
        // Without a context the hour defaults to "3".
        String timeZoneValue;
        boolean moscow;
        if (context != null) {
            timeZoneValue = Prefs.getTimeZoneValue(context);
            moscow = Prefs.getMoscowFlag(context);
        } else {
            timeZoneValue = "3:0";
            moscow = false;
        }
        loader.load(DeviceInfo.buildDeviceJson(context), timeZoneValue.split(":")[0], moscow);
    }

    /**
     * Builds channelList off the main thread, then on the main thread makes
     * channelList.get(channelIndex) the current channel and sets up casting, aspect, URL, guide,
     * star, buttons and the icon bar. It does not start playback. An index outside the list throws
     * at the first step and the whole setup is skipped.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // In favourites mode the stored favourites form the list, each marked selected; a
            // missing store gives an empty list.
            if (favoritesMode) {
                channelList = PrefsStore.getFavorites(
                        context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE));
                if (channelList == null) {
                    channelList = new ArrayList<>();
                }
                for (int k = 0; k < channelList.size(); k++) {
                    channelList.get(k).setSelected(true);
                }
            } else {
                // Otherwise the list follows the order of the map's channel ids; a failure is
                // printed and leaves the list as far as it got.
                try {
                    List<String> keys = channelMap.getChannelIds();
                    channelList = new ArrayList<>();
                    for (int k = 0; k < keys.size(); k++) {
                        channelList.add(channelMap.getChannels().get(keys.get(k)));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                currentChannel = channelList.get(channelIndex);
                try {
                    startCast();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    restoreAspectMode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                stream = currentChannel.getStream();
                cdnUrl = currentChannel.getCdn();
                if (context != null) {
                    if (Prefs.getUseCdnFlag(context) && cdnUrl != null && cdnUrl.length() > 0) {
                        currentUrl = cdnUrl;
                    } else if (Prefs.getUseCdn(context) && cdnUrl != null && cdnUrl.length() > 0) {
                        currentUrl = cdnUrl;
                    } else if (stream != null) {
                        currentUrl = stream;
                    }
                } else {
                    currentUrl = stream;
                }
                try {
                    // Saves the static channelName with the resolved channel's id.
                    PrefsStore.saveLastChannel(context, channelName, currentChannel.getId());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                qualityUserSelected = false;
                updateEpgInfo();
                // In favourites mode each listed channel is a favourite, so the star is set on
                // without a lookup.
                if (favoritesMode) {
                    favButton.setImageResource(R.drawable.star_fav_on);
                    favButton.setColorFilter(
                            favButton.getContext().getResources().getColor(R.color.colorWhite),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    new FavoriteCheckTask().execute();
                }
                updateChannelButtons();
                setupChannelList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Clears the stored guide of a channel.
    private class EpgClearTask
            extends AsyncTask<List<EpgEntry>, Void, Void> {
        /**
         * Id of the channel whose cached guide is emptied.
         */
        private String channelId;

        private EpgClearTask(String id) {
            channelId = id;
        }

        @Override
        protected Void doInBackground(List<EpgEntry>... programs) {
            // The passed lists are ignored; an empty list is stored.
            ArrayList<EpgEntry> list = new ArrayList<>();
            PrefsStore.saveEpg(context, channelId, list);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If no programme was shown meanwhile, the guide panel is closed.
            if (epgButton.getVisibility() != View.VISIBLE) {
                hideEpgPanel();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Replaces statsParams with four pairs: the event code, then the moscowFlag, swipeVolume and
     * swipeBrightness values as "true" or "false" text.
     */
    private void recordEvent(String state) {
        if (statsParams != null) {
            if (statsParams.size() > 0) {
                statsParams.clear();
            }
            statsParams.add(new String[]{"evtp", state});
            statsParams.add(new String[]{"mowtime", "" + moscowFlag});
            statsParams.add(new String[]{"swipeV", "" + swipeVolume});
            statsParams.add(new String[]{"swipeB", "" + swipeBrightness});
        }
    }

    /**
     * Builds on the current parameters, enables the video renderer and either pins
     * selectionOverride on its groups or clears the overrides so adaptive selection resumes. With
     * no selector or mapped tracks, for example after releasePlayer, the NullPointerException is
     * printed and nothing changes.
     */
    private void applyQualityTrack() {
        try {
            DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
            TrackGroupArray group = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
            builder.setRendererDisabled(rendererIndex, false);
            if (selectionOverride != null) {
                builder.setSelectionOverride(rendererIndex, group, selectionOverride);
            } else {
                builder.clearSelectionOverrides(rendererIndex);
            }
            trackSelector.setParameters(builder);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A call while the list is open closes it. Otherwise the controls are hidden, one label per
     * entry is added with the current qualityIndex drawn larger with a shadow, and the list hides
     * itself after qualityHideDelay.
     */
    private void showQualityMenu(final String[] labels, final List<Integer> trackIndices, final boolean acceptance) {
        resetHideTimer();
        if (qualityScroll.getVisibility() == View.VISIBLE) {
            qualityScroll.setVisibility(View.GONE);
            cancelQualityPanelHide();
            return;
        }
        playerControlView.hide();
        qualityControl.removeAllViews();
        qualityScroll.setVisibility(View.VISIBLE);
        qualityHandler.postDelayed(qualityHideRunnable, qualityHideDelay);

        for (int k = 0; k < labels.length; k++) {
            final TextView label = (TextView) getLayoutInflater().inflate(R.layout.text_view_quality, null);
            label.setTextColor(getResources().getColor(R.color.colorWhite));
            label.setText(labels[k]);
            label.setTextSize(14);
            label.setTag(k);
            // Ids start at 314, so label k gets k + 314.
            label.setId(k + 314);
            if (qualityIndex == k) {
                label.setShadowLayer(2, 0, 0, Color.WHITE);
                label.setTextSize(16);
            }
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int qualityIndexClick = (Integer) label.getTag();
                        qualityIndex = qualityIndexClick;

                        // Only when remembering is on is the choice stored for this channel, for
                        // updateTrackOptions to read later.
                        if (acceptance) {
                            PrefsStore.saveQuality(context, currentChannel.getId(), qualityIndex);
                        }

                        // Example: with labels " AUTO", "1.20Mb", "2.50Mb", tapping the third (tag
                        // 2) pins trackIndices.get(1) in groupIndex, and tapping AUTO clears the
                        // override.
                        if (qualityIndexClick != 0) {
                            selectionOverride =
                                    new DefaultTrackSelector.SelectionOverride(
                                            groupIndex,
                                            trackIndices.get(qualityIndexClick - 1));
                            applyQualityTrack();
                        } else {
                            selectionOverride = null;
                            applyQualityTrack();
                        }
                        // Keeps updateTrackOptions from overriding this choice until the next
                        // channel change.
                        qualityUserSelected = true;
                        qualityScroll.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            qualityControl.addView(label);
        }
    }

    private void cancelQualityPanelHide() {
        try {
            qualityHandler.removeCallbacks(qualityHideRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the stream start and the current time, both in seconds, on a new thread; skipped while
     * streamPosition is 0.
     */
    private void sendPlaybackTime() {
        if (streamPosition > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis() / 1000;
                    trafficReporter.sendCounterRequest(streamPosition, now);
                }
            }).start();
        }
    }

    private void sendPlaybackInfo() {
        if (streamPosition > 0) {
            // The thread sends a copy, as recordEvent refills the list on the UI thread.
            final ArrayList<String[]> params = new ArrayList<>(statsParams);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis() / 1000;
                    trafficReporter.reportWithServerName(streamPosition, now, params, "" + qualityIndex, null);
                }
            }).start();
        }
    }

    private void hideQualityButtons() {
        qualityLabel.setVisibility(View.GONE);
        listQuality.setVisibility(View.GONE);
        qualityButton.setVisibility(View.GONE);
    }

    /**
     * Stores channelIndex under the key resumePlayback reads; needs a context.
     */
    private void saveCurrentPosition() {
        if (context != null) {
            SharedPreferences.Editor editor =
                    context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE).edit();
            editor.putInt("current_position_player_window", channelIndex);
            editor.apply();
            editor.commit();
        }
    }

    /**
     * Asks the host to prepare for the channel; a missing callback throws and is ignored.
     */
    private void prepareChannelCallback() {
        try {
            playerCallback.onChannelPrepared(currentChannel);
        } catch (Exception ex) {
        }
    }

    /**
     * Clears any pending run first, so repeated READY states do not stack loops. The counter is
     * sent and rescheduled only when setChannel accepts the numeric id; an id that is not a number
     * throws and ends the loop.
     */
    private void scheduleCounterUpdate() {
        try {
            counterHandler.removeCallbacks(counterRunnable);
            if ((trafficReporter != null) & (currentChannel != null)) {
                try {
                    if (trafficReporter.setChannel(Long.parseLong(currentChannel.getId()))) {
                        sendPlaybackTime();
                        counterHandler.postDelayed(counterRunnable, 30000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like scheduleCounterUpdate, but it sends and reschedules whatever setChannel returns.
     */
    private void scheduleStatsUpdate() {
        try {
            statsHandler.removeCallbacks(statsRunnable);
            if ((trafficReporter != null) & (currentChannel != null)) {
                try {
                    trafficReporter.setChannel(Long.parseLong(currentChannel.getId()));
                    sendPlaybackInfo();
                    statsHandler.postDelayed(statsRunnable, 30000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports the channel, falling back to the map entry at channelIndex when currentChannel is
     * not yet known. When the default-player preference is set it is cleared and the stored index
     * compared with channelIndex: a different value, such as 7 against 3, switches to channel 7
     * through loadCurrentChannel and returns. Otherwise the player is rebuilt.
     */
    private void resumePlayback() {
        if (currentChannel != null) {
            EventReporter.reportChannelSwitch(currentChannel);
        } else {
            try {
                EventReporter.reportChannelSwitch(channelMap.getChannels().get(channelMap.getChannelIds().get(channelIndex)));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (context != null && Prefs.getDefaultPlayer(context)) {
            Prefs.setDefaultPlayer(context, false);
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(PREFS_STORE, Context.MODE_PRIVATE);
            int savedIndex = 0;
            try {
                savedIndex = sharedPreferences.getInt("current_position_player_window", channelIndex);
            } catch (Exception ex) {
            }
            if (savedIndex != channelIndex) {
                channelIndex = savedIndex;
                currentChannel = channelList.get(savedIndex);
                loadCurrentChannel();
                if (channelListAdapter != null) {
                    channelListAdapter.setCurrentIndex(channelIndex);
                }
                return;
            }
        }

        releasePlayer();
        startPlayback();
    }

    /**
     * Builds playback for the current channel. A web link shows a WebView with the controls
     * hidden; otherwise a non-empty currentUrl gets a new track selector and ExoPlayer playing an
     * HLS source, with a listener that restarts on errors and drives statistics. It does not
     * release an existing player, so its callers call releasePlayer first.
     */
    private void startPlayback() {

        if (context == null) {
            return;
        }

        if (webUrl != null &&
                webUrl.length() > 0) {

            playerView.setVisibility(View.GONE);

            webView = new WebView(context);

            webView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));

            webContainer.setVisibility(View.VISIBLE);

            webView.setWebViewClient(new PlayerWebViewClient());

            WebSettings settings =
                    webView.getSettings();

            // JavaScript and file access are enabled for the channel page.
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);

            // INVISIBLE keeps the layout space of the panel.
            controllerPanel.setVisibility(View.INVISIBLE);

            lockButton.setVisibility(View.INVISIBLE);
            channelsContainer.setVisibility(View.GONE);
            panelIcons.setVisibility(View.GONE);

            webView.loadUrl(webUrl);
            webView.setBackgroundColor(Color.BLACK);

            // Taps toggle the controls; returning false lets the WebView handle the touch as well.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (playerControlView.isVisible()) {
                            playerControlView.hide();
                        } else {
                            playerControlView.show();
                        }
                    }
                    return false;
                }
            });

            webContainer.addView(webView);
            return;
        }

        if (currentUrl == null ||
                currentUrl.length() <= 0) {

            return;
        }

        // A locked screen keeps its panels hidden across channel changes.
        if (!controlsLocked) {

            controllerPanel.setVisibility(View.VISIBLE);

            if (lockButton != null) {
                lockButton.setVisibility(View.VISIBLE);
            }

            channelsContainer.setVisibility(View.VISIBLE);
            panelIcons.setVisibility(View.VISIBLE);
        }

        playerView.setVisibility(View.VISIBLE);
        webContainer.setVisibility(View.GONE);

        // Removes a WebView left from a web channel.
        webContainer.removeAllViews();

        playbackReported = false;
        lastTrackGroups = null;

        playerView.requestFocus();

        AdaptiveTrackSelection.Factory selectionFactory =
                new AdaptiveTrackSelection.Factory();

        trackParameters =
                new DefaultTrackSelector.ParametersBuilder().build();

        trackSelector =
                new DefaultTrackSelector(selectionFactory);

        trackSelector.setParameters(trackParameters);

        // Default buffering; the bandwidthMeter shared with the data source goes to the builder.
        DefaultLoadControl loadControl = new DefaultLoadControl();

        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(context);

        player = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build();

        AudioAttributes.Builder attributesBuilder =
                new AudioAttributes.Builder();

        attributesBuilder.setUsage(C.USAGE_MEDIA);
        attributesBuilder.setContentType(C.CONTENT_TYPE_MOVIE);

        AudioAttributes audioAttributes =
                attributesBuilder.build();

        // true lets the player manage audio focus.
        player.setAudioAttributes(audioAttributes, true);
        // The value carried over from the previous player applies only until the end of this
        // method, which sets playWhenReady true.
        player.setPlayWhenReady(playWhenReady);
        player.addAnalyticsListener(new EventLogger(trackSelector));

        HlsMediaSource.Factory mediaFactory =
                new HlsMediaSource.Factory(
                        dataSourceFactory);

        mediaFactory.setPlaylistParserFactory(
                new com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory());

        HlsMediaSource mediaSource =
                mediaFactory.createMediaSource(
                        Uri.parse(currentUrl));

        player.addListener(new Player.EventListener() {

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

                // A player error reloads the playlist only while playlistLoading is clear, and
                // never for channels flagged foreign. The flag is cleared 60 s after an empty or
                // failed reload, or straight after a successful one. The player is rebuilt a second
                // later in every case, so a stream that keeps failing is asked once a second; a
                // release in the meantime drops the rebuild.
                if (!playlistLoading) {

                    try {
                        if (!currentChannel.isForeign()) {
                            reloadPlaylist();
                        }
                    } catch (Exception ex) {
                    }
                }

                releasePlayer();
                controlsHideHandler.postDelayed(playerRestartRunnable, 1000);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // An ended stream is rebuilt from scratch at once.
                if (playbackState == Player.STATE_ENDED) {

                    releasePlayer();
                    startPlayback();

                } else if (
                        playbackState == Player.STATE_READY &&
                                playWhenReady) {

                    // Only with both a callback and a channel are the host notified and the two
                    // statistics loops started; the good-video flag is set once per player.
                    if (playerCallback != null & currentChannel != null) {

                        playerCallback.onPlaybackReady();

                        scheduleCounterUpdate();
                        scheduleStatsUpdate();

                        if (!playbackReported) {

                            if (context != null) {
                                Prefs.setVideoGood(context, true);
                            }

                            playbackReported = true;
                        }
                    }

                    // The start is reported on each READY with playWhenReady, and playbackStarted
                    // lets releasePlayer, onPause and onStop report the matching stop.
                    if (currentChannel != null) {
                        EventReporter.reportPlaybackStart(context, currentChannel);
                    }

                    playbackStarted = true;
                }

                // Runs on each state change so the quality list follows the current tracks.
                updateTrackOptions();

                // Buffering marks the video as not good.
                if (playbackState == Player.STATE_BUFFERING &&
                        context != null) {

                    Prefs.setVideoGood(context, false);
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean enabled) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                try {
                    // Microseconds to seconds: 5_000_000 gives 5. A manifest that is not HLS, or
                    // null, throws and sets 0.
                    streamPosition = ((HlsManifest) manifest).mediaPlaylist.startTimeUs / 1_000_000L;
                } catch (Exception ex) {
                    streamPosition = 0;
                }
            }

            @Override
            public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {

                if (groups != lastTrackGroups) {
                    lastTrackGroups = groups;
                }
            }
        });

        player.prepare(mediaSource);

        playerControlView.setPlayer(player);
        playerControlView.addVisibilityListener(this);

        playerView.setPlayer(player);

        // Before tracks are mapped this returns after hiding the quality controls;
        // onPlayerStateChanged runs it again later.
        updateTrackOptions();

        player.setPlayWhenReady(true);

        if (playerCallback != null) {
            playerCallback.onPlayerCreated();
        }
    }

    /**
     * Each step checks for null first, so calling it with nothing built only removes a pending
     * restart.
     */
    public void releasePlayer() {
        if (controlsHideHandler != null) {
            controlsHideHandler.removeCallbacks(playerRestartRunnable);
        }
        // Stop is reported at most once per start because playbackStarted is cleared first. onPause and
        // onStop use the same guard.
        if (playbackStarted) {
            playbackStarted = false;
            if (currentChannel != null) {
                EventReporter.reportPlaybackStop(context, currentChannel);
            }
        }
        if (player != null) {
            // playWhenReady takes player.getPlayWhenReady() from the outgoing player, and the next startPlayback
            // passes it on.
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
            // Nulling the selector makes updateTrackOptions stop at its player check and
            // applyQualityTrack print and change nothing.
            trackSelector = null;
        }
        // The WebView is destroyed even when the next channel, whose webUrl is already set, has
        // none. The next stream playback also empties webContainer.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onNetworkTypeChanged(int newType) {
        // The network type is stored here. Mobile data, together with the low-quality preference,
        // forces low quality on the next track update.
        networkType = newType;
        updateTrackOptions();
    }

    /**
     * Rebuilds the quality menu from the video tracks and chooses the starting quality. It first
     * hides the quality controls and the sound icon, shows the sound icon again if urlSound is
     * set, and stops when there is no player or no mapped tracks. Entry 0 is AUTO and entries 1 to
     * n follow the listed tracks.
     */
    private void updateTrackOptions() {
        hideQualityButtons();
        soundIcon.setVisibility(View.GONE);
        updateSoundIconVisibility();
        if (player == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTracks = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTracks == null) {
            return;
        }
        final List<Integer> qualityIndices = new ArrayList<>();
        List<String> qualityNames = new ArrayList<>();
        List<Integer> textIndices = new ArrayList<>();
        List<String> textNames = new ArrayList<>();
        try {
            trackNameProvider = new DefaultTrackNameProvider(getResources());
        } catch (Exception ex) {
            return;
        }
        // Only video and text renderers are read. For video every track of every group is listed.
        // groupIndex ends as the last group holding tracks, and each quality entry stores the
        // track's position within its own group, while overrides always target groupIndex.
        for (int trackType = 0; trackType < mappedTracks.getRendererCount(); trackType++) {
            TrackGroupArray trackGroups = mappedTracks.getTrackGroups(trackType);
            if (trackGroups.length != 0) {
                int rendererType = player.getRendererType(trackType);
                if (rendererType == C.TRACK_TYPE_VIDEO) {
                    rendererIndex = trackType;
                    selectionOverride = trackSelector.getParameters().getSelectionOverride(trackType, trackGroups);
                    for (int i = 0; i < trackGroups.length; i++) {
                        TrackGroup currentGroup = trackGroups.get(i);
                        for (int j = 0; j < currentGroup.length; j++) {
                            groupIndex = i;
                            qualityIndices.add(j);
                            qualityNames.add(trackNameProvider.getTrackName(currentGroup.getFormat(j)));
                        }
                    }
                } else if (rendererType == C.TRACK_TYPE_TEXT) {
                    trackSelector.getParameters().getSelectionOverride(trackType, trackGroups);
                    for (int i = 0; i < trackGroups.length; i++) {
                        TrackGroup currentGroup = trackGroups.get(i);
                        for (int j = 0; j < currentGroup.length; j++) {
                            textIndices.add(j);
                            textNames.add(trackNameProvider.getTrackName(currentGroup.getFormat(j)));
                        }
                    }
                }
            }
        }
        // A single track gives nothing to choose and the controls stay hidden.
        if (qualityNames.size() > 1) {
            qualityButton.setVisibility(View.VISIBLE);
            qualityLabel.setVisibility(View.VISIBLE);

            // One extra slot for AUTO at index 0; qualitySizes holds the same figures without the
            // suffix, for comparing the first and last.
            final String[] qualityLabels = new String[qualityIndices.size() + 1];
            String[] qualitySizes = new String[qualityIndices.size() + 1];

            // labels take the bitrate figure (the word with "." or a decimal ",") from each track name
            for (int g = 0; g < qualityIndices.size() + 1; g++) {
                if (g == 0) {
                    qualityLabels[0] = " AUTO";
                    qualitySizes[0] = "0";
                } else {
                    try {
                        String[] array = qualityNames.get(g - 1).split(" ");
                        for (int a = 0; a < array.length; a++) {
                            // Example: a name "1280 × 720, 2.50 Mbps" splits into "1280", "×",
                            // "720,", "2.50", "Mbps"; "720," splits on the comma into one part and
                            // is passed over, and "2.50" has a dot and becomes "2.50Mb". A word
                            // longer than 4 characters is cut, so "12.345" gives "12.3".
                            if (array[a].contains(".")) {
                                if (array[a].length() > 4) {
                                    qualityLabels[g] = array[a].substring(0, 4);
                                } else {
                                    qualityLabels[g] = array[a];
                                }
                                break;
                            } else if (array[a].contains(",")) {
                                String[] temp = array[a].split(",");
                                if (temp.length > 1 && temp[1].length() > 0) {
                                    if (array[a].length() > 4) {
                                        qualityLabels[g] = array[a].substring(0, 4);
                                    } else {
                                        qualityLabels[g] = array[a];
                                    }
                                    break;
                                }
                            }
                        }
                        qualitySizes[g] = qualityLabels[g];
                        qualityLabels[g] = qualityLabels[g] + "Mb";
                    } catch (Exception ex) {
                        // Failure gives a label such as "2q" for entry 2 and a size of "0".
                        qualitySizes[g] = "0";
                        qualityLabels[g] = g + "q";
                    }
                }
            }
            // Compares the first and last figures to see which end of the list is higher. Example:
            // "1.20" and "2.50" make the last entry the highest; a figure with a decimal comma
            // does not parse, so minQuality becomes 1.0 and maxQuality stays 2.0.
            float maxQuality = 2.0f;
            float minQuality;
            try {
                minQuality = Float.parseFloat(qualitySizes[1]);
                maxQuality =
                        Float.parseFloat(qualitySizes[qualitySizes.length - 1]);
            } catch (Exception ex) {
                minQuality = 1.0f;
            }
            // 1 when the manual-mode preference is set, meaning the stored per-channel index is
            // used.
            int rememberQuality = 1;
            boolean autoQuality = false;
            boolean highQuality = false;
            boolean lowQuality = false;

            try {
                if (context != null) {
                    HashMap<String, Boolean> qualityModes = Prefs.getVideoModes(context);
                    autoQuality = qualityModes.get(Prefs.autoVideoKey).booleanValue();
                    highQuality = qualityModes.get(Prefs.highVideoKey).booleanValue();
                    lowQuality = qualityModes.get(Prefs.lowVideoKey).booleanValue();
                    rememberQuality = qualityModes.get(Prefs.manualVideoKey).booleanValue() ? 1 : 0;
                    boolean lowQualityPriority =
                            Prefs.getPriorityMobileLowQuality(context);
                    boolean cdnEnabled = Prefs.getUseCdn(context);
                    boolean adsDisabled = !AdPreferences.isCommonAdsEnabled(context);
                    boolean foreign = false;
                    try {
                        foreign = currentChannel.isForeign();
                    } catch (Exception ex) {
                    }
                    // A non-empty CDN URL with the CDN preference on, for a channel not flagged
                    // foreign, forces low quality; when ads are enabled it also turns off
                    // remembering and hides the quality controls.
                    if (cdnEnabled && cdnUrl != null && cdnUrl.length() > 0 && !foreign) {
                        if (!adsDisabled) {
                            rememberQuality = 0;
                            hideQualityButtons();
                        }
                        autoQuality = false;
                        highQuality = false;
                        lowQuality = true;
                    }
                    // Mobile data from onNetworkTypeChanged, together with the mobile
                    // low-quality preference, forces low quality as well.
                    if (lowQualityPriority & networkType == NetworkUtils.TYPE_MOBILE) {
                        autoQuality = false;
                        highQuality = false;
                        lowQuality = true;
                    }
                } else {
                    // Without a context: remembering on, low quality preferred.
                    rememberQuality = 1;
                    autoQuality = false;
                    highQuality = false;
                    lowQuality = true;
                }
                // Example: remembering on with a stored 2 keeps entry 2; a stored -1 falls back to
                // the mode, where auto gives 0, high the higher end and low the lower end of the
                // list.
                if (!qualityUserSelected) {
                    if (rememberQuality != 0) {
                        qualityIndex = PrefsStore.getQuality(context, currentChannel.getId());
                    }
                    if ((rememberQuality == 0) | qualityIndex == -1) {
                        if (autoQuality) {
                            qualityIndex = 0;
                        } else if (highQuality) {
                            qualityIndex =
                                    maxQuality > minQuality ? qualityNames.size() : 1;
                        } else if (lowQuality) {
                            qualityIndex =
                                    maxQuality < minQuality ? qualityNames.size() : 1;
                        }
                    }
                }
            } catch (NullPointerException ex) {
                qualityIndex = 0;
            }
            // An index from 1 to the list size pins that track; 0 leaves the current selection in
            // place.
            if ((qualityIndex != 0) & (qualityIndex <= qualityIndices.size())) {
                selectionOverride =
                        new DefaultTrackSelector.SelectionOverride(
                                groupIndex,
                                qualityIndices.get(qualityIndex - 1));
                applyQualityTrack();
            }
            // Example: a stored 5 with three tracks (four labels) was not pinned above and is
            // shown as AUTO here.
            if (qualityIndex >= qualityLabels.length) {
                qualityIndex = 0;
            }
            qualityButton.setText(qualityLabels[qualityIndex]);
            // The same remembering flag decides whether a tap in the menu is stored.
            final boolean acceptance = rememberQuality != 0;
            // Both the label and the button open the same menu.
            qualityLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQualityMenu(qualityLabels, qualityIndices, acceptance);
                }
            });
            qualityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQualityMenu(qualityLabels, qualityIndices, acceptance);
                }
            });
        } else {
            hideQualityButtons();
        }
    }
}
