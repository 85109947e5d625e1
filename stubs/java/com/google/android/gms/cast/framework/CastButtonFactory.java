/*
 * Stand-in for the cast framework's CastButtonFactory (see CastContext): the button stays as the
 * app set it up, since no route can be discovered here.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public class CastButtonFactory {
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }
}
