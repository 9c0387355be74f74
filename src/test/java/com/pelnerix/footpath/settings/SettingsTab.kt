/*
 * Gives the app tests a shared fake backend and a driver for the settings tab. Backend answers
 * each request from a fixed table of routes on MockWebServer's threads and logs it in a list that
 * the test thread reads under a lock; start() must run before the app's managers are used, and
 * stop() after each test. SettingsTab launches MainActivity, switches to settings and turns row
 * taps into started activities. It idles the main looper after each step, so posted work has run
 * before the test checks.
 */
package com.pelnerix.footpath.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.Preference
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.sync.SyncManager
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The backend of the account, store and sync tests: it records "METHOD path body" of each request
 * and answers sign-up, log-in, the profile and the store; other reads are empty sync pages and
 * other writes are accepted as sent.
 */
class Backend {
    val server = MockWebServer()
    /**
     * Filled from the server's dispatch threads, so every read and write goes through
     * synchronized(received).
     */
    val received = mutableListOf<String>()

    /**
     * Matches by prefix, so a trailing space pins the path: "POST /v2/routes " matches only
     * /v2/routes itself, while "POST /v2/routes" also matches /v2/routes/<id>.
     */
    fun received(prefix: String) = synchronized(received) { received.filter { it.startsWith(prefix) } }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // The body can be read only once, so the log and the echo branch below share this
                // copy.
                val body = request.body.readUtf8()
                synchronized(received) { received.add("${request.method} $path $body") }
                // Branch order matters: the PATCH to /v2/me is caught before the plain /v2/me
                // branch, which sends the profile. Paths are compared whole, query included,
                // except the product listings, which match by prefix.
                return when {
                    path == "/v2/authenticate" -> json("""{"token":"${SyncManagerTest.TOKEN}","firebase":"f"}""")
                    path == "/v2/users" || request.method == "PATCH" && path == "/v2/me" -> json("{}")
                    path == "/v2/me" -> json("""{"id":1,"firstName":"Ada","lastName":"Hill","email":"ada@example.com","elite":$ELITE}""")
                    path == "/v2/store/verify" -> json("""{"elite":$ELITE}""")
                    path.startsWith("/v2/store/product-listings") -> json(PRODUCTS)
                    // Any write not matched above is answered with its own body, so the app gets
                    // back what it sent as the stored record.
                    request.method != "GET" -> json(body)
                    else -> json("""{"results":[],"nextSyncToken":"s1"}""")
                }
            }
        }
        server.start()
        // Points TestStart at this server before the app's singletons are built and the purchase
        // and sync managers are set up from them.
        TestStart.backend(server)
        val app = TestStart.singletons()
        // Assigned on every start, so a test gets a new PurchaseManager rather than one left from
        // an earlier test.
        PurchaseManager.instance = PurchaseManager(app)
        SyncManager.initialize(app)
    }

    fun stop() {
        // Shuts the server down and clears TestStart's backend, so the next test's start begins
        // without it.
        server.shutdown()
        TestStart.backend(null)
    }

    companion object {
        /** Unpaid: no product, no expiry. */
        const val ELITE = """{"eligibleForTrial":true,"inTrialPeriod":false,"autoRenews":false,"legacy":false,""" +
            """"routeIds":[],"trackIds":[],"unactivatedPasses":[]}"""
        /**
         * One feature and one yearly subscription; the subscription carries a price format but no
         * amount.
         */
        const val PRODUCTS = """{"details":{"cta":{"title":"Go Elite"}},"features":[{"id":"export","title":"Export",""" +
            """"subtitle":"Any format"}],"subscriptions":[{"productId":"footpath.elite.yearly","title":"Yearly","priceFormat":"<price>"}]}"""
    }
}

/** The app started from its launcher activity, switched to the settings tab. */
class SettingsTab {
    /**
     * setup() takes MainActivity through create, start and resume, so the tab is live once
     * construction ends.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    init {
        show(R.id.settingsFragment)
    }

    /** Taps the bottom navigation's item [id]. */
    fun show(id: Int) {
        // Setting selectedItemId goes through the same listener as a tap; idling the looper then
        // lets the navigation's fragment change finish.
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        ShadowLooper.idleMainLooper()
    }

    /**
     * Read afresh on each use, so it follows navigation; the cast throws if the settings host's
     * current destination is not a SettingsFragment.
     */
    val fragment: SettingsFragment
        get() = (activity.supportFragmentManager.findFragmentById(R.id.settings_nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as SettingsFragment

    /**
     * Throws if no preference has this key.
     */
    fun row(key: String): Preference = fragment.findPreference(key)!!

    fun click(key: String) {
        row(key).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Taps the row, leaves the app for the activity it started and returns that activity. */
    fun <T : Activity> open(key: String, type: Class<T>): T {
        click(key)
        // Takes the intent the tap started from Robolectric's queue; pausing MainActivity then
        // mirrors leaving the app before the other activity is built from that intent.
        val intent: Intent = shadowOf(activity).nextStartedActivity
        controller.pause()
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Back in the app after [other] finished. */
    fun back(other: Activity) {
        // Waits for the other activity to call finish before MainActivity resumes, as it would on
        // returning.
        TestStart.idleUntil { other.isFinishing }
        controller.resume()
        ShadowLooper.idleMainLooper()
    }
}

/**
 * Sets the text without idling the looper, unlike tap.
 */
fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    ShadowLooper.idleMainLooper()
}
