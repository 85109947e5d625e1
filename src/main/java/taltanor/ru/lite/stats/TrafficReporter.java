/*
 * Sends two kinds of statistics hits as GET requests whose responses are ignored. The counter hit
 * is built from per-channel parameters. The monitoring hit also carries a server name, network
 * type, quality, time zone and a device description header. setChannel must run before
 * sendCounterRequest, because the counter URL reads channelId, siteSection and securityToken,
 * which only setChannel sets. reportWithServerName first loads server info through InfoLoader,
 * then sends the monitoring hit from whichever callback fires, and both URLs include an
 * advertising id that can fall back to a random id kept in Prefs.
 */
package taltanor.ru.lite.stats;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import taltanor.ru.lite.analytics.DeviceInfo;
import taltanor.ru.lite.network.InfoLoader;
import taltanor.ru.lite.network.Server;
import taltanor.ru.mathlibrary.Prefs;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TrafficReporter {


    /**
     * Holds the counter id from setChannel's table, or the raw id for channels with no entry.
     * buildCounterUrl calls trim() on it, so it must be set first.
     */
    private String channelId;
    private String siteSection;
    private String securityToken;

    Context context;
    /**
     * The channel id exactly as passed to setChannel, written into the monitoring URL.
     */
    private String rawChannelId;

    /**
     * The evtp value in both URLs; nothing in this class changes it from "1".
     */
    private String eventType = "1";

    public TrafficReporter(Context context) {
        this.context = context;
    }

    /**
     * Id "671" switches to the second category and app pair; every other id uses the defaults. For
     * setChannel(130) the path runs catid:35:vcid:12388:vcver:0:fts:..., followed after the second
     * "**" by siteSection and securityToken. The finished string goes through Server.url.
     */
    private String buildCounterUrl(long fts, long vts) {
        String catId = "35";
        String appId = "com.example.tvapp";

        if (channelId.trim().equals("671")) {
            catId = "67";
            appId = "com.example.player";
        }

        StringBuilder registration = new StringBuilder();
        registration.append("http://");
        registration.append("www.tns-counter.ru/V13a**")
                .append("catid:").append(catId)
                .append(":vcid:").append(channelId)
                .append(":vcver:").append(0) // version
                .append(":fts:").append(fts)
                .append(":vts:").append(vts)
                .append(":evtp:").append(eventType) // event type
                .append(":dvtp:").append(3) // device type
                .append(":adid:").append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .append(":advid:").append(getAdvertisingId(context))
                .append(":app:").append(appId)
                .append("**").append(siteSection).append("/ru/UTF-8/tmsec=")
                .append(securityToken)
                .append("/");

        return Server.url(registration.toString());
    }

    /**
     * The vcid block is written when channelId is set, but it uses rawChannelId; setChannel sets
     * both together. With addedVars [["a","1"]], the path reads
     * vcid:<raw>:fts:..:vts:..:evtp:1:a:1:advid:... and then the fixed fields.
     */
    private String buildMonitorUrl(long fts, long vts, ArrayList<String[]> addedVars, String quality, String serverName, String playerAction) {


        StringBuilder registration = new StringBuilder();
        registration.append("http://");
        registration.append("monit.stats.example/V13a**");

        if (channelId != null) {
            registration.append("vcid:").append(rawChannelId)
                    .append(":fts:").append(fts)
                    .append(":vts:").append(vts)
                    .append(":evtp:").append(eventType)
                    .append(":")
            ;
        }

        if (addedVars != null) {
            for (int i = 0; i<addedVars.size(); i++) {

                // Only elements 0 and 1 of each pair are read, each followed by a colon, so the
                // fixed fields that follow attach cleanly.
                registration.append(addedVars.get(i)[0])
                            .append(":")
                            .append(addedVars.get(i)[1])
                            .append(":");
            }
        }


        // Defaults to 3. Otherwise takes the text before the first colon of the stored time zone,
        // so a stored "5:30" gives "5". Any exception keeps the default.
        String timeOffset = "3";
        try {
            if (context != null) {
                timeOffset = Prefs.getTimeZoneValue(context).split(":")[0];
            }
        } catch (Exception ignore) {}

        registration.append("advid:").append(getAdvertisingId(context));
        registration.append(":reg:").append("false");
        registration.append(":tz:").append(timeOffset);
        registration.append(":player:").append("exo_lite_player");
        registration.append(":quality:").append(quality);
        registration.append(":region:").append("null_lite_region");
        registration.append(":net:").append(NetworkUtils.getNetworkType(context));
        registration.append(":host:").append(serverName);

        if (playerAction != null) {
            registration.append(":action:").append(playerAction);
        }

        registration.append(":app:").append("com.example.player");
        registration.append("**");

        return Server.url(registration.toString());
    }

    /**
     * Builds a string of count digits, each 0 to 9, from a fresh Random.
     */
    private static String randomDigits(int count) {
        Random random = new Random();
        String r = "";
        for (int i = 0; i < count; i++) {
            r += random.nextInt(10);
        }
        return r;
    }

    // Returns the stored fallback id, generating and saving a new one on first use
    private static String getOrCreateDeviceId(Context context) {
        try {
            String saved = Prefs.getAdvertisingId(context);
            if (saved != null) {
                return saved;
            }
            String result = "";

            // Produces groups of 8-4-4-4-12 digits, e.g. 12345678-1234-1234-1234-123456789012,
            // shaped like an advertising id.
            result += randomDigits(8) + "-";
            for (int i = 0; i < 3; i++) {
                result += randomDigits(4) + "-";
            }
            result += randomDigits(12);

            Prefs.setAdvertisingId(context, result);

            return result;
        } catch (Exception e) {
            // If Prefs throws, a fixed id is returned and nothing is saved, so the next call tries
            // again.
            return "00000000-0000-0000-0000-000000000000";
        }
    }

    /**
     * Uses the advertising id from Play services unless the user limited ad tracking. In that
     * case, or on any exception from the lookup, it returns the stored random id instead.
     */
    public static String getAdvertisingId(Context context) {
        try {
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (idInfo.isLimitAdTrackingEnabled()) {
                return getOrCreateDeviceId(context);
            }
            return idInfo != null ? idInfo.getId() : getOrCreateDeviceId(context);
        } catch (Exception e) {
            return getOrCreateDeviceId(context);
        }
    }

    /**
     * Reads SERVER_NAME from the JSON reply. Malformed JSON or a missing key gives an error marker
     * and null gives a null marker, so the monitor URL never gets a null host.
     */
    private String parseServerName(String info) {
        if (info != null) {
            try {
                JSONObject j = new JSONObject(info);
                return j.getString("SERVER_NAME");
            } catch (Exception e) {
                return "ERROR_PARSE_SERVER_NAME";
            }
        } else {
            return (info == null) ? "NULL_SERVER_NAME" : info;
        }
    }

    /**
     * Unlike the counter hit, this one sends a User-Agent built by DeviceInfo. The request is
     * queued on OkHttp's own threads, and both the response and any failure are discarded.
     */
    private void sendMonitorRequest(Context context, long fts, long vts, ArrayList<String[]> addedVars, String quality, String serverName, String playerAction) {
        String url = buildMonitorUrl(fts, vts, addedVars, quality, serverName, playerAction);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.header("User-Agent", DeviceInfo.buildDeviceJson(context));
        requestBuilder.url(url);
        Request request = requestBuilder.build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });
    }

    /**
     * Requires setChannel first. The URL is built on the caller's thread, but the request runs
     * asynchronously and its result is ignored.
     */
    public void sendCounterRequest(long fts, long vts) {
        String url = buildCounterUrl(fts, vts);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });
    }

    /**
     * Each of the three loader outcomes sends exactly one monitoring hit; they differ only in the
     * host value.
     */
    public void reportWithServerName(final long fts, final long vts, final ArrayList<String[]> addedVars, final String quality, final String playerAction) {
        InfoLoader infoLoader = new InfoLoader();
        infoLoader.setCallback(new InfoLoader.Callback() {
            @Override
            public void onLoaded(String str) {
                String serverName = parseServerName(str);
                sendMonitorRequest(context, fts, vts, addedVars, quality, serverName, playerAction);
            }

            @Override
            public void onError(Exception e) {
                String serverName;
                try {
                    // Colons are removed because the monitoring URL uses ':' as its field
                    // separator. A null message throws here and selects the fixed marker instead.
                    serverName = e.getMessage().replaceAll(":", "");
                } catch (Exception ex) {
                    serverName = "CATCH_EXCEPTION_MSG_SERVER_NAME";
                }
                sendMonitorRequest(context, fts, vts, addedVars, quality, serverName, playerAction);
            }

            @Override
            public void onEmpty() {
                String serverName = parseServerName(null);
                sendMonitorRequest(context, fts, vts, addedVars, quality, serverName, playerAction);
            }
        });
        infoLoader.load();
    }

    // Maps a channel to its counter parameters; returns false when the channel has none
    public boolean setChannel(long channelId) {
        rawChannelId = String.valueOf(channelId);

        switch ((int) channelId) {
            case 157: {
                this.channelId = "1";
                this.siteSection = "match_tv";
                this.securityToken = "matchtv_match-hb30-vendor";
                return true;
            }
            // Channel 105 maps to "671", the one id that buildCounterUrl switches to the other
            // category and app.
            case 105: {
                this.channelId = "671";
                this.siteSection = "1tv_tv";
                this.securityToken = "1tv_tv-hb30-studio";
                return true;
            }
            case 130: {
                this.channelId = "12388";
                this.siteSection = "tnt_tv";
                this.securityToken = "tnt_tnt-hb30-vendor";
                return true;
            }
            case 136: {
                this.channelId = "12425";
                this.siteSection = "tnt_tv";
                this.securityToken = "tnt_tnt-hb30-vendor";
                return true;
            }
            case 168: {
                this.channelId = "12428";
                this.siteSection = "tnt_tv";
                this.securityToken = "tnt_tnt-hb30-vendor";
                return true;
            }
            case 109: {
                this.channelId = "12426";
                this.siteSection = "tnt_tv";
                this.securityToken = "tnt_tnt-hb30-vendor";
                return true;
            }
            case 10184: {
                this.channelId = "12730";
                this.siteSection = "tnt_tv";
                this.securityToken = "tnt_tnt-hb30-vendor";
                return true;
            }
        }
        // For a channel with no entry, channelId still gets the raw id, so trim() in
        // buildCounterUrl has a value. siteSection and securityToken keep whatever they held
        // before.
        this.channelId = channelId + "";
        return false;
    }

}
