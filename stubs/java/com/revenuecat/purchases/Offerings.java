// Stand-in for the RevenueCat billing SDK (an outside service that can't be had here): no store is
// reachable, so no entitlement is active and purchases fail as the store being unavailable; only a
// test's own call to Purchases.setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases;

import java.util.Map;

public class Offerings {
    private final Map<String, Offering> all;

    Offerings(Map<String, Offering> all) {
        this.all = all;
    }

    public Offering get(String identifier) {
        return all.get(identifier);
    }
}
