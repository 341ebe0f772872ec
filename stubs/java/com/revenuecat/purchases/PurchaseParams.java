// Stand-in for the RevenueCat billing SDK (an outside service that can't be had here): no store is
// reachable, so no entitlement is active and purchases fail as the store being unavailable; only a
// test's own call to Purchases.setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public class PurchaseParams {
    final Activity activity;
    final StoreProduct product;

    PurchaseParams(Activity activity, StoreProduct product) {
        this.activity = activity;
        this.product = product;
    }

    public static class Builder {
        private final Activity activity;
        private final StoreProduct product;

        public Builder(Activity activity, StoreProduct product) {
            this.activity = activity;
            this.product = product;
        }

        public PurchaseParams build() {
            return new PurchaseParams(activity, product);
        }
    }
}
