/* Stand-in for the myTarget instream SDK's player; see InstreamAd. */
package com.my.target.instreamads;

import android.view.View;

public interface InstreamAdPlayer {
    View getView();

    void stopAdVideo();

    void destroy();
}
