// Stand-in for the RevenueCat billing SDK (an outside service that can't be had here): no store is
// reachable, so no entitlement is active and purchases fail as the store being unavailable; only a
// test's own call to Purchases.setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases;

import java.util.Map;

public class Offering {
    private final Map<String, Package> packages;

    Offering(Map<String, Package> packages) {
        this.packages = packages;
    }

    public Package getMonthly() {
        return packages.get("$rc_monthly");
    }

    public Package get(String identifier) {
        return packages.get(identifier);
    }
}
