/*
 * Checks that choosing an export format in ExportDialogFragment while unpaid starts the purchase
 * screen, with the export feature named. chooseFirstFormat shows the dialog on the main activity,
 * idles the looper, clicks the list's first item and returns the next activity started.
 */
package com.pelnerix.footpath.export

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.mapbox.geojson.Point
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The export dialog's tier gate, clicked as the user clicks it. */
@RunWith(RobolectricTestRunner::class)
class ExportGateTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val route = Route().apply { name = "Ridge Walk"; coordinates = listOf(Point.fromLngLat(7.5, 46.1), Point.fromLngLat(7.51, 46.11)) }

  /** Opens the dialog on the route, picks its first format and returns what was started. */
  private fun chooseFirstFormat(): Intent? {
    ExportDialogFragment().apply { route = this@ExportGateTest.route }.show(activity.supportFragmentManager, "export")
    shadowOf(Looper.getMainLooper()).idle()
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(activity).nextStartedActivity
  }

  @Test
  fun unpaidExportOpensThePurchaseScreenEvenWithAPassForTheRoute() {
    // Runs once with no pass and once with a pass naming this route's id; neither may unlock the
    // export.
    for (pass in listOf(emptySet(), setOf(route.routeId))) {
      // A status with each boolean false, set on the shared PurchaseManager before the dialog
      // opens.
      PurchaseManager.requireInstance().eliteStatus = EliteStatus(
          null, null, false, false, null, null, false, null, false, pass, emptySet(), emptyList())
      val started = chooseFirstFormat()!!
      assertEquals(PurchaseActivity::class.java.name, started.component!!.className)
      assertEquals(PremiumFeature.Export, started.getSerializableExtra("elite_feature"))
    }
  }
}
