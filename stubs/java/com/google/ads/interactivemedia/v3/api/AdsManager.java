/*
 * Stand-in for the IMA SDK's ads manager; see ImaSdkFactory. init() answers LOADED; start() plays
 * the ad's video in the container (STARTED), and when the video ends, COMPLETED and
 * ALL_ADS_COMPLETED follow.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import standin.AdServer;

public class AdsManager {
    private final Context context;
    private final ViewGroup container;
    private final List<AdEvent.AdEventListener> listeners = new ArrayList<>();
    private VideoView videoView;

    AdsManager(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        listeners.add(listener);
    }

    public void init() {
        send(AdEvent.AdEventType.LOADED);
    }

    /**
     * No CONTENT_PAUSE_REQUESTED or CONTENT_RESUME_REQUESTED is sent around the ad here, though
     * IMA sends both for a linear ad.
     */
    public void start() {
        videoView = new VideoView(context);
        container.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                send(AdEvent.AdEventType.COMPLETED);
                send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
            }
        });
        videoView.setVideoPath(AdServer.mediaUrl());
        videoView.start();
        send(AdEvent.AdEventType.STARTED);
    }

    public void destroy() {
        if (videoView != null) {
            videoView.stopPlayback();
            container.removeView(videoView);
            videoView = null;
        }
        listeners.clear();
    }

    private void send(AdEvent.AdEventType type) {
        for (AdEvent.AdEventListener listener : new ArrayList<>(listeners)) {
            listener.onAdEvent(new AdEvent(type));
        }
    }
}
