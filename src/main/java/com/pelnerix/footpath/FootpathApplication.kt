/*
 * Sets up the process at startup and tracks whether any activity is visible. onCreate runs in a
 * fixed order: logging first so later steps can report, then remote config, preferences and a
 * version check, then repositories, analytics, auth, purchases, sync, map, offline, review and
 * track services, and last the sync start and the version write. Each singleton is created only
 * while its holder is still empty. ActivityLifecycleTracker shares activeActivityCount with
 * isInForeground, adding one for each started activity and removing one for each stopped one.
 */
package com.pelnerix.footpath

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.amplitude.api.Amplitude
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.database.RouteRepository
import com.pelnerix.footpath.database.TemporaryTrackRepository
import com.pelnerix.footpath.database.TrackDaoProvider
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.guidance.TrackManager
import com.pelnerix.footpath.offline.OfflineManager
import com.pelnerix.footpath.review.ReviewPrompt
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.sync.SyncManager
import com.mapbox.mapboxsdk.Mapbox
import com.jakewharton.threetenabp.AndroidThreeTen
import timber.log.Timber

class FootpathApplication : Application() {
  /**
   * Started activities minus stopped ones; only ActivityLifecycleTracker changes it.
   */
  private var activeActivityCount = 0
  val isInForeground: Boolean
    get() {
      return activeActivityCount > 0
    }

  override fun onCreate() {
    super.onCreate()

    // Setup Logging
    Timber.plant(CrashlyticsTree())

    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    AndroidThreeTen.init(applicationContext)

    // Setup remote config
    val remoteConfig = FirebaseRemoteConfig.getInstance()
    remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    // The fetch is asynchronous, so the listener may apply amplitude_enabled to Amplitude only
    // after the rest of onCreate has run.
    remoteConfig.fetchAndActivate().addOnCompleteListener(AmplitudeEnabledListener)

    registerActivityLifecycleCallbacks(ActivityLifecycleTracker())

    // Load default preference values
    PreferenceManager.setDefaultValues(applicationContext, R.xml.preference_main, true)
    val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

    // Reset for version change
    val currentVersion = preferences.getInt("fph_current_version", -1)
    // Any stored value other than 1302, including the -1 read on a first install, clears the
    // StateRestoration preferences. The value is written at the end of onCreate, so later starts
    // skip this clear.
    if (currentVersion != 1302) {
      val sharedPrefs = applicationContext.getSharedPreferences("StateRestoration", Context.MODE_PRIVATE)
      sharedPrefs.edit().clear().apply()
    }

    // Initialize repositories and services
    if (AppDatabaseHolder.getInstance() == null) AppDatabaseHolder.setInstance(AppDatabaseHolder(applicationContext))
    // Each holder is filled only if it is empty, so an instance set earlier is kept.
    if (RouteRepository.getInstance() == null) RouteRepository.initialize(applicationContext)
    if (TrackRepository.getInstance() == null) TrackRepository.setInstance(TrackRepository(applicationContext))
    if (ListRepository.getInstance() == null) ListRepository.setInstance(ListRepository(applicationContext))
    if (ListRouteRepository.getInstance() == null) ListRouteRepository.setInstance(ListRouteRepository(applicationContext))
    if (TrackDaoProvider.getInstance() == null) TrackDaoProvider.setInstance(TrackDaoProvider(applicationContext))
    if (TemporaryTrackRepository.getInstance() == null) TemporaryTrackRepository.initialize(applicationContext)

    // Initialize Analytics
    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    Amplitude.getInstance().initialize(applicationContext, "YOUR_AMPLITUDE_API_KEY")
    Analytics.updateOptOutStatus()

    AuthManager.initialize(applicationContext)
    if (PurchaseManager.instance == null) PurchaseManager.instance = PurchaseManager(applicationContext)
    if (SyncManager.instance == null) SyncManager.initialize(applicationContext)

    // Update Analytics state
    Analytics.analyticsEnabled = true
    // The user id and properties are sent only after auth, purchase and sync setup have run.
    Analytics.updateUserId()
    Analytics.updateUserProperties(applicationContext)

    // Initialize map toolkit
    Mapbox.getInstance(applicationContext, "YOUR_MAPBOX_ACCESS_TOKEN")

    // Initialize offline manager service
    if (OfflineManager.instance == null) OfflineManager.instance = OfflineManager(applicationContext)

    if (ReviewPrompt.getInstance() == null) ReviewPrompt.setInstance(ReviewPrompt(applicationContext))

    if (TrackManager.getInstance() == null) TrackManager.setInstance(TrackManager(applicationContext))

    // Start syncing on startup
    val syncManager = SyncManager.instance ?: throw IllegalStateException("SyncManager must be initialized")
    // The check above throws IllegalStateException if SyncManager.instance is still null after its
    // initialize call.
    syncManager.startSyncIfSignedIn()

    // Written last: fph_previous_version keeps the value read at start (-1 on a first run), and
    // fph_current_version becomes 1302, which stops the reset above on the next start.
    preferences.edit()
            .putInt("fph_previous_version", currentVersion)
            .putInt("fph_current_version", 1302)
            .apply()
  }

  inner class ActivityLifecycleTracker : ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
      // Read before the increment, so the foreground message is logged only when the count goes
      // from zero to one.
      val previouslyInBackground = !isInForeground
      activeActivityCount += 1

      if (previouslyInBackground) {
        Timber.d("Application moved to foreground")
      }
    }

    override fun onActivityStopped(activity: Activity) {
      activeActivityCount -= 1

      // A count of zero means every started activity has stopped.
      if (!isInForeground) {
        Timber.d("Application moved to background")
      }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
  }
}
