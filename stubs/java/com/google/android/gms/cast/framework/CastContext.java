/*
 * Stand-in for the cast framework's CastContext, which needs the Google Play services app and a
 * cast device on the network. It only keeps whether the stand-in device of CastDevice has a
 * session open, for the CastPlayer stand-in.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;

    public static CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }
}
