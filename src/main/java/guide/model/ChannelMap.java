/*
 * Pairs a lookup map from channel id to Channel with a separate id list that carries the order;
 * both references are stored as given.
 */
package guide.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class ChannelMap implements Serializable {

    private HashMap<String, Channel> channels;
    private List<String> channelIds;

    public ChannelMap(HashMap<String, Channel> channels, List<String> channelIds) {
        this.channels = channels;
        this.channelIds = channelIds;
    }

    public HashMap<String, Channel> getChannels() {
        return channels;
    }

    /**
     * Counts map entries, so an id that appears twice in the list counts once here.
     */
    public int getChannelCount() {
        return channels.size();
    }

    public List<String> getChannelIds() {
        return channelIds;
    }
}
