package taltanor.ru.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import limehd.ru.lise.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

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
    public void startShowsTheServersChannels() {
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = waitForGrid(activity);
        List<String> names = shownNames(grid);
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Первый", "Матч ТВ", "ТНТ")));
        assertEquals(8, grid.getAdapter().getItemCount());
    }
}
