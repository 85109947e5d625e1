/*
 * Turns one JSON response into app values: a channel map, the ordered channel ids, an ad
 * configuration and some scalar settings. Each method reads its own key and catches every
 * exception. Instead of throwing, it returns null, false or a fixed default, so callers must check
 * for those fallback values.
 */
package guide.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import guide.model.AdConfig;
import guide.model.Channel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideParser {

    /**
     * Builds a map keyed by channel id. A later entry with the same id replaces the earlier one,
     * and an entry without an id is stored under the null key. Any failure, such as a missing
     * channels array, discards the partial map and returns null.
     */
    public static HashMap<String, Channel> parseChannels(JSONObject json) {
        HashMap<String, Channel> result = new HashMap<>();
        try {
            JSONArray channelArray = json.getJSONArray("channels");
            for(int i = 0; i < channelArray.length(); i++) {
                Channel channel = new Channel(channelArray.getJSONObject(i));
                result.put(channel.getId(), channel);
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the array order and any duplicate ids, unlike parseChannels; here an entry that lacks
     * an id makes the whole result null.
     */
    public static List<String> parseChannelIds(JSONObject json) {
        List<String> result = new ArrayList<>();
        try {
            JSONArray channelArray = json.getJSONArray("channels");
            for(int i = 0; i < channelArray.length(); i++)
                result.add(channelArray.getJSONObject(i).getString("id"));
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static AdConfig parseAds(Context context, JSONObject json) {
        boolean yandex = false;
        boolean google = false;

        List<String> types = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<String> identities = new ArrayList<>();

        try {
            // The three lists grow in step, so index i in each list describes the same accepted
            // ad.
            JSONArray adsArray = json.getJSONArray("ads");
            for(int i = 0; i < adsArray.length(); i++) {
                JSONObject adsObject = adsArray.getJSONObject(i);
                String sdkType;
                // The mapping to sdkType means any other value falls to "" and matches no case below.
                switch (adsObject.getString("type_sdk")) {
                    case "google":
                        sdkType = "google";
                        break;
                    case "yandex":
                        sdkType = "yandex";
                        break;
                    case "ima":
                        sdkType = "ima";
                        break;
                    case "mytarget":
                        sdkType = "mytarget";
                        break;
                    default:
                        sdkType = "";
                        break;
                }

                // yandex and google are taken only once each
                switch (sdkType) {
                    case "yandex":
                        if (!yandex) {
                            types.add("yandex");
                            urls.add("default");
                            identities.add(adsObject.getString("type_identity"));
                            yandex = true;
                        }
                        break;
                    case "google":
                        if (!google) {
                            types.add("google");
                            urls.add("default");
                            identities.add(adsObject.getString("type_identity"));
                            google = true;
                        }
                        break;
                    // Only ima entries carry their own url; the other types store the placeholder
                    // "default".
                    case "ima":
                        types.add("ima");
                        urls.add(adsObject.getString("url"));
                        identities.add(adsObject.getString("type_identity"));
                        break;
                    case "mytarget":
                        types.add("mytarget");
                        urls.add("default");
                        identities.add(adsObject.getString("type_identity"));
                        break;
                }
            }
            // Example: the entries google/A, google/B and ima/X with url U give types [google,
            // ima], urls [default, U] and identities [A, X]. A missing type_sdk, or a missing
            // type_identity or url on an accepted entry, makes the method return null.
            return new AdConfig(types, urls, identities);

        } catch (Exception e) {
            return null;
        }
    }

    public static String parseHashsum(JSONObject json) {
        try {
            return json.getString("hashsum");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An absent or non-numeric rate_timeout falls back to the fixed value below.
     */
    public static long parseRateTimeout(JSONObject json) {
        try {
            return json.getLong("rate_timeout");
        } catch (Exception e) {
            return 259200L;
        }
    }

    /**
     * Joins the two fields with a colon, so a time of "12:00" and a timezone of "+03" give
     * "12:00:+03"; if either key is missing, the result is null.
     */
    public static String parseCurrentTime(JSONObject json) {
        try {
            JSONObject time = json.getJSONObject("current_time");
            return time.getString("time") + ":" + time.getString("timezone");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or non-boolean upgrade key reads as false.
     */
    public static boolean parseUpgrade(JSONObject json) {
        try {
            return json.getBoolean("upgrade");
        } catch (Exception e) {
            return false;
        }
    }
}
