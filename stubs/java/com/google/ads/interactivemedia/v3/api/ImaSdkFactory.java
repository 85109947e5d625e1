/*
 * Stand-in for the IMA SDK, whose served release loads its ad logic from Google's servers and so
 * can't answer here. A request with an ad tag answers with one linear ad of standin.AdServer's
 * short video, played in the display container's view group; one with no tag answers an error.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public class ImaSdkFactory {
    private static final ImaSdkFactory instance = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return instance;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
        return new AdsLoader(context);
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
