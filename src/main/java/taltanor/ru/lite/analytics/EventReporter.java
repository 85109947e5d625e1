/*
 * Sends app events to Yandex AppMetrica, each as an event name plus a map of attributes. Most
 * methods tag the event with MainActivity.deviceId, read at call time, so an early report carries
 * whatever that static field holds at that moment. The four playback-style reports share one
 * recipe: channel id and name, the current programme's shifted start and title, the Unix time in
 * seconds, and a time-of-day label derived from the timezone preference. Only some methods wrap
 * their work in try/catch and print the stack trace; the rest let exceptions, such as a null
 * channel or an unparsable preference, reach the caller.
 */
package taltanor.ru.lite.analytics;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import guide.model.Channel;
import guide.model.EpgEntry;
import taltanor.ru.lite.MainActivity;
import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.TimeOffsetUtils;

@SuppressWarnings({"CharsetObjectCanBeUsed", "WeakerAccess"})
public class EventReporter {

    // fromPlayer is stored as a boolean attribute. Any exception from building or sending the
    // event is printed and swallowed.
    public static void reportSubscription(String id, String subject, boolean fromPlayer) {

        try {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("id_device", MainActivity.deviceId);
            attrs.put("Идентификатор подписки", id);
            attrs.put("Статус", subject);
            attrs.put("Переход из видео", fromPlayer);
            YandexMetrica.reportEvent("Покупка подписки", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // As in reportSubscription, a failure is printed and swallowed, so no Exception escapes to the
    // billing code.
    public static void reportBilling(boolean showAds, String status) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("id_device", MainActivity.deviceId);
            params.put("Статус", status);
            params.put("Показывать рекламу", showAds);

            YandexMetrica.reportEvent("Инициализация биллинга", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // There is no null check, so a null channel throws NullPointerException to the caller.
    public static void reportFavoriteAdded(Channel channel) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("id", channel.getId());
        attrs.put("имя", channel.getNameRu());
        YandexMetrica.reportEvent("Добавление в избранное", attrs);
    }

    // Uses the common ad-inventory attributes (position id, position name, sdk) and adds the
    // answer string.
    public static void reportAdScreenAnswer(int positionId, String positionName, String sdk, String answer) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("position", positionId);
        attrs.put("position name", positionName);
        attrs.put("sdk", sdk);
        attrs.put("answer", answer);
        YandexMetrica.reportEvent("Показ рекламного инвентаря - ответ", attrs);
    }

    // CastController calls this when the remote player reaches the ready state.
    public static void reportChromecastStart(Context c, Channel channel) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("id", channel.getId());
        attrs.put("канал", channel.getNameRu());
        EpgEntry currentProg = channel.getCurrentProgram();
        String epgTitle;
        if (currentProg == null) {
            epgTitle = "epg_error";
        } else {
            // Concatenation runs left to right, so the begin value is parsed and 10800 is added as
            // a number before any text is joined. For example, begin "1000" and title "News" give
            // "11800 News". A non-numeric begin throws NumberFormatException here.
            epgTitle = Long.parseLong(currentProg.getBegin()) + 3600 * 3 + " " + currentProg.getTitle();
        }
        attrs.put("программа", epgTitle);
        // Unix time in whole seconds.
        attrs.put("время", System.currentTimeMillis() / 1000);
        // The offset is (3 minus the hour part of the timezone preference) hours, in seconds.
        // "+05:00" splits to "+05", which parses to 5 and yields 3600 * (3 - 5) = -7200; "03:00"
        // yields 0. A preference without a leading number throws NumberFormatException.
        String timeOfDay = TimeOffsetUtils.getTimeOfDayGreeting(
                (60 * 60) * (3 - Integer.parseInt(Prefs.getTimeZoneValue(c)
                        .split(":")[0])));
        attrs.put("время просмотра", timeOfDay);
        YandexMetrica.reportEvent("Старт \"ChromeCast\"", attrs);
    }

    // Carries the same attributes as reportAdRequest; only the event name differs.
    public static void reportAdClick(int positionId, String positionName, String sdk) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("position", positionId);
        attrs.put("position name", positionName);
        attrs.put("sdk", sdk);
        YandexMetrica.reportEvent("Показ рекламного инвентаря - клик", attrs);
    }

