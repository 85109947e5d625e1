/*
 * Robolectric tests of the player screen, reached from the channel grid while the local server
 * runs. They cover the stream and its variants, switching, locking, aspect and the favourites
 * star. They also cover guide lines and the guide panel, volume and brightness swipes, the sleep
 * timer, the web player, the quality menu and rules, sound-only mode, stats, remote keys, hiding
 * controls and retries after stream errors. openChannel takes a launched activity, waits for the
 * grid, taps a row and returns only once the title shows the expected name. The other helpers read
 * the ExoPlayer from the PlayerView, along with its video track groups and the selection override.
 * setUp runs before each test.
 */
package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.MotionEvent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import guide.model.EpgEntry;

import java.util.List;

import limehd.ru.lise.R;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.TimeOffsetUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public final ExternalResource server = AppTestSupport.localServer();

    @Before
    public void setUp() {
        // A subscription, registered by the test's own call, keeps the pre-roll away.
        PlayStoreStandIn.registerSubscription("sku_month_lite");
    }

    /** Opens the channel at the grid position as a tap does, and waits for its player. */
    static MainActivity openChannel(int position, String name) {
        return openChannel(AppTestSupport.launch(), position, name);
    }

    /**
     * The wait lets the grid finish laying out before the tap, and the title check ensures the
     * right channel is up before the caller goes on.
     */
    static MainActivity openChannel(org.robolectric.android.controller.ActivityController<MainActivity> app, int position, String name) {
        MainActivity activity = app.get();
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
        // The PlayerView may not hold a player yet, which is why the wait conditions check
        // player(activity) against null first.
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * Returns the groups that the selector mapped to the first video renderer, or EMPTY when there
     * is no video renderer.
     */
    static TrackGroupArray videoGroups(SimpleExoPlayer player) {
        for (int i = 0; i < player.getRendererCount(); i++) {
            com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo info =
                    ((com.google.android.exoplayer2.trackselection.MappingTrackSelector) player.getTrackSelector()).getCurrentMappedTrackInfo();
            // The mapped info is null before any tracks are selected; the loop then passes over
            // the renderer, and EMPTY can result.
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO && info != null) {
                return info.getTrackGroups(i);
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
        // Первый plays the master playlist of stream 105.
        assertTrue(player.getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/hls/105/master.m3u8"));
        // The first video group holds two variants; the quality tests below choose between them by
        // index.
        assertEquals(2, videoGroups(player).get(0).length);

        AppTestSupport.waitFor("the guide line", 10000, () ->
                activity.findViewById(R.id.epgInformation).getVisibility() == View.VISIBLE);
        String now = ((TextView) activity.findViewById(R.id.epgInformation)).getText().toString();
        // Which of the three titles is current depends on the clock, so any of them passes.
        assertTrue(now, now.matches("Новости|Доброе утро|Художественный фильм"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelTime).getVisibility());

        // a good stream plays on steadily: its sound is decoded, with no error and no reload
        AppTestSupport.settle(4000);
        assertEquals(null, player.getPlayerError());
        assertTrue(player.getAudioDecoderCounters().renderedOutputBufferCount > 0);
        // A single playlist request in the server log shows that the player never reloaded it.
        assertEquals(1, AppTestSupport.serverLog().stream().filter(line -> line.contains(" playlist ")).count());
    }

    /** A key pressed and let go on the remote, as the window hands it on. */
    static void press(MainActivity activity, int keyCode) {
        View window = activity.getWindow().getDecorView();
        // A down and an up event make a full press, so handlers acting on either action see it.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    static void waitForTracks(MainActivity activity) {
        // The stream has tracks once it has loaded far enough for its groups to be known; 20000
        // leaves room for a slow first load.
        AppTestSupport.waitFor("the stream's tracks", 20000, () -> player(activity) != null
                && player(activity).getCurrentTrackGroups().length > 0);
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.programInformation)).getText().toString();
    }

    @Test
    public void switchingLockingAspectAndStar() {
        MainActivity activity = openChannel(0, "Первый");
        waitForTracks(activity);
        activity.findViewById(R.id.control_next).performClick();
        AppTestSupport.waitFor("the next channel", 5000, () -> title(activity).equals("Матч ТВ"));
        activity.findViewById(R.id.control_prev).performClick();
        AppTestSupport.waitFor("the previous channel", 5000, () -> title(activity).equals("Первый"));
        RecyclerView strip = activity.findViewById(R.id.recyclerIcons);
        // The third icon in the channel strip opens ТНТ, whose stream is 130.
        strip.getChildAt(2).findViewById(R.id.channelIcon).performClick();
        AppTestSupport.waitFor("the channel from the strip", 5000, () -> title(activity).equals("ТНТ"));
        assertTrue(player(activity).getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/hls/130/master.m3u8"));

        // The lock hides the controller panel, and a second tap shows it again.
        activity.findViewById(R.id.lockBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.controllerPanel).getVisibility());
        activity.findViewById(R.id.lockBtn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controllerPanel).getVisibility());

        // One tap on the aspect control stores aspect 1 for channel 130 in the preferences.
        activity.findViewById(R.id.relative_control).performClick();
        assertEquals(Integer.valueOf(1), PrefsStore.getScreen(activity, "130"));

        AppTestSupport.waitFor("the star", 5000, () -> activity.findViewById(R.id.favButton).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.favButton).performClick();
        // The star stores the open channel, 130, as the first favourite, and the grid then marks
        // its row with a star.
        assertEquals("130", PrefsStore.getFavorites(activity.getSharedPreferences(PrefsStore.prefsName, 0)).get(0).getId());
        AppTestSupport.settle(300);
        RecyclerView grid = activity.findViewById(R.id.allChannelsView);
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.imageStar).getVisibility());
    }

    /** Long-presses Матч ТВ and Кино Мир into the favourites, and opens the first from the favourites page. */
    static void openFirstFavourite(MainActivity activity) {
        ChannelListTest.longPressIntoFavourites(activity, ChannelListTest.waitForGrid(activity), 1, 4);
        // The star switch moves to the favourites page, and the wait lets the pager arrive before
        // the first row is tapped.
        activity.findViewById(R.id.star_switch).performClick();
        AppTestSupport.settle(300);
        ((RecyclerView) activity.findViewById(R.id.favChannelsView)).getChildAt(0).performClick();
        AppTestSupport.waitFor("the favourite's player", 10000, () -> "Матч ТВ".equals(title(activity)));
    }

    @Test
    public void theStarOfAFavouritesPlayerTakesTheChannelOut() {
        MainActivity activity = AppTestSupport.launch().get();
        openFirstFavourite(activity);
        View star = activity.findViewById(R.id.favButton);
        assertTrue(star.isShown());
        star.performClick();
        List<guide.model.Channel> kept = PrefsStore.getFavorites(activity.getSharedPreferences(PrefsStore.prefsName, 0));
        assertEquals(1, kept.size());
        // The star removed the open Матч ТВ; the one favourite left has id 2.
        assertEquals("2", kept.get(0).getId());
    }

    @Test
    public void aQuickSwitchStillGetsTheNextChannelsGuide() {
        MainActivity activity = openChannel(0, "Первый");
        TextView guide = activity.findViewById(R.id.epgInformation);
        AppTestSupport.waitFor("the guide line", 10000, guide::isShown);
        View next = activity.findViewById(R.id.control_next);
        assertTrue(next.isShown());
        // The switch comes right after the first guide line shows, yet the next channel's own
        // guide line must still arrive.
        next.performClick();
        AppTestSupport.waitFor("the next channel's guide line", 10000, () -> title(activity).equals("Матч ТВ")
                && guide.isShown() && guide.getText().toString().matches("Футбол. Прямая трансляция|Все на Матч!"));
    }

    @Test
    public void swipesStepVolumeAndBrightness() {
        // Brightness gestures are switched on in the preferences before the player opens.
        Prefs.setBrightness(org.robolectric.RuntimeEnvironment.getApplication(), true);
        MainActivity activity = openChannel(0, "Первый");
        View frame = activity.findViewById(R.id.frame_player);
        int w = frame.getWidth();
        int h = frame.getHeight();
        AudioManager audio = (AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A swipe up on the right quarter of h/40 plus two pixels must raise the volume by exactly
        // one; with h = 800 it moves from 400 to 378, which is 22 pixels.
        swipe(frame, w * 3 / 4f, h / 2f, h / 2f - h / 40f - 2);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The same move on the left quarter must set the window brightness to 0.55 and show it as
        // 55%.
        swipe(frame, w / 4f, h / 2f, h / 2f - h / 40f - 2);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertEquals(0.55f, brightness, 0.001f);
        assertEquals("55%", ((TextView) activity.findViewById(R.id.textBrightness)).getText().toString());
    }

    static void swipe(View view, float x, float fromY, float toY) {
        // Times 0, 10 and 20 put down, move and up in order, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void theSleepTimerClosesThePlayer() {
        Prefs.setTimerFlag(org.robolectric.RuntimeEnvironment.getApplication(), true);
        // The timer is on with time 1; idling the main looper for 61 seconds must be enough for it
        // to fire.
        Prefs.setTimerTime(org.robolectric.RuntimeEnvironment.getApplication(), 1);
        MainActivity activity = openChannel(0, "Первый");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        AppTestSupport.settle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.player_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.allChannelsView).getVisibility());
    }

    @Test
    public void aChannelWithAPageOpensTheWebPlayer() {
        // Position 6 is Детский, a channel with a page, so the web player opens instead of the
        // stream player.
        MainActivity activity = openChannel(6, "Детский");
        AppTestSupport.waitFor("the web player", 10000, () -> activity.findViewById(R.id.webPlayer).getVisibility() == View.VISIBLE);
        android.view.ViewGroup page = activity.findViewById(R.id.webPlayer);
        assertEquals("one page", 1, page.getChildCount());
        android.webkit.WebView web = (android.webkit.WebView) page.getChildAt(0);
        assertTrue(org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl().endsWith("/web/player.html"));
        assertEquals(View.GONE, activity.findViewById(R.id.player_view).getVisibility());
        // Opening it reports exactly one channel-change event.
        assertEquals(1, com.yandex.metrica.YandexMetrica.reportedEvents().stream().filter(e -> e.startsWith("Переход на канал")).count());

        // the next channel plays its stream, and the page is gone for good
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        AppTestSupport.waitFor("the next channel", 5000, () -> title(activity).equals("Погода"));
        // Leaving for the next channel must destroy the web view.
        assertTrue(org.robolectric.Shadows.shadowOf(web).wasDestroyCalled());
    }

    /**
     * Returns the first track of the video override, or -1 when there is no player, no video
     * renderer or no override.
     */
    static int selectedVideoTrack(SimpleExoPlayer player) {
        if (player == null) {
            return -1;
        }
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                DefaultTrackSelector.SelectionOverride override = ((DefaultTrackSelector) player.getTrackSelector())
                        .getParameters().getSelectionOverride(i, videoGroups(player));
                // tracks[0] is an index into the first video group, so 0 is the larger variant and
                // 1 the smaller.
                return override == null ? -1 : override.tracks[0];
            }
        }
        return -1;
    }

    static void waitForQualityButton(MainActivity activity) {
        waitForTracks(activity);
        // The quality button is only expected after the tracks are known.
        AppTestSupport.waitFor("the quality button", 10000, () -> activity.findViewById(R.id.buttonQuality).getVisibility() == View.VISIBLE);
    }

    @Test
    public void qualityMenuListsTheVariantsAppliesAndRemembers() {
        MainActivity activity = openChannel(0, "Первый");
        waitForQualityButton(activity);
        activity.findViewById(R.id.buttonQuality).performClick();
        ViewGroup menu = activity.findViewById(R.id.quality_control);
        // Three rows: AUTO, then the two variants with the higher bitrate first.
        assertEquals(3, menu.getChildCount());
        assertTrue(menu.getChildAt(2).isShown());
        assertEquals(" AUTO", ((TextView) menu.getChildAt(0)).getText().toString());
        assertEquals("1.20Mb", ((TextView) menu.getChildAt(1)).getText().toString());
        assertEquals("0.40Mb", ((TextView) menu.getChildAt(2)).getText().toString());
        menu.getChildAt(2).performClick();
        // The third row is the second variant, so the override is track 1. The stored quality, 2,
        // matches the row's position with AUTO at 0.
        assertEquals(1, selectedVideoTrack(player(activity)));
        assertEquals(Integer.valueOf(2), PrefsStore.getQuality(activity, "105"));
        assertEquals("0.40Mb", ((TextView) activity.findViewById(R.id.buttonQuality)).getText().toString());
    }

    @Test
    public void qualityRulesHighLowAndCdn() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The parameter string is set before the player opens; "0:1:0:0" must lead to track 0 and
        // "0:0:1:0" to track 1.
        Prefs.setParameters(context, "0:1:0:0");
        MainActivity activity = openChannel(0, "Первый");
        waitForQualityButton(activity);
        assertEquals("high takes the larger variant", 0, selectedVideoTrack(player(activity)));

        Prefs.setParameters(context, "0:0:1:0");
        activity.findViewById(R.id.control_next).performClick();
        AppTestSupport.waitFor("the next channel", 5000, () -> title(activity).equals("Матч ТВ"));
        AppTestSupport.waitFor("low quality", 20000, () -> selectedVideoTrack(player(activity)) == 1);

        Prefs.setParameters(context, "0:1:0:0");
        // With CDN on, going back and forth to Матч ТВ plays stream 157 with ?cdn=1. There track 1
        // must be chosen, even though the parameters are again those that gave track 0.
        Prefs.setUseCdn(context, true);
        activity.findViewById(R.id.control_prev).performClick();
        activity.findViewById(R.id.control_next).performClick();
        AppTestSupport.waitFor("the CDN stream", 20000, () -> player(activity) != null && player(activity).getCurrentMediaItem()
                .playbackProperties.uri.toString().endsWith("/hls/157/master.m3u8?cdn=1"));
        AppTestSupport.waitFor("the CDN's low quality", 20000, () -> selectedVideoTrack(player(activity)) == 1);
    }

    @Test
    public void mobileDataPicksLowQualityWhenTheSettingIsOn() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Prefs.setParameters(context, "0:1:0:0");
        // The mobile low-quality setting is on, yet on the default network track 0 is still
        // chosen.
        Prefs.setPriorityMobileLowQuality(context, true);
        MainActivity activity = openChannel(0, "Первый");
        waitForQualityButton(activity);
        assertEquals(0, selectedVideoTrack(player(activity)));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected mobile one, and the connectivity broadcast must
        // make the player switch to track 1.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.waitFor("low quality on mobile data", 5000, () -> selectedVideoTrack(player(activity)) == 1);

        // a closed player hears no more network changes
        press(activity, KeyEvent.KEYCODE_BACK);
        AppTestSupport.settle(200);
        // Once back closes the player, none of the application's registered receivers may be the
        // app's ConnectivityReceiver.
        assertTrue(org.robolectric.Shadows.shadowOf((android.app.Application) context).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.broadcastReceiver instanceof taltanor.ru.lite.analytics.ConnectivityReceiver));
    }

    @Test
    public void soundOnlyModePlaysTheSoundStream() {
        MainActivity activity = openChannel(0, "Первый");
        waitForTracks(activity);
        // The sound icon switches the player to stream 105's sound playlist and shows the sound
        // layout; a second tap restores the video playlist and hides it.
        activity.findViewById(R.id.sound_icon).performClick();
        AppTestSupport.waitFor("the sound stream", 10000, () -> player(activity).getCurrentMediaItem()
                .playbackProperties.uri.toString().endsWith("/hls/105/sound.m3u8"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.soundLayoutMode).getVisibility());
        activity.findViewById(R.id.sound_icon).performClick();
        AppTestSupport.waitFor("the video stream", 10000, () -> player(activity).getCurrentMediaItem()
                .playbackProperties.uri.toString().endsWith("/hls/105/master.m3u8"));
        assertEquals(View.GONE, activity.findViewById(R.id.soundLayoutMode).getVisibility());
    }

    @Test
    public void theGuidePanelShowsTheDayWithTheCurrentProgramme() {
        MainActivity activity = openChannel(0, "Первый");
        AppTestSupport.waitFor("the guide button", 10000, () -> activity.findViewById(R.id.epgButton).getVisibility() == View.VISIBLE);
        // The first guide key stored in the preferences belongs to channel 105.
        assertTrue(PrefsStore.getEpgListKeys(activity).get(0).startsWith("105:"));
        activity.findViewById(R.id.epgButton).performClick();
        AppTestSupport.settle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerEpg).getVisibility());
        RecyclerView programmes = activity.findViewById(R.id.recycler_program_list);
        assertTrue(programmes.getAdapter().getItemCount() > 10);
        // A row whose background is not a plain ColorDrawable counts as highlighted, and only one
        // row may be.
        int bold = 0;
        for (int i = 0; i < programmes.getChildCount(); i++) {
            View row = programmes.getChildAt(i).findViewById(R.id.layout_of_program);
            if (!(row.getBackground() instanceof android.graphics.drawable.ColorDrawable)) {
                bold++;
            }
        }
        assertEquals("the current programme stands out", 1, bold);
        // Back closes the guide panel.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.containerEpg).getVisibility());
    }

    @Test
    public void aChannelWithoutGuideGetsAPlaceholderDayAndMoscowTimeShiftsTheClock() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The Moscow time setting is on before the player opens.
        Prefs.setMoscowFlag(context, true);
        MainActivity activity = openChannel(5, "Музыка");
        AppTestSupport.waitFor("the placeholder", 10000, () ->
                "Информация о ТВ передаче отсутствует".equals(((TextView) activity.findViewById(R.id.epgInformation)).getText().toString()));
        // The day stored for channel 3 holds 24 entries, one per hour.
        List<EpgEntry> day = PrefsStore.loadEpg(context, "3");
        assertEquals(24, day.size());
        long now = System.currentTimeMillis() / 1000L;
        // The hour of the UTC day picks the entry: now % 86400 gives seconds since midnight, and /
        // 3600 gives the hour. At 13:20 UTC this is 48000 / 3600 = 13.
        EpgEntry current = day.get((int) (now % 86400 / 3600));
        // The clock view must show that entry's start, formatted by formatDate with these
        // arguments.
        assertEquals(TimeOffsetUtils.formatDate(current.getBegin(), "HH:mm", "0:0", true),
                ((TextView) activity.findViewById(R.id.exo_pos)).getText().toString());
    }

    @Test
    public void statsGoToTheServerEveryThirtySeconds() throws Exception {
        MainActivity activity = openChannel(0, "Первый");
        waitForTracks(activity);
        AppTestSupport.waitFor("the stats", 20000, () -> {
            // Each check idles the main looper for five seconds, so the periodic stats come due
            // within the wait. The log must then show the counter request, a monitor request and
            // the name stub-edge-1.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            String log = AppTestSupport.serverLog().toString();
            return log.contains("counter /V13a**catid:67:vcid:671") && log.contains("monitor") && log.contains("stub-edge-1");
        });
    }

    @Test
    public void remoteKeysDriveThePlayerAndBackLeavesIt() {
        MainActivity activity = openChannel(0, "Первый");
        waitForTracks(activity);
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        AppTestSupport.waitFor("the next channel", 5000, () -> title(activity).equals("Матч ТВ"));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        AppTestSupport.waitFor("the previous channel", 5000, () -> title(activity).equals("Первый"));
        View controls = activity.findViewById(R.id.playerControlView);
        // Centre toggles the controls from whatever state they were in; if it showed them, a
        // second centre hides them again.
        boolean shown = controls.isShown();
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(!shown, controls.isShown());
        if (controls.isShown()) {
            press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        }
        // the aspect changes, with the controls shown
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(controls.isShown());
        AppTestSupport.waitFor("the guide", 10000, () -> activity.findViewById(R.id.epgButton).getVisibility() == View.VISIBLE);
        // Right opens the guide panel, and the first back closes only that panel.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppTestSupport.settle(300);
        assertTrue(activity.findViewById(R.id.containerEpg).isShown());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.findViewById(R.id.containerEpg).isShown());
        assertEquals("Первый", title(activity));
        // The second back leaves the player, and the grid must hold the focus again.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.findViewById(R.id.player_container).isShown());
        assertTrue("the grid has the remote again", activity.findViewById(R.id.allChannelsView).hasFocus());
    }

    @Test
    public void theControlsHideByThemselves() {
        MainActivity activity = openChannel(0, "Первый");
        View controls = activity.findViewById(R.id.playerControlView);
        if (!controls.isShown()) {
            press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertTrue(controls.isShown());
        // Six seconds of idling on the main looper must be enough for the controls to hide on
        // their own.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertFalse(controls.isShown());
    }

    /** Playback errors logged by the players so far. */
    static long playbackErrors() {
        // Counts the Playback error lines from ExoPlayer's internal tag, across every player so
        // far.
        return org.robolectric.shadows.ShadowLog.getLogsForTag("ExoPlayerImplInternal").stream()
                .filter(log -> log.msg.startsWith("Playback error")).count();
    }

    /** After the first error past those seen before, the stream is asked again about once a second. */
    static void assertAskedOnceASecond(long before) {
        AppTestSupport.waitFor("the first error", 10000, () -> playbackErrors() > before);
        long first = playbackErrors();
        AppTestSupport.settle(3000);
        // Up to four more errors in three seconds passes: one a second, plus one to spare for
        // timing.
        assertTrue(playbackErrors() - first + " errors in 3 s", playbackErrors() - first <= 4);
    }

    @Test
    public void aStreamThatIsNoPlaylistIsAskedAgainOnceASecond() throws Exception {
        // the channel's address gives a picture, which no player can read as a playlist
        AppTestSupport.startServer(AppTestSupport.dataWith("{server}/hls/105/master.m3u8", "{server}/logo/105.png"));
        PlayStoreStandIn.registerSubscription("sku_month_lite");
        openChannel(0, "Первый");
        // No errors have been seen before, so the first one counts.
        assertAskedOnceASecond(0);
    }

    @Test
    public void aPlayerErrorReloadsThePlaylistAndTheChannelPlays() throws Exception {
        // the channel's stream fails at the server until the app asks for the playlist again
        AppTestSupport.startServerFailingUntilReload("/hls/105/master.m3u8");
        PlayStoreStandIn.registerSubscription("sku_month_lite");
        MainActivity activity = openChannel(0, "Первый");
        // A second playlist request shows that the player's error led to a reload.
        AppTestSupport.waitFor("a second playlist request", 20000, () ->
                AppTestSupport.serverLog().stream().filter(line -> line.contains(" playlist ")).count() >= 2);
        // Playing means no player error and sound output already decoded.
        AppTestSupport.waitFor("the channel playing", 20000, () -> player(activity) != null && player(activity).getPlayerError() == null
                && player(activity).getAudioDecoderCounters() != null && player(activity).getAudioDecoderCounters().renderedOutputBufferCount > 0);
        assertEquals("Первый", title(activity));
    }
}
