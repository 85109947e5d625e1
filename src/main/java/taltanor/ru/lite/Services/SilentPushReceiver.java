/*
 * Logs each broadcast it receives, along with its ".extra.payload" string extra, or "payload ==
 * null" when that extra is missing.
 */
package taltanor.ru.lite.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SilentPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("FCM", "onReceive");
        String payload = intent.getStringExtra(".extra.payload");
        Log.e("FCM", payload == null ? "payload == null" : payload);
    }
}
