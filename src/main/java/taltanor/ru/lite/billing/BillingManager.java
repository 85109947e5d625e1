/*
 * Decides whether ads should show by checking Play subscriptions for three SKUs, and starts
 * subscription purchases. connect() must run first: it builds the client with a purchase listener
 * and starts the connection. Once setup succeeds, it loads details for the three SKUs into
 * skuDetailsMap and scans active subscriptions. An owned SKU turns adsEnabled off and calls
 * onNotSubscribed; otherwise ads stay on, the shared ad preference is set to enabled and onChecked
 * fires. launchPurchaseFlow reads the details that query stored, and every setup or purchase
 * result code is reported to EventReporter.
 */
package taltanor.ru.lite.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import taltanor.ru.lite.analytics.EventReporter;
import taltanor.ru.mathlibrary.AdPreferences;

public class BillingManager {

    /**
     * Created in connect(); querySkuDetails, queryActiveSubscriptions and launchPurchaseFlow all
     * use it, so connect() has to run before any of them.
     */
    private BillingClient billingClient;

    private Context context;

    /**
     * Starts true, so ads show until billing answers. Only setNotSubscribed sets it false. A
     * failed setup or a disconnect reloads it from AdPreferences.
     */
    private boolean adsEnabled = true;
    /**
     * When true, a successful purchase also calls onConnected before onNotSubscribed. The value is
     * also passed along with every purchase report.
     */
    private boolean notifyOnConnect = false;
    /**
     * Optional. Each notify helper checks it for null, so events that fire before setListener are
     * dropped.
     */
    private BillingListener listener;

    /**
     * Keyed by SKU id and filled later by the querySkuDetails callback. It stays empty until that
     * query answers with code 0.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Set by launchPurchaseFlow and attached to purchase reports. An update that arrives before
     * any flow was launched is reported with this placeholder.
     */
    private String currentSku = "not_id";

    private String skuFirst;
    private String skuSecond;
    private String skuThird;



    public BillingManager(Context context, String skuFirst, String skuSecond, String skuThird) {
        this.context = context;
        this.skuFirst = skuFirst;
        this.skuSecond = skuSecond;
        this.skuThird = skuThird;
    }

    /**
     * Turns ads off and tells the listener. Called both when setup finds an owned subscription and
     * when a purchase update returns OK.
     */
    private void setNotSubscribed() {
        adsEnabled = false;
        if (listener != null) {
            listener.onNotSubscribed();
        }
    }

    private void notifyChecked() {
        if (listener != null) {
            listener.onChecked();
        }
    }

