/* Stand-in for the IMA SDK's display container; see ImaSdkFactory. */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class AdDisplayContainer {
    ViewGroup container;

    public void setAdContainer(ViewGroup container) {
        this.container = container;
    }
}
