/*
 * Robolectric tests that launch the main activity against the local server and check the channel
 * grid. They cover the first load, a failed reload that keeps the cached list, search filtering,
 * and the favourites page: adding, reordering, removing and keeping favourites across launches.
 * The static helpers are shared with the other test classes. shownNames reads the rows on screen,
 * waitForGrid blocks until the first channel appears, and longPressIntoFavourites adds channels
 * one stored favourite at a time. drag feeds built drag events straight to the root's drag
 * listener. Favourites are read back through PrefsStore from the app's shared preferences, so each
 * check sees what was actually stored.
 */
package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import limehd.ru.lise.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.widget.SearchView;

import com.yandex.metrica.YandexMetrica;

import taltanor.ru.mathlibrary.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    /**
     * A JUnit rule around every test in the class; what the server received is read back through
     * AppTestSupport.serverLog.
     */
    @Rule
    public final ExternalResource server = AppTestSupport.localServer();

    /**
     * Only the children the RecyclerView has laid out are visited, in child order, so rows
     * scrolled off screen are never listed.
     */
    static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.channelName);
            // Hidden rows and rows with an empty name are left out, so a filtered grid yields
            // fewer names.
            if (row.getVisibility() == View.VISIBLE && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static RecyclerView waitForGrid(final MainActivity activity) {
        // A one-element array lets the lambda hand back the view it found, since a lambda can only
        // capture effectively final locals.
        final RecyclerView[] grid = new RecyclerView[1];
        AppTestSupport.waitFor("the channel grid", 15000, () -> {
            grid[0] = activity.findViewById(R.id.allChannelsView);
            // The view existing is not enough; the grid counts as loaded only once the row named
            // Первый is among the shown names.
            return grid[0] != null && shownNames(grid[0]).contains("Первый");
        });
        return grid[0];
    }

    /**
     * Long-presses the grid's channels into the favourites at a hand's pace: each is stored (on the
     * app's worker thread) before the next press, as two stores at once would lose one.
     */
    static void longPressIntoFavourites(MainActivity activity, RecyclerView grid, int... positions) {
        for (int position : positions) {
            // The count before the press is the baseline; waiting for it to grow makes sure this
            // press was stored before the next one starts.
            int before = storedFavourites(activity);
            grid.getChildAt(position).performLongClick();
            AppTestSupport.waitFor("the favourite stored", 5000, () -> storedFavourites(activity) > before);
        }
    }

    static int storedFavourites(MainActivity activity) {
        List<guide.model.Channel> stored = PrefsStore.getFavorites(activity.getSharedPreferences(PrefsStore.prefsName, 0));
        // A null list from the preferences counts as no favourites.
        return stored == null ? 0 : stored.size();
    }

    @Test
    public void startShowsTheServersChannels() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = waitForGrid(activity);
        List<String> names = shownNames(grid);
        // Each assertion's message is the actual list or log, so a failure shows what was really
        // there.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Первый", "Матч ТВ", "ТНТ")));
        // The adapter count covers every channel, including rows shownNames may not see.
        assertEquals(8, grid.getAdapter().getItemCount());
        // The first analytics event reported must be the app-creation event, and the first line
        // the server logged must be the playlist request with tz=3.
        assertTrue(YandexMetrica.reportedEvents().toString(), YandexMetrica.reportedEvents().get(0).startsWith("Создание приложения"));
        assertTrue(AppTestSupport.serverLog().toString(), AppTestSupport.serverLog().get(0).contains("playlist /api/v4/playlist tz=3"));
    }

    @Test
    public void aFailedLoadTellsTheUserAndKeepsTheCachedList() throws Exception {
        AppTestSupport.launch();
        // The first launch must have cached the channel map before the server stops, or the second
        // launch would have nothing to fall back on.
        AppTestSupport.waitFor("the map cached", 15000, () -> PrefsStore.getChannelMap(
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(PrefsStore.prefsName, 0)) != null);
        AppTestSupport.stopServer();
        // The server property now points to an address where this test serves nothing, so the
        // second launch's load fails.
        System.setProperty(taltanor.ru.lite.network.Server.PROPERTY, "http://127.0.0.1:9");

        MainActivity again = AppTestSupport.launch().get();
        AppTestSupport.waitFor("the failure message", 15000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(again.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        RecyclerView grid = again.findViewById(R.id.allChannelsView);
        // The grid still holds all eight channels, taken from the cached map.
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersByName() {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = waitForGrid(activity);
        SearchView search = activity.findViewById(R.id.search_view);
        assertEquals(activity.getString(R.string.search_hint), search.getQueryHint().toString());
        // The search view is expanded before the query is set; false sets the text without
        // submitting it.
        search.setIconified(false);
        search.setQuery("мир", false);
        // The wait gives the filter time to apply before the rows are read.
        AppTestSupport.settle(300);
        // Lowercase мир matches Кино Мир, so the match ignores case, and no other channel matches.
        assertEquals(Arrays.asList("Кино Мир"), shownNames(grid));
        search.setQuery("", false);
        AppTestSupport.settle(300);
        // An empty query brings back all eight rows.
        assertEquals(8, shownNames(grid).size());
    }

    /** The view as it is drawn on the screen. */
    static Bitmap drawn(View view) {
        // ARGB_8888 keeps full colour, so sameAs and getPixel see exactly what draw painted. The
        // view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The centre of the view in the coordinates of the root that holds it. */
    static int[] centreIn(View root, View view) {
        int[] rootAt = new int[2];
        int[] at = new int[2];
        root.getLocationInWindow(rootAt);
        view.getLocationInWindow(at);
        // Both locations are in window coordinates, so subtracting the root's location gives the
        // offset inside the root, and half the size is added to reach the centre. Example: a view
        // at window x 120 with width 100 inside a root at x 20 gives 120 - 20 + 50 = 150.
        return new int[]{at[0] - rootAt[0] + view.getWidth() / 2, at[1] - rootAt[1] + view.getHeight() / 2};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favouritesAreAddedShownReorderedRemovedAndKept() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = waitForGrid(activity);
        View star = activity.findViewById(R.id.star_switch);
        // The star as drawn on the all-channels page, kept to compare with after the page switch.
        Bitmap allChannelsStar = drawn(star);
        // Grid positions 1 and 4; the later assertions name them Матч ТВ and Кино Мир.
        longPressIntoFavourites(activity, grid, 1, 4);
        AppTestSupport.settle(300);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageStar).getVisibility());
        // A long press on a channel that is already a favourite does not add it again; a toast
        // explains how to delete it instead.
        grid.getChildAt(1).performLongClick();
        assertEquals(activity.getString(R.string.help_favorite_del), ShadowToast.getTextOfLatestToast());

        star.performClick();
        AppTestSupport.settle(500);
        // A pixel-by-pixel comparison: the star must look different on the favourites page.
        assertFalse("the star tells the pages apart", allChannelsStar.sameAs(drawn(star)));
        RecyclerView favourites = activity.findViewById(R.id.favChannelsView);
        // Favourites are listed in the order they were added.
        assertEquals(Arrays.asList("Матч ТВ", "Кино Мир"), shownNames(favourites));

        // drag the second favourite onto the middle of the first, as it shows: the order changes
        View root = activity.findViewById(R.id.mainView);
        drawn(root); // a frame, as on a device, ends the pager's move to the page
        // The long press starts the drag of the second card; from here on, events reach the drag
        // through drag().
        favourites.getChildAt(1).performLongClick();
        int[] first = centreIn(root, favourites.getChildAt(0));
        Bitmap unmarked = drawn(favourites.getChildAt(0));
        drag(root, DragEvent.ACTION_DRAG_LOCATION, first[0], first[1]);
        // While the finger is over the first card, that card must be drawn differently than
        // before.
        assertFalse("the card under the finger is marked", unmarked.sameAs(drawn(favourites.getChildAt(0))));
        drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        AppTestSupport.settle(300);
        assertEquals(Arrays.asList("Кино Мир", "Матч ТВ"), shownNames(favourites));

        // drag one to the trash over the app bar: it is no favourite any more
        favourites.getChildAt(0).performLongClick();
        // During a drag the delete panel is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deletedPanel).getVisibility());
        // Point 10,5 lies near the root's top-left corner, over the app bar where the trash shows.
        drag(root, DragEvent.ACTION_DRAG_LOCATION, 10, 5);
        AppTestSupport.settle(100);
        // the red can that marks the trash shows over the bar
        int[] can = centreIn(root, activity.findViewById(R.id.trash_can));
        // The pixel at the can's centre, read from the whole root as drawn, must equal the red
        // colour resource exactly.
        assertEquals(activity.getResources().getColor(R.color.colorRed), drawn(root).getPixel(can[0], can[1]));
        drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        // The removal is stored off the main thread, so the test waits for the stored list to
        // shrink from two to one.
        AppTestSupport.waitFor("the favourite removed", 5000, () -> PrefsStore.getFavorites(
                activity.getSharedPreferences(PrefsStore.prefsName, 0)).size() == 1);
        assertEquals(Arrays.asList("Матч ТВ"), shownNames(favourites));

        // A fresh launch has to read the remaining favourite back from the preferences.
        MainActivity again = AppTestSupport.launch().get();
        again.findViewById(R.id.star_switch).performClick();
        AppTestSupport.settle(500);
        assertEquals(Arrays.asList("Матч ТВ"), shownNames(again.findViewById(R.id.favChannelsView)));
    }

    static void drag(View root, int action, float x, float y) throws Exception {
        // Takes the public obtain overload that has more than one parameter; if several exist, the
        // last one found wins.
        java.lang.reflect.Method obtain = null;
        for (java.lang.reflect.Method m : DragEvent.class.getMethods()) {
            if (m.getName().equals("obtain") && m.getParameterCount() > 1) {
                obtain = m;
            }
        }
        Object[] args = new Object[obtain.getParameterCount()];
        Class<?>[] types = obtain.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // Every argument starts at its type's zero (0, 0f or false) or at null, and only
            // action, x and y are set.
            args[i] = types[i] == int.class ? 0 : types[i] == float.class ? 0f : types[i] == boolean.class ? false : null;
        }
        args[0] = action;
        args[1] = x;
        args[2] = y;
        // the event goes straight to the listener that the drag set on the root, as the system
        // hands it the drag's events
        java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(root);
        java.lang.reflect.Field onDrag = listeners.getClass().getDeclaredField("mOnDragListener");
        onDrag.setAccessible(true);
        ((View.OnDragListener) onDrag.get(listeners)).onDrag(root, (DragEvent) obtain.invoke(null, args));
    }
}


