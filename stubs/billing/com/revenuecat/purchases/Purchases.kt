/*
 * Stand-in for RevenueCat's Purchases SDK (billing). The real SDK needs Google Play Billing, which
 * no registry here serves, so this holds just the members the app calls. It answers unpaid: no
 * entitlement is active, there are no offerings and every purchase fails. Only a test's own call
 * (setTestOfferings, setTestActiveEntitlements) gives offerings or a paid state.
 */
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.StoreTransaction

class Purchases private constructor() {
    private var listener: UpdatedCustomerInfoListener? = null
    private var customerInfo = CustomerInfo(EntitlementInfos(emptyMap()))
    internal var offerings: Offerings? = null

    /** The listener hears the current customer info at once and again on each change. */
    fun setUpdatedCustomerInfoListener(listener: UpdatedCustomerInfoListener?) {
        this.listener = listener
        listener?.onReceived(customerInfo)
    }

    /**
     * Answers at once on the caller's thread and never calls onError, unlike the SDK, which
     * fetches customer info in the background and can fail.
     */
    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) = callback.onReceived(customerInfo)

    /** For tests only: the offerings getOfferingsWith answers with (null: an error, as without billing). */
    fun setTestOfferings(offerings: Offerings?) {
        this.offerings = offerings
    }

    /** For tests only: makes these entitlements active and tells the listener. */
    fun setTestActiveEntitlements(vararg identifiers: String) {
        customerInfo = CustomerInfo(EntitlementInfos(identifiers.associateWith { EntitlementInfo(it, true) }))
        listener?.onReceived(customerInfo)
    }

    companion object {
        var debugLogsEnabled = false

        lateinit var sharedInstance: Purchases
            private set

        /** Each configuration starts a new, unpaid instance. */
        fun configure(configuration: PurchasesConfiguration): Purchases =
            Purchases().also { sharedInstance = it }
    }
}

class PurchasesConfiguration private constructor(val apiKey: String) {
    /**
     * The context is ignored here, while the SDK's builder keeps it for the configured instance.
     */
    class Builder(context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(apiKey)
    }
}

class PurchasesError(val message: String)

class CustomerInfo(val entitlements: EntitlementInfos)

class EntitlementInfos(private val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo(val identifier: String, val isActive: Boolean)

class Offerings(val current: Offering?)

class Offering(val identifier: String, val availablePackages: List<Package>) {
    val weekly: Package? get() = availablePackages.firstOrNull { it.identifier == "\$rc_weekly" }
    val monthly: Package? get() = availablePackages.firstOrNull { it.identifier == "\$rc_monthly" }
}

class Package(val identifier: String, val product: StoreProduct)

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) {
    offerings?.let(onSuccess) ?: onError(PurchasesError("No offerings: billing is not available"))
}

/** Billing is not available here, so a purchase always fails and the customer stays unpaid. */
fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction, CustomerInfo) -> Unit
) = onError(PurchasesError("Purchase of ${packageToPurchase.identifier} failed: billing is not available"), false)
