/*
 * Application subclass that keeps the application context in a static field, initializes app
 * components and the store provider, then configures RevenueCat purchases and mirrors each
 * customer-info update into AppInfo as a subscription flag and user id.
 */
package com.elneren.apps.reddit_now;

import android.app.Application;
import android.content.Context;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener;

import account.AccountComponent;

import components.AppComponents;

import app.resources.AppInfo;

import store.StoreProvider;

public class RedditNow extends Application {
    /**
     * Null until onCreate runs, so getAppContext returns null if called earlier.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private void handleCustomerInfo(CustomerInfo info) {
        try {
            // Premium means at least one active entitlement; an empty active set stores false.
            boolean isPremium = !info.getEntitlements().getActive().isEmpty();
            // An exception is swallowed by the catch below, so the stored values stay as they
            // were. If setRevenueCatUserId fails, setSubscribed has already run.
            AppInfo.setSubscribed(isPremium);
            AppInfo.setRevenueCatUserId(info.getOriginalAppUserId());
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        AppComponents.initialize(appContext);
        AccountComponent.getInstance().setStoreProvider(StoreProvider.get());
        new AppInfo(this);

        // Configure RevenueCat
        Purchases.setDebugLogsEnabled(false);
        // configure has to run before getSharedInstance below, which needs an already configured
        // instance.
        Purchases.configure(
                new PurchasesConfiguration.Builder(this, "YOUR_REVENUECAT_API_KEY").build()
        );

        // Listen for customer info updates
        Purchases.getSharedInstance().setUpdatedCustomerInfoListener(new UpdatedCustomerInfoListener() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                handleCustomerInfo(customerInfo);
            }
        });
    }
}
