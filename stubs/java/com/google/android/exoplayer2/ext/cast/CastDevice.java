/*
 * Stand-in for a cast receiver on the network, which can't be had here. A run or a test connects
 * it, as a user would pick a device from the cast button; the CastPlayers then hear that a session
 * is available, and what they load plays on it.
 */
package com.google.android.exoplayer2.ext.cast;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.ArrayList;
import java.util.List;

public class CastDevice {
    private static boolean connected;
    private static final List<CastPlayer> players = new ArrayList<>();
    private static final List<MediaQueueItem> loaded = new ArrayList<>();

    public static void connect() {
        connected = true;
        for (CastPlayer player : new ArrayList<>(players)) {
            player.sessionAvailable(true);
        }
    }

    public static void disconnect() {
        connected = false;
        for (CastPlayer player : new ArrayList<>(players)) {
            player.sessionAvailable(false);
        }
    }

    /** A new device for the next run: no session, no players, nothing loaded. */
    public static void reset() {
        connected = false;
        players.clear();
        loaded.clear();
    }

    public static boolean isConnected() {
        return connected;
    }

    /** What the players loaded while a session was open, in order. */
    public static List<MediaQueueItem> loadedItems() {
        return new ArrayList<>(loaded);
    }

    static void attach(CastPlayer player) {
        players.add(player);
    }

    static void detach(CastPlayer player) {
        players.remove(player);
    }

    static void load(MediaQueueItem item) {
        loaded.add(item);
    }
}
