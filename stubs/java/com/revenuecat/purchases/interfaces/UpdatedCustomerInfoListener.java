// Stand-in for the RevenueCat billing SDK (an outside service that can't be had here): no store is
// reachable, so no entitlement is active and purchases fail as the store being unavailable; only a
// test's own call to Purchases.setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreTransaction;

public interface UpdatedCustomerInfoListener {
    void onReceived(CustomerInfo customerInfo);
}
