/*
 * Walks from the settings tab's elite row to the purchase screen, picks the plan and checks that a
 * failing store purchase shows the billing-unavailable message and leaves the tier at none. The
 * row click brings up a manage button in MainActivity, and that button starts PurchaseActivity,
 * which the test builds from the started intent. Dialogs are read through ShadowDialog as each one
 * appears.
 */
package com.pelnerix.footpath.store

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.settings.Backend
import com.pelnerix.footpath.settings.SettingsTab
import com.pelnerix.footpath.settings.tap
import com.pelnerix.footpath.sync.TestStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {
    private val backend = Backend()

    @Before
    fun setUp() = backend.start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun eliteRowOpensThePlansAndBuyingEndsUnpaid() {
        TestStart.playStore()
        val tab = SettingsTab()
        tab.click("learn_more_elite")
        tab.activity.tap(R.id.manage_elite_purchase_button)
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java,
            shadowOf(tab.activity).nextStartedActivity).setup().get()
        val button = purchase.findViewById<View>(R.id.purchase_button_container)
        // The button is not visible right after setup, so the test waits for it before tapping.
        TestStart.idleUntil { button.visibility == View.VISIBLE }
        button.performClick()
        ShadowLooper.idleMainLooper()

        // The backend's plan at the store's price.
        val plans = ShadowDialog.getLatestDialog()
        // The backend's listing has no amount, so this price is not the backend's.
        assertEquals("$39.99", plans.findViewById<TextView>(R.id.plan_selection_left_plan_price).text.toString())
        plans.findViewById<View>(R.id.plan_selection_left_plan).performClick()
        // The plan dialog stays the latest until another dialog is shown, which is the error.
        TestStart.idleUntil { ShadowDialog.getLatestDialog() != plans }
        val error = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(purchase.getString(R.string.billing_billing_unavailable),
            error.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The failed purchase must not change the tier.
        assertEquals(EliteTier.None, PurchaseManager.requireInstance().eliteTier)
    }
}
