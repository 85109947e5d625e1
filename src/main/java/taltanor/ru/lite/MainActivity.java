/*
 * Shows the channel list and, in its own container over it, the player for one channel; a tap on a
 * channel first runs at most one pre-roll through AdFlow, and the player opens only when that flow
 * ends. The list loads the playlist and hands its JSON to onChannelsLoaded, which refreshes the
 * cached ChannelMap and the ad config, rate timeout and time-zone offset in Prefs. The player
 * calls back here for casting, favourites, brightness, reports and closing. playerFragment is null
 * whenever only the list is shown, and a visible adContainer means a pre-roll is running; back and
 * the player's keys test both. Casting exists only after the services check answers true, and
 * castReady marks that the cast device plays the current channel.
 */
package taltanor.ru.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.my.target.instreamads.InstreamAd;
import com.yandex.mobile.ads.video.VideoAdError;
import com.yandex.mobile.ads.video.VmapError;
import com.yandex.mobile.ads.video.models.ad.VideoAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import guide.model.AdConfig;
import guide.model.Channel;
import guide.model.ChannelMap;
import guide.parse.GuideParser;

import limehd.ru.lise.R;

import org.json.JSONObject;

import taltanor.ru.lite.adapter.PurchaseAdapter;
import taltanor.ru.lite.analytics.DeviceInfo;
import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.lite.analytics.TelegramLauncher;
import taltanor.ru.lite.billing.BillingManager;
import taltanor.ru.lite.cast.CastController;
import taltanor.ru.lite.channels.ChannelsFragment;
import taltanor.ru.lite.channels.PlayerFragment;
import taltanor.ru.lite.instream.AdLoader;
import taltanor.ru.lite.instream.InstreamAdFragment;
import taltanor.ru.lite.instream.InstreamAdLoader;
import taltanor.ru.lite.instream.VideoAdFragment;
import taltanor.ru.lite.instream.video.AdBreakManager;
import taltanor.ru.lite.instream.video.VideoAdLoadListener;
import taltanor.ru.lite.instream.video.VmapListener;
import taltanor.ru.lite.network.RatingSender;
import taltanor.ru.lite.services.ServicesCallback;
import taltanor.ru.lite.services.ServicesChecker;
import taltanor.ru.mathlibrary.AdPreferences;
import taltanor.ru.mathlibrary.Prefs;
import taltanor.ru.mathlibrary.PrefsStore;
import taltanor.ru.mathlibrary.ThemeManager;
import taltanor.ru.mathlibrary.TimeOffsetUtils;

/**
 * The start of the app: the channel list, the player opened over it for a channel, the pre-roll
 * shown before a channel plays, the menu, subscriptions and casting.
 */
