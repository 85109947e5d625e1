/*
 * Launches the app against the local server from AppTestSupport's rule and taps the first channel
 * to reach the pre-roll. The ad kind comes from the order stored in Prefs: 0 gives the yandex
 * VideoView, 1 the mytarget player with a skip button, and 2 the ima player. Each test drives the
 * ad to its end, waits for the channel "Первый", and then checks the next stored order, the
 * tracker events and the reported analytics. The last two tests cover the subscription dialog
 * reached from the ad screen and a held subscription that removes ads before the first tap.
 */
package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.yandex.metrica.YandexMetrica;
import com.yandex.mobile.ads.video.tracking.Tracker;

import java.util.Arrays;

import limehd.ru.lise.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import taltanor.ru.mathlibrary.AdPreferences;
import taltanor.ru.mathlibrary.Prefs;

/** The pre-roll of each ad type before a channel plays, and the subscriptions that turn ads off. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The rule starts a new server before each test and stops it after. Stopping also resets
     * billing state and clears the recorded analytics events, so purchases and events do not carry
     * into the next test.
     */
    @Rule
    public final ExternalResource server = AppTestSupport.localServer();

    /** Taps the first channel with the ad config's position set, and waits for the ad screen. */
    static MainActivity tapChannelWithAd(int order) {
        // Stored before the activity starts, this order picks which ad kind the first tap shows,
        // as the calls with 0, 1 and 2 below show.
        Prefs.setAdsOrder(RuntimeEnvironment.getApplication(), order);
        return tapChannelWithAd(AppTestSupport.launch());
    }

    static MainActivity tapChannelWithAd(ActivityController<MainActivity> app) {
        MainActivity activity = app.get();
        RecyclerView grid = ChannelListTest.waitForGrid(activity);
        // After the click, the wait polls the main looper for up to ten seconds until the ad
        // container turns visible.
        grid.getChildAt(0).performClick();
        AppTestSupport.waitFor("the pre-roll", 10000, () -> activity.findViewById(R.id.ad_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    static void waitForThePlayer(MainActivity activity) {
        // Both must hold in the same poll: the ad container gone and the player titled "Первый". A
        // player opened while the ad still showed would not pass.
        AppTestSupport.waitFor("the channel after the ad", 10000, () ->
                activity.findViewById(R.id.ad_container).getVisibility() == View.GONE
                        && "Первый".equals(PlayerTest.title(activity)));
    }

    /**
     * A depth-first search that returns the first VideoView found, or null. The mytarget and ima
     * players are located only as descendants of their containers.
     */
    static VideoView videoIn(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = videoIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void yandexPrerollPlaysItsCreativeThenTheChannel() {
        MainActivity activity = tapChannelWithAd(0);
        VideoView video = activity.findViewById(R.id.video_view_ads);
        assertTrue(shadowOf(video).getVideoPath().endsWith("/ads/preroll.mp4"));
        // The shadow VideoView does not play by itself, so the test fires the app's prepared and
        // completion listeners in the order that playback would.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitForThePlayer(activity);
        assertTrue(Tracker.trackedEvents().containsAll(Arrays.asList("impression", "start", "complete")));
        // After the yandex ad the stored order moves from 0 to 1, so the next tap would show the
        // mytarget kind.
        assertEquals(1, Prefs.getAdsOrder(activity));
        assertTrue(Prefs.getAdsShown(activity));
        String events = YandexMetrica.reportedEvents().toString();
        assertTrue(events, events.contains("Показ рекламного инвентаря - запрос"));
        assertTrue(events, events.contains("sdk=yandex"));
    }

    @Test
    public void learnMoreOpensTheAdvertisersPageInTheBrowser() {
        MainActivity activity = tapChannelWithAd(0);
        // the device has a browser for https pages, and no app for the ad's own http link
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves fails. The click can
        // only pass if the app opens this https landing page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Page";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.example/landing")), browser);
        // Learn more is checked only after the prepared callback, once the ad counts as started.
        shadowOf((VideoView) activity.findViewById(R.id.video_view_ads)).getOnPreparedListener().onPrepared(null);
        View learnMore = activity.findViewById(R.id.learnMore);
        assertTrue(learnMore.isShown());
        learnMore.performClick();
        assertEquals("https://ads.example/landing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aResumedAdCountsItsTimeFromItsStart() {
        Prefs.setAdsOrder(RuntimeEnvironment.getApplication(), 0);
        ActivityController<MainActivity> app = AppTestSupport.launch();
        MainActivity activity = tapChannelWithAd(app);
        VideoView video = activity.findViewById(R.id.video_view_ads);
        TextView time = activity.findViewById(R.id.timeTextView);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Each wait step advances the looper by the real time passed, at most 500 ms. The counter
        // therefore reaches 0:03 at about real speed.
        AppTestSupport.waitFor("two seconds of the ad", 5000, () -> time.getText().toString().endsWith("0:03"));
        // the ad plays again from its start, and so does its time
        app.pause().resume();
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The 900 ms limit is too short to count up to 0:05, so the ad's whole time must show
        // right after the restart.
        AppTestSupport.waitFor("the ad's whole time", 900, () -> time.getText().toString().endsWith("0:05"));
        assertTrue(time.isShown());
    }

    @Test
    public void myTargetPrerollCountsDownThenTheChannel() {
        MainActivity activity = tapChannelWithAd(1);
        // The mytarget player puts a VideoView somewhere inside video_container.
        assertTrue(videoIn(activity.findViewById(R.id.video_container)) != null);
        Button skip = activity.findViewById(R.id.btn_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The skip button shows at once but stays disabled while the countdown runs.
        assertFalse(skip.isEnabled());
        AppTestSupport.settle(200);
        // After a short settle, the looper jumps six seconds in one step, past the countdown,
        // instead of waiting in real time.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        waitForThePlayer(activity);
        // From order 1 the mytarget ad advances the stored order to 2.
        assertEquals(2, Prefs.getAdsOrder(activity));
    }

    @Test
    public void imaPrerollPlaysInItsContainerThenTheChannel() {
        MainActivity activity = tapChannelWithAd(2);
        // The ima player's VideoView sits inside the ad container, not in video_view_ads, and only
        // its completion listener is fired.
        VideoView video = videoIn(activity.findViewById(R.id.ad_container));
        assertTrue(shadowOf(video).getVideoPath().endsWith("/ads/preroll.mp4"));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        waitForThePlayer(activity);
        assertTrue(YandexMetrica.reportedEvents().toString().contains("sdk=ima"));
    }

    @Test
    public void turningAdsOffLeadsToSubscriptionsWhoseFlowEndsUnbought() {
        // Three SKUs with prices give the subscription list its three rows. The first button joins
        // the currency code, the price and "/ мес.".
        PlayStoreStandIn.registerSku("sku_month_lite", "149 ₽", "RUB");
        PlayStoreStandIn.registerSku("sku_three_month_lite", "399 ₽", "RUB");
        PlayStoreStandIn.registerSku("sku_half_year_lite", "699 ₽", "RUB");
        MainActivity activity = tapChannelWithAd(1);
        activity.findViewById(R.id.btn_off_ads).performClick();
        Dialog subscriptions = ShadowDialog.getLatestDialog();
        RecyclerView list = subscriptions.findViewById(R.id.subscriptions_list);
        AppTestSupport.settle(200);
        assertEquals(3, list.getAdapter().getItemCount());
        Button first = list.getChildAt(0).findViewById(R.id.purchaseButton);
        assertEquals("RUB 149 ₽ / мес.", first.getText().toString());
        first.performClick();
        AppTestSupport.settle(200);
        // Exactly one billing flow was launched, for the monthly SKU of the first row.
        assertEquals(Arrays.asList("sku_month_lite"), PlayStoreStandIn.launchedFlows());
        assertTrue("an unbought flow leaves the ads on", AdPreferences.isCommonAdsEnabled(activity));
        // The analytics events hold USER_CANCELED for the flow that ended without a purchase.
        assertTrue(YandexMetrica.reportedEvents().toString().contains("USER_CANCELED"));
    }

    @Test
    public void aSubscriptionTurnsTheAdsOff() {
        // Registered before launch, the subscription already turns ads off by the time the grid
        // appears, before any tap.
        PlayStoreStandIn.registerSubscription("sku_half_year_lite");
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = ChannelListTest.waitForGrid(activity);
        assertFalse(AdPreferences.isCommonAdsEnabled(activity));
        grid.getChildAt(0).performClick();
        AppTestSupport.waitFor("the player", 10000, () -> "Первый".equals(PlayerTest.title(activity)));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
        // With ads off the stored order stays at 0, because no ad ran to advance it.
        assertEquals(0, Prefs.getAdsOrder(activity));
    }
}
