/*
 * Checks under Robolectric how PrefsStore keeps favourite channels and per-channel guide caches in
 * the preferences file named by PrefsStore.prefsName. Writes go through PrefsStore's
 * context-taking methods. Favourites are read back through a SharedPreferences opened on that same
 * file, and guide entries through PrefsStore's loaders.
 */
package taltanor.ru.mathlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import guide.model.Channel;
import guide.model.ChannelMap;
import guide.model.EpgEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is opened on PrefsStore.prefsName so that getFavorites reads what addFavorite wrote.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE);

    private static Channel channel(String id) throws Exception {
        return new Channel(new JSONObject("{\"id\":\"" + id + "\",\"name_ru\":\"К" + id + "\"}"));
    }

    @Test
    public void favouritesAreKeptPrunedByTheMapAndRemoved() throws Exception {
        // With no favourites stored, null is expected rather than an empty list.
        assertNull(PrefsStore.getFavorites(prefs));
        PrefsStore.addFavorite(context, channel("1"));
        PrefsStore.addFavorite(context, channel("2"));
        PrefsStore.addFavorite(context, channel("3"));
        assertEquals(3, PrefsStore.getFavorites(prefs).size());

        HashMap<String, Channel> map = new HashMap<>();
        map.put("1", channel("1"));
        map.put("3", channel("3"));
        // Saving a map without channel 2 is expected to drop that favourite and keep 1 and 3 in
        // order.
        PrefsStore.saveChannelMap(context, new ChannelMap(map, Arrays.asList("1", "3")));
        List<Channel> kept = PrefsStore.getFavorites(prefs);
        assertEquals(Arrays.asList("1", "3"), Arrays.asList(kept.get(0).getId(), kept.get(1).getId()));

        PrefsStore.removeFavorite(context, channel("1"));
        PrefsStore.removeFavorite(context, channel("3"));
        assertNull("an emptied list reads as none", PrefsStore.getFavorites(prefs));
    }

    @Test
    public void guideCacheReplacesTheChannelsEntryAndExpiresInADay() {
        List<EpgEntry> items = new ArrayList<>();
        items.add(new EpgEntry(100, 200, "Новости", "О главном"));
        PrefsStore.saveEpg(context, "7", items);
        // Saving channel 7 twice must leave one key for it, which gives two keys in all.
        PrefsStore.saveEpg(context, "7", items);
        PrefsStore.saveEpg(context, "8", new ArrayList<>());

        List<String> keys = PrefsStore.getEpgListKeys(context);
        assertEquals(2, keys.size());
        // Each key reads "channel id:expiry", with the expiry in epoch seconds.
        String[] seven = keys.get(0).split(":");
        assertEquals("7", seven[0]);
        long day = Long.parseLong(seven[1]) - System.currentTimeMillis() / 1000L;
        // The expiry is expected one day (86400 s) after now, within 2 s for clock drift during
        // the test.
        assertEquals(86400.0, day, 2.0);
        assertEquals("Новости", PrefsStore.loadEpg(context, "7").get(0).getTitle());
        assertEquals("100", PrefsStore.loadEpg(context, "7").get(0).getBegin());
        // A channel that was never saved loads as null.
        assertNull(PrefsStore.loadEpg(context, "9"));
    }
}
