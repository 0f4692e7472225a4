/*
 * Wraps the Play Billing client for in-app products. init builds the client and, once it is
 * connected, loads product details for the ids collected by addSKU and replays the purchases the
 * account already owns. Every operation goes through connect, which runs its work at once when the
 * client is ready and otherwise starts a connection first. Product details land in the
 * skusWithProductDetails map, keyed by product id, and purchase reads that map to launch the
 * billing flow. Live purchase updates and the startup purchase query both go through
 * purchasesUpdated, which reports completed purchases and three kinds of failure to
 * AppActivity.Callback. init must run before any other method, because each one uses
 * billingClient.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance serves as the client's listener for purchase updates, product-detail replies and
 * consume results.
 */
public class BillingClientWrapper implements
        PurchasesUpdatedListener,
        ProductDetailsResponseListener,
        ConsumeResponseListener {

    private static final String TAG = "BillingClientWrapper";

    /**
     * Holds the latest product details by product id and is null until the first reply. Each
     * successful reply replaces the whole map through postValue, so getValue sees the new map only
     * after the main thread runs the post.
     */
    public MutableLiveData<Map<String, ProductDetails>>
            skusWithProductDetails = new MutableLiveData<>();
    /**
     * Holds the product ids to query, in insertion order and without duplicates. querySkuDetails
     * reads it each time it runs, so ids added later are picked up only by the next query.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * Assigned only in init, and every other method dereferences it, so calling any of them
     * earlier throws NullPointerException.
     */
    private BillingClient billingClient;

    /**
     * Used only for the log. For example, three purchases with one acknowledged log acknowledged=1
     * unacknowledged=2.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : purchasesList) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG,
                "logAcknowledgementStatus: acknowledged=" + ack_yes +
                        " unacknowledged=" + ack_no);
    }

    /**
     * Sends each purchase in the PURCHASED state to AppActivity.Callback with code 100, along with
     * its product id, purchase token and the account id attached when it was bought. Pending or
     * unspecified purchases are skipped, and a null list only logs.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        if (null != purchasesList) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
            for (Purchase purchase:purchasesList) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "processPurchases: purchase not completed, state=" + purchase.getPurchaseState());
                    continue;
                }
                // Only the first product id is sent, so a purchase that covers several products
                // reports just one of them.
                AppActivity.Callback(100,purchase.getSkus().get(0),
                        purchase.getPurchaseToken(),
                        purchase.getAccountIdentifiers().getObfuscatedAccountId());
            }
        }
    }

    /**
     * Repeated calls with the same id add it only once.
     */
    void addSKU(String sku) {
        if (!skuList.contains(sku)) {
            skuList.add(sku);
        }
    }

    /**
     * When the client is ready, onSuccess runs immediately; otherwise a connection is started and
     * onSuccess runs once setup returns OK. A disconnect calls onError, which is empty by default.
     * A non-OK setup result calls neither callback, so the caller's work does not run.
     */
    public void connect(ConnectListener connectListener) {
        if (billingClient.isReady()) {
            connectListener.onSuccess();
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "onBillingServiceDisconnected");
                    connectListener.onError();
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        connectListener.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Consuming the token lets the same product be bought again. The outcome arrives in
     * onConsumeResponse, which only logs it.
     */
    void consume(String purchaseToken) {
        Log.d(TAG, "consume " + purchaseToken);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.consumeAsync(consumeParams, this);
    }

    /**
     * The connection is ended only when the client is ready; a client that is still connecting is
     * left alone.
     */
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d(TAG,
                    "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Builds the client with this object as the purchase listener and pending purchases enabled,
     * then loads product details and owned purchases once connected. Any addSKU calls made before
     * the connection completes are included in that first query.
     */
    public void init(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        connect(new ConnectListener() {
            @Override
            public void onSuccess() {
                querySkuDetails();
                queryPurchases();
            }
        });
    }

    /**
     * Consume results, whether they succeed or fail, reach only the log; nothing is reported to
     * AppActivity.
     */
    @Override
    public void onConsumeResponse(
            @NonNull BillingResult billingResult,
            @NonNull String purchaseToken
    ) {
        Log.d(TAG, "onConsumeResponse: " + billingResult.getResponseCode() + " " +
                billingResult.getDebugMessage() + " " + purchaseToken);
    }

    /**
     * Turns the details reply into the product-id map. On OK, a null list posts an empty map, so
     * later purchase calls find nothing and query again. Otherwise each product is keyed by its id
     * and the count is compared with skuList: for example, 3 ids requested and 2 returned logs
     * "Expected 3, Found 2". Error codes only log and leave the previous map in place.
     */
    @Override
    public void onProductDetailsResponse(
            @NonNull BillingResult billingResult,
            List<ProductDetails> skuDetailsList
    ) {
        Log.wtf(TAG, "onProductDetailsResponse 123");
        if (billingResult == null) {
            Log.wtf(TAG, "onProductDetailsResponse: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                int expected = skuList.size();
                if (skuDetailsList == null) {
                    skusWithProductDetails.postValue(Collections.emptyMap());
                    Log.e(TAG,
                            "onProductDetailsResponse: Expected " + expected
                                    + ", Found null SkuDetails. "
                                    + "Check to see if the SKUs you requested are correctly published "
                                    + "in the Google Play Console.");
                } else {
                    // The new map replaces the old one outright, so any product missing from this
                    // reply also disappears from skusWithProductDetails.
                    Map<String, ProductDetails> newSkusDetailList = new HashMap<>();
                    for (ProductDetails details : skuDetailsList) {
                        newSkusDetailList.put(details.getProductId(), details);
                    }
                    skusWithProductDetails.postValue(newSkusDetailList);
                    int found = newSkusDetailList.size();
                    if (found == expected) {
                        Log.i(TAG, "onProductDetailsResponse: Found " + found + " SkuDetails");
                    } else {
                        Log.e(TAG,
                                "onProductDetailsResponse: Expected " + expected
                                        + ", Found " + found + " SkuDetails. "
                                        + "Check to see if the SKUs you requested are correctly "
                                        + "published in the Google Play Console.");
                    }
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }

    /**
     * The client calls this for purchase updates; the handling is shared with the startup query
     * through purchasesUpdated.
     */
    @Override
    public void onPurchasesUpdated(
            @NonNull BillingResult billingResult,
            @Nullable List<Purchase> purchases
    ) {
        Log.i(TAG, "onPurchasesUpdated");
        purchasesUpdated(billingResult, purchases);
    }

    /**
     * Looks up the product's details in the current map. If they are not loaded yet, it starts a
     * new details query and returns without launching or reporting anything, so the caller has to
     * try again after the details arrive. Otherwise it launches the flow with orderId stored as
     * the purchase's account id, which processPurchases later passes back to AppActivity.Callback.
     */
    public void purchase(final Activity activity,final String sku,final String orderId) {
        Log.d(TAG, "purchase " + sku +" "+orderId);
        ProductDetails productDetails =
                skusWithProductDetails.getValue() != null
                        ? skusWithProductDetails.getValue().get(sku)
                        : null;
        if (productDetails == null) {
            Log.d(TAG, "purchase failed");
            querySkuDetails();
            return;
        }

        connect(new ConnectListener() {
            @Override
            public void onSuccess() {
                // The flow is posted to the activity's UI thread, so it launches there whichever
                // thread runs this callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails).build()
                                );
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(orderId)
                                .build();
                        // This result covers only the launch itself; the purchase outcome arrives
                        // later through onPurchasesUpdated.
                        BillingResult billingFlowResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                        Log.d(TAG, "launchBillingFlow: BillingResponse " + billingFlowResult.getResponseCode()
                                + " " + billingFlowResult.getDebugMessage());
                    }
                });
            }
        });

    }

    /**
     * Handles both live updates and the startup query. OK passes the list to processPurchases.
     * User cancel, already owned and developer error each report code 101 with the reason's name.
     * Any other code, such as SERVICE_UNAVAILABLE, is only logged and reaches no callback.
     */
    void purchasesUpdated(BillingResult billingResult,
                          List<Purchase> purchases) {
        Log.i(TAG,"purchasesUpdated 2");
        if (billingResult == null) {
            Log.wtf(TAG, "purchasesUpdated: null BillingResult");
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("purchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "purchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "purchasesUpdated: User canceled the purchase");
                AppActivity.Callback(101,"USER_CANCELED","");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "purchasesUpdated: The user already owns this item");
                AppActivity.Callback(101,"ITEM_ALREADY_OWNED","");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "purchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                AppActivity.Callback(101,"DEVELOPER_ERROR","");
                break;
        }
    }

    /**
     * Fetches the in-app purchases the account currently holds and routes them through
     * purchasesUpdated, so completed but unconsumed purchases are reported again with code 100,
     * for example after a restart.
     */
    void queryPurchases() {
        connect(new ConnectListener() {
            @Override
            public void onSuccess() {
                   billingClient.queryPurchasesAsync(
                              QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                              new PurchasesResponseListener() {
                                   @Override
                                   public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                      Log.i(TAG,"onQueryPurchasesResponse");
                                       purchasesUpdated(billingResult, list);
                                   }
                               }
                   );
            }
        });
    }

    /**
     * Builds one in-app product entry for each id in skuList at the moment the connection is ready
     * and sends them all in a single request. The reply goes to onProductDetailsResponse.
     */
    public void querySkuDetails() {
        connect(new ConnectListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "querySkuDetails " + skuList.size());
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String sku : skuList) {

                    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP).build();
                    Log.i(TAG,"querySkuDetails product: " + sku);
                    products.add(product);
                }

                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();

                Log.i(TAG,"querySkuDetailsAsync");
                billingClient.queryProductDetailsAsync(params, BillingClientWrapper.this);
            }
        });
    }
}
