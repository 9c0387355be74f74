/*
 * Drives the settings tab's account rows the way a user would, against a local Backend that
 * records every request. Tests open the login, signup or account screens from the tab, type into
 * fields and tap buttons. They then check the tab's rows, AuthManager's state and the request
 * bodies the Backend received. A Timber tree planted around each test collects every log message,
 * so a test can check that the password and token do not appear. TestStart.idleUntil waits for
 * asynchronous work such as network calls and dialogs before asserting.
 */
package com.pelnerix.footpath.authflow

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import com.pelnerix.footpath.R
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.settings.Backend
import com.pelnerix.footpath.settings.SettingsTab
import com.pelnerix.footpath.settings.tap
import com.pelnerix.footpath.settings.type
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber

/** The account rows of the settings tab, used as a person uses them. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val backend = Backend()
    private lateinit var tab: SettingsTab
    /** What the app wrote to its log. */
    private val logged = mutableListOf<String>()
    private val log = object : Timber.Tree() {
        // Both the write here and the test's later read lock the list, because messages can come
        // from threads other than the test's.
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { synchronized(logged) { logged.add(message) } }
    }

    @Before
    fun setUp() {
        // Uprooted again in tearDown, so one test's tree does not keep collecting messages in
        // later tests.
        Timber.plant(log)
        backend.start()
        tab = SettingsTab()
    }

    @After
    fun tearDown() {
        backend.stop()
        Timber.uproot(log)
    }

    /**
     * Completes a log-in through the UI and returns to the tab, so later steps see the logged-in
     * rows. This sends one authenticate request.
     */
    private fun logIn() {
        val auth = tab.open("login", AuthActivity::class.java)
        auth.type(R.id.login_textfield_email, "ada@example.com")
        auth.type(R.id.login_textfield_password, "secret")
        auth.tap(R.id.login_button)
        tab.back(auth)
    }

    /** Taps the success dialog's Dismiss. */
    private fun dismiss() {
        // The success dialog appears only after an asynchronous request finishes, so the helper
        // waits for it to show before tapping.
        TestStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the navigation triggered by Dismiss run before the caller checks the current
        // destination.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun signUpThenLogInShowsTheAccount() {
        // Before sign-up the account row is hidden.
        assertFalse(tab.row("account").isVisible)
        val auth = tab.open("signup", AuthActivity::class.java)
        auth.type(R.id.signup_textfield_first_name, "Ada")
        auth.type(R.id.signup_textfield_last_name, "Hill")
        auth.type(R.id.signup_textfield_email, "ada@example.com")
        auth.type(R.id.signup_textfield_password, "secret")
        auth.tap(R.id.signup_button)
        tab.back(auth)

        val signUp = backend.received("POST /v2/users ").single()
        assertTrue(signUp, "\"firstName\":\"Ada\"" in signUp && "\"email\":\"ada@example.com\"" in signUp)
        // Sign-up is followed by exactly one authenticate call with the same email, after which
        // the account row shows that email and the signup row hides.
        assertTrue(backend.received("POST /v2/authenticate ").single().contains("ada@example.com"))
        assertTrue(tab.row("account").isVisible)
        assertEquals("ada@example.com", tab.row("account").summary)
        assertFalse(tab.row("signup").isVisible)
        // Neither the password nor the token reaches the log.
        assertEquals(emptyList<String>(), synchronized(logged) { logged.filter { "secret" in it || SyncManagerTest.TOKEN in it } })
    }

    @Test
    fun aLogInCancelledWhileItWaitsForTheBackendDoesNotHoldUpTheNext() {
        // The original dispatcher is kept so the wrapper can pass every request on to it.
        val answers = backend.server.dispatcher
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the first authenticate request is held. It signals that it arrived and then
                // blocks until release, so the first log-in can be cancelled while its request is
                // in flight.
                if (request.path == "/v2/authenticate" && arrived.count > 0) { arrived.countDown(); release.await() }
                return answers.dispatch(request)
            }
        }
        val first = CoroutineScope(Dispatchers.IO).launch { AuthManager.instance.login("ada@example.com", "secret") }
        assertTrue(arrived.await(10, TimeUnit.SECONDS))
        first.cancel()
        release.countDown()
        // Cancel, then release the held request, then join. This ensures the cancelled log-in has
        // fully ended before the second one starts.
        runBlocking { first.join() }

        // The second log-in must finish within ten seconds and return null, and the email must
        // then be set.
        assertNull(runBlocking { withTimeout(10_000) { AuthManager.instance.login("ada@example.com", "secret") } })
        assertEquals("ada@example.com", AuthManager.instance.email)
    }

    @Test
    fun profileEditIsSent() {
        logIn()
        // As kept from an earlier session, before the name was changed on another device.
        AuthManager.instance.lastName = "Stale"
        val account = tab.open("account", AccountSettingsActivity::class.java)
        val lastName = account.findViewById<TextView>(R.id.account_settings_textfield_last_name)
        // The profile comes from the backend.
        TestStart.idleUntil { lastName.text.toString() == "Hill" }
        account.type(R.id.account_settings_textfield_last_name, "Stone")
        account.tap(R.id.account_settings_button_save)
        // The save ends, after its log-in again, in the success dialog.
        TestStart.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Stone", AuthManager.instance.lastName)

        val patch = backend.received("PATCH /v2/me ").single()
        // The PATCH carries the edited last name together with the unchanged first name.
        assertTrue(patch, "\"lastName\":\"Stone\"" in patch && "\"firstName\":\"Ada\"" in patch)
    }

    @Test
    fun logOutClearsTheAccount() {
        logIn()
        assertEquals("ada@example.com", tab.row("account").summary)
        tab.click("logout")
        TestStart.idleUntil { !tab.row("account").isVisible }

        // Logging out clears the shown email, brings back the login row and removes the token and
        // email from AuthManager.
        assertNull(tab.row("account").summary)
        assertTrue(tab.row("login").isVisible)
        assertFalse(AuthManager.instance.hasAuthToken)
        assertNull(AuthManager.instance.email)
    }

    @Test
    fun forgotPasswordSendsTheReset() {
        val auth = tab.open("login", AuthActivity::class.java)
        auth.tap(R.id.login_button_forgotPassword)
        auth.type(R.id.forgot_password_textfield_email, "ada@example.com")
        auth.tap(R.id.reset_password_button)
        TestStart.idleUntil { backend.received("POST /v2/reset_password ").isNotEmpty() }

        assertTrue(backend.received("POST /v2/reset_password ").single().contains("ada@example.com"))
        dismiss()
        // After Dismiss, the auth flow is back on the login screen.
        assertEquals(R.id.loginFragment, auth.findNavController(R.id.auth_nav_host).currentDestination?.id)
    }

    @Test
    fun changePasswordChecksTheOldOneAndSendsTheNew() {
        logIn()
        val account = tab.open("account", AccountSettingsActivity::class.java)
        account.tap(R.id.account_settings_button_change_password)
        account.type(R.id.change_password_textfield_current_password, "secret")
        account.type(R.id.change_password_textfield_new_password, "better secret")
        account.type(R.id.change_password_textfield_confirm_password, "better secret")
        account.tap(R.id.change_password_button_save)
        // logIn already sent one authenticate request, so a count of three means the
        // current-password check and the re-login have both happened. They are logins[1] and
        // logins[2].
        TestStart.idleUntil { backend.received("POST /v2/authenticate ").size == 3 }

        // Checked with the current password, changed, then logged in with the new one.
        val logins = backend.received("POST /v2/authenticate ")
        assertTrue(logins[1], "\"password\":\"secret\"" in logins[1])
        assertTrue(backend.received("PATCH /v2/me ").single().contains("\"password\":\"better secret\""))
        assertTrue(logins[2], "\"password\":\"better secret\"" in logins[2])
        // Dismiss goes back to the account screen, whose close button shows again.
        dismiss()
        assertEquals(R.id.accountSettingsFragment, account.findNavController(R.id.auth_nav_host).currentDestination?.id)
        // The home-as-up flag in the action bar's display options is what shows the close button.
        assertTrue(account.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }
}
