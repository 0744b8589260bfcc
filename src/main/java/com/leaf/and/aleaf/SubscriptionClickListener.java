package com.leaf.and.aleaf;

import android.view.View;

/**
 * Click listener bound to one RevenueCat Package. Kind 0 sends clicks to the monthly handler and
 * any other kind to the weekly one, each receiving the stored package and the clicked view.
 */
public final class SubscriptionClickListener implements View.OnClickListener {
    public final int kind;
    public final SubscriptionActivity activity;
    /**
     * Fully qualified because the simple name Package would clash with java.lang.Package.
     */
    public final com.revenuecat.purchases.Package purchasePackage;

    public SubscriptionClickListener(SubscriptionActivity activity, com.revenuecat.purchases.Package purchasePackage, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.purchasePackage = purchasePackage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.kind != 0) {
            SubscriptionActivity.onWeeklyClick(this.activity, this.purchasePackage, view);
        } else {
            SubscriptionActivity.onMonthlyClick(this.activity, this.purchasePackage, view);
        }
    }
}
