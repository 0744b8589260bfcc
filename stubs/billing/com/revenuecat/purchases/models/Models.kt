/* Part of the billing stand-in (see Purchases.kt): the store models the app reads. */
package com.revenuecat.purchases.models

class StoreProduct(val title: String, val price: Price)

class Price(val formatted: String)

class StoreTransaction(val productIdentifier: String)
