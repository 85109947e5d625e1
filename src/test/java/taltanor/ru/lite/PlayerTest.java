package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ui.PlayerView;

import limehd.ru.lise.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppTestSupport.startServer();
        // A subscription, registered by the test's own call, keeps the pre-roll away.
        PlayStoreStandIn.registerSubscription("sku_month_lite");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    /** Opens the channel at the grid position as a tap does, and waits for its player. */
    static MainActivity openChannel(int position, String name) {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = ChannelListTest.waitForGrid(activity);
        AppTestSupport.settle(200);
        grid.getChildAt(position).performClick();
        AppTestSupport.waitFor("the player of " + name, 10000, () -> {
            TextView title = activity.findViewById(R.id.programInformation);
            return title != null && name.equals(title.getText().toString());
        });
        return activity;
    }

    static SimpleExoPlayer player(MainActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    static TrackGroupArray videoGroups(SimpleExoPlayer player) {
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                return ((com.google.android.exoplayer2.trackselection.MappingTrackSelector) player.getTrackSelector())
                        .getCurrentMappedTrackInfo().getTrackGroups(i);
            }
        }
        return TrackGroupArray.EMPTY;
    }

    @Test
    public void aChannelPlaysItsStreamWithNameGuideAndVariants() {
        MainActivity activity = openChannel(0, "Первый");
        AppTestSupport.waitFor("the stream's tracks", 20000, () -> player(activity) != null
                && player(activity).getCurrentTrackGroups().length > 0);
        SimpleExoPlayer player = player(activity);
        assertTrue(player.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/hls/105/master.m3u8"));
        assertEquals(2, videoGroups(player).get(0).length);

        AppTestSupport.waitFor("the guide line", 10000, () ->
                activity.findViewById(R.id.epgInformation).getVisibility() == View.VISIBLE);
        String now = ((TextView) activity.findViewById(R.id.epgInformation)).getText().toString();
        assertTrue(now, now.matches("Новости|Доброе утро|Художественный фильм"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelTime).getVisibility());
    }
}
