/*
 * Checks, under Robolectric, how Prefs turns a stored colon-separated string into four video-mode
 * flags and how TimeOffsetUtils compares, measures and formats epoch-second strings shifted by an
 * "hours:minutes" offset. The last test changes the JVM default time zone and restores it in a
 * finally block.
 */
package taltanor.ru.mathlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsAndTimeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void videoModesDefaultToLowAndManualThenFollowTheStoredString() {
        // With nothing stored yet, low and manual are expected on, and auto and high off.
        HashMap<String, Boolean> modes = Prefs.getVideoModes(context);
        assertTrue(modes.get(Prefs.lowVideoKey) && modes.get(Prefs.manualVideoKey));
        assertFalse(modes.get(Prefs.autoVideoKey) || modes.get(Prefs.highVideoKey));

        // One field set to 1 turns on high alone, and all four keys remain in the map.
        Prefs.setParameters(context, "0:1:0:0");
        modes = Prefs.getVideoModes(context);
        assertEquals(4, modes.size());
        assertTrue(modes.get(Prefs.highVideoKey));
        assertFalse(modes.get(Prefs.lowVideoKey) || modes.get(Prefs.manualVideoKey) || modes.get(Prefs.autoVideoKey));
    }

    @Test
    public void intervalsAreInclusiveAndShiftedByTheOffset() {
        long now = System.currentTimeMillis() / 1000L;
        String begin = String.valueOf(now - 600);
        String end = String.valueOf(now + 600);
        assertTrue(TimeOffsetUtils.isWithinInterval(begin, end, "0:0"));
        // three hours later on the wall clock: the programme has not begun yet
        assertFalse(TimeOffsetUtils.isWithinInterval(begin, end, "3:0"));
        assertTrue(TimeOffsetUtils.isBefore(begin, "3:0"));
        assertFalse(TimeOffsetUtils.isBefore(begin, "0:0"));
        assertFalse("a malformed offset is never before", TimeOffsetUtils.isBefore(begin, "3"));
        assertFalse(TimeOffsetUtils.isWithinInterval(null, end, "0:0"));
        // Both ends shift alike, so the offset drops out: 160 - 100 = 60 s, which is 60000 ms plus
        // one for the inclusive end.
        assertEquals(60001L, TimeOffsetUtils.getDurationMillis("100", "160", "5:30"));
        assertTrue(TimeOffsetUtils.isExpired(end));
        assertFalse(TimeOffsetUtils.isExpired(String.valueOf(now - 86400 * 2)));
        assertTrue(TimeOffsetUtils.isExpired("never"));
    }

    @Test
    public void formattingUsesTheOffsetOrMoscow() {
        assertEquals("03:00", TimeOffsetUtils.formatDate("0", "HH:mm", "3:0", false));
        assertEquals("05:30 - 06:30", TimeOffsetUtils.formatTimeRange("0", "3600", "5:30", false));
        // With the last flag true, the offset is ignored and the Moscow offset of three hours
        // applies.
        assertEquals("03:00 - 04:00", TimeOffsetUtils.formatTimeRange("0", "3600", "5:30", true));
        assertEquals("3:0", TimeOffsetUtils.getRelativeTimeOffset("garbage"));
    }

    @Test
    public void aZoneWithA45MinutePartKeepsItsHour() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // the device's clock stands at minute 50, the server's time 45 minutes behind it
            long now = System.currentTimeMillis();
            // These are the minutes to add to UTC so the device clock shows minute 50, in the
            // range 0..59. For a UTC minute of 20, (50 - 20 + 60) % 60 = 30.
            int shift = (int) ((50 - now / 60000 % 60 + 60) % 60);
            TimeZone.setDefault(new SimpleTimeZone(shift * 60000, "device"));
            // The server's time is the device's wall time less 45 minutes, in epoch seconds,
            // followed by the suffix ":3".
            String offset = TimeOffsetUtils.getRelativeTimeOffset((now + (shift - 45) * 60000L) / 1000 + ":3");
            String[] parts = offset.split(":");
            assertEquals(offset, 45, Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
