/*
 * Shows favourite channels in a grid loaded from the preferences store when the view is created,
 * with a help text while the list is empty. Taps go to the FavoriteListener as selections, and a
 * long press records the channel and its position and asks the host to start a drag. During the
 * drag the host feeds coordinates to highlightChannelAt, then ends with moveSelectedChannelTo for
 * a drop in the grid or removeSelectedChannel to delete. Both read the long-press state. Search,
 * theme, scrolling and added channels come from the host through public methods, and adapter
 * callbacks keep the help text in step with the list.
 */
package taltanor.ru.lite.channels;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import guide.model.Channel;
import guide.model.ChannelMap;
import limehd.ru.lise.R;
import taltanor.ru.lite.adapter.FavoriteChannelAdapter;
import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.ScreenUtils;
import taltanor.ru.mathlibrary.ThemeManager;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FavoriteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FavoriteFragment extends Fragment
        implements FavoriteChannelAdapter.FavoriteActionListener {

    /**
     * Called without null checks in onItemClick, onItemLongClick and removeSelectedChannel, so
     * setListener must come before any user interaction.
     */
    private FavoriteListener listener;

    /**
     * Created in onCreateView. addFavorite, removeFavorite, onFavoritesChanged and the scroll
     * methods need the view to exist first.
     */
    private FavoriteChannelAdapter favoritesAdapter;
    private RecyclerView favoritesView;
    /**
     * Rebuilt on each configuration change; the scroll methods read visible positions from it.
     */
    private GridLayoutManager layoutManager;
    /**
     * Visible only while the adapter holds no channels; addFavorite, removeFavorite and
     * onDataChanged switch it.
     */
    private TextView helpView;
    /**
     * selectedChannel and selectedPosition are set only by a long click. removeSelectedChannel and
     * moveSelectedChannelTo read them, so they assume a long click happened first.
     */
    private Channel selectedChannel;
    private int selectedPosition;
    /**
     * Drag highlighting and moving only act while queryLength is 0.
     */
    private int queryLength = 0;
    /**
     * The child view highlighted last during a drag. It is a view, not an adapter position, and it
     * is kept after the pointer leaves it.
     */
    private View selectedView = null;

    private Context context;
    /**
     * Throttle flags. Each scroll call clears its own flag, and a posted task sets it back 1000 ms
     * later on the UI thread.
     */
    private boolean canScrollForward = true;
    private boolean canScrollBack = true;

    public interface FavoriteListener {
        void onChannelSelected(Channel channel, boolean fav, int pos);
        void onDragRequested(View view, int listHeight);
        void onFavoriteRemoved(String channelId);
    }

    public FavoriteFragment() {
        // Required empty public constructor
    }

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        ThemeManager.Theme theme = ThemeManager.getTheme(context);
        applyTheme(theme);
    }

    private void applyLightBackground() {
        favoritesView.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
        helpView.setBackgroundColor(getResources().getColor(R.color.colorLightNight));
        helpView.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    private void applyDarkBackground() {
        favoritesView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        helpView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        helpView.setTextColor(getResources().getColor(R.color.colorBlack));
    }

    /**
     * A theme other than dark or standard updates the adapter but leaves both backgrounds
     * unchanged.
     */
    private void applyTheme(ThemeManager.Theme theme) {
        if (favoritesAdapter != null) {
            favoritesAdapter.applyTheme(theme);
            favoritesAdapter.notifyDataSetChanged();
        }
        if (theme == ThemeManager.Theme.dark) {
            applyDarkBackground();
        } else if (theme == ThemeManager.Theme.standard) {
            applyLightBackground();
        }
    }

    public void requestFocusOnList() {
        if (favoritesView != null) {
            favoritesView.requestFocus();
        }
    }

    /**
     * Ignored before the view exists. Unlike AllChannelsFragment, no copy of the map is kept for
     * later.
     */
    public void setChannels(ChannelMap channels) {
        if (favoritesAdapter != null) {
            favoritesAdapter.updateChannels(channels);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutManager();
    }

    private void updateLayoutManager() {
        int col = ScreenUtils.computeColumnCount(context, 7, getResources().getConfiguration().orientation);
        layoutManager = new GridLayoutManager(context, col);
        favoritesView.setLayoutManager(layoutManager);
    }

    @Override
    public void onItemClick(Channel channel, int position) {

        // true marks the selection as coming from the favourites grid.
        listener.onChannelSelected(channel, true, position);
    }

    /**
     * Hides the help text once the grid has something in it.
     */
    public void addFavorite(Channel channel) {
        favoritesAdapter.addChannel(channel);
        if (helpView.getVisibility() == View.VISIBLE)
            helpView.setVisibility(View.GONE);
    }

    /**
     * Restores the unhighlighted background for the current theme; selectedView itself keeps
     * pointing at the same view.
     */
    public void refreshSelectedBackground() {
        if (selectedView != null) {
            ThemeManager.Theme theme = ThemeManager.getTheme(getContext());
            if (theme == ThemeManager.Theme.dark) {
                selectedView.setBackgroundResource(R.drawable.background_channel);
            } else if (theme == ThemeManager.Theme.standard) {
                selectedView.setBackgroundResource(R.drawable.background_channel_longnight);
            } else {
                return;
            }
        }
    }

    /**
     * The help text comes back only when this removal leaves the adapter empty. The
     * non-short-circuit & and | give the same result as && and || here.
     */
    public void removeFavorite(Channel channel) {
        favoritesAdapter.removeChannel(channel);
        boolean empty = favoritesAdapter.getItemCount() == 0;
        boolean helpInvisible = helpView.getVisibility() == View.INVISIBLE;
        boolean helpGone = helpView.getVisibility() == View.GONE;
        if (empty & (helpInvisible | helpGone))
            helpView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataChanged() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                favoritesAdapter.notifyDataSetChanged();
                boolean empty = favoritesAdapter.getItemCount() == 0;
                boolean helpInvisible = helpView.getVisibility() == View.INVISIBLE;
                boolean helpGone = helpView.getVisibility() == View.GONE;
                if (empty & (helpInvisible | helpGone))
                    helpView.setVisibility(View.VISIBLE);
                else if (helpView.getVisibility() == View.VISIBLE)
                    helpView.setVisibility(View.GONE);

            }
        });
    }

    @Override
    public void onFavoritesChanged(List<Channel> favorites) {
        // Only redraws from the adapter's own data.
        favoritesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongClick(View attach, Channel channel, int position) {
        // Stores the state the later drop or delete needs. The grid height is passed so the host
        // can size the drag.
        selectedPosition = position;
        selectedChannel = channel;
        listener.onDragRequested(attach, favoritesView.getHeight());
    }

    /**
     * This requires a prior long click, otherwise selectedChannel is null. It restores the
     * highlighted view's background, removes the channel from stored favourites on a worker
     * thread, and tells the listener its id.
     */
    public void removeSelectedChannel() {
        if (selectedView != null) {
            ThemeManager.Theme theme = ThemeManager.getTheme(getContext());
            if (theme == ThemeManager.Theme.dark) {
                selectedView.setBackgroundResource(R.drawable.background_channel);
            } else if (theme == ThemeManager.Theme.standard) {
                selectedView.setBackgroundResource(R.drawable.background_channel_longnight);
            }
        }

        // Storage removal and reporting run on a worker thread. The listener and adapter are
        // updated at once on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrefsStore.removeFavorite(context, selectedChannel);
                EventReporter.reportFavoriteRemoved(selectedChannel);
            }
        }).start();
        listener.onFavoriteRemoved(selectedChannel.getId());
        favoritesAdapter.removeFromAll(selectedChannel);
    }

    public void setListener(FavoriteListener listener) {
        this.listener = listener;
    }

    // Tracks the item under the given point while dragging and updates the backgrounds
    public void highlightChannelAt(float xs, float ys) {
        // Example: dragging from item A onto item B resets A's background, highlights B and stores
        // B. Over empty space the previous view is reset but stays stored.
        if (queryLength == 0) {
            // The coordinates are in the RecyclerView's own coordinate space, which
            // findChildViewUnder expects.
            View targetview = favoritesView.findChildViewUnder(xs, ys);
            if (selectedView != null && selectedView != targetview) {
                if (ThemeManager.Theme.dark == ThemeManager.getTheme(getContext())) {
                    selectedView.setBackground(getResources().getDrawable(R.drawable.background_channel));
                } else if (ThemeManager.Theme.standard == ThemeManager.getTheme(getContext())) {
                    selectedView.setBackground(getResources().getDrawable(R.drawable.background_channel_longnight));
                }
            }
            if (targetview != null) {
                if (ThemeManager.Theme.dark == ThemeManager.getTheme(getContext())) {
                    targetview.setBackground(getResources().getDrawable(R.drawable.background_channel_selected));
                } else if (ThemeManager.Theme.standard == ThemeManager.getTheme(getContext())) {
                    targetview.setBackground(getResources().getDrawable(R.drawable.background_channel_selected_longnight));
                }
                selectedView = targetview;
            }
        }
    }

    public void moveSelectedChannelTo(float xs, float ys) {
        // The highlight is reset whether or not the drop lands on an item.
        if (selectedView != null) {
            ThemeManager.Theme theme = ThemeManager.getTheme(getContext());
            if (theme == ThemeManager.Theme.dark) {
                selectedView.setBackgroundResource(R.drawable.background_channel);
            } else if (theme == ThemeManager.Theme.standard) {
                selectedView.setBackgroundResource(R.drawable.background_channel_longnight);
            }
        }
        // Moves the long-clicked item to the position of the child under the drop point. While a
        // query is set nothing moves, though the highlight is still reset.
        if (queryLength == 0) {
            View targetview = favoritesView.findChildViewUnder(xs, ys);
            if (targetview != null) {
                // Example: long-pressing position 2 and dropping on the child at adapter position
                // 5 calls moveChannel(2, 5).
                int itemPosition = favoritesView.getChildAdapterPosition(targetview);
                favoritesAdapter.moveChannel(selectedPosition, itemPosition);
            }
        }
    }

    public void scrollNextChannel() {
        if(canScrollForward) {
            // The next position is findLastVisibleItemPosition() plus one, checked against the item count. The flag is
            // cleared even when no scroll happens.
            int pos = layoutManager.findLastVisibleItemPosition() + 1;
            // Example: last visible 6 and 10 items gives pos 7, which scrolls; last visible 9
            // gives 10, which does not.
            if (pos < favoritesAdapter.getItemCount()) {
                favoritesView.smoothScrollToPosition(pos);
            }
            canScrollForward = false;
            // Only the call that scrolls posts the reset, so scrolls stay at least one second
            // apart.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canScrollForward = true;
                }
            }, 1000);
        }
    }

    public void scrollPreviousChannel() {
        if(canScrollBack) {
            // The target is findFirstCompletelyVisibleItemPosition() minus one, and nothing scrolls below 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
            if (pos >= 0) {
                favoritesView.smoothScrollToPosition(pos);
            }
            // Example: when the first fully visible item is 0, pos is -1, so nothing scrolls but
            // the flag is still cleared for 1000 ms.
            canScrollBack = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canScrollBack = true;
                }
            }, 1000);
        }
    }

    /**
     * Before the view exists the adapter is null, and the call is ignored entirely, including the
     * queryLength update.
     */
    public void setSearch(int queryLength, List<String> matchIds) {
        if (favoritesAdapter != null) {
            favoritesAdapter.setSearch(queryLength, matchIds);
            favoritesAdapter.notifyDataSetChanged();
            this.queryLength = queryLength;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fav, container, false);
        // Kept for the later callbacks and the theme and layout helpers.
        context = getContext();
        // Favourites are read synchronously from the shared preferences named
        // PrefsStore.prefsName. A null or empty list shows the help text.
        SharedPreferences pref = context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE);
        favoritesView = view.findViewById(R.id.favChannelsView);
        helpView = view.findViewById(R.id.helpFavorite);
        List<Channel> list = PrefsStore.getFavorites(pref);
        if (list == null || list.size() == 0) {
            helpView.setVisibility(View.VISIBLE);
        } else {
            helpView.setVisibility(View.GONE);
        }

        // list may be null here, and the adapter receives it unchanged.
        favoritesAdapter = new FavoriteChannelAdapter(context, list);
        favoritesAdapter.setActionListener(this);
        favoritesView.setAdapter(favoritesAdapter);


        // Sets the column count for the current orientation before the grid is first shown.
        updateLayoutManager();
        return view;
    }
}
