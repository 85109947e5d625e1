/*
 * Shows favorite channels held as a List of Channel objects, with theme-based backgrounds and a
 * search mode fed by setSearch. Removing and adding change that list in place, while moveChannel
 * replaces it with a new list, reports the order through onFavoritesChanged and saves it to
 * PrefsStore. updateChannels loads stored favorites when no list is held, drops entries missing
 * from the current ChannelMap, copies streams across and saves the result. Most methods call the
 * listener without a null check, so setActionListener must come first.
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

public class FavoriteChannelAdapter extends RecyclerView.Adapter<FavoriteChannelAdapter.FavoriteViewHolder>{

    private LayoutInflater inflater;
    private List<Channel> channels;
    private Context context;
    private int textColor;
    /**
     * Channels matching the search in matchIds order; only findMatches rebuilds it, so it can lag
     * behind channels after removals or moves.
     */
    private List<Channel> matches;
    private List<String> matchIds;
    /**
     * Kept so addChannel can tell whether matches need rebuilding.
     */
    private int queryLength = 0;
    private boolean searchActive = false;

    /**
     * The list is held by reference, so in-place removals and additions also change the caller's
     * list until moveChannel replaces it.
     */
    public FavoriteChannelAdapter(Context context, List<Channel> channels) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.channels = channels;
        matches = new ArrayList<>();
        this.textColor = context.getResources().getColor(R.color.colorTextChannel);
    }

    /**
     * Removes by equals and only the first occurrence in each list; removeChannel compares ids and
     * removes every match.
     */
    public void removeFromAll(Channel channel){
        channels.remove(channel);
        matches.remove(channel);
        actionListener.onDataChanged();
    }

    /**
     * After a removal i-- makes the loop check the element that shifted into slot i. Example:
     * removing a from [a, a, b] removes index 0 twice and leaves [b].
     */
    public void removeChannel(Channel channel){
        try {
            for(int i=0;i<channels.size();i++){
                if(channels.get(i).getId().equals(channel.getId())){
                    channels.remove(i--);
                }
            }
            if(matches !=null) {
                for (int i = 0; i < matches.size(); i++) {
                    if (matches.get(i).getId().equals(channel.getId())) {
                        matches.remove(i--);
                    }
                }
            }
            actionListener.onDataChanged();
        }catch(NullPointerException nulle){
            nulle.printStackTrace();
        }
    }

    /**
     * Keeps a reference to matchIds and rebuilds matches at once, but triggers no redraw.
     */
    public void setSearch(int queryLength, List<String> matchIds){
        this.queryLength = queryLength;
        this.matchIds = matchIds;
        findMatches();
    }

    private void findMatches(){
        // With either list null, the keys reset to empty and matches keep their previous
        // contents.
        if(matchIds != null & channels != null){
            // When ids repeat, the later channel wins in the map. Matches follow matchIds
            // order, and keys without a channel are skipped.
            HashMap<String, Channel> channelMap = new HashMap<>();
            for(int i=0;i<channels.size();i++){
                channelMap.put(channels.get(i).getId(), channels.get(i));
            }
            matches.clear();
            for(int i=0;i<matchIds.size();i++){
                if(channelMap.get(matchIds.get(i)) != null) {
                    matches.add(channelMap.get(matchIds.get(i)));
                }
            }
        }else{
            this.matchIds = new ArrayList<>();
        }
        // searchActive follows queryLength in both branches.
        this.searchActive = queryLength != 0;
    }

    public void setActionListener(FavoriteActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Dark selects colorTextChannel and standard selects colorTextChannelNight; other themes keep
     * the previous color.
     */
    public void applyTheme(ThemeManager.Theme theme){
        if(theme== ThemeManager.Theme.dark) useDayTextColor();
        else if(theme== ThemeManager.Theme.standard) useNightTextColor();
        notifyDataSetChanged();
    }

    private void useDayTextColor(){
        textColor = context.getResources().getColor(R.color.colorTextChannel);
    }

    private void useNightTextColor(){
        textColor = context.getResources().getColor(R.color.colorTextChannelNight);
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_channel,parent,false);
        return new FavoriteViewHolder(view);
    }

    /**
     * Builds a new list: index from is skipped and slot to receives both channels. Example:
     * [A,B,C,D] with from 0 and to 2 gives [B,C,A,D]; with from 3 and to 1 it gives [A,D,B,C].
     * When to is at or beyond the size, no slot matches and the moved channel is appended at the
     * end.
     */
    public void moveChannel(int from, int to){

        if(from != to) {
            List<Channel> ch = new ArrayList<>();
            boolean isDone = false;
            for (int i = 0; i < channels.size(); i++) {
                if (i == to) {
                    if (from > to) {
                        ch.add(channels.get(from));
                        ch.add(channels.get(to));
                    } else {
                        ch.add(channels.get(to));
                        ch.add(channels.get(from));
                    }
                    isDone = true;
                }else if (i != from) {
                    ch.add(channels.get(i));
                }
            }
            if (!isDone) {
                ch.add(channels.get(from));
            }

            channels = ch;
            // Only onFavoritesChanged is called here, not onDataChanged, so the owner has to
            // redraw.
            actionListener.onFavoritesChanged(channels);

            PrefsStore.saveFavorites(context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE), channels);
        }
    }

    @Override
    public void onBindViewHolder(final FavoriteViewHolder favoriteViewHolder, final int position) {

        // The theme is read again for every row, so a theme change shows up on the next bind.
        if (ThemeManager.getTheme(context) == ThemeManager.Theme.standard) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(R.drawable.background_channel_selected_longnight));
            sld.addState(new int[]{android.R.attr.state_focused},context.getResources().getDrawable(R.drawable.background_channel_selected_longnight));
            sld.addState(new int[]{}, context.getResources().getDrawable(R.drawable.background_channel_default_longnight));
            textColor = context.getResources().getColor(R.color.colorTextChannelNight);
            favoriteViewHolder.rootView.setBackground(sld);
            favoriteViewHolder.nameView.setTextColor(textColor);
        }else if(ThemeManager.getTheme(context)==ThemeManager.Theme.dark) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(R.drawable.background_channel_selected));
            sld.addState(new int[]{android.R.attr.state_focused},context.getResources().getDrawable(R.drawable.background_channel_selected));
            sld.addState(new int[]{}, context.getResources().getDrawable(R.drawable.background_channel_default));
            textColor = context.getResources().getColor(R.color.colorTextChannel);
            favoriteViewHolder.rootView.setBackground(sld);
            favoriteViewHolder.nameView.setTextColor(textColor);
        }

        // Search mode needs a nonzero query length and fewer matches than channels. When every
        // channel matches, the full list is shown.
        if (searchActive & (matches.size() < channels.size())) {
            // getItemCount stays the full channel count, so extra rows are only hidden. For
            // example, 10 channels and 3 matches give 10 rows, 7 of them gone.
            if (position < matches.size()) {
                final Channel channel = matches.get(position);
                favoriteViewHolder.nameView.setText(channel.getNameRu());
                com.bumptech.glide.Glide.with(context).load(channel.getLogo()).into(favoriteViewHolder.channelImage);
                // Listeners get the index of the match in the full list, found by id. If the id
                // occurs more than once, the last occurrence sets the listeners.
                for (int i = 0; i < channels.size(); i++) {
                    if (matches.get(position).getId().equals(channels.get(i).getId())) {
                        final int index = i;
                        favoriteViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionListener.onItemClick(channel, index);
                            }
                        });
                        favoriteViewHolder.starView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        favoriteViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                actionListener.onItemLongClick(v, channel, index);
                                return true;
                            }
                        });
                    }
                }
            } else {
                favoriteViewHolder.itemView.setVisibility(View.GONE); //пустые элементы скрываются
                favoriteViewHolder.rootView.setVisibility(View.GONE);
                // Returning here skips the visibility reset at the end, so the row stays hidden.
                return;
            }
        } else {
            // In full mode the row position indexes channels directly and is what the listeners
            // report.
            final Channel channel = channels.get(position);
            favoriteViewHolder.nameView.setText(channel.getNameRu());
            com.bumptech.glide.Glide.with(context).load(channel.getLogo()).into(favoriteViewHolder.channelImage);
            favoriteViewHolder.starView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            favoriteViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(channel, position);
                }
            });
            favoriteViewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    actionListener.onItemLongClick(v, channel, position);
                    return true;
                }
            });
        }
        // Both views are reset because the hidden branch hides both, and this holder may be
        // recycled from a hidden row.
        favoriteViewHolder.itemView.setVisibility(View.VISIBLE);
        favoriteViewHolder.rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return (channels != null ? channels.size() : 0);
    }

    public void updateChannels(ChannelMap channelMap) {
        HashMap<String, Channel> streamMap = channelMap.getChannels();
        // A null list is replaced with the stored favorites.
        if(channels == null) {
            channels = PrefsStore.getFavorites(context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE));
        }
        if(channels != null){
            for(int i=0;i<channels.size(); i++){
                try{
                    Channel streamChannel = streamMap.get(channels.get(i).getId());
                    // A favorite missing from the stream map is removed, and i-- rechecks the slot
                    // that shifted into place.
                    if (streamChannel == null) {
                        channels.remove(i);
                        i--;
                    } else {
                        channels.get(i).setStream(streamChannel.getStream());
                    }
                }catch(Exception e){
                    try{
                        channels.remove(i);
                        i--;
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            try {
                // onDataChanged runs first, so without a listener the exception jumps to the catch
                // and nothing is saved.
                actionListener.onDataChanged();
                PrefsStore.saveFavorites(context.getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE), channels);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void addChannel(Channel channel) {
        // Lets channels be added before updateChannels has run.
        if (channels == null) {
            channels = new ArrayList<>();
        }
        channels.add(channel);
        // Matches are rebuilt only while a query is set. The new channel is not saved here and
        // is not checked for duplicates.
        if(queryLength > 0) {
            findMatches();
        }
        actionListener.onDataChanged();
    }

    private FavoriteActionListener actionListener;

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        private ImageView channelImage;
        private ImageView starView;
        private TextView nameView;
        private RelativeLayout rootView;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            channelImage = itemView.findViewById(R.id.channelImage);
            starView = itemView.findViewById(R.id.imageStar);
            nameView = itemView.findViewById(R.id.channelName);
            rootView = itemView.findViewById(R.id.rootView);
        }
    }

    public interface FavoriteActionListener {

        void onItemClick(Channel channel, int position);
        void onItemLongClick(View v, Channel channel, int position);

        void onDataChanged();

        void onFavoritesChanged(List<Channel> channels);
    }

}
