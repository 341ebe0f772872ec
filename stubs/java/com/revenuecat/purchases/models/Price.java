// Stand-in for the RevenueCat billing SDK (an outside service that can't be had here): no store is
// reachable, so no entitlement is active and purchases fail as the store being unavailable; only a
// test's own call to Purchases.setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases.models;

public class Price {
    private final String formatted;

    public Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }
}
