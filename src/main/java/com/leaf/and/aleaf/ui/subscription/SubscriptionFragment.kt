/*
 * Shows RevenueCat subscription plans and lets the user buy one. Inflation binds the layout only
 * after checking that its four required text views exist. Once the view is ready, offerings are
 * fetched in a coroutine tied to the view's lifecycle, and the weekly and monthly packages of the
 * current offering fill their views. Tapping one starts a purchase, and the fragment navigates up
 * once that purchase leaves the premium entitlement active. Fetch and purchase failures are only
 * logged.
 */
package com.leaf.and.aleaf.ui.subscription

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.leaf.BindingFragment
import com.leaf.FragmentSubscriptionBinding
import com.leaf.NavigationController
import com.leaf.and.aleaf.R
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesException
import com.revenuecat.purchases.PurchasesTransactionException
import com.revenuecat.purchases.awaitOfferings
import com.revenuecat.purchases.awaitPurchase
import kotlinx.coroutines.launch

class SubscriptionFragment : BindingFragment<FragmentSubscriptionBinding>() {

    /**
     * Inflates without attaching to the container, then either returns a binding or throws naming
     * the first missing view.
     */
    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentSubscriptionBinding {
        val view = inflater.inflate(R.layout.fragment_subscription, container, false)
        // Required views are checked in turn; the last ID tried names the missing view.
        var missingId = R.id.premium_monthly
        val premiumMonthly = view.findViewById<TextView>(R.id.premium_monthly)
        // The description and title views are only checked for presence; the binding keeps the
        // root and the two plan views.
        if (premiumMonthly != null) {
            missingId = R.id.premium_weekly
            val premiumWeekly = view.findViewById<TextView>(R.id.premium_weekly)
            if (premiumWeekly != null) {
                missingId = R.id.subscribe_desc
                if (view.findViewById<TextView>(R.id.subscribe_desc) != null) {
                    missingId = R.id.subscribe_title
                    if (view.findViewById<TextView>(R.id.subscribe_title) != null) {
                        return FragmentSubscriptionBinding(view as ConstraintLayout, premiumMonthly, premiumWeekly)
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onViewReady(view: View) {
        // The coroutine is cancelled when the fragment's view is destroyed, so a late result is
        // not applied to a destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            updateUiWithOfferings()
        }
    }

    private suspend fun updateUiWithOfferings() {
        try {
            Purchases.sharedInstance.awaitOfferings().apply {
                // With no current offering, or no weekly package in it, this view keeps its layout
                // text and gets no click listener; a title "Premium" priced "$1.99" shows as
                // "Premium @ $1.99".
                current?.weekly?.let { weekly ->
                    binding?.premiumWeekly?.text = "${weekly.product.title} @ ${weekly.product.price.formatted}"
                    binding?.premiumWeekly?.setOnClickListener {
                        viewLifecycleOwner.lifecycleScope.launch { purchasePackage(weekly) }
                    }
                }
                current?.monthly?.let { monthly ->
                    binding?.premiumMonthly?.text = "${monthly.product.title} @ ${monthly.product.price.formatted}"
                    binding?.premiumMonthly?.setOnClickListener {
                        viewLifecycleOwner.lifecycleScope.launch { purchasePackage(monthly) }
                    }
                }
            }
        } catch (err: PurchasesException) {
            // Only PurchasesException is caught, and the plan views then stay as laid out.
            Log.e("aleaf", "updateUiWithOfferings error: ", err)
        }
    }

    private suspend fun purchasePackage(packageToPurchase: Package) {
        try {
            // requireActivity throws if the fragment is detached when the tap's coroutine runs.
            val purchaseParams = PurchaseParams.Builder(requireActivity(), packageToPurchase).build()
            Purchases.sharedInstance.awaitPurchase(purchaseParams).apply {
                // Navigates up only if the entitlement is active after the purchase; otherwise the
                // screen stays open.
                if (customerInfo.entitlements["LeafPremium"]?.isActive == true) {
                    NavigationController.forFragment(this@SubscriptionFragment)
                        .navigateUp()
                }
            }
        } catch (err: PurchasesTransactionException) {
            // Only transaction errors are caught and logged; any other exception leaves the
            // coroutine.
            Log.e("aleaf", "purchase error: ", err)
        }
    }

}
