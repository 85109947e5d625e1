/*
 * Stand-in for the Yandex video ads SDK's Tracker; see VmapRequestConfiguration. It keeps the
 * events that it was told of, in order, for a run or a test to read.
 */
package com.yandex.mobile.ads.video.tracking;

import android.content.Context;

import com.yandex.mobile.ads.video.models.ad.Creative;
import com.yandex.mobile.ads.video.models.ad.VideoAd;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private static final List<String> events = new ArrayList<>();

    public Tracker(Context context) {
    }

    public void trackCreativeEvent(Creative creative, String event) {
        events.add(event);
    }

    public void trackAdEvent(VideoAd videoAd, String event) {
        events.add(event);
    }

    public static List<String> trackedEvents() {
        return new ArrayList<>(events);
    }
}
