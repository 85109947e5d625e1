/*
 * Robolectric tests that start the local server with chosen paths failing, then drive each network
 * loader through the screen or class that uses it. The playlist must fall back from its first
 * address to the second, and the user must be told when both fail. The stats report must still
 * name a server when the info request fails, and a failing guide must lead to a placeholder line.
 * Each test starts its own server, and the After method stops it so the next test starts clean.
 */
package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;

import limehd.ru.lise.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import taltanor.ru.lite.stats.TrafficReporter;

/** The network loaders, each through the part of the app that uses it, against servers that fail. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, because every test here starts a
        // server.
        AppTestSupport.stopServer();
    }

    @Test
    public void thePlaylistComesFromTheSecondAddressWhenTheMainOneFails() throws Exception {
        AppTestSupport.startServerFailing("/api/v4/playlist");
        MainActivity activity = AppTestSupport.launch().get();
        ChannelListTest.waitForGrid(activity);
        String events = YandexMetrica.reportedEvents().toString();
        // The analytics events must record a failed request to the first domain and then a
        // successful one to the second.
        assertTrue(events, events.contains("Запрос на домен LITE {домен=lite., статус запроса=Запрос не удался"));
        assertTrue(events, events.contains("Запрос на домен PL {домен=pl., статус запроса=Успешно"));
    }

    @Test
    public void bothAddressesFailingTellsTheUser() throws Exception {
        AppTestSupport.startServerFailing("/api/v4/playlist", "/api/pl/playlist");
        MainActivity activity = AppTestSupport.launch().get();
        AppTestSupport.waitFor("the failure message", 10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerNameOfTheStatsFallsBackWhenTheInfoFails() throws Exception {
        AppTestSupport.startServerFailing("/api/info");
        TrafficReporter reporter = new TrafficReporter(RuntimeEnvironment.getApplication());
        // With the info request failing, the monitor request for channel 105 is expected to carry
        // NULL_SERVER_NAME as the server name.
        reporter.setChannel(105);
        reporter.reportWithServerName(10, 20, new ArrayList<String[]>(), "0", null);
        AppTestSupport.waitFor("the monitor request", 10000, () -> AppTestSupport.serverLog().toString().contains("NULL_SERVER_NAME"));
    }

    @Test
    public void aFailingGuideGivesThePlaceholderDay() throws Exception {
        AppTestSupport.startServerFailing("/api/v1/epg");
        // The subscription is registered before the channel opens, so playback can start at once.
        PlayStoreStandIn.registerSubscription("sku_month_lite");
        MainActivity activity = PlayerTest.openChannel(0, "Первый");
        AppTestSupport.waitFor("the placeholder", 10000, () ->
                "Информация о ТВ передаче отсутствует".equals(((TextView) activity.findViewById(R.id.epgInformation)).getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.epgInformation).getVisibility());
    }
}