public class MainActivity extends AppCompatActivity
        implements ChannelsFragment.ChannelsListener, PlayerFragment.PlayerCallback {

    /**
     * Public and static, so it can be read without this activity instance; it stays null until
     * onCreate has run.
     */
    public static String deviceId;

    /**
     * Position label sent with every ad event that AdFlow reports.
     */
    private static final String AD_POSITION = "preroll";

    /**
     * Replaced on each showChannelList, so it always refers to the list now attached.
     */
    private ChannelsFragment channelsFragment;
    /**
     * Set only by openPlayer and cleared only by closePlayer; the key, back and resume handling
     * take non-null to mean that the player is open.
     */
    private PlayerFragment playerFragment;
    /**
     * Filled lazily from the cache by currentMap and replaced only by replaceChannels.
     */
    private ChannelMap channelMap;
    private BillingManager billingManager;
    /**
     * Stays null until the services check answers true, and for good if it answers false; every
     * cast path checks it first.
     */
    private CastController castController;
    private FrameLayout playerContainer;
    private FrameLayout channelsContainer;
    /**
     * Visible from a loaded ad answer until AdFlow.end hides it again.
     */
    private FrameLayout adContainer;
    /**
     * The dialog shown last; the billing listener's onConnected dismisses it.
     */
    private Dialog subscriptionsDialog;
    /**
     * Limits the upgrade banner to one rebuild of the list for this activity, since each rebuilt
     * list loads the playlist again and brings onChannelsLoaded back with the same upgrade answer.
     */
    private boolean updateShown;
    /**
     * True from the cast device's first ready signal until onCloseCast; onChannelPrepared then
     * swaps the media only instead of arming the cast again.
     */
    private boolean castReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        playerContainer = findViewById(R.id.player_container);
        // The player's own views take no focus: the remote's keys reach onKeyDown, which drives it.
        playerContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        channelsContainer = findViewById(R.id.channels_container);
        adContainer = findViewById(R.id.ad_container);

        // Set before any report or rating request that uses the device id.
        deviceId = DeviceInfo.androidId(this);
        EventReporter.reportAppCreated();
        // The start time, in seconds, is written only while the start-app flag is false;
        // onChannelsLoaded measures the rate timeout from it.
        if (!Prefs.getStartAppFlag(this)) {
            Prefs.setStartTime(this, System.currentTimeMillis() / 1000L);
        }

        // The three subscription ids, in this order, come back through getSkuFirst, getSkuSecond
        // and getSkuThird in showSubscriptions.
        billingManager = new BillingManager(this, "sku_month_lite", "sku_three_month_lite", "sku_half_year_lite");
        billingManager.setListener(new BillingManager.BillingListener() {
            @Override
            public void onConnected() {
                // A purchase made from the subscriptions dialog: the dialog has done its work.
                if (subscriptionsDialog != null) {
                    subscriptionsDialog.dismiss();
                }
            }

            @Override
            public void onChecked() {
            }

            @Override
            public void onNotSubscribed() {
                // Called when a subscription is found or bought: no more common ads.
                AdPreferences.setCommonAdsEnabled(false, MainActivity.this);
            }
        });
        // The listener is set before connecting, so no callback is missed.
        billingManager.connect();

        // The controller is made only for a true answer, so until that answer arrives
        // castController is null and casting is skipped.
        new ServicesChecker(this, new ServicesCallback() {
            @Override
            public void onResult(boolean available) {
                if (available) {
                    castController = new CastController(MainActivity.this);
                }
            }
        });

        // The first list is built from the cache, before any playlist answer.
        showChannelList(false);
    }

    /**
     * A new list, built from the cached map (on the first start, from an empty one), which loads
     * its channels when its view is made; the update banner is shown then, as it is asked for here.
     */
    private void showChannelList(boolean withUpdateBanner) {
        // Null on a first start with nothing cached, hence the empty map below.
        ChannelMap cached = currentMap();
        Bundle args = new Bundle();
        args.putSerializable("channels", cached != null ? cached : new ChannelMap(new HashMap<String, Channel>(), new ArrayList<String>()));
        channelsFragment = ChannelsFragment.newInstance();
        channelsFragment.setArguments(args);
        channelsFragment.setUpdateShown(withUpdateBanner);
        channelsFragment.setListener(this);
        // Committed at once, so channelsFragment is already attached when later code uses it;
        // allowing state loss lets it run even after the state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.channels_container, channelsFragment).commitNowAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from settings with a changed time zone: the list loads its channels for it again.
        if (Prefs.getUpdateFlag(this)) {
            Prefs.setUpdateFlag(this, false);
            showChannelList(false);
        }
        // Back from the popup player: the channel that it played goes on here, in the full player,
        // within the popup's own list (the favourites or all channels), which its index belongs to.
        if (playerFragment == null && Prefs.getDefaultPlayer(this)) {
            SharedPreferences prefs = getSharedPreferences("PLAYER_PREFERENCES", Context.MODE_PRIVATE);
            int index = prefs.getInt("current_position_player_window", 0);
            // A missing list reads as "[]", which is empty, so the index check below then opens
            // nothing.
            List<Channel> played = new Gson().fromJson(prefs.getString("player_channel_list", "[]"),
                    new TypeToken<List<Channel>>() {
                    }.getType());
            // Guards against an index left from a longer list, e.g. index 4 with a stored list of
            // three channels.
            if (index < played.size()) {
                List<Channel> favorites = PrefsStore.getFavorites(getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE));
                // The list counts as favourites only when the ids match in the same order: played
                // a,b with favourites a,b gives true, with b,a gives false; this player opens
                // without a pre-roll.
                openPlayer(played.get(index), idsOf(played).equals(idsOf(favorites)), index);
            }
        }
    }

    /**
     * A null list gives an empty id list, so a null favourites list never equals the non-empty
     * played list.
     */
    private static List<String> idsOf(List<Channel> channels) {
        List<String> ids = new ArrayList<>();
        if (channels != null) {
            for (Channel channel : channels) {
                ids.add(channel.getId());
            }
        }
        return ids;
    }

    @Override
    protected void onDestroy() {
        // The cast player of this screen leaves the session with it.
        if (castController != null && castController.hasCastPlayer()) {
            castController.release();
        }
        super.onDestroy();
    }

    private ChannelMap currentMap() {
        // A null from the cache leaves the field null, so the next call reads the cache again.
        if (channelMap == null) {
            channelMap = PrefsStore.getChannelMap(getSharedPreferences(PrefsStore.prefsName, Context.MODE_PRIVATE));
        }
        return channelMap;
    }

    // === ChannelsFragment.ChannelsListener ===

    @Override
    public void onChannelsLoaded(JSONObject json) {
        // The channels are replaced first, so the rebuilt list below already gets the new map
        // through currentMap.
        replaceChannels(json);
        // showPreroll reads this config on the next channel tap.
        Prefs.setAdConfig(GuideParser.parseAds(this, json), this);
        Prefs.setHashSum(this, GuideParser.parseHashsum(json));
        Prefs.setRateTimeout(this, GuideParser.parseRateTimeout(json));
        String currentTime = GuideParser.parseCurrentTime(json);
        // Without a current time the previous offset is kept.
        if (currentTime != null) {
            Prefs.setTimeZoneValue(this, TimeOffsetUtils.getRelativeTimeOffset(currentTime));
        }
        if (GuideParser.parseUpgrade(json) && !updateShown) {
            // The banner shows when the list's view is made, so a new list is made with it.
            updateShown = true;
            showChannelList(true);
        }
        // Once the rate timeout has passed since the first start, the rating is asked for once.
        long now = System.currentTimeMillis() / 1000L;
        // Times are in seconds: start 1000 and timeout 3600 at now 4700 give 3700 > 3600, so the
        // dialog shows and the flag keeps it from showing again.
        if (!Prefs.getEstimateDialogFlag(this) && now - Prefs.getStartTime(this) > Prefs.getRateTimeout(this)) {
            Prefs.setEstimateDialogFlag(this, true);
            // After a rebuild above, this is the new list.
            channelsFragment.showEstimateDialog();
        }
    }

    /**
     * A playlist whose channels all parse replaces the map of the list and of the cache.
     */
    private void replaceChannels(JSONObject json) {
        // If either parse returns null, the old map stays in the list and in the cache.
        HashMap<String, Channel> channels = GuideParser.parseChannels(json);
        List<String> ids = GuideParser.parseChannelIds(json);
        if (channels != null && ids != null) {
            channelMap = new ChannelMap(channels, ids);
            // Saved so that the next start's first list shows these channels.
            PrefsStore.saveChannelMap(this, channelMap);
            channelsFragment.setChannels(channelMap);
        }
    }

    @Override
    public void onLoadFailed(boolean lackOfService) {
        Toast.makeText(this, lackOfService ? R.string.load_failed_service : R.string.load_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onChannelClick(final Channel channel, final boolean fav, final int position) {
        // The player opens only from the Runnable, i.e. after the pre-roll ends or is skipped.
        showPreroll(new Runnable() {
            @Override
            public void run() {
                openPlayer(channel, fav, position);
            }
        });
    }

    @Override
    public void onMenuClick() {
        // The case numbers below follow this order, with subscriptions last as the default case; a
        // new item must keep the two in step.
        String[] items = {getString(R.string.menu_settings), getString(R.string.menu_policy), getString(R.string.menu_telegram),
                getString(R.string.menu_developer), getString(R.string.menu_rate), getString(R.string.menu_subscriptions)};
        new AlertDialog.Builder(this).setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
                        break;
                    case 2:
                        TelegramLauncher.openTelegram(MainActivity.this);
                        break;
                    case 3:
                        EventReporter.reportDeveloperScreen();
                        // A mailto with no address, whose subject is the app name followed by the
                        // device info, offered through a chooser.
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + DeviceInfo.deviceInfoString());
                        startActivity(Intent.createChooser(mail, getString(R.string.menu_developer)));
                        break;
                    case 4:
                        channelsFragment.showEstimateDialog();
                        break;
                    default:
                        showSubscriptions();
                        break;
                }
            }
        }).show();
    }

    @Override
    public void onFullPanelChanged(boolean isFullPanel) {
        // The list keeps its own layout; nothing else depends on it.
    }

    // === The player ===

    private void openPlayer(Channel channel, boolean fav, int position) {
        if (channel == null) {
            return;
        }
        // The player gets the current map as well as the channel and its position in its list.
        playerFragment = PlayerFragment.newInstance(channel.getStream(), channel.getUrlSound(), channel.getNameRu(),
                fav, position, currentMap(), channel.getCdn(), channel.getHref());
        playerFragment.setPlayerCallback(this);
        playerFragment.setShowControls(true);
        // Playback starts when the player's view starts, and again each time it comes back.
        playerFragment.setResumeOnStart(true);
        playerContainer.setVisibility(View.VISIBLE);
        // The list behind the player takes no keys either: they reach onKeyDown.
        channelsContainer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Blocking only stops new focus, so focus already held in the list is cleared here.
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }
        // A plain commit runs later, after this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.player_container, playerFragment).commit();
    }

    private void closePlayer() {
        if (playerFragment == null) {
            return;
        }
        // Each step below undoes something set for the player: its container and focus block
        // (openPlayer), the kept-on screen (onPlaybackReady), the immersive flags
        // (onControlsHidden) and the page sync suppression (onChannelSelected).
        getSupportFragmentManager().beginTransaction().remove(playerFragment).commit();
        playerFragment = null;
        playerContainer.setVisibility(View.GONE);
        channelsContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        channelsFragment.setSuppressPageSync(false);
        channelsFragment.restoreViewPager();
    }

    @Override
    public void onPlayerCreated() {
        // Applies the layout for the orientation at creation, not only after a later rotation.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void onCastStarted(Channel channel) {
        armCast(channel);
    }

    @Override
    public void onChannelLeave(Channel channel) {
        // The channel being left stops on the cast device too; the next one is loaded there when
        // it is prepared.
        if (castController != null && castReady) {
            castController.pause();
        }
    }

    @Override
    public void onResumed() {
        // A channel's page has no player, which the fragment's resume takes for a start that
        // failed: the page that its start opened is not opened a second time.
        playerFragment.setSkipResume(findViewById(R.id.webPlayer).getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onStart() {
        // Each start of the player opens its channel again, a page too.
        if (playerFragment != null) {
            // Done before super.onStart, so the flag is already false when the fragment's own
            // start runs.
            playerFragment.setSkipResume(false);
        }
        super.onStart();
    }

    @Override
    public void onChannelLoading() {
        // A new channel closes an open guide panel.
        if (playerFragment.isEpgVisible()) {
            playerFragment.hideEpgPanelView();
        }
    }

    @Override
    public void onPlaybackReady() {
        // The screen stays on while a channel plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCloseCast() {
        // A fresh controller replaces the released one, so a later cast can start again.
        if (castController != null) {
            castController.release();
            castController = new CastController(this);
        }
        // With castReady false, the next prepared channel goes through armCast again, and its
        // ready signal shows the cast state once more.
        castReady = false;
        playerFragment.hideCastState();
    }

    @Override
    public void onChannelSelected(String channelId) {
        // Stays suppressed until closePlayer turns it off again.
        channelsFragment.setSuppressPageSync(true);
    }

    @Override
    public void onSendReport(Channel channel) {
        String deviceJson = DeviceInfo.buildDeviceJson(this);
        // Sent with rating "0" and the device id; the text holds the channel id and Russian name
        // followed by the device info.
        RatingSender.sendRating("0", DeviceInfo.androidId(this), "",
                "Канал " + channel.getId() + " " + channel.getNameRu() + DeviceInfo.deviceInfoString(), deviceJson);
        Toast.makeText(this, R.string.report_sent, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onControlsHidden() {
        // Sticky immersive mode; closePlayer sets the visible flag back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onBrightnessChange(boolean increase) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // A negative value means the window follows the system setting, so it starts from 0.5: one
        // step up gives 0.55 and shows 55.
        float brightness = attributes.screenBrightness < 0 ? 0.5f : attributes.screenBrightness;
        // Clamped to 0.01..1, never 0: from 0.02 a step down gives -0.03, which becomes 0.01 and
        // shows 1.
        brightness = Math.max(0.01f, Math.min(1f, brightness + (increase ? 0.05f : -0.05f)));
        attributes.screenBrightness = brightness;
        getWindow().setAttributes(attributes);
        playerFragment.showBrightnessLevel(Math.round(brightness * 100));
    }

    @Override
    public void onFavoriteAdded(Channel channel) {
        channelsFragment.addFavorite(channel);
    }

    @Override
    public void onFavoriteRemoved(Channel channel) {
        channelsFragment.removeFavorite(channel);
    }

    @Override
    public void onPlaylistLoaded(JSONObject response) {
        // The player's own playlist goes through the same replacement, so the list and cache
        // follow it.
        replaceChannels(response);
    }

    @Override
    public void onChannelPrepared(Channel channel) {
        // While the device already plays, only the media is swapped; otherwise armCast makes the
        // player and starts the cast.
        if (castController != null && castReady) {
            castController.loadMedia(channel);
        } else {
            armCast(channel);
        }
    }

    @Override
    public void onClose() {
        closePlayer();
    }

    // === Casting ===

    /**
     * The channel goes to the cast device as soon as a session is there; the player shows its
     * cast state once the device plays it.
     */
    private void armCast(Channel channel) {
        // Null when the services check answered false or has not answered yet.
        if (castController == null || channel == null) {
            return;
        }
        // An existing cast player is reused.
        if (!castController.hasCastPlayer()) {
            castController.createCastPlayer();
        }
        // Each call replaces the listener with one for this channel.
        castController.setPlaybackListener(new CastController.PlaybackListener() {
            @Override
            public void onReady() {
                // castReady lets the cast state show only once until onCloseCast, and only while a
                // player is open.
                if (!castReady && playerFragment != null) {
                    castReady = true;
                    playerFragment.showCastState();
                }
            }
        });
        castController.playChannel(channel);
    }

    // === Subscriptions ===

    private void showSubscriptions() {
        // Listed in the order that the billing manager was made with.
        List<String> skus = Arrays.asList(billingManager.getSkuFirst(), billingManager.getSkuSecond(), billingManager.getSkuThird());
        subscriptionsDialog = new Dialog(this);
        subscriptionsDialog.setContentView(R.layout.subscriptions_dialog);
        // The colours are inverted against the theme: with dark, a white background and black
        // title; otherwise the light-night background and white title.
        boolean dark = ThemeManager.getTheme(this) == ThemeManager.Theme.dark;
        subscriptionsDialog.findViewById(R.id.subscriptions_root)
                .setBackgroundColor(getResources().getColor(dark ? R.color.colorWhite : R.color.colorLightNight));
        ((TextView) subscriptionsDialog.findViewById(R.id.subscriptions_title))
                .setTextColor(getResources().getColor(dark ? R.color.colorBlack : R.color.colorWhite));
        RecyclerView list = subscriptionsDialog.findViewById(R.id.subscriptions_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        PurchaseAdapter adapter = new PurchaseAdapter(this, billingManager.getSkuDetailsMap(), skus);
        adapter.updateTheme(ThemeManager.getTheme(this));
        adapter.setOnPurchaseListener(new PurchaseAdapter.PurchaseClickListener() {
            @Override
            public void onPurchaseClick(String skuId) {
                billingManager.setNotifyOnConnect(true);
                billingManager.launchPurchaseFlow(MainActivity.this, skuId);
            }
        });
        list.setAdapter(adapter);
        subscriptionsDialog.show();
    }

    // === Pre-roll ===

    /**
     * While common ads are on, one pre-roll of the type at the rotating position of the playlist's
     * ad config plays first; whatever becomes of it, then runs after it.
     */
    private void showPreroll(final Runnable then) {
        AdConfig config = Prefs.getAdConfig(this);
        // No common ads, no config or an empty type list: the channel opens at once, with nothing
        // reported.
        if (!AdPreferences.isCommonAdsEnabled(this) || config == null || config.getTypes().isEmpty()) {
            then.run();
            return;
        }
        // The stored counter rotates through the types: stored 5 with three types gives 5 % 3 = 2,
        // and 3 is stored, which gives 0 next time.
        final int order = Prefs.getAdsOrder(this) % config.getTypes().size();
        final String type = config.getTypes().get(order);
        Prefs.setAdsOrder(this, order + 1);
        // Identities and urls are read at the same index as the type, so the config lists are
        // parallel by position.
        final AdFlow flow = new AdFlow(order, type, then);
        switch (type) {
            case "yandex":
                // The request is reported before loading starts.
                flow.request();
                showYandex(config.getIdentities().get(order), flow);
                break;
            case "mytarget":
                flow.request();
                showMyTarget(flow);
                break;
            case "ima":
                flow.request();
                showIma(config.getUrls().get(order), flow);
                break;
            default:
                // "google" is the banner that the player shows while casting.
                then.run();
                break;
        }
    }

    /**
     * One pre-roll from its request to the channel: reports each step and ends exactly once.
     */
    private class AdFlow {
        /**
         * The rotation index, reported with each event.
         */
        final int position;
        final String sdk;
        final Runnable then;
        /**
         * Makes end a no-op after its first call.
         */
        boolean ended;

        AdFlow(int position, String sdk, Runnable then) {
            this.position = position;
            this.sdk = sdk;
            this.then = then;
        }

        void request() {
            EventReporter.reportAdRequest(position, AD_POSITION, sdk);
        }

        /**
         * Loaded shows the ad container; no ad ends the flow at once, which reports the close and
         * opens the channel.
         */
        void answer(boolean loaded) {
            EventReporter.reportAdScreenAnswer(position, AD_POSITION, sdk, loaded ? "loaded" : "no ad");
            if (loaded) {
                adContainer.setVisibility(View.VISIBLE);
            } else {
                end();
            }
        }

        /**
         * Records that an ad was shown and its time in seconds.
         */
        void shown() {
            EventReporter.reportAdShown(position, AD_POSITION, sdk, "0");
            Prefs.setAdsShown(MainActivity.this, true);
            Prefs.setAdsTime(MainActivity.this, System.currentTimeMillis() / 1000L);
        }

        void click() {
            EventReporter.reportAdClick(position, AD_POSITION, sdk);
        }

        /**
         * Callers can reach this more than once, e.g. one end for each Yandex event; the guard
         * keeps the close report and then to one run, so the player is not opened twice.
         */
        void end() {
            if (ended) {
                return;
            }
            ended = true;
            EventReporter.reportAdClose(position, AD_POSITION, sdk);
            // Removed at once, so the ad fragment is gone before then opens the player.
            if (getSupportFragmentManager().findFragmentById(R.id.ad_container) != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(getSupportFragmentManager().findFragmentById(R.id.ad_container)).commitNow();
            }
            // Also clears views that the IMA loader put straight into this container, where no
            // fragment is used.
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
            then.run();
        }
    }

    private void showYandex(String pageId, final AdFlow flow) {
        // The VMAP loads first; only then is the video loader set up and the first ad break asked
        // for.
        final AdBreakManager manager = new AdBreakManager(this, pageId);
        manager.setVmapListener(new VmapListener() {
            @Override
            public void onVmapLoaded() {
                // The loader is set up before its listener is set and the break is requested.
                manager.initVideoAdLoader();
                manager.setVideoAdListener(new VideoAdLoadListener() {
                    @Override
                    public void onAdFailedToLoad(VideoAdError error) {
                        flow.answer(false);
                    }

                    @Override
                    public void onAdLoaded(List<VideoAd> videoAds) {
                        // An empty ad list, or a first ad without creatives, counts as no ad.
                        if (videoAds.isEmpty() || videoAds.get(0).getCreatives().isEmpty()) {
                            flow.answer(false);
                            return;
                        }
                        flow.answer(true);
                        // Only the first ad and its first creative are played.
                        VideoAdFragment fragment = VideoAdFragment.newInstance(videoAds.get(0), videoAds.get(0).getCreatives().get(0));
                        fragment.setListener(new VideoAdFragment.VideoAdListener() {
                            @Override
                            public void onAdStarted() {
                                flow.shown();
                            }

                            @Override
                            public void onPause() {
                            }

                            @Override
                            public void onAdEvent(VideoAdFragment.AdEvent event) {
                                // Each event is an end: skipped, complete, or failed.
                                flow.end();
                            }

                            @Override
                            public void onAdClicked() {
                                flow.click();
                            }
                        });
                        // Committed at once, so the fragment is in place straight after the loaded
                        // answer.
                        getSupportFragmentManager().beginTransaction().replace(R.id.ad_container, fragment).commitNow();
                    }
                });
                // Only the first ad break of the VMAP is requested.
                manager.requestAdBreak(manager.getVmap().getAdBreaks().get(0), null);
            }

            @Override
            public void onVmapFailedToLoad(VmapError error) {
                flow.answer(false);
            }
        });
        manager.loadVmap();
    }

    private void showMyTarget(final AdFlow flow) {
        InstreamAdLoader loader = new InstreamAdLoader(this);
        loader.setListener(new InstreamAdLoader.LoaderListener() {
            @Override
            public void onAdLoaded(InstreamAd ad) {
                // The container is shown before the fragment is put into it.
                flow.answer(true);
                final InstreamAdFragment fragment = InstreamAdFragment.newInstance();
                // Committed at once, so the fragment is attached before its listener is set and
                // the ad attached.
                getSupportFragmentManager().beginTransaction().replace(R.id.ad_container, fragment).commitNow();
                fragment.setListener(new InstreamAdFragment.InstreamListener() {
                    @Override
                    public void onAdEnded() {
                        // The fragment is released before end removes it.
                        fragment.release();
                        flow.end();
                    }

                    @Override
                    public void onAdError() {
                        fragment.release();
                        flow.end();
                    }

                    @Override
                    public void onAdStarted() {
                        flow.shown();
                    }

                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onOffAdsClick() {
                        // Opens the subscriptions dialog over the ad; the ad flow goes on
                        // unchanged.
                        showSubscriptions();
                    }

                    @Override
                    public void onLearnMore() {
                        flow.click();
                    }
                });
                // The ad is attached first, then resumed from 0 to start.
                fragment.attachAd(ad);
                fragment.resumeAd(0);
            }

            @Override
            public void onNoAd() {
                flow.answer(false);
            }

            @Override
            public void onAdError() {
                flow.answer(false);
            }
        });
        loader.load();
    }

    private void showIma(String adTagUrl, final AdFlow flow) {
        // The loader is given adContainer to show the ad in.
        AdLoader loader = new AdLoader(this, adTagUrl, adContainer);
        loader.setListener(new AdLoader.AdLoadListener() {
            @Override
            public void onAdReady(final AdsManager ad) {
                flow.answer(true);
                ad.addAdEventListener(new AdEvent.AdEventListener() {
                    @Override
                    public void onAdEvent(AdEvent event) {
                        // Only these three event types are acted on: start when loaded, record
                        // when started, and destroy then end when all are done.
                        switch (event.getType()) {
                            case LOADED:
                                ad.start();
                                break;
                            case STARTED:
                                flow.shown();
                                break;
                            case ALL_ADS_COMPLETED:
                                ad.destroy();
                                flow.end();
                                break;
                            default:
                                break;
                        }
                    }
                });
                // Initialised after the listener is added, so the LOADED event reaches it.
                ad.init();
            }

            @Override
            public void onAdFailed() {
                flow.answer(false);
            }
        });
        loader.loadAd();
    }

    // === Keys, back and rotation ===

    @Override
    public void onBackPressed() {
        // Back does nothing while a pre-roll shows; only AdFlow.end hides the container.
        if (adContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (playerFragment != null) {
            // A first back closes an open guide, a second one the player.
            if (playerFragment.isEpgVisible()) {
                playerFragment.hideEpgPanelView();
            } else {
                closePlayer();
            }
            return;
        }
        // With the search focused, back goes to the list's search instead of leaving.
        if (channelsFragment.isSearchFocused()) {
            channelsFragment.setSearchFocusable(true);
            channelsFragment.showSearch(true);
            return;
        }
        // Only with no ad, no player and no focused search does back leave the activity.
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Player keys act only while a player is open and no ad shows; the keys it does not use
        // fall through to super.
        if (playerFragment != null && adContainer.getVisibility() != View.VISIBLE) {
            switch (keyCode) {
                // Up, on the channel or the d-pad, moves to the next channel, and down to the
                // previous one.
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    playerFragment.nextChannel();
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    playerFragment.previousChannel();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    playerFragment.togglePlaybackControls();
                    return true;
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    playerFragment.showEpgPanel();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // With the guide open this scrolls it, else it changes the picture's aspect.
                    playerFragment.onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    playerFragment.showPlayerControls();
                    return true;
                default:
                    break;
            }
        } else if (playerFragment == null && keyCode == KeyEvent.KEYCODE_SEARCH) {
            channelsFragment.setSearchFocusable(true);
            channelsFragment.showSearch(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing changes for the list alone.
        if (playerFragment == null) {
            return;
        }
        // Landscape gets the full-screen layout; any other orientation, undefined too, gets the
        // portrait one.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerFragment.applyFullscreenLayout();
        } else {
            playerFragment.applyPortraitLayout();
        }
    }
}
