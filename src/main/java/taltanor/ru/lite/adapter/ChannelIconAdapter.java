/*
 * Binds a list of channels to icon rows in a RecyclerView, loading each logo with Glide,
 * highlighting the row at currentIndex and showing a star on selected channels when showStar is
 * set. State changes in refreshFavorite and setCurrentIndex do not notify the adapter; they call
 * the listener's onDataChanged, so the owner has to redraw. Icon taps report the bound row
 * position through onItemSelected, and that call has no null check, so setIconListener must run
 * before the first tap.
 */
package taltanor.ru.lite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import limehd.ru.lise.R;

import guide.model.Channel;

public class ChannelIconAdapter extends RecyclerView.Adapter<ChannelIconAdapter.IconViewHolder> {

    private LayoutInflater inflater;
    private List<Channel> channels;
    private Context context;
    /**
     * Compared with each row position, so a value outside 0 to size minus 1 highlights no row.
     */
    private int currentIndex;
    private boolean showStar = true;

    public ChannelIconAdapter(Context context, LayoutInflater inflater, List<Channel> channels, int currentIndex, boolean showStar) {
        this.context = context;
        this.inflater = inflater;
        this.channels = channels;
        this.currentIndex = currentIndex;

        this.showStar = showStar;
    }

    /**
     * Copies the selected flag onto every entry with the same id, so duplicate entries all change.
     * Any exception, such as a null id on the given channel, is swallowed and skips the listener
     * call.
     */
    public void refreshFavorite(Channel channel){
        try {
            for (int i = 0; i < channels.size(); i++) {
                if (channel.getId().equals(channels.get(i).getId())) {
                    channels.get(i).setSelected(channel.isSelected());
                }
            }
            if (iconListener != null) {
                iconListener.onDataChanged();
            }
        }catch(Exception e){
        }
    }


    @Override
    public ChannelIconAdapter.IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.channel_icon_recycler_root,parent,false);
            return new ChannelIconAdapter.IconViewHolder(view);
        }

    @Override
    public void onBindViewHolder(final ChannelIconAdapter.IconViewHolder holder, final int position) {

        try{
            com.bumptech.glide.Glide.with(context).load(channels.get(position).getLogo()).into(holder.iconImage);

            // Non-current rows get a fully transparent color (alpha 0), which clears a highlight
            // left on a recycled holder.
            if(position == currentIndex){
                holder.rootLayout.setBackgroundResource(R.drawable.background_current_layout_epg);
            } else {
                holder.rootLayout.setBackgroundColor(Color.argb(0,255,255,255));
            }

            // With showStar off the star is hidden whatever the selected flag says.
            if(showStar) {
                if (channels.get(position).isSelected()) {
                    holder.starView.setVisibility(View.VISIBLE);
                } else {
                    holder.starView.setVisibility(View.GONE);
                }
            }else holder.starView.setVisibility(View.GONE);

        }catch (Exception e) {
        }finally {
            // Set in finally so the tap handler is attached even when loading or binding throws;
            // it reports the position captured at bind time.
            holder.iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iconListener.onItemSelected(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconImage;
        private ImageView starView;
        private LinearLayout rootLayout;

        public IconViewHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.channelIcon);
            starView = itemView.findViewById(R.id.channelStar);
            rootLayout = itemView.findViewById(R.id.rootLayout);


        }
    }

    public interface IconClickListener {
        void onItemSelected(int position);


        void onDataChanged();
    }

    private IconClickListener iconListener;

    public void setIconListener(IconClickListener listener) {
        this.iconListener = listener;
    }

    /**
     * Only moves the highlight; the redraw comes from onDataChanged, and without a listener
     * nothing is refreshed.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        if(iconListener != null){
            iconListener.onDataChanged();
        }
    }
}
