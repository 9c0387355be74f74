package com.pelnerix.footpath.store

import android.app.Activity
import android.content.DialogInterface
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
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
    fun eliteRowOpensThePurchaseScreenWithNothingPaid() {
        val tab = SettingsTab()
        tab.click("learn_more_elite")
        tab.activity.tap(R.id.manage_elite_purchase_button)
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java,
            shadowOf(tab.activity).nextStartedActivity).setup().get()

        // Without a Play Store the billing client is unavailable: the screen says so instead of
        // the plans, and closes unpaid.
        TestStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("billing_unavailable", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, purchase.findViewById<View>(R.id.purchase_button_container).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(purchase.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).resultCode)
        assertEquals(EliteTier.None, PurchaseManager.requireInstance().eliteTier)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun keyStore() = TestStart.keyStore()
    }
}
