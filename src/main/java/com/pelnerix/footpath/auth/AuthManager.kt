/*
 * Keeps the user's session in encrypted shared preferences and runs every sign-in path against
 * FootpathApiRepository. Registration, linking, profile and password changes each end by calling
 * login, which stores the returned token and credentials and then notifies listeners. refreshLogin
 * and guardRegistered call login again with the stored email and password when the token is
 * missing or expired. Two volatile flags make a concurrent caller of registerAnonymous or login
 * wait for the call already running instead of sending its own request. The companion object holds
 * one instance, so initialize must run before getInstance or anything that reaches it, such as the
 * userId setter.
 */
package com.pelnerix.footpath.auth

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.amplitude.api.Amplitude
import com.auth0.android.jwt.JWT
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.Failure
import com.pelnerix.footpath.api.Success
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.sync.SyncManager
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The constructor is private, so instances come only from initialize, which stores the new one in
 * sharedInstance.
 */
class AuthManager private constructor(private val context: Context) {
    /**
     * onLoggedIn fires after login has stored a token, and onLogout fires after logout has cleared
     * the session. forced is true when logout was triggered by a 401 or by missing credentials,
     * and false by default.
     */
    interface AuthListener {
        fun onLoggedIn()
        fun onLogout(forced: Boolean)
    }

    /**
     * login and logout loop over a copy of this list, so a callback may add or remove listeners
     * without disturbing the loop.
     */
    private val listeners: MutableList<AuthListener> = mutableListOf()
    private val securePrefs: SharedPreferences

    /**
     * Set while registerAnonymous has a request running. Any other caller polls this flag, then
     * judges success from whatever token is stored.
     */
    @Volatile private var registeringAnonymous = false
    @Volatile private var loggingIn = false

    /**
     * A listener that is already registered is ignored, so each one gets at most one call per
     * event.
     */
    fun addListener(callback: AuthListener) {
        if (!listeners.contains(callback)) {
            listeners.add(callback)
        }
    }

    fun removeListener(callback: AuthListener) {
        listeners.remove(callback)
    }

    init {
        val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

        // If the store cannot be opened, the file is recreated empty. All stored credentials and
        // tokens are lost, so hasAuthToken reads false and the next guardRegistered registers a
        // new anonymous account.
        securePrefs = try {
            EncryptedSharedPreferences.create(
                    context.applicationContext,
                    "SecurePreferences",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // The existing preferences file could not be opened: delete it and create a new one
            val dir = File(context.filesDir.parent!! + "/shared_prefs/SecurePreferences.xml")
            // The path starts from the parent of filesDir because shared preferences live in the
            // sibling shared_prefs directory.
            dir.delete()
            val preferences = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    "SecurePreferences",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )

            GlobalScope.launch(Dispatchers.Main) {
            }

            preferences
        }
    }

    /**
     * Gives other code direct access to the same encrypted store.
     */
    val preferences: SharedPreferences
        get() = securePrefs

    var email: String?
        get() = securePrefs.getString("email", null)
        set(value) =
                securePrefs.edit().putString("email", value).apply()

    var password: String?
        get() = securePrefs.getString("password", null)
        set(value) =
                securePrefs.edit().putString("password", value).apply()

    var firstName: String?
        get() = securePrefs.getString("firstName", null)
        set(value) =
                securePrefs.edit().putString("firstName", value).apply()

    var lastName: String?
        get() = securePrefs.getString("lastName", null)
        set(value) =
                securePrefs.edit().putString("lastName", value).apply()

    var userId: String?
        get() = securePrefs.getString("userId", null)
        set(value) {
            securePrefs.edit().putString("userId", value).apply()

            // The value is read back through the singleton and passed to Amplitude, Firebase
            // Analytics and Crashlytics, and only when analytics is enabled. Crashlytics gets an
            // empty string in place of null, so logout clears the id there as well.
            if (Analytics.analyticsEnabled) {
                Amplitude.getInstance().setUserId(getInstance().userId)
                Firebase.analytics.setUserId(getInstance().userId)
                FirebaseCrashlytics.getInstance().setUserId(getInstance().userId ?: "")
            }
        }

    val firebaseAuthToken: String?
        get() = securePrefs.getString("firebaseAuthToken", null)

    val authToken: String?
        get() = securePrefs.getString("authToken", null)

    /**
     * Decodes authToken as a JWT and compares its exp claim with the current time. A missing
     * token, a token without exp, or one that fails to parse all count as not expired, which is
     * why callers pair this check with hasAuthToken.
     */
    val isTokenExpired: Boolean
        get() = try {
            val jwt = authToken?.let { JWT(it) }
            jwt?.expiresAt?.before(Date()) == true
        } catch (e: Throwable) {
            false
        }

