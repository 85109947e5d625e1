/*
 * Lists channels from a ChannelMap, whose id list gives the row order and whose map gives each
 * Channel, with name, logo, favorite star and a theme-based background per row. Favorites stored
 * in PrefsStore are marked selected when the adapter is built, and updateChannels carries selected
 * flags over into a new map. updateSearch switches rows to the matching ids in their given order,
 * while clicks in that mode still report each channel's index in the full list. Changes other than
 * applyTheme go out through ChannelActionListener.onDataChanged instead of notify calls, so
 * setActionListener must come before setFavoriteAt, setFavoriteByKey or updateChannels.
 */
package taltanor.ru.lite.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import limehd.ru.lise.R;

import guide.model.Channel;
import guide.model.ChannelMap;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.ThemeManager;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder>{

    private LayoutInflater inflater;
    private List<String> channelIndexes;
    private List<String> matchIds;
    private HashMap<String, Channel> channels;
    private Context context;
    private int channelTextColor;
    /**
     * Public and updated from row focus changes; in search mode it holds the row position, not the
     * full-list index.
     */
    public int selectedPosition;
    private boolean searchActive = false;

    /**
     * A NullPointerException here, for example from a null ChannelMap, is printed and leaves every
     * field after the failing step unset; inflater and context are assigned first, so they are
     * kept.
     */
    public ChannelListAdapter(Context context, ChannelMap channels) {
        try {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.channels = channels.getChannels();
            this.channelIndexes = channels.getChannelIds();
            this.matchIds = new ArrayList<>();
            // Sets the starting text color; onBindViewHolder sets the color again for each row
            // from the stored theme.
            applyTheme(ThemeManager.getTheme(context));
            markFavorites();
        }catch (NullPointerException ne){
            ne.printStackTrace();
        }
    }

    /**
     * Each stored favorite is looked up by id; an id missing from the map gives null, the
     * exception is printed and the loop goes on with the next favorite.
     */
    private void markFavorites(){
        List<Channel> favoriteChannels = PrefsStore.getFavorites(context.getSharedPreferences(PrefsStore.prefsName,Context.MODE_PRIVATE));
        if(favoriteChannels!=null){
            for (int i = 0; i < favoriteChannels.size(); i++) {
                try {
                    channels.get(favoriteChannels.get(i).getId()).setSelected(true);
                }catch(Exception exc){
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * The position indexes the full id list, so a search row position must be mapped to its full
     * index first.
     */
    public boolean isFavoriteAt(int position){
        return channels.get(channelIndexes.get(position)).isSelected();
    }

    /**
     * Same full-list indexing as isFavoriteAt; the listener must already be set.
     */
    public void setFavoriteAt(int position, boolean isFavorite){
        channels.get(channelIndexes.get(position)).setSelected(isFavorite);
        actionListener.onDataChanged();
    }

    /**
     * The key must be in the map, and the listener must already be set.
     */
    public void setFavoriteByKey(String key, boolean isFavorite){
        channels.get(key).setSelected(isFavorite);
        actionListener.onDataChanged();
    }

    /**
     * Keeps a reference to the caller's list. A later call with null clears that same list object,
     * and no redraw is triggered here.
     */
    public void updateSearch(int queryLength, List<String> ids){

        if(ids != null){
            matchIds = ids;
        } else {
            matchIds.clear();
        }
        this.searchActive = queryLength != 0;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_channel,parent,false);
        return new ChannelViewHolder(view);
    }

    public void setActionListener(ChannelActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Star visibility is set both ways so a recycled holder loses a star from an earlier channel.
     */
    private void bindChannel(ChannelViewHolder channelViewHolder, final Channel channel) {
        channelViewHolder.nameView.setText(channel.getNameRu());
        com.bumptech.glide.Glide.with(context).load(channel.getLogo()).into(channelViewHolder.channelImage);
        if(channel.isSelected()) {
            channelViewHolder.starView.setVisibility(View.VISIBLE);
        }
        else channelViewHolder.starView.setVisibility(View.GONE);
    }

    /**
     * Dark selects colorTextChannel and standard selects colorTextChannelNight; any other theme
     * keeps the previous color.
     */
    public void applyTheme(ThemeManager.Theme theme){
        if(theme== ThemeManager.Theme.dark) useDayTextColor();
        else if(theme== ThemeManager.Theme.standard) useNightTextColor();
        notifyDataSetChanged();
    }

    private void useDayTextColor(){
        channelTextColor = context.getResources().getColor(R.color.colorTextChannel);
    }

    private void useNightTextColor(){
        channelTextColor = context.getResources().getColor(R.color.colorTextChannelNight);
    }

    @Override
    public void onBindViewHolder(final ChannelViewHolder channelViewHolder, final int position) {

        // The theme is read again for every row; a theme that is neither standard nor dark leaves
        // the holder's earlier background and color in place.
        if(ThemeManager.getTheme(context)==ThemeManager.Theme.standard) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(R.drawable.background_channel_selected_longnight));
            sld.addState(new int[]{android.R.attr.state_focused},context.getResources().getDrawable(R.drawable.background_channel_selected_longnight));
            // The empty state set goes last because StateListDrawable uses the first entry that
            // matches, and an empty set matches every state.
            sld.addState(new int[]{}, context.getResources().getDrawable(R.drawable.background_channel_default_longnight));
            channelTextColor = context.getResources().getColor(R.color.colorTextChannelNight);
            channelViewHolder.rootView.setBackground(sld);
            channelViewHolder.nameView.setTextColor(channelTextColor);
        }else if(ThemeManager.getTheme(context)==ThemeManager.Theme.dark) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(R.drawable.background_channel_selected));
            sld.addState(new int[]{android.R.attr.state_focused},context.getResources().getDrawable(R.drawable.background_channel_selected));
            sld.addState(new int[]{}, context.getResources().getDrawable(R.drawable.background_channel_default));
            channelTextColor = context.getResources().getColor(R.color.colorTextChannel);
            channelViewHolder.rootView.setBackground(sld);
            channelViewHolder.nameView.setTextColor(channelTextColor);
        }

        boolean showMatches = false;
        try {
            // Search mode needs a nonzero length from updateSearch and fewer matching ids
            // than channels. When every channel matches, the full list is shown. A null list
            // throws, is caught, and leaves full mode on.
            showMatches = searchActive & (matchIds.size() < channelIndexes.size());
        } catch(Exception ex){
            ex.printStackTrace();
        }
        if (showMatches) {
            // getItemCount returns matchIds.size() here, so this branch only fails when no id
            // matches. Example: a query with 0 matches among 20 channels gives 20 rows, all hidden
            // by the else branch.
            if (position < matchIds.size()) {
                final Channel channel = channels.get(matchIds.get(position));
                bindChannel(channelViewHolder, channel);
                channelViewHolder.rootView.setVisibility(View.VISIBLE);
                // The listeners get the channel's place in the full list, not the row. A match
                // at row 0 found at full index 6 gives 6. An id missing from the full list sets no
                // listeners, so the recycled holder keeps its old ones.
                for (int i = 0; i < channelIndexes.size(); i++) {
                    if (matchIds.get(position).equals(channelIndexes.get(i))) {
                        final int index = i;
                        channelViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionListener.onItemClick(channel, index);
                            }
                        });
                        channelViewHolder.starView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        });
                        channelViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                actionListener.onItemLongClick(v, index);
                                return true;
                            }
                        });
                        channelViewHolder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Fires on both gaining and losing focus and stores the row
                                // position either way.
                                selectedPosition = position;
                            }
                        });
                    }
                }
            } else {
                channelViewHolder.rootView.setVisibility(View.GONE); //пустые элементы скрываются
            }
        } else {
            // If the id has no channel in the map, binding is skipped and the recycled holder
            // keeps its old name and logo, while taps do nothing.
            final Channel channel = channels.get(channelIndexes.get(position));
            if (channel != null) {
                bindChannel(channelViewHolder, channel);
            }
            channelViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channel != null) {
                        actionListener.onItemClick(channel, position);
                    }
                }
            });
            channelViewHolder.starView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            channelViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Unlike the click, the long click fires even when the channel is null.
                    actionListener.onItemLongClick(v, position);
                    return true;
                }
            });
            channelViewHolder.rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    selectedPosition = position;
                }
            });
            // Resets visibility because search mode may have hidden this recycled holder.
            channelViewHolder.rootView.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public int getItemCount() {
        // Null or empty matching ids give the full channel count, otherwise the number of matching
        // ids. The full count is the map size while rows index channelIndexes, so both must hold
        // the same ids.
        return (matchIds != null ? (matchIds.size() == 0 ? (channels != null ? channels.size() : 0) : matchIds.size()) : (channels != null ? channels.size() : 0));
    }

    /**
     * Before swapping maps, each channel selected in the current data is marked selected in the
     * new map by id; an id the new map lacks throws, is printed and is skipped.
     */
    public void updateChannels(ChannelMap channelMap) {
        if (channelIndexes != null) {
            for (int i = 0; i < channelIndexes.size(); i++) {
                if (channels.get(channelIndexes.get(i)).isSelected()) {
                    try {
                        channelMap.getChannels().get(channelIndexes.get(i)).setSelected(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Search ids are kept, so an active filter applies straight away to the new data.
        this.channelIndexes = channelMap.getChannelIds();
        this.channels = channelMap.getChannels();
        if(matchIds == null){
            matchIds = new ArrayList<>();
        }
        // No null check, so setActionListener must already have been called.
        actionListener.onDataChanged();
    }

    private ChannelActionListener actionListener;

    class ChannelViewHolder extends RecyclerView.ViewHolder{

        private ImageView channelImage;
        private ImageView starView;
        private TextView nameView;
        private RelativeLayout rootView;

        ChannelViewHolder(View itemView) {
            super(itemView);
            channelImage = itemView.findViewById(R.id.channelImage);
            starView = itemView.findViewById(R.id.imageStar);
            nameView = itemView.findViewById(R.id.channelName);
            rootView = itemView.findViewById(R.id.rootView);

        }
    }


    public interface ChannelActionListener {

        void onItemClick(Channel channel, int position);

        void onItemLongClick(View v, int position);

        void onDataChanged();
    }

}
