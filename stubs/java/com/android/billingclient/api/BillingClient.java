/*
 * Stand-in for the Play Billing client library (not served): only the members BillingClientWrapper
 * calls. It connects at once and answers on the main looper, like the real client, but its store is
 * unpaid: every purchase flow ends as USER_CANCELED and nothing is owned.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, while the real client needs it to bind to the Play
     * Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** OK while connected, SERVICE_DISCONNECTED otherwise. */
    private BillingResult connected() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    public boolean isReady() {
        return ready;
    }

    /** A client closed by endConnection cannot connect again. */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            if (closed) {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "client is closed"));
                return;
            }
            ready = true;
            stateListener.onBillingSetupFinished(connected());
        });
    }

    public void endConnection() {
        ready = false;
        closed = true;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        BillingResult billingResult = connected();
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Every requested id gets details here, while the real client returns only the
            // products set up in the Play Console.
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(billingResult, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult = connected();
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
            BillingResult canceled = result(BillingResponseCode.USER_CANCELED,
                    "unpaid store: " + productId + " for " + params.obfuscatedAccountId);
            mainHandler.post(() -> listener.onPurchasesUpdated(canceled, null));
        }
        return billingResult;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        BillingResult billingResult = connected();
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(billingResult, Collections.emptyList()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult billingResult = ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "nothing owned") : connected();
        mainHandler.post(() -> responseListener.onConsumeResponse(billingResult, params.purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
