// Stand-in for the RevenueCat billing SDK (an outside service that can't be had here): no store is
// reachable, so no entitlement is active and purchases fail as the store being unavailable; only a
// test's own call to Purchases.setActiveEntitlementForTest makes an entitlement active.
package com.revenuecat.purchases;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class Purchases {
    private static Purchases shared;
    private static boolean debugLogs;

    private final String appUserId;
    private final Map<String, EntitlementInfo> active = new TreeMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private UpdatedCustomerInfoListener listener;

    private Purchases(PurchasesConfiguration configuration) {
        // The configuration is ignored, so no API key or context is used; the SDK uses the key to
        // reach its backend.
        appUserId = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
    }

    public static void setDebugLogsEnabled(boolean enabled) {
        debugLogs = enabled;
    }

    public static synchronized Purchases configure(PurchasesConfiguration configuration) {
        shared = new Purchases(configuration);
        return shared;
    }

    public static synchronized Purchases getSharedInstance() {
        if (shared == null) {
            throw new IllegalStateException("Purchases.configure was not called");
        }
        return shared;
    }

    /** For tests only: the store reports this entitlement as bought, and listeners hear of it. */
    public void setActiveEntitlementForTest(String identifier) {
        active.put(identifier, new EntitlementInfo(identifier));
        if (listener != null) {
            CustomerInfo info = customerInfo();
            main.post(() -> listener.onReceived(info));
        }
    }

    private CustomerInfo customerInfo() {
        return new CustomerInfo(appUserId, new EntitlementInfos(new TreeMap<>(active)));
    }

    private static PurchasesError storeUnavailable() {
        return new PurchasesError("The device or user is not allowed to make purchases: no store is available.");
    }

    public void setUpdatedCustomerInfoListener(UpdatedCustomerInfoListener listener) {
        this.listener = listener;
        if (listener != null) {
            CustomerInfo info = customerInfo();
            main.post(() -> listener.onReceived(info));
        }
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        CustomerInfo info = customerInfo();
        main.post(() -> callback.onReceived(info));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        CustomerInfo info = customerInfo();
        main.post(() -> callback.onReceived(info));
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        // This always fails with the store-unavailable error, while the SDK fetches offerings from
        // its backend.
        main.post(() -> callback.onError(storeUnavailable()));
    }

    public void setAttributes(Map<String, String> values) {
        // The attributes are only kept in memory and never read; the SDK sends them to its
        // backend.
        attributes.putAll(values);
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        // This always fails without opening any purchase flow, and reports that the user did not
        // cancel.
        main.post(() -> callback.onError(storeUnavailable(), false));
    }
}
