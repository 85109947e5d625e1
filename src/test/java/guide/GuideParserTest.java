/*
 * Checks how GuideParser reads one playlist JSON: the channel map and id list, the ad
 * configuration, and the scalar fields with their fallbacks. The shared PLAYLIST text mixes normal
 * entries with edge cases, so most tests see both at once. Robolectric supplies the application
 * context that parseAds takes.
 */
package guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import guide.model.AdConfig;
import guide.model.Channel;
import guide.parse.GuideParser;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideParserTest {

    /**
     * Channel "1" appears twice, the second time without stream or hasEpg; one yandex ad lacks
     * type_identity, "other" is an unknown type_sdk, and rate_timeout is not a number.
     */
    private static final String PLAYLIST = "{\"channels\":["
            + "{\"id\":\"1\",\"epg_id\":\"101\",\"name_ru\":\"Первый\",\"stream\":\"http://h/1.m3u8\",\"hasEpg\":true,\"is_foreign\":\"yes\"},"
            + "{\"id\":\"2\",\"name_ru\":\"Второй\",\"href\":\"http://h/web\"},"
            + "{\"id\":\"1\",\"name_ru\":\"Первый снова\"}],"
            + "\"ads\":[{\"type_sdk\":\"yandex\",\"type_identity\":\"y1\"},{\"type_sdk\":\"yandex\"},"
            + "{\"type_sdk\":\"ima\",\"type_identity\":\"i1\",\"url\":\"http://h/vast\"},{\"type_sdk\":\"other\"},"
            + "{\"type_sdk\":\"mytarget\",\"type_identity\":\"42\"}],"
            + "\"hashsum\":\"abc\",\"rate_timeout\":\"soon\",\"current_time\":{\"time\":\"1700000000\",\"timezone\":\"3\"},"
            + "\"upgrade\":true}";

    @Test
    public void channelsKeepOrderAndLastDuplicateAndTolerateMissingKeys() throws Exception {
        JSONObject json = new JSONObject(PLAYLIST);
        HashMap<String, Channel> channels = GuideParser.parseChannels(json);
        // Three entries give two keys because the later "1" replaces the earlier one, bringing its
        // null stream and false epg flag with it.
        assertEquals(2, channels.size());
        assertEquals("Первый снова", channels.get("1").getNameRu());
        assertNull(channels.get("1").getStream());
        assertFalse(channels.get("1").isEpgAvailable());
        assertEquals("http://h/web", channels.get("2").getHref());
        // Unlike the map, the id list keeps every entry in order, the duplicate included.
        assertEquals(Arrays.asList("1", "2", "1"), GuideParser.parseChannelIds(json));

        // A Channel built straight from the first entry shows that the flags the map lost do parse
        // when present.
        Channel first = new Channel(json.getJSONArray("channels").getJSONObject(0));
        assertTrue(first.isEpgAvailable());
        assertFalse("a non-boolean flag reads as false", first.isForeign());
    }

    @Test
    public void brokenEntriesMakeTheWholeListNull() throws Exception {
        JSONObject noId = new JSONObject("{\"channels\":[{\"id\":\"1\"},{\"name_ru\":\"x\"}]}");
        // The map still takes an entry without id, yet the same input makes the id list null.
        assertEquals(2, GuideParser.parseChannels(noId).size());
        assertNull(GuideParser.parseChannelIds(noId));
        // A channel entry that is not an object, or no channels key at all, gives null rather than
        // an empty map.
        assertNull(GuideParser.parseChannels(new JSONObject("{\"channels\":[1]}")));
        assertNull(GuideParser.parseChannels(new JSONObject("{}")));
    }

    @Test
    public void adsTakeYandexOnceSkipUnknownAndFailOnMissingKeys() throws Exception {
        AdConfig ads = GuideParser.parseAds(RuntimeEnvironment.getApplication(), new JSONObject(PLAYLIST));
        // Five ads give three: only the first yandex entry is kept and "other" is dropped. Entries
        // without url get "default".
        assertEquals(Arrays.asList("yandex", "ima", "mytarget"), ads.getTypes());
        assertEquals(Arrays.asList("default", "http://h/vast", "default"), ads.getUrls());
        assertEquals(Arrays.asList("y1", "i1", "42"), ads.getIdentities());
        // An ima entry without url makes the whole result null, although yandex and mytarget
        // entries without url were accepted.
        assertNull(GuideParser.parseAds(RuntimeEnvironment.getApplication(),
                new JSONObject("{\"ads\":[{\"type_sdk\":\"ima\",\"type_identity\":\"i\"}]}")));
    }

    @Test
    public void scalarFieldsAndTheirFallbacks() throws Exception {
        JSONObject json = new JSONObject(PLAYLIST);
        assertEquals("abc", GuideParser.parseHashsum(json));
        // The text "soon" falls back to 259200, while a numeric 60 is taken as it is.
        assertEquals(259200L, GuideParser.parseRateTimeout(json));
        assertEquals(60L, GuideParser.parseRateTimeout(new JSONObject("{\"rate_timeout\":60}")));
        // time and timezone are joined with a colon; without a timezone the result is null.
        assertEquals("1700000000:3", GuideParser.parseCurrentTime(json));
        assertNull(GuideParser.parseCurrentTime(new JSONObject("{\"current_time\":{\"time\":\"1\"}}")));
        assertTrue(GuideParser.parseUpgrade(json));
        // A missing upgrade key reads as false.
        assertFalse(GuideParser.parseUpgrade(new JSONObject("{}")));
    }
}
