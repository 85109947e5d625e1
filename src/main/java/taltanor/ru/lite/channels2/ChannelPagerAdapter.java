package taltanor.ru.lite.channels2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import guide.model.Channel;
import guide.model.ChannelMap;

import taltanor.ru.lite.channels.AllChannelsFragment;
import taltanor.ru.lite.channels.FavoriteFragment;

/**
 * Two pages. Page 0 is the all-channels list and page 1 the favorites list. Both fragments are
 * created once here and reused.
 */
public class ChannelPagerAdapter extends FragmentPagerAdapter implements AllChannelsFragment.ChannelListener, FavoriteFragment.FavoriteListener {

  private ChannelMap channels;

  public AllChannelsFragment channelFragment;
  private FavoriteFragment epgFragment;

  public ChannelPagerAdapter(Context context, FragmentManager fm, ChannelMap channels) {
    super(fm);
    this.channels = channels;
    Bundle bundle = new Bundle();
    // The channel map reaches the list fragment through its arguments bundle, so ChannelMap must
    // be Serializable.
    bundle.putSerializable("channels", channels);
    channelFragment = AllChannelsFragment.newInstance();
    channelFragment.setArguments(bundle);
    channelFragment.setChannelListener(this);
    epgFragment = FavoriteFragment.newInstance();
    epgFragment.setListener(this);
  }

  public interface ItemListener {
    void onChannelSelected(Channel channel, boolean isLongClick, int position);

    void onItemClick(View view, int position);
  }

  public void setChannels(ChannelMap channels) {
    this.channels = channels;
    channelFragment.setChannels(channels);
    epgFragment.setChannels(channels);
  }

  public void refreshLists(int group, List<String> channelIds) {
    channelFragment.setChannelsData(group, channelIds);
    epgFragment.setGroup(group, channelIds);
  }

  private ItemListener listener;

  public void setItemListener(ItemListener listener) {
    this.listener = listener;
  }

  @Override
  public void onChannelSelected(Channel channel, boolean isLongClick, int position) {
    // setItemListener must be called before any selection or click arrives, or these forwards
    // throw NullPointerException.
    listener.onChannelSelected(channel, isLongClick, position);
  }

  @Override
  public void onFavoriteAdded(int position) {
    // position indexes the full channel id list of the current map, not the favorites list, and
    // must be within its range.
    String channelId = channels.getChannelIds().get(position);
    epgFragment.removeFavorite(channels.getChannels().get(channelId));
  }

  @Override
  public void onMenuRequested(View v, int position) {
    listener.onItemClick(v, position);
  }

  @Override
  public int getCount() {
    // The page count is fixed at 2. getItem returns the channel list for 0 and favorites for every other
    // position.
    return 2;
  }

  @Override
  public Fragment getItem(int position) {
    if (position == 0) {
      return channelFragment;
    } else {
      return epgFragment;
    }
  }

  public void playChannel(Channel channel) {
    // A null channel or any NullPointerException from either fragment is only logged here.
    try {
      channelFragment.filterChannels(channel.getId());
      epgFragment.removeFavorite(channel);
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }
  }

  public void pauseEpg() {
    epgFragment.scrollNextChannel();
  }

  public void refreshEpg() {
    epgFragment.refreshSelectedBackground();
  }

  public void resumeEpg() {
    epgFragment.playSelectedChannel();
  }

  public void scrollEpg(float x, float y) {
    epgFragment.selectChannelAt(x, y);
  }

  public void scrollEpgFragment(float x, float y) {
    epgFragment.highlightChannelAt(x, y);
  }

  public void stopEpgUpdates() {
    epgFragment.scrollPreviousChannel();
  }

  public void favoriteChannel(Channel channel) {
    channelFragment.clearFilter(channel.getId());
    epgFragment.addFavorite(channel);
  }

  @Override
  public void onChannelPlay(String idsAsString) {
    channelFragment.clearFilter(idsAsString);
  }

  public void selectPage(int position) {
    switch (position) {
      case 0:
        channelFragment.requestFocusOnList();
        break;
      case 1:
        epgFragment.requestFocusOnList();
        break;
      default:
        break;
    }
  }
}
