/*
 * Keeps app state in one private SharedPreferences file. The channel map, favorites and EPG lists
 * are stored as Gson JSON, with each EPG stored under the channel id itself. A key list holds
 * "id:expiry" strings, and quality and screen are stored as ints under the channel id plus a
 * suffix. The file also holds a validity string and the last channel as "id:name". Favorites
 * depend on the stored channel map: reading them drops entries whose id is missing from the map
 * and writes the pruned list back, so addFavorite and removeFavorite prune as a side effect.
 */
package taltanor.ru.mathlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import guide.model.Channel;
import guide.model.ChannelMap;
import guide.model.EpgEntry;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class PrefsStore {

  /**
   * Public because AdPreferences opens the same file by this name.
   */
  public static String prefsName = "data";
  private static String channelMapKey = "data";
  private static String favoritesKey = "fav";
  private static String epgListKey = "epg_list";
  private static String validUntilKey = "valid";

  private static String qualitySuffix = "QUALITY";
  private static String screenSuffix = "SCREEN";

  private static String lastChannelKey = "LAST_CHANNEL_KEY";

  public static void addFavorite(Context context, Channel channel) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Starts from getFavorites, which returns null when nothing is stored or the stored list is
    // empty. There is no duplicate check, so adding a channel twice stores it twice.
    List<Channel> channels = getFavorites(prefs);
    if (channels == null) {
      channels = new ArrayList<>();
    }
    channels.add(channel);

    String json = new Gson().toJson(channels);
    editor.putString(favoritesKey, json);
    editor.apply();
    editor.commit();
  }

  public static void removeFavorite(Context context, Channel channel) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    List<Channel> channels = getFavorites(prefs);
    // With nothing stored there is nothing to remove, so the stored entry is left untouched.
    if (channels == null) {
      return;
    }
    if (channels.size() == 0) {
      return;
    }

    // Removes every entry with a matching id; i-- after remove re-checks the element that shifted
    // into the gap, e.g. ids [a, a, b] minus a checks index 0 twice and leaves [b].
    for (int i = 0; i < channels.size(); i++) {
      if (channels.get(i).getId().equals(channel.getId())) {
        channels.remove(i--);
      }
    }

    String json = new Gson().toJson(channels);
    editor.putString(favoritesKey, json);
    editor.apply();
    editor.commit();
  }


  public static String getLastChannel(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    // The default " : " splits on ':' into two parts, just like the "id:name" string that
    // saveLastChannel writes.
    return prefs.getString(lastChannelKey, " : ");
  }

  public static List<EpgEntry> loadEpg(Context context, String channelId) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String string = prefs.getString(channelId, null);
    Type type = new TypeToken<List<EpgEntry>>() {
    }.getType();
    // When the channel has no stored entry, string is null and Gson returns null.
    return new Gson().fromJson(string, type);
  }

  public static List<String> getEpgListKeys(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String string = prefs.getString(epgListKey, null);
    if (string != null) {
      Type type = new TypeToken<List<String>>() {
      }.getType();
      return new Gson().fromJson(string, type);
    }
    return null;
  }

  /**
   * Returns null when no JSON is stored or the list is empty. Otherwise, given a stored map, it
   * removes entries whose id is not a key there, or whose lookup throws a NullPointerException,
   * and saves the result. Without a stored map the list is returned unfiltered and nothing is
   * written.
   */
  public static List<Channel> getFavorites(SharedPreferences prefs) {
    ChannelMap channelMap = getChannelMap(prefs);

    Gson gson = new Gson();
    String json = prefs.getString(favoritesKey, null);
    Type type = new TypeToken<List<Channel>>() {
    }.getType();

    if (json != null) {
      List<Channel> favorites = gson.fromJson(json, type);
      if (favorites.size() == 0) {
        return null;
      }
      if (channelMap != null) {
        for (int i = 0; i < favorites.size(); i++) {
          try {
            Channel channel = channelMap.getChannels().get(favorites.get(i).getId());
            if (channel == null) {
              favorites.remove(i--);
            }
          } catch (NullPointerException npe) {
            favorites.remove(i--);
          }
        }
        saveFavorites(prefs, favorites);
      }
      return favorites;
    } else {
      return null;
    }
  }

  public static Integer getQuality(Context context, String channelId) {
    SharedPreferences prefs = context.getSharedPreferences
        (prefsName, Context.MODE_PRIVATE);
    // Key is the id plus "QUALITY", e.g. "7QUALITY"; -1 means nothing was saved.
    return prefs.getInt(channelId + qualitySuffix, -1);
  }

  public static ChannelMap getChannelMap(SharedPreferences prefs) {
    String string = prefs.getString(channelMapKey, null);
    if (string != null) {
      Type type = new TypeToken<ChannelMap>() {
      }.getType();
      return new Gson().fromJson(string, type);
    }
    return null;
  }

  public static Integer getScreen(Context context, String channelId) {
    SharedPreferences prefs = context
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    // Key is the id plus "SCREEN"; 0 is returned when nothing was saved.
    return prefs.getInt(channelId + screenSuffix, 0);
  }

  public static String getValidUntil(Context context) {
    SharedPreferences prefs = context
        .getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    return prefs.getString(validUntilKey, null);
  }

  /**
   * Each key-list entry is "channelId:expirySeconds". An existing entry whose part before ':'
   * equals channelId is removed before the new one is added.
   */
  public static void saveEpg(Context context, String channelId, List<EpgEntry> items) {
    List<String> epgListKeys = getEpgListKeys(context);
    if (epgListKeys == null) {
      epgListKeys = new ArrayList<>();
    }

    for (int i = 0; i < epgListKeys.size(); i++) {
      String[] pair = epgListKeys.get(i).split(":");
      if (pair[0].equals(channelId)) {
        epgListKeys.remove(i);
      }
    }

    // Expiry is the current Unix time in seconds plus 86400 (one day); e.g. at 1700000000 channel
    // "5" gets "5:1700086400".
    String validUntil = channelId + ":" + (System.currentTimeMillis() / 1000L + 60 * 60 * 24);
    epgListKeys.add(validUntil);

    // The key list takes the new expiry only once the EPG itself is written.
    if (writeEpg(context, channelId, items)) {
      saveEpgListKeys(context, epgListKeys);
    }
  }

  /**
   * Reports false only when an OutOfMemoryError occurs while building or storing the JSON; other
   * exceptions propagate to saveEpg.
   */
  private static boolean writeEpg(Context context, String channelId, List<EpgEntry> items) {
    try {
      SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      String json = new Gson().toJson(items);
      editor.putString(channelId, json);
      editor.apply();
      editor.commit();
      return true;
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      return false;
    }
  }

  public static void saveEpgListKeys(Context context, List<String> keys) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    String json = new Gson().toJson(keys);
    editor.putString(epgListKey, json);
    editor.apply();
    editor.commit();
  }

  /**
   * Public because getFavorites also calls it to write back the pruned list.
   */
  public static void saveFavorites(SharedPreferences prefs, List<Channel> favorites) {
    SharedPreferences.Editor editor = prefs.edit();
    String json = new Gson().toJson(favorites);
    editor.putString(favoritesKey, json);
    editor.apply();
    editor.commit();
  }

  public static void saveQuality(Context context, String channelId, int quality) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(channelId + qualitySuffix, quality);
    editor.apply();
    editor.commit();
  }

  public static void saveChannelMap(Context context, ChannelMap channelMap) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    String json = new Gson().toJson(channelMap);
    editor.putString(channelMapKey, json);
    editor.apply();
    editor.commit();
  }

  public static void saveScreen(Context context, String channelId, int screen) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(channelId + screenSuffix, screen);
    editor.apply();
    editor.commit();
  }

  public static void saveValidUntil(Context context, String epgValidUntil) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(validUntilKey, epgValidUntil);
    editor.apply();
    editor.commit();
  }

  public static void saveLastChannel(Context context, String channelId, String channelName) {
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    // Joined with ':', the same separator getLastChannel's default uses.
    String lastChannel = channelId + ":" + channelName;
    editor.putString(lastChannelKey, lastChannel);
    editor.apply();
    editor.commit();
  }
}
