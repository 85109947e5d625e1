/*
 * Robolectric tests that drive MainActivity into its floating popup player, into a cast session
 * and through the Firebase messaging service, checking each result through Robolectric shadows.
 * Popup tests chain three helpers: openPopup taps the player's button and builds
 * PlayerWindowService from the intent the activity recorded, overlayOf takes the newest window the
 * window manager holds, and find walks that window depth-first for the player, the channel strip
 * and the control row. Cast tests connect and disconnect CastDevice and read what it loaded. Push
 * tests build the messaging service directly and read the posted notification, the log and the
 * stored token.
 */
package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastDevice;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.push.firebase.MetricaMessagingService;

import limehd.ru.lise.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import taltanor.ru.lite.Services.FirebaseMessagingService;
import taltanor.ru.lite.Services.PlayerWindowService;
import taltanor.ru.mathlibrary.Prefs;

/**
 * Listing the package in instrumentedPackages has Robolectric instrument GoogleApiAvailability,
 * which the PlayServicesPresent shadow needs in order to take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PopupCastPushTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class PopupCastPushTest {

    /** The device has the Google Play services app, so the app offers casting. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            // Returns 0, the library's success code, for any context.
            return 0;
        }
    }

    /**
     * Runs the local server around each test; the stream paths and request logs checked below come
     * from it.
     */
    @Rule
    public final ExternalResource server = AppTestSupport.localServer();

    /**
     * Looks for the index-th view of the given type, counting from zero in depth-first pre-order;
     * returns null if there are fewer matches.
     */
    static View find(View root, Class<?> type, int index) {
        // A one-element array serves as a counter that every level of the recursion shares and
        // advances.
        int[] seen = {0};
        return find(root, type, index, seen);
    }

    private static View find(View view, Class<?> type, int index, int[] seen) {
        // The counter moves only when the type matches, because && skips the increment otherwise;
        // with index 1, the first match leaves seen at 1 and the second returns.
        if (type.isInstance(view) && seen[0]++ == index) {
            return view;
        }
        // Children are searched in order, and the first hit stops the walk, so an earlier subtree
        // wins over a later one.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, index, seen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The popup that the player's button starts, as the system starts its service. */
    static PlayerWindowService openPopup(ActivityController<MainActivity> app) {
        // The tap leaves a record of a started service; pause and stop then take the activity off
        // screen before that intent is read.
        app.get().findViewById(R.id.buttonImageInImage).performClick();
        app.pause().stop();
        // Takes the oldest recorded service intent, so it must be the popup's and not one started
        // earlier in the test.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerWindowService.class.getName(), service.getComponent().getClassName());
        // The service is built from the recorded intent so it receives the same extras the
        // activity put in it.
        return Robolectric.buildService(PlayerWindowService.class, service).create().get();
    }

    static View overlayOf(PlayerWindowService popup) {
        java.util.List<View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                popup.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Relies on the popup's window being the last one added.
        return shown.get(shown.size() - 1);
    }

    @Test
    public void thePopupPlaysSwitchesPausesAndGoesBackToFullScreen() {
        PlayStoreStandIn.registerSubscription("sku_month_lite");
        // Overlay permission is granted so the popup may draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> app = AppTestSupport.launch();
        MainActivity activity = PlayerTest.openChannel(app, 0, "Первый");
        PlayerTest.waitForTracks(activity);
        PlayerWindowService popup = openPopup(app);
        WindowManager windows = (WindowManager) popup.getSystemService(Context.WINDOW_SERVICE);
        View overlay = overlayOf(popup);
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) find(overlay, PlayerView.class, 0)).getPlayer();
        assertTrue(player.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/hls/105/master.m3u8"));

        RecyclerView strip = (RecyclerView) find(overlay, RecyclerView.class, 0);
        // Lets the strip lay out its items before a child is looked up by position.
        AppTestSupport.settle(300);
        long playedAt = player.getCurrentPosition();
        // Taps the third item in the strip, whose stream is checked below as /hls/130.
        strip.getChildAt(2).findViewById(R.id.channelIcon).performClick();
        // The player is fetched again after the switch rather than reusing the earlier reference.
        SimpleExoPlayer switched = (SimpleExoPlayer) ((PlayerView) find(overlay, PlayerView.class, 0)).getPlayer();
        // the new channel is asked from its own beginning, not from where the previous one was
        assertEquals("after " + playedAt, 0, switched.getCurrentPosition());
        // Lets the new item load before its address is read.
        AppTestSupport.settle(300);
        assertTrue(switched.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/hls/130/master.m3u8"));

        // a drag moves the window with the finger
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int x = place.x;
        int y = place.y;
        // Down at (100,100) and move to (160,130) is a 60 px, 30 px drag, so the window's x and y
        // must grow by exactly those amounts.
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 160, 130, 0));
        assertEquals(x + 60, ((WindowManager.LayoutParams) overlay.getLayoutParams()).x);
        assertEquals(y + 30, ((WindowManager.LayoutParams) overlay.getLayoutParams()).y);

        // the popup's controls sit beside its player: full screen, play/pause, close
        ViewGroup controls = (ViewGroup) ((ViewGroup) find(overlay, PlayerView.class, 0).getParent()).getChildAt(1);
        // Child 1 of the control row is play/pause; the tap must clear playWhenReady on the
        // switched player.
        controls.getChildAt(1).performClick();
        assertFalse(switched.getPlayWhenReady());

        // Child 0 is full screen; it starts MainActivity and sets the default-player preference.
        controls.getChildAt(0).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(Prefs.getDefaultPlayer(activity));
        // Bringing the activity back must show the popup's channel, not the one opened before the
        // popup.
        app.restart().resume();
        AppTestSupport.waitFor("the popup's channel in full screen", 10000, () -> "ТНТ".equals(PlayerTest.title(activity)));
        AppTestSupport.waitFor("its stream", 10000, () -> PlayerTest.player(activity) != null
                && PlayerTest.player(activity).getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/hls/130/master.m3u8"));
        // The overlay must be removed from the window manager once full screen is chosen.
        assertFalse(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews().contains(overlay));
    }

    @Test
    public void backFromThePopupOnAGoneScreenOpensThePopupsChannel() {
        PlayStoreStandIn.registerSubscription("sku_month_lite");
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> app = AppTestSupport.launch();
        PlayerTest.openFirstFavourite(app.get());
        View overlay = overlayOf(openPopup(app));
        AppTestSupport.settle(300);
        ((RecyclerView) find(overlay, RecyclerView.class, 0)).getChildAt(1).findViewById(R.id.channelIcon).performClick();
        // The screen is destroyed before the full-screen tap, so the tap must reach a freshly
        // launched activity.
        app.destroy();
        ((ViewGroup) ((ViewGroup) find(overlay, PlayerView.class, 0).getParent()).getChildAt(1)).getChildAt(0).performClick();

        // The new launch must open the channel picked in the strip, not the favourite first
        // opened.
        MainActivity again = AppTestSupport.launch().get();
        AppTestSupport.waitFor("the popup's channel in full screen", 10000, () -> "Кино Мир".equals(PlayerTest.title(again)));
    }

    @Test
    public void aChannelThatIsNoPlaylistIsAskedAgainOnceASecondInThePopup() throws Exception {
        // ТНТ's address gives a picture, which no player can read as a playlist
        AppTestSupport.startServer(AppTestSupport.dataWith("{server}/hls/130/master.m3u8", "{server}/logo/130.png"));
        PlayStoreStandIn.registerSubscription("sku_month_lite");
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> app = AppTestSupport.launch();
        PlayerTest.waitForTracks(PlayerTest.openChannel(app, 0, "Первый"));
        View overlay = overlayOf(openPopup(app));
        AppTestSupport.settle(300);
        // Records the playback error count so the check below counts only errors after the switch.
        long before = PlayerTest.playbackErrors();
        ((RecyclerView) find(overlay, RecyclerView.class, 0)).getChildAt(2).findViewById(R.id.channelIcon).performClick();
        // Checks that the failing address is requested again once a second after the switch.
        PlayerTest.assertAskedOnceASecond(before);
    }

    @Test
    public void aFinishedScreenLeavesTheCastSession() {
        PlayStoreStandIn.registerSubscription("sku_month_lite");
        ActivityController<MainActivity> first = AppTestSupport.launch();
        PlayerTest.openChannel(first, 0, "Первый");
        // The first screen is taken through destroy before a second one opens a different channel.
        first.pause().stop().destroy();
        MainActivity activity = PlayerTest.openChannel(1, "Матч ТВ");
        CastDevice.connect();
        AppTestSupport.waitFor("the cast state", 5000, () -> activity.findViewById(R.id.closeCastBtn).isShown());
        // The device must receive the second screen's stream, so the finished screen no longer
        // holds the session.
        assertTrue(CastDevice.loadedItems().get(0).getMedia().getContentId().endsWith("/hls/157/master.m3u8"));
    }

    @Test
    public void aConnectedDeviceTakesTheChannelAndClosingCastPlaysHereAgain() {
        // The ads order is stored before the screen opens, so the banner check below runs under
        // that setting.
        Prefs.setAdsOrder(RuntimeEnvironment.getApplication(), 3);
        MainActivity activity = PlayerTest.openChannel(0, "Первый");
        PlayerTest.waitForTracks(activity);
        CastDevice.connect();
        AppTestSupport.waitFor("the cast state", 5000, () -> activity.findViewById(R.id.textGoogleCast).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeCastBtn).getVisibility());
        assertEquals("the banner shows while casting", View.VISIBLE, activity.findViewById(R.id.playerAdView).getVisibility());
        assertTrue(CastDevice.loadedItems().get(0).getMedia().getContentId().endsWith("/hls/105/master.m3u8"));
        assertTrue(YandexMetrica.reportedEvents().toString().contains("ChromeCast"));

        // the device drops and comes back: the channel starts there again, told once more
        long starts = YandexMetrica.reportedEvents().stream().filter(e -> e.contains("ChromeCast")).count();
        CastDevice.disconnect();
        CastDevice.connect();
        // A second loaded item shows the channel was sent to the device again after it returned.
        AppTestSupport.waitFor("the channel on the device again", 5000, () -> CastDevice.loadedItems().size() == 2);
        // Gives any late event time to arrive before the count is compared.
        AppTestSupport.settle(200);
        assertEquals(2 * starts, YandexMetrica.reportedEvents().stream().filter(e -> e.contains("ChromeCast")).count());

        // Closing the cast hides the cast label at once, and local playback then has to get a
        // media item again.
        activity.findViewById(R.id.closeCastBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.textGoogleCast).getVisibility());
        AppTestSupport.waitFor("local playback", 10000, () -> PlayerTest.player(activity) != null
                && PlayerTest.player(activity).getCurrentMediaItem() != null);
    }

    @Test
    public void aPushBecomesANotificationThatOpensTheAppWithItsExtras() {
        // Only create runs on the service, so the test calls its callbacks directly.
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        Bundle push = new Bundle();
        // These gcm.n keys are where RemoteMessage reads a notification's title and body from the
        // bundle.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Новый канал");
        push.putString("gcm.n.body", "Смотрите прямо сейчас");
        // click_action has to come through as an extra on the intent that opens the app.
        push.putString("click_action", "open_channel");
        service.onMessageReceived(new RemoteMessage(push));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification posted.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Новый канал", shadowOf(shown).getContentTitle().toString());
        // The saved intent is the one the notification's PendingIntent would start when tapped.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Смотрите прямо сейчас", open.getStringExtra("body"));
        assertEquals("open_channel", open.getStringExtra("click_action"));
        // what the device refuses for the app's target: an intent without a mutability flag (31
        // and up), a notification without the POST_NOTIFICATIONS permission (33 and up)
        int target = service.getApplicationInfo().targetSdkVersion;
        assertTrue("target " + target, target < 31 || (shadowOf(shown.contentIntent).getFlags()
                & (android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_MUTABLE)) != 0);
        // 0 is PackageManager.PERMISSION_GRANTED.
        assertTrue("target " + target, target < 33 || service.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0);
    }

    @Test
    public void metricaPushesAndTokensGoToTheMetricaService() {
        // Stops Robolectric echoing log lines to standard output; they are still kept for
        // getLogsForTag below.
        ShadowLog.stream = null;
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        Bundle push = new Bundle();
        // A push carrying the yamp key must post no notification, and its payload must be logged
        // under the FCM tag.
        push.putString("yamp", "{\"silent\":true}");
        service.onMessageReceived(new RemoteMessage(push));
        // Lets any posting the service schedules run before the notification list is checked.
        AppTestSupport.settle(100);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("FCM").stream().anyMatch(log -> log.msg.equals("{\"silent\":true}")));

        // A new token must be passed on to MetricaMessagingService.
        service.onNewToken("token-1");
        assertEquals("token-1", MetricaMessagingService.getToken());
    }
}
