/*
 * Stand-in for the Play billing client (1.x API, not served here). It talks to no store: it
 * answers from PlayStoreStandIn, which knows no SKU and no purchase until a test registers them,
 * and every purchase flow ends unbought (USER_CANCELED).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // build() accepts a null listener here, whereas the library's build throws
            // IllegalArgumentException without one.
            return new StandInClient(listener);
        }
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    private static class StandInClient extends BillingClient {
        private final PurchasesUpdatedListener purchasesListener;
        private final Handler handler = new Handler(Looper.getMainLooper());

        StandInClient(PurchasesUpdatedListener purchasesListener) {
            this.purchasesListener = purchasesListener;
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished(0);
                }
            });
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
            final List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                SkuDetails details = PlayStoreStandIn.skuDetails(sku);
                if (details != null) {
                    found.add(details);
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(0, found);
                }
            });
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return new Purchase.PurchasesResult(PlayStoreStandIn.purchases());
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (params.getSkuDetails() == null) {
                return 5;
            }
            PlayStoreStandIn.flowLaunched(params.getSkuDetails().getSku());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesListener.onPurchasesUpdated(1, null);
                }
            });
            return 0;
        }
    }
}
