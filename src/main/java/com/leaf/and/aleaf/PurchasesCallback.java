/*
 * Kotlin Function1 that takes RevenueCat results and dispatches them by kind. Kinds 0 and 2 take a
 * PurchasesError, and kinds 1 and 3 take Offerings, for MainActivity's create and resume handling
 * respectively. Any other kind passes Offerings to SubscriptionActivity.
 */
package com.leaf.and.aleaf;

import androidx.activity.ComponentActivity;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;
import kotlin.jvm.functions.Function1;

public final class PurchasesCallback implements Function1 {
    public final int kind;
    public final ComponentActivity activity;

    public PurchasesCallback(ComponentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument and activity must match the kind. Passing an error to an offerings kind, or
        // the wrong activity type, throws ClassCastException.
        switch (this.kind) {
            case 0:
                return MainActivity.handleCreateError((MainActivity) this.activity, (PurchasesError) obj);
            case 1:
                return MainActivity.onCreateOfferings((MainActivity) this.activity, (Offerings) obj);
            case 2:
                return MainActivity.handleResumeError((MainActivity) this.activity, (PurchasesError) obj);
            case 3:
                return MainActivity.updateConfigOnResumeOfferings((MainActivity) this.activity, (Offerings) obj);
            default:
                return SubscriptionActivity.onOfferingsLoaded((SubscriptionActivity) this.activity, (Offerings) obj);
        }
    }
}
