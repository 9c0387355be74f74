package com.pelnerix.footpath.settings

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Point
import com.pelnerix.footpath.R
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.ui.OutlineTextView
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = Backend()
    private val route = Route().apply {
        name = "Ridge loop"
        lastSyncTime = Date()
        coordinates = listOf(Point.fromLngLat(7.5, 46.0), Point.fromLngLat(7.5, 46.045))
    }

    @Before
    fun setUp() {
        backend.start()
        runBlocking { RouteRepository.instance!!.saveRoute(route) }
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun unitsChangeTheDistanceInTheRouteList() {
        val tab = SettingsTab()
        fun distanceInAllRoutes(): String {
            tab.show(R.id.listsFragment)
            val lists = tab.activity.findViewById<RecyclerView>(R.id.lists_recyclerView)
            TestStart.idleUntil { lists.findViewHolderForAdapterPosition(0) != null }
            val all = (0 until lists.adapter!!.itemCount).mapNotNull { lists.findViewHolderForAdapterPosition(it) }
                .single { it.itemView.findViewById<TextView>(R.id.list_title)?.text == "All Routes" }
            all.itemView.performClick()
            var distance: OutlineTextView? = null
            TestStart.idleUntil {
                ShadowLooper.idleMainLooper()
                distance = tab.activity.findViewById(R.id.route_item_distance)
                distance != null
            }
            return distance!!.text.toString().also { tab.activity.onBackPressedDispatcher.onBackPressed() }
        }

        assertEquals("3.11 mi", distanceInAllRoutes())
        tab.show(R.id.settingsFragment)
        tab.click("fph_units")
        // Entries: system, imperial, metric, nautical.
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        ShadowLooper.idleMainLooper()
        assertEquals("5.01 km", distanceInAllRoutes())
    }

    @Test
    fun forceSyncSendsALocalRoute() {
        val tab = SettingsTab()
        // Signed in after the app started, so no sync has run yet.
        AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).commit()
        AuthManager.instance.email = "ada@example.com"
        assertTrue(backend.received("POST /v2/routes").isEmpty())

        tab.click("force_sync")
        TestStart.idleUntil { backend.received("POST /v2/routes ").isNotEmpty() }
        val upload = backend.received("POST /v2/routes ").single()
        assertTrue(upload, "\"${route.routeId}\"" in upload && "Ridge loop" in upload)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun keyStore() = TestStart.keyStore()
    }
}
