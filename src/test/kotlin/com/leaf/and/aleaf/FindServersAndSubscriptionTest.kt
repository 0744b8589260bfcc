/*
 * Checks two screens. The find-servers activity is opened directly, and its test run is counted in
 * the printed output. The subscription screen lists packages from the billing stub's test
 * offerings. Without setTestOfferings the stub answers with no offerings, so no "title @ price"
 * row may appear.
 */
package com.leaf.and.aleaf

import com.revenuecat.purchases.Offering
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import device.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FindServersAndSubscriptionTest {
    private val device = Device()

    @Test
    fun findServersRunsOneTestToTheEnd() {
        Output().use { out ->
            device.start(".FindServersActivity")
            device.view("Start").performClick()
            assertTrue(device.shows("Running"))
            // This taps the button while it reads Running, and the count below expects the tap not
            // to start a second run.
            device.tap("Running")
            assertTrue(device.waitUntil { device.shows("100%") && device.shows("Start") })
            device.settle(1000)
            // Splitting on the marker gives one more piece than there are markers, so one "done"
            // line gives two pieces and a count of 1.
            assertEquals(1, out.text.split("leaf: server test done").size - 1)
        }
    }

    @Test
    fun subscriptionShowsTheCurrentOfferingAndStaysUnpaid() {
        device.launch()
        Purchases.sharedInstance.setTestOfferings(
            Offerings(
                Offering(
                    "default", listOf(
                        Package("\$rc_weekly", StoreProduct("Weekly", Price("$1.99"))),
                        Package("\$rc_monthly", StoreProduct("Monthly", Price("$4.99")))
                    )
                )
            )
        )
        device.tap("Subscribe")
        assertTrue(device.shows("Monthly @ $4.99"))
        assertTrue(device.view("Weekly @ $1.99").hasOnClickListeners())
        // The stub's purchase always fails, so after the tap the test only expects to get back to
        // the main screen with Subscribe still shown.
        device.tap("Weekly @ $1.99")
        device.back()
        assertTrue(device.shows("Subscribe"))
    }

    @Test
    fun subscriptionWithoutOfferingsShowsNoPackage() {
        device.launch()
        device.tap("Subscribe")
        assertEquals(SubscriptionActivity::class.java, device.top.javaClass)
        assertFalse(device.screen().contains(" @ "))
    }
}
