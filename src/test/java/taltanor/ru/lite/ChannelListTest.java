package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.widget.SearchView;

import com.yandex.metrica.YandexMetrica;

import taltanor.ru.mathlibrary.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    @Rule
    public final ExternalResource server = AppTestSupport.localServer();

    static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.channelName);
            if (row.getVisibility() == View.VISIBLE && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static RecyclerView waitForGrid(final MainActivity activity) {
        final RecyclerView[] grid = new RecyclerView[1];
        AppTestSupport.waitFor("the channel grid", 15000, () -> {
            grid[0] = activity.findViewById(R.id.allChannelsView);
            return grid[0] != null && shownNames(grid[0]).contains("Первый");
        });
        return grid[0];
    }

    @Test
    public void startShowsTheServersChannels() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = waitForGrid(activity);
        List<String> names = shownNames(grid);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Первый", "Матч ТВ", "ТНТ")));
        assertEquals(8, grid.getAdapter().getItemCount());
        assertTrue(YandexMetrica.reportedEvents().toString(), YandexMetrica.reportedEvents().get(0).startsWith("Создание приложения"));
        assertTrue(AppTestSupport.serverLog().toString(), AppTestSupport.serverLog().get(0).contains("playlist /api/v4/playlist tz=3"));
    }

    @Test
    public void aFailedLoadTellsTheUserAndKeepsTheCachedList() throws Exception {
        AppTestSupport.launch();
        AppTestSupport.waitFor("the map cached", 15000, () -> PrefsStore.getChannelMap(
                org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(PrefsStore.prefsName, 0)) != null);
        AppTestSupport.stopServer();
        System.setProperty(taltanor.ru.lite.network.Server.PROPERTY, "http://127.0.0.1:9");

        MainActivity again = AppTestSupport.launch().get();
        AppTestSupport.waitFor("the failure message", 15000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(again.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        RecyclerView grid = again.findViewById(R.id.allChannelsView);
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersByName() {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = waitForGrid(activity);
        SearchView search = activity.findViewById(R.id.search_view);
        search.setIconified(false);
        search.setQuery("мир", false);
        AppTestSupport.settle(300);
        assertEquals(Arrays.asList("Кино Мир"), shownNames(grid));
        search.setQuery("", false);
        AppTestSupport.settle(300);
        assertEquals(8, shownNames(grid).size());
    }

    @Test
    public void favouritesAreAddedShownReorderedRemovedAndKept() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = waitForGrid(activity);
        grid.getChildAt(1).performLongClick();
        grid.getChildAt(4).performLongClick();
        AppTestSupport.settle(300);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageStar).getVisibility());
        grid.getChildAt(1).performLongClick();
        assertEquals(activity.getString(R.string.help_favorite_del), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.star_switch).performClick();
        AppTestSupport.settle(500);
        RecyclerView favourites = activity.findViewById(R.id.favChannelsView);
        assertEquals(Arrays.asList("Матч ТВ", "Кино Мир"), shownNames(favourites));

        // drag the second favourite onto the first: the order changes
        View root = activity.findViewById(R.id.mainView);
        favourites.getChildAt(1).performLongClick();
        // the drop point is read in the list's own coordinates, just below the app bar
        int appBar = activity.findViewById(R.id.app_panel).getHeight();
        drag(root, DragEvent.ACTION_DRAG_LOCATION, favourites.getChildAt(0).getLeft() + 5, appBar + 4);
        drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        AppTestSupport.settle(300);
        assertEquals(Arrays.asList("Кино Мир", "Матч ТВ"), shownNames(favourites));

        // drag one to the trash over the app bar: it is no favourite any more
        favourites.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deletedPanel).getVisibility());
        drag(root, DragEvent.ACTION_DRAG_LOCATION, 10, 5);
        drag(root, DragEvent.ACTION_DRAG_ENDED, 0, 0);
        AppTestSupport.waitFor("the favourite removed", 5000, () -> PrefsStore.getFavorites(
                activity.getSharedPreferences(PrefsStore.prefsName, 0)).size() == 1);
        assertEquals(Arrays.asList("Матч ТВ"), shownNames(favourites));

        MainActivity again = AppTestSupport.launch().get();
        again.findViewById(R.id.star_switch).performClick();
        AppTestSupport.settle(500);
        assertEquals(Arrays.asList("Матч ТВ"), shownNames(again.findViewById(R.id.favChannelsView)));
    }

    static void drag(View root, int action, float x, float y) throws Exception {
        java.lang.reflect.Method obtain = null;
        for (java.lang.reflect.Method m : DragEvent.class.getMethods()) {
            if (m.getName().equals("obtain") && m.getParameterCount() > 1) {
                obtain = m;
            }
        }
        Object[] args = new Object[obtain.getParameterCount()];
        Class<?>[] types = obtain.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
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


