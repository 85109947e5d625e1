/*
 * Shows a ChannelMap as a RecyclerView grid and passes taps and long presses to a ChannelListener
 * set by the host. The map comes from setChannels or from the "channels" argument read in
 * onCreate. onCreateView then builds the ChannelListAdapter around that map, and the adapter calls
 * back into this fragment for item actions. The host drives search, favourite marks and focus
 * through public methods that act on the adapter, and onResume repaints the adapter and background
 * for the current theme. A long press on a channel that is not yet a favourite saves it on a
 * worker thread, marks it in the adapter and notifies the listener.
 */
package taltanor.ru.lite.channels;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import guide.model.Channel;
import guide.model.ChannelMap;
import limehd.ru.lise.R;
import taltanor.ru.lite.adapter.ChannelListAdapter;
import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.ScreenUtils;
import taltanor.ru.mathlibrary.ThemeManager;

/**
 * A {@link Fragment} subclass that displays a grid of all available channels.
 */
public class AllChannelsFragment extends Fragment
        implements ChannelListAdapter.ChannelActionListener {

    /**
     * onItemClick checks this for null but onItemLongClick does not, so set it before long presses
     * can reach this fragment.
     */
    private ChannelListener listener;
    /**
     * Null until onCreateView. applyTheme, setChannelsData and setChannels check for that;
     * markFavorite and unmarkFavorite need the view created first.
     */
    public ChannelListAdapter adapter;
    private RecyclerView channelsView;
    /**
     * Also read by the worker thread that onItemLongClick starts, which looks up a channel by list
     * position.
     */
    private ChannelMap channels;

    /**
     * Captured in onCreateView and used later by onResume, updateLayoutManager and onDataChanged,
     * which casts it to Activity.
     */
    private Context context;
    /**
     * Replaced, not adjusted, each time updateLayoutManager runs.
     */
    public GridLayoutManager layoutManager;

    public AllChannelsFragment() {
    }

    public static AllChannelsFragment newInstance(){
        return new AllChannelsFragment();
    }


    public interface ChannelListener {
        void onChannelSelected(Channel channel, boolean fav, int position);
        void onFavoriteAdded(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate requires an arguments Bundle holding a serializable ChannelMap under
        // "channels". newInstance sets no arguments, so the caller must call setArguments first or
        // this line throws. A map handed over by setChannels before this runs is kept.
        if (channels == null) {
            channels = (ChannelMap) getArguments().getSerializable("channels");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView, so channelsView already exists when applyTheme sets its
        // background.
        ThemeManager.Theme theme = ThemeManager.getTheme(context);
        applyTheme(theme);
    }

    private void applyLightBackground() {
        channelsView.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
    }

    private void applyDarkBackground() {
        channelsView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
    }

    /**
     * Any theme other than dark or standard still updates the adapter but leaves the grid
     * background as it was.
     */
    private void applyTheme(ThemeManager.Theme theme) {
        if (adapter != null) {
            adapter.applyTheme(theme);
            adapter.notifyDataSetChanged();
        }
        if (theme == ThemeManager.Theme.dark) {
            applyDarkBackground();
        } else if (theme == ThemeManager.Theme.standard) {
            applyLightBackground();
        }
    }

    /**
     * Needs the adapter, so call this only after the view is created.
     */
    public void markFavorite(String channelId) {
        adapter.setFavoriteByKey(channelId, true);
    }

    public void unmarkFavorite(String channelId) {
        adapter.setFavoriteByKey(channelId, false);
    }

    public void requestFocusOnList() {
        if (channelsView != null) {
            channelsView.requestFocus();
        }
    }

    /**
     * Hands the query length and matching ids to the adapter and redraws; before the view exists
     * the call does nothing.
     */
    public void setChannelsData(int queryLength, List<String> matchIds) {
        if (adapter != null) {
            adapter.updateSearch(queryLength, matchIds);
            adapter.notifyDataSetChanged();
        }
    }

    public void setChannelListener(ChannelListener listener) {
        this.listener = listener;
    }

    /**
     * The map is stored as well, so a call made before onCreate stops onCreate from reading the
     * arguments.
     */
    public void setChannels(ChannelMap channels) {
        this.channels = channels;
        if (adapter != null) {
            adapter.updateChannels(channels);
        }
    }

    @Override
    public void onItemClick(Channel channel, int position) {
        if (listener != null) {
            // The second argument is false because this list is not the favourites list; position
            // is the adapter position.
            listener.onChannelSelected(channel, false, position);
        }
    }

    @Override
    public void onDataChanged() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemLongClick(final View attach, final int position) {
        // A channel that is already a favourite only shows a hint toast, and nothing is stored or
        // reported.
        if (adapter.isFavoriteAt(position)) {
            Toast.makeText(context, getString(R.string.help_favorite_del), Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The position picks the channel by indexing getChannelIds, so this assumes the
                // grid lists channels in that id order.
                List<String> keys = channels.getChannelIds();
                PrefsStore.addFavorite(context, channels.getChannels().get(keys.get(position)));
                EventReporter.reportFavoriteAdded(channels.getChannels().get(keys.get(position)));
            }
        }).start();
        // The adapter and listener are updated at once on the UI thread, without waiting for the
        // worker to save.
        adapter.setFavoriteAt(position, true);
        listener.onFavoriteAdded(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutManager();
    }

    private void updateLayoutManager() {
        // ScreenUtils derives the column count from the context, the constant 7 and the current
        // orientation, so rotation rebuilds the grid with the new count.
        int col = ScreenUtils.computeColumnCount(context, 7, getResources().getConfiguration().orientation);
        layoutManager = new GridLayoutManager(context, col);
        channelsView.setLayoutManager(layoutManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_all, container, false);
        // Kept for later callbacks that run after this method returns.
        context = getContext();

        channelsView = view.findViewById(R.id.allChannelsView);
        // channels may still be null here if neither setArguments nor setChannels supplied a map.
        adapter = new ChannelListAdapter(getContext(), channels);
        adapter.setActionListener(this);
        channelsView.setAdapter(adapter);

        // channelsView is assigned just above, so requestFocusOnList always has a view to focus at
        // this point.
        requestFocusOnList();

        updateLayoutManager();
        return view;
    }
}
