/*
 * Checks how PurchaseManager turns an elite status into a tier, and that a start with the Play
 * Store sends purchases to the backend to verify and keeps its unpaid answer. Backend.start builds
 * the manager; setUp then stores a token so requests are signed in. The second test builds its own
 * manager after the store is set up.
 */
package com.pelnerix.footpath.store

import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.settings.Backend
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseManagerTest {
    private val backend = Backend()
    private lateinit var purchases: PurchaseManager

    @Before
    fun setUp() {
        backend.start()
        AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).commit()
        purchases = PurchaseManager.requireInstance()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Builds a status whose expiry lies the given hours from now, or has none for null: 240.0
     * gives 864,000,000 ms ahead, and -2.0 gives 7,200,000 ms ago.
     */
    private fun status(expiresInHours: Double?, autoRenews: Boolean) = EliteStatus(
        "elite.year", "Elite", false, false, null,
        expiresInHours?.let { Date(Date().time + (it * 3_600_000).toLong()) },
        autoRenews, null, false, emptySet(), emptySet(), emptyList()
    )

    @Test
    fun eliteWhileUnexpiredOrInTheRenewalGrace() {
        // Together the cases require a grace period after expiry only while autoRenews is set,
        // lasting at least two hours and ending before twenty-five.
        val cases = listOf(
            status(null, false) to EliteTier.None,
            status(240.0, false) to EliteTier.Elite,
            status(-2.0, true) to EliteTier.Elite,
            status(-2.0, false) to EliteTier.None,
            status(-25.0, true) to EliteTier.None,
        )
        for ((status, tier) in cases) {
            purchases.eliteStatus = status
            assertEquals("$status", tier, purchases.eliteTier)
        }
    }

    @Test
    fun unpaidUserStaysAtNoTier() {
        // A start with the host's Play Store: the store's purchases go to the backend to verify.
        TestStart.playStore()
        // Built after playStore(), so this manager starts with the store in place.
        purchases = PurchaseManager(RuntimeEnvironment.getApplication())
        // Waits for the stored status before checking the verify request and the stored values.
        TestStart.idleUntil { AuthManager.instance.preferences.getString("fph_elite_status", null) != null }
        assertTrue(backend.received("POST /v2/store/verify ").isNotEmpty())
        // The backend's answer is stored: unpaid, no product and no expiry.
        val stored = EliteStatus.jsonAdapter.fromJson(AuthManager.instance.preferences.getString("fph_elite_status", null)!!)!!
        assertEquals(null to null, stored.productId to stored.expiresAt)
        assertEquals(EliteTier.None, purchases.eliteTier)
    }
}
