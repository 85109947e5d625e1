/*
 * Serves a fixed two-page pager built once in the constructor: page 0 is the full channel list,
 * which gets the channel map as a Serializable "channels" argument, and every other position is
 * the favorites list. The adapter registers itself as listener on both fragments and relays
 * selection and drag events from them to the host's ItemListener. It also keeps the two pages in
 * step: adding or removing a favorite marks or unmarks it in the channel list and changes the
 * favorites list. setItemListener must be called before any selection or drag event arrives,
 * because those calls go to the listener with no null check.
 */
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

public class ChannelPagerAdapter extends FragmentPagerAdapter implements AllChannelsFragment.ChannelListener, FavoriteFragment.FavoriteListener {

  /**
   * Current map; onFavoriteAdded turns a list position into a Channel through it, so setChannels
   * replaces it together with both fragments' copies.
   */
  private ChannelMap channels;

  public AllChannelsFragment channelFragment;
  private FavoriteFragment favoriteFragment;

  public ChannelPagerAdapter(Context context, FragmentManager fm, ChannelMap channels) {
    super(fm);
    this.channels = channels;
    Bundle bundle = new Bundle();
    bundle.putSerializable("channels", channels);
    channelFragment = AllChannelsFragment.newInstance();
    channelFragment.setArguments(bundle);
    channelFragment.setChannelListener(this);
    favoriteFragment = FavoriteFragment.newInstance();
    // The favorites fragment gets no arguments here and receives the channel map only through
    // setChannels.
    favoriteFragment.setListener(this);
  }

  /**
   * Host-side callback that receives the channel fragment's selection and drag events exactly as
   * the fragment reported them.
   */
  public interface ItemListener {
    void onChannelSelected(Channel channel, boolean fav, int position);

    void onDragRequested(View view, int listHeight);
  }

  public void setChannels(ChannelMap channels) {
    this.channels = channels;
    channelFragment.setChannels(channels);
    favoriteFragment.setChannels(channels);
  }

  /**
   * Applies one search result to both pages: the query length and the ids of the matching
   * channels.
   */
  public void refreshLists(int queryLength, List<String> channelIds) {
    channelFragment.setChannelsData(queryLength, channelIds);
    favoriteFragment.setSearch(queryLength, channelIds);
  }

  private ItemListener listener;

  public void setItemListener(ItemListener listener) {
    this.listener = listener;
  }

  @Override
  public void onChannelSelected(Channel channel, boolean fav, int position) {
    listener.onChannelSelected(channel, fav, position);
  }

  @Override
  public void onFavoriteAdded(int position) {
    // The position indexes the map's ordered id list, and that id then looks up the Channel; e.g.
    // position 2 with ids [a, b, c] appends channel c to favorites.
    String channelId = channels.getChannelIds().get(position);
    favoriteFragment.addFavorite(channels.getChannels().get(channelId));
  }

  @Override
  public void onDragRequested(View v, int listHeight) {
    listener.onDragRequested(v, listHeight);
  }

  @Override
  public int getCount() {
    // The page count is fixed at 2. getItem returns the channel list for 0 and favorites for every other
    // position.
    return 2;
  }

  /**
   * Returns the two instances built in the constructor, never new ones, so calls made through this
   * adapter go to the same fragment objects the pager receives.
   */
  @Override
  public Fragment getItem(int position) {
    if (position == 0) {
      return channelFragment;
    } else {
      return favoriteFragment;
    }
  }

  public void addFavorite(Channel channel) {
    // If markFavorite throws a NullPointerException, the exception is printed and the favorites
    // page is not updated.
    try {
      channelFragment.markFavorite(channel.getId());
      favoriteFragment.addFavorite(channel);
    } catch (NullPointerException npe) {
      npe.printStackTrace();
    }
  }

  /**
   * This and the following navigation and drag methods act on the favorites fragment only; the
   * channel page is not touched.
   */
  public void scrollFavoritesForward() {
    favoriteFragment.scrollNextChannel();
  }

  public void refreshFavoriteBackground() {
    favoriteFragment.refreshSelectedBackground();
  }

  public void removeSelectedFavorite() {
    favoriteFragment.removeSelectedChannel();
  }

  public void moveFavoriteTo(float x, float y) {
    favoriteFragment.moveSelectedChannelTo(x, y);
  }

  public void highlightFavoriteAt(float x, float y) {
    favoriteFragment.highlightChannelAt(x, y);
  }

  public void scrollFavoritesBack() {
    favoriteFragment.scrollPreviousChannel();
  }

  /**
   * Mirrors addFavorite in reverse, but without catching exceptions.
   */
  public void removeFavorite(Channel channel) {
    channelFragment.unmarkFavorite(channel.getId());
    favoriteFragment.removeFavorite(channel);
  }

  @Override
  public void onFavoriteRemoved(String channelId) {
    // Only the channel list's mark is cleared; the favorites fragment is not called again.
    channelFragment.unmarkFavorite(channelId);
  }

  public void selectPage(int position) {
    // Positions 0 and 1 move focus to the list on the matching page; any other position does
    // nothing.
    switch (position) {
      case 0:
        channelFragment.requestFocusOnList();
        break;
      case 1:
        favoriteFragment.requestFocusOnList();
        break;
      default:
        break;
    }
  }
}
