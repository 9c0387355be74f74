/*
 * Opens settings rows through SettingsTab against a Backend server that is started before and
 * stopped after each test, and checks what each row starts. The tutorial's last page stores a
 * picked activity type and finishes. The release notes load the backend's HTML, send the elite
 * link to the purchase screen and show again after a state restore. The rate row runs the review
 * flow once and then opens the store listing. The support, beta and share rows build their
 * intents, read one by one through Robolectric's nextStartedActivity.
 */
package com.pelnerix.footpath.settings

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.onboarding.OnboardingActivity
import com.pelnerix.footpath.onboarding.TutorialPrefs
import com.pelnerix.footpath.releasenotes.ReleaseNotesFragment
import com.pelnerix.footpath.review.ReviewPrompt
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.sync.TestStart
import com.pelnerix.footpath.tracks.TracksTab
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The screens the settings' help rows open: the tutorial, the release notes and the review prompt. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val backend = Backend()

    @Before
    fun setUp() = backend.start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun tutorialEndsWithTheActivityPickerWhoseChoiceIsStored() {
        val onboarding = SettingsTab().open("tutorial", OnboardingActivity::class.java)
        val pager = onboarding.findViewById<ViewPager2>(R.id.onboarding_pager)
        // Four pages, so index 3 is the last, and setCurrentItem without smooth scroll jumps there
        // at once.
        assertEquals(4, pager.adapter!!.itemCount)
        pager.setCurrentItem(3, false)
        ShadowLooper.idleMainLooper()
        // FragmentStateAdapter tags its page fragments "f" plus the item id, which by default is
        // the position, so "f3" is the last page.
        val last = onboarding.supportFragmentManager.findFragmentByTag("f3")!!.requireView()
        last.findViewById<View>(R.id.activity_type_button).performClick()
        ShadowLooper.idleMainLooper()

        val walking = onboarding.getString(ActivityType.Walking.labelRes!!)
        val picker = onboarding.supportFragmentManager.findFragmentByTag("select_activity_type_fragment")!!
        val list = picker.requireView().findViewById<RecyclerView>(R.id.activity_type_recyclerview)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.list_title)?.text == walking }.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(ActivityType.Walking, ActivityType.getSelected(onboarding))
        assertEquals(walking, last.findViewById<TextView>(R.id.activity_type_button).text.toString())

        // The permission is granted before the tap, and the check needs both the stored completion
        // flag and the activity finishing.
        shadowOf(onboarding.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        last.findViewById<View>(R.id.start_planning_button).performClick()
        assertTrue(TutorialPrefs(onboarding).isTutorialComplete && onboarding.isFinishing)
    }

    @Test
    fun releaseNotesShowTheBackendsHtmlAndRouteTheEliteLink() {
        val others = backend.server.dispatcher
        var asked: String? = null
        // Wraps the running dispatcher: release-notes requests get NOTES and record their path,
        // and every other path still goes to the previous one.
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.startsWith("/v2/release-notes")) MockResponse().setBody(NOTES).also { asked = request.path }
                else others.dispatch(request)
        }
        val tab = SettingsTab()
        tab.click("release_notes")
        // The notes fragment sits in the settings fragment's child manager under "release_notes",
        // and the wait is on its view.
        TestStart.idleUntil { tab.fragment.childFragmentManager.findFragmentByTag("release_notes")?.view != null }
        assertEquals("/v2/release-notes?platform=android&current_version=2.0.2&previous_version=0.0", asked)

        val notes = tab.fragment.childFragmentManager.findFragmentByTag("release_notes") as ReleaseNotesFragment
        val web = notes.requireView().findViewById<WebView>(R.id.release_notes_webview)
        assertEquals(NOTES, shadowOf(web).lastLoadDataWithBaseURL.data)
        // A true result means the app handled the elite link itself, here by starting
        // PurchaseActivity.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link("https://footpath.example/elite")))
        assertEquals(PurchaseActivity::class.java.name, shadowOf(tab.activity).nextStartedActivity.component!!.className)

        // The app's process ends with the notes open; restored from its saved state, they show again.
        val saved = Bundle().also { tab.controller.pause().stop().saveInstanceState(it) }
        // A new MainActivity is built from the saved bundle, and the test then selects the
        // settings tab so its restored fragments show.
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
        restored.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.settingsFragment
        ShadowLooper.idleMainLooper()
        val again = TracksTab.fragment<ReleaseNotesFragment>(restored).requireView().findViewById<WebView>(R.id.release_notes_webview)
        assertEquals(NOTES, shadowOf(again).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun rateLaunchesTheReviewFlowThenOpensTheStoreListing() {
        TutorialPrefs(RuntimeEnvironment.getApplication()).isTutorialComplete = true
        val tab = SettingsTab()
        ReviewPrompt.setInstance(ReviewPrompt(tab.activity.applicationContext))
        val preferences = PreferenceManager.getDefaultSharedPreferences(tab.activity)
        // Starting at 0 makes the later check that the flow stored a time meaningful.
        preferences.edit().putLong("lastShownRatingPrompt", 0).commit()

        tab.click("rate")
        // The review flow ran: its completion stored the prompt date; nothing else opened.
        assertTrue(preferences.getLong("lastShownRatingPrompt", 0) > 0)
        assertNull(shadowOf(tab.activity).nextStartedActivity)

        // With the prompt time now stored, the second tap opens the store listing for the app's
        // package instead.
        tab.click("rate")
        assertEquals(Uri.parse("market://details?id=com.pelnerix.footpath"), shadowOf(tab.activity).nextStartedActivity.data)
    }

    @Test
    fun supportBetaAndShareRowsStartTheirMessages() {
        val tab = SettingsTab()
        TestStart.forgetFileProviderRoots()
        tab.click("email")
        val support = shadowOf(tab.activity).nextStartedActivity
        assertEquals(listOf(tab.activity.getString(R.string.support_email)), support.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // The diagnostics file it attaches, through the export provider.
        val diagnostics = tab.activity.contentResolver.openInputStream(support.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!
        assertTrue(diagnostics.reader().readText().endsWith("; 0)"))

        tab.click("beta")
        val beta = shadowOf(tab.activity).nextStartedActivity
        assertEquals(listOf(tab.activity.getString(R.string.beta_email)), beta.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // Logged out and unpaid: user id 0, tier None.
        assertTrue(beta.getStringExtra(Intent.EXTRA_TEXT)!!.contains("-0-0\n"))

        tab.click("share")
        // The share row starts a chooser, and the share intent itself rides in its EXTRA_INTENT.
        val share = shadowOf(tab.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(tab.activity.getString(R.string.share_app_url), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * A minimal main-frame GET with a gesture, enough to hand a URL to the web view client.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    companion object {
        /**
         * Its only link is the elite URL that the release-notes test expects to open the purchase
         * screen.
         */
        const val NOTES = """<html><body><h1>What's new</h1><a href="https://footpath.example/elite">Elite</a></body></html>"""
    }
}
