/*
 * Hosts the purchase navigation graph, passes the launching intent's extras to the graph's start
 * destination, and blocks back navigation while the success screen is showing.
 */
package com.pelnerix.footpath.store

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.forcePortraitOnSmallerScreens

class PurchaseActivity : AppCompatActivity() {
  /**
   * Lazy so the lookup runs only after setContentView has inflated the navigation host.
   */
  private val navController by lazy { findNavController(R.id.purchase_fragment) }

  override fun onBackPressed() {
    if (navController.currentDestination?.id != R.id.purchaseSuccess) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_purchase)

    forcePortraitOnSmallerScreens()

    navController.setGraph(R.navigation.purchase_graph, intent.extras)
  }
}
