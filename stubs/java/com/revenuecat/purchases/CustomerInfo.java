// Stand-in for the RevenueCat billing SDK (an outside service that can't be had here): no store is
// reachable, so no entitlement is active and purchases fail as the store being unavailable; only a
// test's own call to Purchases.setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases;

import android.net.Uri;

public class CustomerInfo {
    private final String originalAppUserId;
    private final EntitlementInfos entitlements;

    CustomerInfo(String originalAppUserId, EntitlementInfos entitlements) {
        this.originalAppUserId = originalAppUserId;
        this.entitlements = entitlements;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public String getOriginalAppUserId() {
        return originalAppUserId;
    }

    /** No store holds a subscription, so there is nothing to manage. */
    public Uri getManagementURL() {
        return null;
    }
}
