/*
 * Presents a subscription and tip screen where a seek bar picks one of five store products, buys
 * or restores them through the shared Purchases client, and reacts to the resulting customer info.
 * onCreate wires the views and starts two independent asynchronous loads. Customer info replaces
 * the manage-subscription link, and offerings fill the products array slot by slot and set the
 * button price. Purchase and restore both end in handleCustomerInfo, which records the subscribed
 * flag and shows a thank-you sheet. The sheet's callbacks lead either to close or to the review
 * flow, which closes the screen once it completes.
 */
package com.elneren.apps.reddit_now.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.elneren.apps.reddit_now.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import app.ui.ThanksForSubscribingSheet;

import java.util.HashMap;

import app.resources.AppInfo;
import app.resources.SettingsStore;

import app.api.AccountManager2;

public class ActivitySubscription
extends AppCompatActivity
implements ThanksForSubscribingSheet.Callbacks {
    /**
     * Target of the manage button: a help-page fallback set in onCreate, replaced by the store's
     * management URL when customer info arrives, and reset to the fallback on error, null or
     * exception.
     */
    private Uri managementUri;
    private LottieAnimationView animationView;
    /**
     * Slots match seek bar positions 0 to 4: slot 0 holds the monthly subscription, slots 1 to 4
     * hold tip-25 to tip-100. A slot stays null until offerings load, or for good if its package
     * is absent, so every reader checks for null.
     */
    private final StoreProduct[] products = new StoreProduct[5];
    /**
     * Current seek bar position, used to index products; starts at 0 to match the bar's initial
     * progress.
     */
    private int selectedIndex = 0;

    /**
     * Any active entitlement counts as subscribed. An empty set shows a long toast and clears the
     * flag, and any exception, such as from a null customerInfo, also clears it.
     */
    private void handleCustomerInfo(CustomerInfo customerInfo) {
        try {
            if (!customerInfo.getEntitlements().getActive().isEmpty()) {
                try {
                    AppInfo.setSubscribed(true);
                    DialogFragment thanksForSubscribingSheet = ThanksForSubscribingSheet.newInstance();
                    thanksForSubscribingSheet.setCancelable(false);
                    // If show throws IllegalStateException, for example after the activity's state
                    // is saved, the sheet is skipped silently while the flag set above stays true.
                    thanksForSubscribingSheet.show(this.getSupportFragmentManager(), "ThanksForSubscribingFragment");
                } catch (IllegalStateException illegalStateException) {}
            } else {
                Toast.makeText(this, R.string.subscribe_error_cannot_find_entitlement, 1).show();
                AppInfo.setSubscribed(false);
            }
        }
        catch (Exception exception) {
            AppInfo.setSubscribed(false);
        }
    }

    /**
     * Runs when the review flow ends, whatever its outcome, and closes with RESULT_OK.
     */
    private void onReviewFlowComplete(Task task) {
        this.close();
    }

    /**
     * Only a successful request yields the ReviewInfo needed to launch; on failure nothing
     * launches and close is never reached, so the screen stays open.
     */
    private void launchReviewFlow(ReviewManager reviewManager, Task task) {
        if (task.isSuccessful()) {
            reviewManager.launchReviewFlow(this, (ReviewInfo)task.getResult()).addOnCompleteListener(flowTask -> this.onReviewFlowComplete(flowTask));
        }
    }

    /**
     * The current account username is stored as a subscriber attribute before buying. Success
     * passes the new customer info to handleCustomerInfo, and any error, user cancel included,
     * shows the library's message as a short toast.
     */
    private void purchaseProduct(StoreProduct storeProduct) {
        if (storeProduct != null) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("reddit-username", AccountManager2.getInstance().getUsername());
            Purchases.getSharedInstance().setAttributes(hashMap);
            Purchases.getSharedInstance().purchase(new PurchaseParams.Builder(this, storeProduct).build(), new PurchaseCallback(){

                @Override
                public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                    ActivitySubscription.this.handleCustomerInfo(customerInfo);
                }

                @Override
                public void onError(PurchasesError purchasesError, boolean bl) {
                    Toast.makeText(ActivitySubscription.this, purchasesError.getMessage(), 0).show();
                }
            });
        } else {
            Toast.makeText(this, this.getString(R.string.subscribe_error_cannot_find_product), 0).show();
        }
    }

    /**
     * Sets RESULT_OK (-1) with an empty intent, unlike the close button, which finishes without a
     * result and leaves the default RESULT_CANCELED.
     */
    @Override
    public void close() {
        this.setResult(-1, new Intent());
        this.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so that the inflated views pick it up.
        SettingsStore.applyTheme(this, true);
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_subscription);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }
        this.managementUri = Uri.parse("http://support.google.com/googleplay?p=cancelsubsawf");
        this.animationView = (LottieAnimationView)this.findViewById(R.id.lottie_animation_view);
        Button button = (Button)this.findViewById(R.id.btn_subscribe);
        button.setOnClickListener(new View.OnClickListener(){
            // A separate timestamp for each listener, starting at 0, so the first tap always
            // passes and the subscribe and restore buttons throttle independently.
            private long lastClickTime = 0L;

            @Override
            public void onClick(View view) {
                // Ignore repeated taps within one second
                if (System.currentTimeMillis() - this.lastClickTime > 1000L) {
                    this.lastClickTime = System.currentTimeMillis();
                    // The slot is null if offerings have not arrived or lack this package; then
                    // the tap only shows a toast.
                    if (products[selectedIndex] != null) {
                        ActivitySubscription.this.purchaseProduct(products[selectedIndex]);
                    } else {
                        Toast.makeText(ActivitySubscription.this, R.string.subscribe_error_product_not_available, 0).show();
                    }
                }
            }
        });
        ((FloatingActionButton)this.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                ActivitySubscription.this.finish();
            }
        });
        ((Button)this.findViewById(R.id.btn_restore)).setOnClickListener(new View.OnClickListener(){
            private long lastClickTime = 0L;

            @Override
            public void onClick(View view) {
                // Ignore repeated taps within one second
                if (System.currentTimeMillis() - this.lastClickTime > 1000L) {
                    this.lastClickTime = System.currentTimeMillis();
                    // A restore is judged by handleCustomerInfo too, so a restore with no active
                    // entitlement shows the not-found toast.
                    Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback(){

                        @Override
                        public void onError(PurchasesError purchasesError) {
                            Toast.makeText(ActivitySubscription.this, purchasesError.getMessage(), 0).show();
                        }

                        @Override
                        public void onReceived(CustomerInfo customerInfo) {
                            ActivitySubscription.this.handleCustomerInfo(customerInfo);
                        }
                    });
                }
            }
        });
        ((Button)this.findViewById(R.id.btn_manage)).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // managementUri is read at click time, so the link is whatever the customer-info
                // callback has stored by then, passed through applyServerOverride.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(SettingsStore.applyServerOverride(managementUri.toString())));
                ActivitySubscription.this.startActivity(intent);
            }
        });
        SeekBar seekBar = (SeekBar)this.findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        // A maximum of 4 gives five positions, one for each products slot.
        seekBar.setMax(4);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int n, boolean bl) {
                // The index is updated even when the slot is null, but the button keeps its old
                // text. For example, moving to position 2 before tip-50 loads leaves the monthly
                // price shown, while a tap reports the product unavailable.
                selectedIndex = n;
                if (products[selectedIndex] != null) {
                    Price price = products[selectedIndex].getPrice();
                    button.setText(ActivitySubscription.this.getString(R.string.subscribe_price, new Object[]{price.getFormatted()}));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        TextView textView = (TextView)this.findViewById(R.id.seekBarLabel0);
        TextView textView2 = (TextView)this.findViewById(R.id.seekBarLabel25);
        TextView textView3 = (TextView)this.findViewById(R.id.seekBarLabel50);
        TextView textView4 = (TextView)this.findViewById(R.id.seekBarLabel75);
        TextView textView5 = (TextView)this.findViewById(R.id.seekBarLabel100);
        // Each label moves the bar to its position, 0 to 4. If the value differs, this fires
        // onProgressChanged, which updates selectedIndex and the price.
        textView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                seekBar.setProgress(0);
            }
        });
        textView2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                seekBar.setProgress(1);
            }
        });
        textView3.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                seekBar.setProgress(2);
            }
        });
        textView4.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                seekBar.setProgress(3);
            }
        });
        textView5.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                seekBar.setProgress(4);
            }
        });
        TextView textView6 = (TextView)this.findViewById(R.id.tip_message);
        SpannableString spannableString = new SpannableString(this.getString(R.string.tip_message));
        // Bold the first ten characters of the tip message
        spannableString.setSpan(new StyleSpan(1), 0, 10, 33);
        textView6.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Fetched only for the management link; this request and the offerings request below may
        // finish in either order.
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback(){

            @Override
            public void onError(PurchasesError purchasesError) {
                managementUri = Uri.parse("http://support.google.com/googleplay?p=cancelsubsawf");
            }

            @Override
            public void onReceived(CustomerInfo customerInfo) {
                try {
                    managementUri = customerInfo.getManagementURL();
                    if (managementUri == null) {
                        managementUri = Uri.parse("http://support.google.com/googleplay?p=cancelsubsawf");
                    }
                }
                catch (Exception exception) {
                    managementUri = Uri.parse("http://support.google.com/googleplay?p=cancelsubsawf");
                }
            }
        });
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback(){

            @Override
            public void onError(PurchasesError purchasesError) {
                Toast.makeText(ActivitySubscription.this, purchasesError.getMessage(), 0).show();
            }

            @Override
            public void onReceived(Offerings offerings) {
                // Only the offering under this identifier is read; if it is missing, every slot
                // stays null and the button keeps its layout text.
                Offering offering = offerings.get("now_for_reddit");
                if (offering != null) {
                    if (offering.getMonthly() != null) {
                        // The monthly price goes on the button because position 0 is the default
                        // selection.
                        products[0] = offering.getMonthly().getProduct();
                        Price price = products[0].getPrice();
                        button.setText(ActivitySubscription.this.getString(R.string.subscribe_price, new Object[]{price.getFormatted()}));
                    }
                    // Tip packages are looked up by identifier, and each missing one leaves its
                    // slot null.
                    if (offering.get("tip-25") != null) {
                        products[1] = offering.get("tip-25").getProduct();
                    }
                    if (offering.get("tip-50") != null) {
                        products[2] = offering.get("tip-50").getProduct();
                    }
                    if (offering.get("tip-75") != null) {
                        products[3] = offering.get("tip-75").getProduct();
                    }
                    if (offering.get("tip-100") != null) {
                        products[4] = offering.get("tip-100").getProduct();
                    }
                }
            }
        });
    }

    /**
     * Called from the thank-you sheet: review info is requested asynchronously, and the task is
     * then handed to launchReviewFlow.
     */
    @Override
    public void onReviewClicked() {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> this.launchReviewFlow(reviewManager, task));
    }
}