    private void notifyConnected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * Requests "subs" details for all three SKUs. The answer arrives later on the callback, so the
     * map can still be empty right after this returns.
     */
    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams
                .newBuilder();
        List<String> skuList = new ArrayList<> ();
        skuList.add(skuFirst);
        skuList.add(skuSecond);
        skuList.add(skuThird);
        params.setSkusList(skuList);
        params.setType("subs");
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            int responseCode,
                            List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (responseCode == 0) {
                            // Code 0 is OK, matching the labels in the report switches. On any
                            // other code the map keeps what it already held.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the owned subscriptions from the client. The list can be null, which the setup
     * callback checks.
     */
    private List<Purchase> queryActiveSubscriptions() {
        return billingClient.queryPurchases("subs").getPurchasesList();
    }


    public void setListener(BillingListener listener) {
        this.listener = listener;
    }


    public void setNotifyOnConnect(boolean notifyOnConnect) {
        this.notifyOnConnect = notifyOnConnect;
    }


    public String getSkuThird() {
        return skuThird;
    }

    public String getSkuFirst() {
        return skuFirst;
    }

    public String getSkuSecond() {
        return skuSecond;
    }

    public Map<String, SkuDetails> getSkuDetailsMap() {
        return skuDetailsMap;
    }

    /**
     * Callbacks driven by connect(). onConnected fires only after a successful purchase with
     * notifyOnConnect set. onChecked fires when the check ends with ads on or with the stored
     * state. onNotSubscribed fires when ads are turned off.
     */
    public interface BillingListener {
        void onConnected();
        void onChecked();
        void onNotSubscribed();
    }

    public void connect() {
        // Форма уведомления о покупке
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(
                    int responseCode,
                    List<Purchase> purchases) {
                // Code 0 with a non-null purchase list turns ads off at once, inside the purchase
                // callback.
                if (responseCode == 0 && purchases != null) {
                    if (notifyOnConnect) {
                        notifyConnected();
                    }
                    setNotSubscribed();
                }

                // Every outcome is logged with the SKU from launchPurchaseFlow, including cancels
                // and errors. Codes outside -2..8 match no case and are not reported.
                switch (responseCode) {
                    case -2: {
                        EventReporter.reportSubscription(currentSku, "FEATURE_NOT_SUPPORTED", notifyOnConnect);
                        break;
                    }
                    case -1: {
                        EventReporter.reportSubscription(currentSku, "SERVICE_DISCONNECTED", notifyOnConnect);
                        break;
                    }
                    case 0: {
                        EventReporter.reportSubscription(currentSku, "OK", notifyOnConnect);
                        break;
                    }
                    case 1: {
                        EventReporter.reportSubscription(currentSku, "USER_CANCELED", notifyOnConnect);
                        break;
                    }
                    case 2: {
                        EventReporter.reportSubscription(currentSku, "SERVICE_UNAVAILABLE", notifyOnConnect);
                        break;
                    }
                    case 3: {
                        EventReporter.reportSubscription(currentSku, "BILLING_UNAVAILABLE", notifyOnConnect);
                        break;
                    }
                    case 4: {
                        EventReporter.reportSubscription(currentSku, "ITEM_UNAVAILABLE", notifyOnConnect);
                        break;
                    }
                    case 5: {
                        EventReporter.reportSubscription(currentSku, "DEVELOPER_ERROR", notifyOnConnect);
                        break;
                    }
                    case 6: {
                        EventReporter.reportSubscription(currentSku, "ERROR", notifyOnConnect);
                        break;
                    }
                    case 7: {
                        EventReporter.reportSubscription(currentSku, "ITEM_ALREADY_OWNED", notifyOnConnect);
                        break;
                    }
                    case 8: {
                        EventReporter.reportSubscription(currentSku, "ITEM_NOT_OWNED", notifyOnConnect);
                        break;
                    }
                }
            }
        };
        // Подключаем клиент
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        // Purchase results from launchPurchaseFlow are delivered to the listener registered here.
        builder.setListener(purchasesUpdatedListener);
        billingClient = builder.build();

        BillingClientStateListener clientStateListener =
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int billingResponseCode) {
                        // Setup succeeded. Example: if an active subscription's SKU equals
                        // skuSecond, the loop matches at that entry, calls setNotSubscribed, marks
                        // it processed and breaks. The ads-on branch below is then skipped.
                        if (billingResponseCode == 0) {
                            querySkuDetails();
                            List<Purchase> purchasesInApp = queryActiveSubscriptions();
                            boolean subscribedProcessed = false;
                            if (purchasesInApp != null) {
                                for (int i = 0; i < purchasesInApp.size(); i++) {
                                    String purchasesSku = purchasesInApp.get(i).getSku();
                                    if (TextUtils.equals(skuFirst, purchasesSku)
                                            || TextUtils.equals(skuSecond, purchasesSku)
                                            || TextUtils.equals(skuThird, purchasesSku)) {
                                        setNotSubscribed();
                                        subscribedProcessed = true;
                                        break;
                                    }
                                }
                            }
                            // Reached when no owned subscription matches any of the three SKUs, or
                            // when the list is null. Saving true means a later failed setup reads
                            // ads as enabled.
                            if (!subscribedProcessed) {
                                adsEnabled = true;
                                AdPreferences.setCommonAdsEnabled(true, context);
                                notifyChecked();
                            }
                        } else {
                            // Setup failed, so use the value stored by the last successful check
                            // instead of the default true.
                            adsEnabled = AdPreferences.isCommonAdsEnabled(context);
                            notifyChecked();
                        }
                        // Runs after adsEnabled is settled for this connection, so the event
                        // carries the decided state.
                        switch (billingResponseCode) {
                            case -2: {
                                EventReporter.reportBilling(adsEnabled, "FEATURE_NOT_SUPPORTED");
                                break;
                            }
                            case -1: {
                                EventReporter.reportBilling(adsEnabled, "SERVICE_DISCONNECTED");
                                break;
                            }
                            case 0: {
                                EventReporter.reportBilling(adsEnabled, "OK");
                                break;
                            }
                            case 1: {
                                EventReporter.reportBilling(adsEnabled, "USER_CANCELED");
                                break;
                            }
                            case 2: {
                                EventReporter.reportBilling(adsEnabled, "SERVICE_UNAVAILABLE");
                                break;
                            }
                            case 3: {
                                EventReporter.reportBilling(adsEnabled, "BILLING_UNAVAILABLE");
                                break;
                            }
                            case 4: {
                                EventReporter.reportBilling(adsEnabled, "ITEM_UNAVAILABLE");
                                break;
                            }
                            case 5: {
                                EventReporter.reportBilling(adsEnabled, "DEVELOPER_ERROR");
                                break;
                            }
                            case 6: {
                                EventReporter.reportBilling(adsEnabled, "ERROR");
                                break;
                            }
                            case 7: {
                                EventReporter.reportBilling(adsEnabled, "ITEM_ALREADY_OWNED");
                                break;
                            }
                            case 8: {
                                EventReporter.reportBilling(adsEnabled, "ITEM_NOT_OWNED");
                                break;
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Same fallback as a failed setup. Nothing in this class reconnects, so
                        // connect() has to be called again.
                        adsEnabled = AdPreferences.isCommonAdsEnabled(context);
                        notifyChecked();
                    }
                };
        billingClient.startConnection(clientStateListener);
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }


    /**
     * Stores sku for the purchase report, then opens the purchase screen with details taken from
     * skuDetailsMap. Those details exist only if querySkuDetails has already answered for that
     * SKU.
     */
    public void launchPurchaseFlow(Activity context, String sku) {
        currentSku = sku;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsMap.get(sku))
                .build();
        billingClient.launchBillingFlow(context, flowParams);
    }

}
