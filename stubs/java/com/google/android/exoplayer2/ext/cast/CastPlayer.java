/*
 * Stand-in for ExoPlayer's cast extension CastPlayer (not served here). It plays on the stand-in
 * CastDevice: an item loaded while a session is open reaches STATE_READY for its listeners.
 */
package com.google.android.exoplayer2.ext.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;
import java.util.List;

public class CastPlayer {
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SessionAvailabilityListener sessionListener;
    private boolean playWhenReady = true;
    private int state = Player.STATE_IDLE;

    /**
     * The cast context is ignored. The player registers with CastDevice instead, whereas
     * ExoPlayer's CastPlayer follows that context's session manager.
     */
    public CastPlayer(CastContext castContext) {
        CastDevice.attach(this);
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
        sessionListener = listener;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public Object loadItem(MediaQueueItem item, long positionMs) {
        if (!CastDevice.isConnected()) {
            return null;
        }
        CastDevice.load(item);
        state = Player.STATE_BUFFERING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == Player.STATE_BUFFERING) {
                    setState(Player.STATE_READY);
                }
            }
        });
        // This is null even after a load, whereas ExoPlayer's CastPlayer returns the remote
        // client's pending result when a session is open.
        return null;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        setState(state);
    }

    public void stop() {
        setState(Player.STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        sessionListener = null;
        CastDevice.detach(this);
    }

    void sessionAvailable(boolean available) {
        if (sessionListener == null) {
            return;
        }
        if (available) {
            sessionListener.onCastSessionAvailable();
        } else {
            stop();
            sessionListener.onCastSessionUnavailable();
        }
    }

    @SuppressWarnings("deprecation")
    private void setState(int newState) {
        state = newState;
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
