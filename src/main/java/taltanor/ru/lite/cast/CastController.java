/*
 * Streams a channel to a Google Cast receiver through ExoPlayer's CastPlayer. createCastPlayer
 * must be called first. playChannel and loadMedia rebuild the metadata, then the MediaInfo that
 * embeds it, and then hook the session callbacks on the player; pause, resume and release use the
 * player directly. playChannel loads the item only when a session becomes available, while
 * loadMedia also loads it at once for a session that is already running. When the remote player
 * reports ready, the controller notifies its PlaybackListener and sends a Chromecast-start
 * analytics event.
 */
package taltanor.ru.lite.cast;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;

import guide.model.Channel;
import taltanor.ru.lite.analytics.EventReporter;

/**
 * Управляет Google Cast (Chromecast) сессией для текущего канала.
 */
@SuppressWarnings({"unchecked", "deprecation", "WeakerAccess"})
public class CastController {

    private Context context;
    private CastContext castContext;
    private CastPlayer castPlayer;
    private Channel channel;
    // Built from mediaMetadata, so buildMediaMetadata must run first. It keeps its previous value
    // when a null channel is passed.
    private MediaInfo mediaInfo;
    private MediaMetadata mediaMetadata;
    private PlaybackListener playbackListener;
    // Holds the listener added by the last onCastSessionAvailable, so onCastSessionUnavailable can
    // remove that same instance.
    private Player.EventListener sessionListener;

    // Fetches the process-wide CastContext; the player itself is created later by
    // createCastPlayer.
    public CastController(Context context) {
        this.context = context;
        castContext = CastContext.getSharedInstance(context);
    }

    // Captures the current mediaInfo in a queue item now, so this listener keeps loading that item
    // even if the fields change later. With no player yet, nothing is registered.
    private void setupRemotePlayer() {
        final MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo).build();
        if (castPlayer != null) {
            // Each call installs a new availability listener on the player in place of the
            // previous one.
            castPlayer.setSessionAvailabilityListener(new SessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    // Starts the captured item at position 0. The listener stays for this session
                    // only.
                    castPlayer.loadItem(mediaItem, 0);
                    castPlayer.addListener(sessionListener = new Player.EventListener() {
                        @Override
                        public void onIsPlayingChanged(boolean isPlaying) {
                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {
                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        }

                        @Override
                        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            // Runs on every callback whose state is STATE_READY, including
                            // callbacks caused only by a playWhenReady change. The listener and
                            // the analytics event can therefore fire more than once per session.
                            if (playbackState == Player.STATE_READY) {
                                if (playbackListener != null) {
                                    playbackListener.onReady();
                                }
                                if (context != null & channel != null) {
                                    EventReporter.reportChromecastStart(context, channel);
                                }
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
                        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                        }

                        @Override
                        public void onTimelineChanged(Timeline timeline, int reason) {
                        }

                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        }
                    });
                }

                @Override
                public void onCastSessionUnavailable() {
                    castPlayer.removeListener(sessionListener);
                }
            });
        }
    }

    private void buildMediaInfo(Channel channel) {
        if (channel != null) {
            String stream = channel.getStream();
            // non-foreign streams are sent to the receiver over plain http
            if (!channel.isForeign() && stream.contains("https")) {
                String[] urlParts = stream.split("://");
                stream = "http://" + urlParts[1];
            }
            MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(stream);
            // Declared as a live stream with a generic video content type.
            mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_LIVE);
            mediaInfoBuilder.setContentType("video/x-unknown");
            mediaInfoBuilder.setMetadata(mediaMetadata);
            mediaInfo = mediaInfoBuilder.build();
        }
    }

    // A new metadata object is created on every call; with a null channel it stays empty.
    private void buildMediaMetadata(Channel channel) {
        mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (channel != null) {
            try {
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, channel.getNameRu());
            } catch (Exception e) {
                // Falls back to a fixed title if reading the name throws. A failure while reading
                // the logo is not caught.
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, "Трансляция телеканала");
            }
            mediaMetadata.addImage(new WebImage(Uri.parse(channel.getLogo())));
        }
    }

    public boolean hasCastPlayer() {
        return castPlayer != null;
    }

    // Must run before playChannel, loadMedia, pause, resume or release. The first two do nothing
    // useful without a player, and the last three throw NullPointerException without one.
    public void createCastPlayer() {
        castPlayer = new CastPlayer(castContext);
    }

    // Only registers callbacks; the item is loaded when a Cast session becomes available.
    public void playChannel(Channel channel) {
        this.channel = channel;
        buildMediaMetadata(channel);
        buildMediaInfo(channel);
        setupRemotePlayer();
    }

    public void pause() {
        castPlayer.setPlayWhenReady(false);
    }

    public void resume() {
        castPlayer.setPlayWhenReady(true);
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    // Stops the player and then releases it. The field still refers to the released player
    // afterwards, so hasCastPlayer keeps returning true.
    public void release() {
        castPlayer.stop();
        castPlayer.release();
    }

    // Besides registering the session callbacks, loads the item at position 0 immediately, for the
    // case where a session is already connected.
    public void loadMedia(Channel channel) {
        this.channel = channel;
        buildMediaMetadata(channel);
        buildMediaInfo(channel);
        setupRemotePlayer();
        final MediaQueueItem mediaItem = new MediaQueueItem.Builder(mediaInfo).build();
        if (castPlayer != null) {
            castPlayer.loadItem(mediaItem, 0);
        }
    }

    // Implemented by callers that need to know when the remote stream has reached the ready state.
    public interface PlaybackListener {
        void onReady();
    }
}
