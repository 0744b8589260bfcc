/*
 * Shows a paywall with a weekly and a monthly button, each filled in from the current offering
 * fetched from the purchases library. Both buttons start invisible and become visible only when
 * the offering carries a product for that period, labelled with the product's title and formatted
 * price. A click starts the purchase flow for that package. The error and success callbacks take
 * no further action in this code.
 */
package com.leaf.and.aleaf

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.models.StoreTransaction
import com.revenuecat.purchases.purchasePackageWith

class SubscriptionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // Hidden first, so a failed fetch or a missing package never leaves a button on screen
        // without a price.
        findViewById<Button>(R.id.weekly_btn).visibility = View.INVISIBLE
        findViewById<Button>(R.id.monthly_btn).visibility = View.INVISIBLE

        try {
            // The error callback is empty, so a failed fetch only leaves both buttons hidden.
            Purchases.sharedInstance.getOfferingsWith({ error: PurchasesError -> }) { offerings: Offerings ->
                offerings.current?.weekly?.product?.let { product ->
                    findViewById<Button>(R.id.weekly_btn).text = product.title + " @ " + product.price.formatted
                    findViewById<Button>(R.id.weekly_btn).visibility = View.VISIBLE
                    // The click handler captures the package rather than the product, because
                    // purchasePackageWith takes the package.
                    offerings.current?.weekly?.let { weekly ->
                        findViewById<Button>(R.id.weekly_btn).setOnClickListener {
                            Purchases.sharedInstance.purchasePackageWith(
                                this,
                                weekly,
                                { error: PurchasesError, userCancelled: Boolean -> },
                                { storeTransaction: StoreTransaction, customerInfo: CustomerInfo ->
                                    customerInfo.entitlements["LeafPremium"]?.isActive
                                }
                            )
                        }
                    }
                }
                // The same steps as the weekly block, for the monthly package and button.
                offerings.current?.monthly?.product?.let { product ->
                    findViewById<Button>(R.id.monthly_btn).text = product.title + " @ " + product.price.formatted
                    findViewById<Button>(R.id.monthly_btn).visibility = View.VISIBLE
                    offerings.current?.monthly?.let { monthly ->
                        findViewById<Button>(R.id.monthly_btn).setOnClickListener {
                            Purchases.sharedInstance.purchasePackageWith(
                                this,
                                monthly,
                                { error: PurchasesError, userCancelled: Boolean -> },
                                { storeTransaction: StoreTransaction, customerInfo: CustomerInfo ->
                                    customerInfo.entitlements["LeafPremium"]?.isActive
                                }
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure here is printed to standard output and is not shown to the user.
            println("Fetch products failed: $e")
        }
    }

}
