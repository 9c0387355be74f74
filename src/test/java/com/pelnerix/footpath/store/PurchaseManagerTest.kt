package com.pelnerix.footpath.store

import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.EliteStatus
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseManagerTest {
    private val server = MockWebServer()
    private lateinit var purchases: PurchaseManager

    @Before
    fun setUp() {
        // The store's verify answers unpaid: a status with no expiry.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody(
            """{"elite":{"eligibleForTrial":true,"inTrialPeriod":false,"autoRenews":false,"legacy":false,""" +
                """"routeIds":[],"trackIds":[],"unactivatedPasses":[]}}"""))
        server.start()
        TestStart.backend(server)
        val app = TestStart.singletons()
        AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).commit()
        purchases = PurchaseManager(app)
        PurchaseManager.instance = purchases
    }

    @After
    fun tearDown() {
        server.shutdown()
        TestStart.backend(null)
    }

    private fun status(expiresInHours: Double?, autoRenews: Boolean) = EliteStatus(
        "elite.year", "Elite", false, false, null,
        expiresInHours?.let { Date(Date().time + (it * 3_600_000).toLong()) },
        autoRenews, null, false, emptySet(), emptySet(), emptyList()
    )

    @Test
    fun eliteWhileUnexpiredOrInTheRenewalGrace() {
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
        runBlocking { purchases.updateEliteStatus() }
        assertEquals(EliteTier.None, purchases.eliteTier)
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun keyStore() = TestStart.keyStore()
    }
}
