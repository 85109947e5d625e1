/*
 * Robolectric tests of the secondary screens that MainActivity's menu and icons open: settings,
 * theme, privacy policy, outside links, rating and the update banner. pickMenuItem opens the menu
 * dialog and clicks a list position; the positions used are 0 settings, 1 privacy policy, 2 the
 * channel link, 3 the developer mail, 4 rating and 5 subscriptions. Results are read from stored
 * preferences, the recorded started activities, the latest dialog or toast, and the local server's
 * request log. Settings are changed through their widgets, and stopTracking fires the seek bar's
 * release so that the bar's value is saved.
 */
package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;

import limehd.ru.lise.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.ThemeManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs the local server around each test; its log is where the settings, rating and feedback
     * requests are checked.
     */
    @Rule
    public final ExternalResource server = AppTestSupport.localServer();

    /** Opens the app's menu and picks the item at the position, as a tap does. */
    static void pickMenuItem(MainActivity activity, int position) {
        activity.findViewById(R.id.menu_icon).performClick();
        // The menu is read from the newest dialog, so nothing may open another dialog between the
        // tap and the pick.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(items).performItemClick(position);
        // Lets the chosen item's work run before the caller checks its result.
        AppTestSupport.settle(100);
    }

    @Test
    public void everySettingIsStoredAndReadBack() {
        org.robolectric.android.controller.ActivityController<MainActivity> app = AppTestSupport.launch();
        MainActivity main = app.get();
        ChannelListTest.waitForGrid(main);
        pickMenuItem(main, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // Each of these eight boxes is flipped from its default; the asserts below read back the
        // resulting values.
        for (int id : new int[]{R.id.checkBoxSound, R.id.checkBoxBrightness, R.id.checkBoxProportions, R.id.check_fastpanel,
                R.id.check_simplypanel, R.id.check_mobile_quality, R.id.check_cdn, R.id.check_timer}) {
            ((CheckBox) settings.findViewById(id)).toggle();
        }
        ((RadioButton) settings.findViewById(R.id.radio_high_quality)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.check_save_quality)).setChecked(false);
        SeekBar timer = settings.findViewById(R.id.seek_timer_bar);
        // Moving the bar alone does not save anything; the value is stored when the drag ends.
        timer.setProgress(35);
        stopTracking(timer);
        ((SwitchCompat) settings.findViewById(R.id.switchTimeZone)).toggle();
        // Leaving settings by back, followed by the list's pause and resume, is what sends the
        // list's new request with the changed time zone.
        settings.onBackPressed();
        // back on the list, its channels are asked for again with the new time zone
        app.pause().resume();
        AppTestSupport.waitFor("the playlist for Moscow time", 10000, () -> AppTestSupport.serverLog().toString().contains("moscow=true"));

        android.content.Context context = RuntimeEnvironment.getApplication();
        assertFalse(Prefs.getSound(context));
        assertTrue(Prefs.getBrightness(context));
        assertFalse(Prefs.getProportion(context));
        assertTrue(Prefs.getTimerFlag(context));
        // A bar progress of 35 is stored as 45 here and shown again as 35 when the screen reopens.
        assertEquals(45, Prefs.getTimerTime(context));
        assertTrue(Prefs.getUseCdn(context));
        assertTrue(Prefs.getPriorityMobileLowQuality(context));
        HashMap<String, Boolean> modes = Prefs.getVideoModes(context);
        assertTrue(modes.get(Prefs.highVideoKey));
        assertFalse(modes.get(Prefs.manualVideoKey));

        // A fresh SettingsActivity with no intent must load every control from the stored
        // preferences.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxSound)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxBrightness)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radio_high_quality)).isChecked());
        assertEquals(35, ((SeekBar) again.findViewById(R.id.seek_timer_bar)).getProgress());
        // Compared with the stored flag, so the check holds whichever value the toggle left.
        assertEquals(Prefs.getMoscowFlag(context), ((SwitchCompat) again.findViewById(R.id.switchTimeZone)).isChecked());
        // Checks that an event under this name was reported.
        assertTrue(YandexMetrica.reportedEvents().toString().contains("Найстройки"));
    }

    /** Ends a drag of the bar, as the finger lifting off it does. */
    static void stopTracking(SeekBar bar) {
        try {
            // Reads the SeekBar's private listener field, since setProgress calls
            // onProgressChanged but never onStopTrackingTouch.
            java.lang.reflect.Field listener = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            listener.setAccessible(true);
            ((SeekBar.OnSeekBarChangeListener) listener.get(bar)).onStopTrackingTouch(bar);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theThemeSwitchChangesTheScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat theme = settings.findViewById(R.id.theme_switch);
        // The switch starts off.
        assertFalse(theme.isChecked());
        // the label names what switching it on gives: the night look
        assertEquals("Тёмная тема", theme.getText().toString());
        theme.setChecked(true);
        // After switching on, ThemeManager reports Theme.standard, and the settings root takes the
        // colorLightNight colour at once.
        assertEquals(ThemeManager.Theme.standard, ThemeManager.getTheme(settings));
        int night = settings.getResources().getColor(R.color.colorLightNight);
        assertEquals(night, ((ColorDrawable) settings.findViewById(R.id.mainRoot).getBackground()).getColor());

        // A MainActivity launched afterwards must also draw its panel and channel grid in that
        // colour, as must the subscriptions dialog from menu item 5.
        MainActivity main = AppTestSupport.launch().get();
        ChannelListTest.waitForGrid(main);
        assertEquals(night, ((ColorDrawable) main.findViewById(R.id.app_panel).getBackground()).getColor());
        assertEquals(night, ((ColorDrawable) main.findViewById(R.id.allChannelsView).getBackground()).getColor());
        pickMenuItem(main, 5);
        assertEquals(night, ((ColorDrawable) ShadowDialog.getLatestDialog().findViewById(R.id.subscriptions_root).getBackground()).getColor());
    }

    @Test
    public void thePrivacyPolicyShowsItsPage() {
        MainActivity main = AppTestSupport.launch().get();
        pickMenuItem(main, 1);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The policy screen is built from the intent the menu item recorded.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        WebView page = policy.findViewById(R.id.web_policy_privacy);
        assertEquals("http://policy-host.example/about/mod", shadowOf(page).getLastLoadedUrl());
        assertEquals(policy.getString(R.string.title_back), ((Toolbar) policy.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void theMenuLeadsToTelegramTheDeveloperAndTheRating() {
        MainActivity main = AppTestSupport.launch().get();
        // Registers an app for this view intent so the package manager can resolve the link when
        // the menu opens it.
        Intent telegram = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://t.me/example_channel"));
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "org.telegram.messenger";
        app.activityInfo.name = "DefaultIcon";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(telegram, app);
        pickMenuItem(main, 2);
        // The recorded activity intent must carry the same link.
        assertEquals("https://t.me/example_channel", shadowOf(main).getNextStartedActivity().getDataString());
        pickMenuItem(main, 3);
        // The developer item starts a chooser; the mailto intent it offers is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto:", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertTrue(YandexMetrica.reportedEvents().toString().contains("Написать разработчику"));
        pickMenuItem(main, 4);
        // Item 4 opens the rating dialog, recognised by its fifth star.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.star_five) != null);
        pickMenuItem(main, 5);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.subscriptions_list) != null);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aGoodRatingIsSentAndOpensTheStore() {
        MainActivity main = AppTestSupport.launch().get();
        ChannelListTest.waitForGrid(main);
        main.findViewById(R.id.estimate_icon).performClick();
        Dialog estimate = ShadowDialog.getLatestDialog();
        estimate.findViewById(R.id.star_four).performClick();
        AppTestSupport.settle(100);
        // After four stars are chosen, the fourth must render differently from the unchosen fifth.
        assertFalse("the stars not chosen look apart", ChannelListTest.drawn(estimate.findViewById(R.id.star_four))
                .sameAs(ChannelListTest.drawn(estimate.findViewById(R.id.star_five))));
        estimate.findViewById(R.id.sendEstimate).performClick();
        // The rating request must reach the server with rating 4.
        AppTestSupport.waitFor("the rating at the server", 10000, () -> AppTestSupport.serverLog().toString().contains("{rating=4"));
        // the info text that goes with it names the server and the caller's address
        assertTrue(AppTestSupport.serverLog().toString().contains("stub-edge-1\", \"REMOTE_ADDR\": \"127.0.0.1\"}"));
        // Gives the app 1200 ms after sending to open the store page.
        AppTestSupport.settle(1200);
        assertEquals("market://details?id=limehd.ru.lise", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPoorRatingAsksForFeedbackWithAValidEmail() {
        MainActivity main = AppTestSupport.launch().get();
        ChannelListTest.waitForGrid(main);
        main.findViewById(R.id.estimate_icon).performClick();
        Dialog estimate = ShadowDialog.getLatestDialog();
        // Two stars followed by send must open a feedback dialog rather than the store.
        estimate.findViewById(R.id.star_two).performClick();
        estimate.findViewById(R.id.sendEstimate).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) feedback.findViewById(R.id.emailEstimate)).setText("not-an-email");
        ((android.widget.EditText) feedback.findViewById(R.id.textEstimate)).setText("Тормозит видео");
        feedback.findViewById(R.id.sendEstimate).performClick();
        // A malformed address must be refused with a toast, and the dialog must stay open.
        assertEquals("Неверный формат EMAIL", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isShowing());
        ((android.widget.EditText) feedback.findViewById(R.id.emailEstimate)).setText("user@example.com");
        // With a valid address, one request must carry the rating, the address and the text.
        feedback.findViewById(R.id.sendEstimate).performClick();
        AppTestSupport.waitFor("the feedback at the server", 10000, () -> {
            String log = AppTestSupport.serverLog().toString();
            return log.contains("rating=2") && log.contains("email=user@example.com") && log.contains("Тормозит видео");
        });
    }

    @Test
    public void theUpdateBannerShowsWhenThePlaylistSaysSoAndTheListKeepsWorking() throws Exception {
        // Serves the playlist with its upgrade flag set to true, so the banner is shown.
        AppTestSupport.startServer(AppTestSupport.dataWith("\"upgrade\": false", "\"upgrade\": true"));
        MainActivity main = AppTestSupport.launch().get();
        AppTestSupport.waitFor("the update banner", 10000, () -> {
            View banner = main.findViewById(R.id.update_panel);
            return banner != null && banner.isShown();
        });
        androidx.recyclerview.widget.RecyclerView grid = ChannelListTest.waitForGrid(main);
        androidx.appcompat.widget.SearchView search = main.findViewById(R.id.search_view);
        search.setIconified(false);
        search.setQuery("кино", false);
        AppTestSupport.settle(300);
        // Checks that searching still filters the grid while the banner is shown.
        assertEquals(java.util.Arrays.asList("Кино Мир"), ChannelListTest.shownNames(grid));
        // Clearing the query brings back the full grid, so child 1 is again the second channel.
        search.setQuery("", false);
        AppTestSupport.settle(300);
        grid.getChildAt(1).performLongClick();
        // The long press opens the star switch, and toggling it must add that channel to the
        // favourites list.
        main.findViewById(R.id.star_switch).performClick();
        AppTestSupport.settle(300);
        assertEquals(java.util.Arrays.asList("Матч ТВ"), ChannelListTest.shownNames(main.findViewById(R.id.favChannelsView)));

        // it fades when its 5 s are over, for 3 s
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(8500));
        assertFalse(main.findViewById(R.id.update_panel).isShown());
    }
}