    /**
     * Returns null with no network call while a token exists and is not expired. With no token it
     * registers an anonymous account and logs the outcome. With a token whose exp is already past,
     * it calls refreshLogin, which logs in again with the stored credentials.
     */
    suspend fun guardRegistered(): ErrorResponse? {
        if (!hasAuthToken || isTokenExpired) {
            if (!hasAuthToken) {
                val error = registerAnonymous()

                if (error == null) {
                    Analytics.logEvent(Analytics.AnalyticsEvent.SignupAnonymous, mapOf(
                            "source" to "guard_registered"
                    ))
                } else {
                    Timber.d("Guard registered error ${error.error}")
                    Analytics.logEventWithDetails(Analytics.AnalyticsEvent.SignupAnonymousError, Error(error.error), mapOf(
                            "source" to "guard_registered"
                    ))
                }

                return error
            }

            return refreshLogin()
        }
        return null
    }

    /**
     * Anonymous accounts are recognised only by the stored email ending with a fixed suffix. A
     * null email counts as not anonymous.
     */
    val isAnonymous: Boolean
        get() = email?.endsWith("@anonymous.routeapp.example") == true

    val hasAuthToken: Boolean
        get() = authToken != null

    val isRegisteredUser: Boolean
        get() = hasAuthToken && !isAnonymous

    private suspend fun registerAnonymous(): ErrorResponse? {
        // The check and the set happen under the object's lock, and also returns the old value, so
        // only one of several concurrent callers sees false and goes on. Every other caller polls
        // every 10 ms until that call clears the flag.
        if (synchronized(this) { registeringAnonymous.also { registeringAnonymous = true } }) {
            while (registeringAnonymous) {
                delay(10)
            }

            // Always return success if the user has an AuthToken and it's not expired
            if (hasAuthToken && !isTokenExpired) {
                return null
            }

            // Code 0 is set here together with a localized message; it is not an HTTP status.
            return ErrorResponse(0, context.getString(R.string.auth_error_register_anonymous))
        }

        // Every exit clears the flag: on an exception, on an error result, and in the finally
        // around login. A path that skipped this would leave waiting callers polling forever.
        val result = try {
            FootpathApiRepository.getInstance().registerAnonymous()
        } catch (e: Throwable) {
            registeringAnonymous = false
            throw e
        }

        val value = result.value
        if (value == null) {
            registeringAnonymous = false
            return result.error
        }

        // The credentials are stored before login so that refreshLogin can reuse them later. Names
        // left over from a previous account are cleared.
        val (email, password) = value
        this.email = email
        this.password = password
        this.firstName = null
        this.lastName = null

        val error = try {
            login(email, password)
        } finally {
            registeringAnonymous = false
        }
        return error
    }

    /**
     * A caller that arrives while another login is running waits for it. It then succeeds only if
     * that login left a valid token, and it never sends its own credentials.
     */
    suspend fun login(email: String, password: String): ErrorResponse? {
        if (loggingIn) {
            while (loggingIn) {
                delay(10)
            }

            // Always return success if the user has an AuthToken and it's not expired
            if (hasAuthToken && !isTokenExpired) {
                return null
            }

            return ErrorResponse(0, context.getString(R.string.auth_error_login_unknown))
        }

        loggingIn = true

        Timber.d("Logging in")
        val result = try {
            FootpathApiRepository.getInstance().login(email, password)
        } catch (e: Throwable) {
            loggingIn = false
            throw e
        }

        // A 401 wipes the whole session through logout(true) before the error is returned. The
        // finally clears the flag even if logout throws, for example when SyncManager is not
        // initialized.
        if (result.error != null && result.error!!.code == 401) {
            try {
                logout(true)
            } finally {
                loggingIn = false
            }
            return result.error
        } else if (result.value?.token != null) {
            try {
                // userId comes from the token's id claim. If parsing fails, the error is ignored
                // and the previous userId stays.
                this.userId = JWT(result.value!!.token!!).getClaim("id").asString()
            } catch (e: Throwable) {
            }

            // The token is written before any listener is called, so onLoggedIn handlers already
            // see hasAuthToken as true.
            securePrefs.edit().putString("authToken", result.value!!.token).apply()
            this.email = email
            this.password = password
            securePrefs.edit().putString("firebaseAuthToken", result.value?.firebase).apply()

            Timber.d("Logged in!")
            // The flag is cleared before analytics and listeners run, so a listener that calls
            // login starts a new login instead of waiting on itself.
            loggingIn = false
            Analytics.updateUserProperties(context)
            for (l in listeners.toList()) {
                l.onLoggedIn()
            }

            return null
        }

        // A non-401 error is returned unchanged, and the stored session is kept.
        loggingIn = false
        return result.error
    }

    /**
     * Identity and tokens are cleared first, then SyncManager must exist. If it does not, the
     * exception is thrown after the local session is gone and before any listener is told.
     */
    suspend fun logout(forced: Boolean = false) {
        userId = null
        email = null
        password = null
        securePrefs.edit().putString("authToken", null).apply()
        securePrefs.edit().putString("firebaseAuthToken", null).apply()

        this.firstName = null
        this.lastName = null

        (SyncManager.instance ?: throw IllegalStateException("SyncManager must be initialized")).logout()

        Analytics.logEvent(Analytics.AnalyticsEvent.Logout, null)
        Analytics.updateUserProperties(context)
        for (l in listeners.toList()) {
            l.onLogout(forced)
        }
    }

