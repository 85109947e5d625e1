/*
 * Keeps the app's settings and small state values in Android SharedPreferences through static
 * getter and setter pairs, most of them bound to a single key. Almost every method opens the
 * private "MY_SETTINGS" store. The player choice lives in a separate "PLAYER_PREFERENCES" store.
 * Each getter supplies its own default when its key is absent, so a read before any write returns
 * that default, and a setter and its getter must use the same store and key. Two values are
 * encoded strings: the video modes are colon-separated flags, and the ad config is JSON written
 * and read with Gson.
 */
package taltanor.ru.mathlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import guide.model.AdConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Prefs {
    /**
     * Name of the store used by every method here except setDefaultPlayer and getDefaultPlayer.
     * Renaming it would make all stored values look absent, so the getters would fall back to
     * their defaults.
     */
    private static String settingsFileName = "MY_SETTINGS";
    private static String soundSettingsKey = "SOUND_SETTINGS";
    private static String brightnessSettingsKey = "BRIGHTNESS_SETTINGS";
    private static String proportionSettingsKey = "PROPORTION_SETTINGS";
    /**
     * Holds the four video-mode flags as one string such as 0:1:0:0; setParameters writes it and
     * getVideoModes splits it.
     */
    private static String parametersSettingsKey = "PARAMETERS_SETTINGS_NEW";
    /**
     * These four keys are public because they are the keys of the map getVideoModes returns, so
     * callers look modes up with them.
     */
    public static String autoVideoKey = "AUTO_VIDEO_NEW";
    public static String highVideoKey = "HIGH_VIDEO_NEW";
    public static String lowVideoKey = "LOW_VIDEO_NEW";
    public static String manualVideoKey = "MANUAL_VIDEO_NEW";
    /**
     * Read by getUseCdn and written by setUseCdn. It is distinct from useCdnFlagKey below, which
     * only getUseCdnFlag and setUseCdnFlag use.
     */
    private static String useCdnKey = "USE_CDN_NEW";

    private static String timeZoneValueKey = "TIME_ZONE_VALUE";
    private static String hashSumKey = "HASHSUM";
    private static String adsOrderKey = "ADS_ORDER";
    private static String adsTimeKey = "ADS_TIME";
    private static String sdkTypeKey = "TYPE_SDK";
    private static String estimateDialogFlagKey = "DIALOG_ESTIMATE_SHOW_FLAG";
    private static String rateTimeoutKey = "RATE_TIMEOUT";

    /**начало работы приложения */
    private static String startAppTimeKey = "START_APP";
    /**
     * setStartTime sets this to true in the same edit as the start time, and no method here writes
     * it back to false.
     */
    private static String startAppFlagKey = "START_APP_BOOL";

    private static String videoGoodKey = "VIDEO_IS_GOOD_OR_NOT";

    private static String adsShownKey = "ADS_IS_SHOW_OR_NOT";
    private static String priorityMobileLowQualityKey = "PRIORITY_MOBILE_LOW_QUALITY";

    private static String advertisingIdKey = "ADVERTASING_IDENTY";

    //CDN
    private static String useCdnFlagKey = "USE_CDN_FLAG";
    /**
     * Two separate flags; the backList argument of setCdnQuestion and getCdnQuestion chooses
     * between them.
     */
    private static String cdnBackListKey = "QUESTION_CDN_BACK_LIST";
    private static String cdnChangeChannelKey = "QUESTION_CDN_CHANGE_CHANNEL";

    /**
     * Получить парамтеры видео плеера
     * @param context контекст приложения
     * @return карта режимов видео: ключ режима - включен ли он
     */
    public static HashMap<String, Boolean> getVideoModes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // Null means nothing is stored under the key, either because setParameters was never
        // called or because it stored null, and that selects the defaults below.
        String value = prefs.getString(parametersSettingsKey, null);
        HashMap<String, Boolean> result = new HashMap<>();
        if (value != null) {
            // Each of the first four parts must parse as an integer, and only 1 counts as on.
            // Example: 0:1:0:0 gives auto false, high true, low false, manual false. Fewer than
            // four parts throws ArrayIndexOutOfBoundsException, a non-numeric part throws
            // NumberFormatException, and parts after the fourth are ignored.
            String[] values = value.split(":");
            //auto
            result.put(autoVideoKey, Integer.parseInt(values[0]) == 1);
            //hd
            result.put(highVideoKey, Integer.parseInt(values[1]) == 1);
            //low
            result.put(lowVideoKey, Integer.parseInt(values[2]) == 1);
            //manual
            result.put(manualVideoKey, Integer.parseInt(values[3]) == 1);
        } else {
            // Defaults are low and manual on, auto and high off. Only this branch adds a fifth
            // entry under useCdnKey, so a map built from a stored string has no such entry and get
            // on it returns null.
            result.put(autoVideoKey, false);
            result.put(highVideoKey, false);
            result.put(lowVideoKey, true);
            result.put(manualVideoKey, true);
            result.put(useCdnKey, false);
        }
        return result;
    }

    /**
     * Получить настройку воспроизведения видео на весь экран или в рамках
     * @param context контекст приложения
     * @return true - на весь экран, false - в рамках
     */
    public static boolean getProportion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // Defaults to true (full screen) until setProportion stores a value.
        return prefs.getBoolean(proportionSettingsKey, true);
    }

    /**
     * Получить настройку звука
     * @param context контекст приложения
     * @return значение настройки звука
     */
    public static boolean getSound(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // Defaults to true until setSound stores a value.
        return prefs.getBoolean(soundSettingsKey, true);
    }

    /**
     * Reads the flag setUseCdn writes, defaulting to false; getUseCdnFlag reads a different key.
     */
    public static boolean getUseCdn(Context context) {
        return context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE)
                .getBoolean(useCdnKey, false);
    }

    /**
     * Запомнить конфигурацию рекламы
     * @param adConfig конфигурация рекламы
     * @param context контекст приложения
     */
    public static void setAdConfig(AdConfig adConfig, Context context) {
        // A null adConfig puts a null string, which SharedPreferences treats as removing the key,
        // so the next getAdConfig returns its built-in default instead of a stored config.
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (adConfig != null) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // The string stored here is what getAdConfig parses back into an AdConfig.
            String configJson = gson.toJson(adConfig);
            editor.putString(sdkTypeKey, configJson);
        } else {
            editor.putString(sdkTypeKey, null);
        }
        editor.apply();
        editor.commit();
    }


    /**
     * Запомнить, была ли яркость системы автоматической до начала работы приложения
     * @param context контекст приложения
     * @param flag true - яркость была автоматической, false - фиксированной
     */
    public static void setBrightness(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getBrightness reads this back and returns false when it was never stored.
        editor.putBoolean(brightnessSettingsKey, flag);
        editor.apply();
        editor.commit();
    }

    /**
     * Запомнить тип плеера
     * @param context контекст приложения
     * @param defaultPlayer тип плеера
     * true - дефолт плеер
     * false - встроенный плеер
     */
    public static void setDefaultPlayer(Context context, boolean defaultPlayer) {
        // Uses its own store and key rather than settingsFileName, so getDefaultPlayer must open
        // the same "PLAYER_PREFERENCES" store with "def_player_value" to see this value.
        SharedPreferences prefs = context.getSharedPreferences("PLAYER_PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("def_player_value", defaultPlayer);
        editor.apply();
        editor.commit();
    }

    /**
     * Запомнить парамтер видео плеера
     * @param context контекст приложения
     * @param param строка вида 0:1:0:0
     */
    public static void setParameters(Context context, String param) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The string is stored as given, without checks. getVideoModes later expects at least four
        // colon-separated integers, so a malformed string makes that read throw, while null
        // removes the key and brings back the defaults.
        editor.putString(parametersSettingsKey, param);
        editor.apply();
        editor.commit();
    }

    /**
     * Запомнить настройку воспроизведения видео на весь экран или в рамках
     * @param context контекст приложения
     * @param flag true - на весь экран, false - в рамках
     */
    public static void setProportion(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getProportion reads this, with true as its default.
        editor.putBoolean(proportionSettingsKey, flag);
        editor.apply();
        editor.commit();
    }

    /**
     * Запомнить настройку звука
     * @param context контекст приложения
     * @param flag значение настройки звука
     */
    public static void setSound(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(soundSettingsKey, flag);
        editor.apply();
        editor.commit();
    }

    public static void setUseCdnFlag(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This key is separate from useCdnKey; only getUseCdnFlag reads it, with false as its
        // default.
        editor.putBoolean(useCdnFlagKey, flag);
        editor.apply();
        editor.commit();
    }

    public static void setCdnQuestion(Context context, boolean isQuestion, boolean backList) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // backList true stores the flag under cdnBackListKey and false stores it under
        // cdnChangeChannelKey. The other flag is left unchanged.
        if (backList)
            editor.putBoolean(cdnBackListKey, isQuestion);
        else
            editor.putBoolean(cdnChangeChannelKey, isQuestion);
        editor.apply();
        editor.commit();
    }

    public static void setUseCdn(Context context, boolean use) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This is the same key getUseCdn reads; it also names the extra entry in the default map
        // from getVideoModes.
        editor.putBoolean(useCdnKey, use);
        editor.apply();
        editor.commit();
    }


    /**
     * Запомнить факт показа рекламы
     */
    public static void setAdsShown(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getAdsShown reads this back, with false as its default.
        editor.putBoolean(adsShownKey, value);
        editor.apply();
        editor.commit();
    }

    /**
     * Запомнить порядок показа рекламы
     */
    public static void setAdsOrder(Context context, int position) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getAdsOrder returns 0 until this is first written.
        editor.putInt(adsOrderKey, position);
        editor.apply();
        editor.commit();
    }

    /**
     * Запомнить время показа рекламы
     */
    public static void setAdsTime(Context context, long d) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as a long; getAdsTime returns 0 until this is called.
        editor.putLong(adsTimeKey, d);
        editor.apply();
        editor.commit();
    }

    public static void setAdvertisingId(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null id removes the key, so getAdvertisingId returns null again.
        editor.putString(advertisingIdKey, id);
        editor.apply();
        editor.commit();
    }


    /**
     * Запомнить факт показа диалога для оценки приложения
     */
    public static void setEstimateDialogFlag(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getEstimateDialogFlag returns false until this stores a value.
        editor.putBoolean(estimateDialogFlagKey, value);
        editor.apply();
        editor.commit();
    }

    public static void setBarFlag(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is a literal both here and in getBarFlag, whose default is true, so the two
        // spellings must match.
        editor.putBoolean("BAR_FLAG", value);
        editor.apply();
        editor.commit();
    }

    public static void setStartTime(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both keys go into one edit, so the time and the flag are saved together and
        // getStartAppFlag turns true once any time has been saved.
        editor.putLong(startAppTimeKey, time);
        editor.putBoolean(startAppFlagKey, true);
        editor.apply();
        editor.commit();
    }

    public static void setTimeZoneFlag(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This literal key is shared with getTimeZoneFlag, whose default is false.
        editor.putBoolean("FLAG_TZ", value);
        editor.apply();
        editor.commit();
    }

    public static void setHashSum(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getHashSum returns null when the key is absent, and storing null removes the key.
        editor.putString(hashSumKey, value);
        editor.apply();
        editor.commit();
    }

    public static void setPriorityMobileLowQuality(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getPriorityMobileLowQuality reads this, with false as its default.
        editor.putBoolean(priorityMobileLowQualityKey, value);
        editor.apply();
        editor.commit();
    }

    public static void setMoscowFlag(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This literal key is shared with getMoscowFlag, whose default is false.
        editor.putBoolean("MOSCOW_FLAG", value);
        editor.apply();
        editor.commit();
    }

    /**
     * @param timeout таймаут в секундах
     */
    public static void setRateTimeout(Context context, long timeout) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(rateTimeoutKey, timeout);
        editor.apply();
        editor.commit();
    }

    public static void incrementSchAgain(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // Starts from 0 when the key is absent, so the first call stores 1, the next 2, and so on.
        int count = prefs.getInt("SCH_AGAIN", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SCH_AGAIN", count + 1);
        editor.apply();
        editor.commit();
    }

    public static void resetSchAgain(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores 0 rather than removing the key; getSchAgain returns 0 in both cases.
        editor.putInt("SCH_AGAIN", 0);
        editor.apply();
        editor.commit();
    }

    public static void setSimplyPanel(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This literal key is shared with getSimplyPanel, whose default is false.
        editor.putBoolean("SIMPLY_PANEL", flag);
        editor.apply();
        editor.commit();
    }

    public static boolean getAdsShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(adsShownKey, false);
    }

    public static void setTimeZoneValue(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getTimeZoneValue returns "3:0" when nothing is stored.
        editor.putString(timeZoneValueKey, value);
        editor.apply();
        editor.commit();
    }

    public static int getAdsOrder(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getInt(adsOrderKey, 0);
    }

    public static void setTimerFlag(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This literal key is shared with getTimerFlag, whose default is false.
        editor.putBoolean("TIMER_FLAG", flag);
        editor.apply();
        editor.commit();
    }

    public static long getAdsTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getLong(adsTimeKey, 0);
    }

    public static void setTimerTime(Context context, int minutes) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The value is in minutes; getTimerTime returns 10 when the key is absent.
        editor.putInt("TIMER_TIME", minutes);
        editor.apply();
        editor.commit();
    }

    public static String getAdvertisingId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getString(advertisingIdKey, null);
    }

    public static void setUpdateFlag(Context context, boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This literal key is shared with getUpdateFlag, whose default is false.
        editor.putBoolean("UPDATE_FLAG", flag);
        editor.apply();
        editor.commit();
    }

    public static boolean getBarFlag( Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean("BAR_FLAG", true);
    }

    public static void setVideoGood(Context context, boolean good) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // getVideoGood returns false until this is called.
        editor.putBoolean(videoGoodKey, good);
        editor.apply();
        editor.commit();
    }

    public static long getStartTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // Returns 0 before setStartTime is called; getStartAppFlag tells that case apart from a
        // stored time of 0.
        return prefs.getLong(startAppTimeKey, 0);
    }


    public static boolean getStartAppFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(startAppFlagKey, false);
    }

    public static boolean getTimeZoneFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean("FLAG_TZ", false);
    }

    public static String getHashSum(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getString(hashSumKey, null);
    }

    public static boolean getPriorityMobileLowQuality(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(priorityMobileLowQualityKey, false);
    }

    public static boolean getMoscowFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean("MOSCOW_FLAG", false);
    }

    public static long getRateTimeout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // The default 259200 is 3 days in seconds (3 × 86400), used until setRateTimeout stores a
        // value.
        return prefs.getLong(rateTimeoutKey, 259200);
    }

    public static int getSchAgain(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getInt("SCH_AGAIN", 0);
    }

    public static boolean getSimplyPanel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean("SIMPLY_PANEL", false);
    }

    public static String getTimeZoneValue(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // The default "3:0" has the hours:minutes form that TimeOffsetUtils parses as an offset
        // string.
        return prefs.getString(timeZoneValueKey, "3:0");
    }

    public static boolean getTimerFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean("TIMER_FLAG", false);
    }

    public static int getTimerTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getInt("TIMER_TIME", 10);
    }

    public static boolean getUpdateFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean("UPDATE_FLAG", false);
    }

    public static boolean getUseCdnFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(useCdnFlagKey, false);
    }

    /**
     * Узнать, показывать ли диалог
     * @param context
     * @param backList true - флаг для списка возврата, false - флаг для смены канала
     * @return показывать ли диалог
     */
    public static boolean getCdnQuestion(Context context, boolean backList) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // Reads the key setCdnQuestion wrote for the same backList value; both keys default to
        // false.
        if (backList)
            return prefs.getBoolean(cdnBackListKey, false);
        else
            return prefs.getBoolean(cdnChangeChannelKey, false);
    }

    public static boolean getVideoGood(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(videoGoodKey, false);
    }

    public static boolean getEstimateDialogFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(estimateDialogFlagKey, false);
    }

    public static AdConfig getAdConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        // Null when nothing was stored or setAdConfig was given null; in either case the default
        // below is built.
        String configString = prefs.getString(sdkTypeKey, null);
        if (configString != null) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // TypeToken gives Gson the AdConfig type. Malformed stored JSON makes fromJson throw
            // JsonSyntaxException rather than fall back to the default.
            Type type = new com.google.gson.reflect.TypeToken<AdConfig>(){}.getType();
            return gson.fromJson(configString, type);
        }
        // A fresh default each call, so callers may modify it. As built: types is ["google"],
        // urls is ["default", "google"] and identities is empty.
        List<String> types = new ArrayList<String>();
        types.add("google");
        List<String> urls = new ArrayList<String>();
        urls.add("default");
        ArrayList<String> identities = new ArrayList<String>();
        urls.add("google");
        return new AdConfig(types, urls, identities);
    }

    /**
     * Узнать, была ли яркость системы автоматической до начала работы приложения
     * @param context контект приложения
     * @return true - если была автоматической
     */
    public static boolean getBrightness(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
        return prefs.getBoolean(brightnessSettingsKey, false);
    }

    /**
     * Узнать тип плеера
     * @param context контект приложения
     * @return тип плеера
     * true - дефолт плеер
     * false - встроенный плеер
     */
    public static boolean getDefaultPlayer(Context context) {
        // Must match the store and key setDefaultPlayer writes. The default is false, the built-in
        // player.
        SharedPreferences prefs = context.getSharedPreferences("PLAYER_PREFERENCES", Context.MODE_PRIVATE);
        return prefs.getBoolean("def_player_value", false);
    }
}
