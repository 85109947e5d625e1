/*
 * Forwards each broadcast it receives to an optional listener, passing the current network type
 * read through NetworkUtils; with no listener set, the broadcast is dropped without querying the
 * network.
 */
package taltanor.ru.lite.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import taltanor.ru.lite.stats.NetworkUtils;

public class ConnectivityReceiver extends BroadcastReceiver {

    public interface Listener {
        void onNetworkTypeChanged(int networkType);
    }

    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onNetworkTypeChanged(NetworkUtils.getNetworkType(context));
        }
    }
}
