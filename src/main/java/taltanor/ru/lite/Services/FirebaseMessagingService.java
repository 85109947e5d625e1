/*
 * Receives Firebase Cloud Messaging pushes and routes them by their data: messages carrying a
 * "yamp" key go to the AppMetrica push service, and all others become a notification that opens
 * MainActivity. onCreate must run first, because it creates the MetricaMessagingService that
 * onMessageReceived and onNewToken forward to. Each message first makes sure the notification
 * channel exists, and only then does showNotification post to that channel.
 */
package taltanor.ru.lite.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.yandex.metrica.push.firebase.MetricaMessagingService;

import java.util.Map;

import limehd.ru.lise.R;

import taltanor.ru.lite.MainActivity;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Filled by createNotificationChannel with the app name and used as the builder's channel id,
     * so the channel must be created before showNotification runs.
     */
    String channelId = "";
    MetricaMessagingService metricaService;
    String channelDescription = "standard notification channel";

    /**
     * The channel's id and its visible name are both the app name. Creating a channel whose id
     * already exists does not add a second one, so this can run for every message.
     */
    private void createNotificationChannel() {
        channelId = getResources().getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(channelDescription);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void showNotification(String title, String body, Map<String, String> data) {
        Intent intent = new Intent(FirebaseMessagingService.this, MainActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // click_action takes precedence: key_something is copied only when click_action is absent,
        // and neither is copied when the data map is empty.
        if (data.size() > 0) {
            if (data.get("click_action") == null) {
                if (data.get("key_something") != null)
                    intent.putExtra("key_something", data.get("key_something"));
            } else {
                intent.putExtra("click_action", data.get("click_action"));
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and replaces its
        // extras with this message's title, body and data.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(FirebaseMessagingService.this, channelId);
        notification.setSmallIcon(R.drawable.icon_notification);
        notification.setLargeIcon(icon);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        notification.setStyle(style);
        notification.setContentTitle(title);
        notification.setContentText(body);
        notification.setAutoCancel(true);
        notification.setSound(sound);
        // The pattern alternates off and on durations in milliseconds, starting with a 1 s wait
        // before the first vibration.
        notification.setVibrate(new long[]{1_000L, 1_000L, 1_000L, 1_000L, 1_000L});
        // The light stays on for 500 ms and off for 1000 ms.
        notification.setLights(0xffff00ff, 500, 1000);
        notification.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id is fixed, so each new notification replaces the one already shown.
        manager.notify(545315, notification.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        metricaService = new MetricaMessagingService();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        createNotificationChannel();

        // Pushes from AppMetrica are handled by its own service
        if (remoteMessage.getData().containsKey("yamp")) {
            metricaService.processPush(this, remoteMessage);
            metricaService.onMessageReceived(remoteMessage);
        } else {
            showNotification(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(),
                    remoteMessage.getData());
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is also passed on to the metrica service, which exists only after
        // onCreate.
        metricaService.onNewToken(token);
    }
}