    // Carries the same attributes as reportAdClick under the close event name.
    public static void reportAdClose(int positionId, String positionName, String sdk) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("position", positionId);
        attrs.put("position name", positionName);
        attrs.put("sdk", sdk);
        YandexMetrica.reportEvent("Показ рекламного инвентаря - закрытие", attrs);
    }

    // Mirrors reportFavoriteAdded with a different event name, and likewise has no null check.
    public static void reportFavoriteRemoved(Channel channel) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("id", channel.getId());
        attrs.put("имя", channel.getNameRu());
        YandexMetrica.reportEvent("Удаление из избранного", attrs);
    }

    // Unlike the other screen events, this one attaches no device id attribute.
    public static void reportDeveloperScreen() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("экран", "Написать разработчику");
        YandexMetrica.reportEvent("Переход на экран", attrs);
    }

    // A null errorMessage is replaced by a no-error label that names the main or the second
    // domain, so the error attribute is not null. isMain also selects the domain attribute and
    // which of the two event names is sent.
    public static void reportStreamRequest(boolean isSuccess, boolean isMain, String errorMessage) {
        try {
            String errorState = errorMessage;
            if (errorState == null) {
                if (isMain) {
                    errorState = "Без ошибки Main";
                } else {
                    errorState = "Без ошибки Second";
                }
            }
            String domain = isMain ? "lite." : "pl.";
            String requestState = isSuccess ? "Успешно" : "Запрос не удался";

            Map<String, Object> attrs = new HashMap<>();
            attrs.put("id_device", MainActivity.deviceId);
            attrs.put("домен", domain);
            attrs.put("статус запроса", requestState);
            attrs.put("ошибка", errorState);
            YandexMetrica.reportEvent(isMain ? "Запрос на домен LITE" : "Запрос на домен PL", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // There is no null check, so a null channel throws to the caller.
    public static void reportChannelSwitch(Channel channel) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("id", channel.getId());
        attrs.put("имя", channel.getNameRu());
        YandexMetrica.reportEvent("Переход на канал", attrs);
    }

    // Part of the ad-inventory family (request, answer, shown, click, close), whose events all
    // share the position id, position name and sdk attributes.
    public static void reportAdRequest(int positionId, String positionName, String sdk) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("position", positionId);
        attrs.put("position name", positionName);
        attrs.put("sdk", sdk);
        YandexMetrica.reportEvent("Показ рекламного инвентаря - запрос", attrs);
    }

    // Adds the cache string to the common ad attributes.
    public static void reportAdShown(int positionId, String positionName, String sdk, String cache) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("position", positionId);
        attrs.put("position name", positionName);
        attrs.put("sdk", sdk);
        attrs.put("cache", cache);
        YandexMetrica.reportEvent("Показ рекламного инвентаря - показ рекламы", attrs);
    }

    // Sent with no attributes, not even the device id.
    public static void reportAppCreated() {
        YandexMetrica.reportEvent("Создание приложения");
    }

    // Uses the same attribute recipe as reportChromecastStart under its own event name. Parse
    // failures and a null channel propagate to the caller.
    public static void reportPlaybackStart(Context c, Channel channel) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("id", channel.getId());
        attrs.put("канал", channel.getNameRu());
        EpgEntry currentProg = channel.getCurrentProgram();
        String epgTitle;
        if (currentProg == null) {
            epgTitle = "epg_error";
        } else {
            epgTitle = Long.parseLong(currentProg.getBegin()) + 3600 * 3 + " " + currentProg.getTitle();
        }
        attrs.put("программа", epgTitle);
        attrs.put("время", System.currentTimeMillis() / 1000);
        String timeOfDay = TimeOffsetUtils.getTimeOfDayGreeting(
                (60 * 60) * (3 - Integer.parseInt(Prefs.getTimeZoneValue(c)
                        .split(":")[0])));
        attrs.put("время просмотра", timeOfDay);
        YandexMetrica.reportEvent("Старт просмотра", attrs);
    }

    // Uses the same recipe as reportPlaybackStart, but inside try/catch. A null channel or a bad
    // begin or timezone value only prints a stack trace, and the event is not sent.
    public static void reportPlaybackStop(Context c, Channel channel) {
        try {
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("id_device", MainActivity.deviceId);
            attrs.put("id", channel.getId());
            attrs.put("канал", channel.getNameRu());
            EpgEntry currentProg = channel.getCurrentProgram();
            String epgTitle;
            if (currentProg == null) {
                epgTitle = "epg_error";
            } else {
                epgTitle = Long.parseLong(currentProg.getBegin()) + 3600 * 3 + " " + currentProg.getTitle();
            }
            attrs.put("программа", epgTitle);
            attrs.put("время", System.currentTimeMillis() / 1000);
            String timeOfDay = TimeOffsetUtils.getTimeOfDayGreeting(
                    (60 * 60) * (3 - Integer.parseInt(Prefs.getTimeZoneValue(c)
                            .split(":")[0])));
            attrs.put("время просмотра", timeOfDay);
            YandexMetrica.reportEvent("Стоп просмотра", attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // reportChannelListOpened, reportSettingsOpened and reportTvListOpened send one shared event
    // name and differ only in the screen attribute.
    public static void reportChannelListOpened() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("экран", "Список телеканалов");
        YandexMetrica.reportEvent("Просмотр экрана", attrs);
    }

    public static void reportSettingsOpened() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("экран", "Найстройки");
        YandexMetrica.reportEvent("Просмотр экрана", attrs);
    }

    public static void reportTvListOpened() {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("экран", "Список телепередач");
        YandexMetrica.reportEvent("Просмотр экрана", attrs);
    }

    // Uses the same attribute recipe as reportPlaybackStart under its own event name; exceptions
    // are not caught.
    public static void reportWindowedStart(Context c, Channel channel) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id_device", MainActivity.deviceId);
        attrs.put("id", channel.getId());
        attrs.put("канал", channel.getNameRu());
        EpgEntry currentProg = channel.getCurrentProgram();
        String epgTitle;
        if (currentProg == null) {
            epgTitle = "epg_error";
        } else {
            epgTitle = Long.parseLong(currentProg.getBegin()) + 3600 * 3 + " " + currentProg.getTitle();
        }
        attrs.put("программа", epgTitle);
        attrs.put("время", System.currentTimeMillis() / 1000);
        String timeOfDay = TimeOffsetUtils.getTimeOfDayGreeting(
                (60 * 60) * (3 - Integer.parseInt(Prefs.getTimeZoneValue(c)
                        .split(":")[0])));
        attrs.put("время просмотра", timeOfDay);
        YandexMetrica.reportEvent("Старт \"Окно в окне\"", attrs);
    }
}
