package com.pelnerix.footpath.sync

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import androidx.core.content.FileProvider
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.database.TemporaryTrackRepository
import com.pelnerix.footpath.database.TrackDaoProvider
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.offline.OfflineManager
import com.pelnerix.stubs.playstore.PlayBillingStandIn
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * What the tests of sync, store, offline and guidance share. Singletons outlive a test in
 * Robolectric's sandbox, so each test builds again, on its own files, those that
 * FootpathApplication.onCreate creates.
 */
object TestStart {
    fun singletons(): Application {
        val app = RuntimeEnvironment.getApplication()
        AppDatabaseHolder.setInstance(AppDatabaseHolder(app))
        RouteRepository.instance = null
        RouteRepository.initialize(app)
        TrackRepository.setInstance(TrackRepository(app))
        ListRepository.setInstance(ListRepository(app))
        ListRouteRepository.setInstance(ListRouteRepository(app))
        TrackDaoProvider.setInstance(TrackDaoProvider(app))
        TemporaryTrackRepository.instance = null
        TemporaryTrackRepository.initialize(app)
        AuthManager.initialize(app)
        OfflineManager.instance = OfflineManager(app)
        return app
    }

    /** FileProvider keeps its roots in a static map; each Robolectric test has its own files dir. */
    fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    /** Installs the Play Store's billing service stand-in on the host, where the billing client finds it. */
    fun playStore() {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName(PlayBillingStandIn.PACKAGE, PlayBillingStandIn::class.java.name)
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(PlayBillingStandIn.BIND_ACTION))
        shadowOf(app).setComponentNameAndServiceForBindService(service, PlayBillingStandIn())
    }

    /**
     * Points the app's API client at [server], or with null back at its default host; the setting
     * is read when the client is built.
     */
    fun backend(server: MockWebServer?) {
        if (server != null) System.setProperty("footpath.baseUrl", server.url("/").toString())
        else System.clearProperty("footpath.baseUrl")
        FootpathApiRepository::class.java.getDeclaredField("sharedInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper, where Dispatchers.Main and the stand-ins' callbacks run, until [done]. */
    fun idleUntil(done: () -> Boolean) {
        repeat(6000) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }
}