    /**
     * Without both an email and a password no refresh is possible: a token that is still stored is
     * dropped through a forced logout, and the error is returned either way. Otherwise login runs
     * only when the token is expired or force is true, and a valid token returns null with no
     * request.
     */
    suspend fun refreshLogin(force: Boolean = false): ErrorResponse? {
        val email = this.email
        val password = this.password

        if (email == null || password == null) {
            if (hasAuthToken) {
                Analytics.logEvent(Analytics.AnalyticsEvent.ForceLogout, mapOf(
                        "source" to "empty_credentials"
                ))

                logout(true)
            }
            return ErrorResponse(0, context.getString(R.string.auth_error_refresh_missing_email))
        }

        return if (isTokenExpired || force) {
            val error = login(email, password)

            // The 401 has already triggered logout inside login, so here it is only recorded.
            if (error != null && error.code == 401) {
                Analytics.logEventWithDetails(Analytics.AnalyticsEvent.ForceLogout, Error(error.error), mapOf(
                        "source" to "refresh_login_error"
                ))
            }

            if (error == null) {
                Analytics.logEvent(Analytics.AnalyticsEvent.LoginRefresh, null)
            }

            error
        } else {
            null
        }
    }

    /**
     * An anonymous user with a token is upgraded in place: the session is refreshed, then the
     * profile is updated with the new details. Anyone else gets a new account through register.
     * Both paths then store the details and log in with them.
     */
    suspend fun register(
            firstName: String,
            lastName: String,
            email: String,
            password: String,
            referralCode: String?): ErrorResponse? {
        if (isAnonymous && hasAuthToken) {
            val refreshError = refreshLogin()
            if (refreshError != null) {
                return refreshError
            }

            val error = FootpathApiRepository.getInstance().updateProfile(
                    firstName,
                    lastName,
                    email,
                    password,
                    referralCode).error
            if (error != null) {
                return error
            }
        } else {
            val error = FootpathApiRepository.getInstance().register(firstName, lastName, email, password, referralCode).error
            if (error != null) {
                return error
            }
        }

        this.email = email
        this.password = password
        this.firstName = firstName
        this.lastName = lastName

        return login(email, password)
    }

    suspend fun link(email: String, password: String): ErrorResponse? {
        val refreshError = refreshLogin()
        if (refreshError != null) {
            return refreshError
        }

        // On Success, the return inside the when exits with the result of logging in as the linked
        // account, so only a Failure reaches the final return.
        val result = FootpathApiRepository.getInstance().link(email, password)
        val error = when (result) {
            is Success -> {
                return login(email, password)
            }
            is Failure -> result.failureValue
        }

        return error
    }

    /**
     * A user who is not registered gets null, the same as success, and nothing is sent. login uses
     * the stored password, and refreshLogin succeeds only when both email and password are stored.
     */
    suspend fun updateProfile(name: String, lastName: String, email: String): ErrorResponse? {
        if (!isRegisteredUser) return null

        val refreshError = refreshLogin()
        if (refreshError != null) {
            return refreshError
        }

        val error = FootpathApiRepository.getInstance().updateProfile(
                name, lastName, email, null, null
        ).error
        if (error != null) {
            return error
        }

        this.email = email
        this.firstName = name
        this.lastName = lastName
        return login(email, password!!)
    }

    /**
     * The current password is checked with a direct repository login whose result is used only for
     * its error. After that the new password is sent, stored, and used to log in again.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): ErrorResponse? {
        val email = this.email
        if (!isRegisteredUser || email == null) {
            // This 400 is set locally and does not come from the server.
            return ErrorResponse(400, "Not logged in")
        }

        val error = FootpathApiRepository.getInstance().login(email, currentPassword).error
        if (error != null) {
            return error
        }

        val changeError = FootpathApiRepository.getInstance().updateProfile(
                null, null, null, newPassword, null
        ).error
        if (changeError != null) {
            return changeError
        }

        this.password = newPassword
        return login(email, newPassword)
    }

    suspend fun resetPassword(email: String?): ErrorResponse? {
        // The email is passed through as given, null included.
        return FootpathApiRepository.getInstance().resetPassword(email).error
    }

    companion object {
        /**
         * Each call to initialize replaces this instance, and the listeners registered on the old
         * one are dropped.
         */
        @SuppressLint("StaticFieldLeak")
        private var sharedInstance: AuthManager? = null

        val instance: AuthManager
            /**
             * JvmName lets Java callers use instance() instead of the generated getter name.
             */
            @JvmName("instance") get() = getInstance()

        fun getInstance(): AuthManager {
            // Throws until initialize has run.
            return sharedInstance ?: throw IllegalStateException("AuthManager must be initialized")
        }

        fun requireInstance(): AuthManager = getInstance()

        fun initialize(context: Context) {
            sharedInstance = AuthManager(context)
        }
    }
}
