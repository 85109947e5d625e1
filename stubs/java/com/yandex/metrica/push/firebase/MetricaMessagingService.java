/*
 * Stand-in for AppMetrica's push service (not served here). processPush hands a silent push, one
 * without a notification part, on to the app as the SDK's silent-push broadcast, whose payload is
 * the push's "yamp" value; a push with a notification part is left to the app. Tokens are kept.
 */
package com.yandex.metrica.push.firebase;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

public class MetricaMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static String token;

    public void processPush(Context context, RemoteMessage message) {
        if (message.getNotification() != null) {
            return;
        }
        Intent intent = new Intent(context.getPackageName() + ".action.ymp.SILENT_PUSH_RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.putExtra(".extra.payload", message.getData().get("yamp"));
        context.sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public void onNewToken(String newToken) {
        token = newToken;
    }

    public static String getToken() {
        return token;
    }
}
