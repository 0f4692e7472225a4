/* Stand-in for the Play Billing client library (not served): only the members BillingClientWrapper calls. */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
