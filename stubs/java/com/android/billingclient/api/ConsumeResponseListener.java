/* Stand-in for the Play Billing client library (not served): only the members BillingClientWrapper calls. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
