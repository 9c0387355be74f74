/*
 * Runs the tracking screen. It binds TrackerService between onStart and onStop and passes start,
 * pause, resume and stop presses to it, while it reads state, the mute flag and the current track
 * from the TrackManager singleton. A ViewPager2 shows a stats page, plus a guidance page when the
 * manager has guidance, and a map fragment can be added on top and then shown or hidden by its
 * tag. A lock curtain takes all touches and hides the controls, so double tap is the only action
 * left, and it triggers the manager's media cue. updateButtons redraws the controls after every
 * change; stopping either discards a short track or opens a save dialog whose result returns the
 * track as JSON.
 */
package com.pelnerix.footpath.guidance

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.api.forcePortraitOnSmallerScreens
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.guidance.tracking.TrackerService
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.routes.ActivityTypePickerDialogFragment
import com.pelnerix.footpath.routes.SaveRouteFragment
import com.pelnerix.footpath.routes.SaveTrackDialogFragment
import com.pelnerix.footpath.ui.DoubleTapViewGroup
import timber.log.Timber

/**
 * Acts as the SaveRouteListener for the dialog opened in stopTracking, so that dialog's choices
 * arrive in onDeleteRequested or onSaveRequested.
 */
class TrackerActivity : AppCompatActivity(R.layout.activity_tracker), SaveRouteFragment.SaveRouteListener {
  /**
   * Set only while the binding is live, and null before the connection arrives and after onStop;
   * every service call uses ?. so a press while unbound does nothing.
   */
  private var service: TrackerService? = null
  /**
   * True from onSaveRequested until the save callback runs; onBackPressed ignores back while it is
   * set.
   */
  private var saving = false

  private val serviceConnection: ServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      // Assumes the binder is TrackerService's LocalBinder; any other binder type throws
      // ClassCastException here.
      service = (binder as TrackerService.LocalBinder).service
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      service = null
    }
  }

  /**
   * The page count follows the manager: one page (stats) without guidance, two with it.
   */
  private class TrackerPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    /**
     * Holds the latest fragment created for each position; a recreated page overwrites its entry.
     */
    private val fragments = mutableMapOf<Int, Fragment>()

    override fun getItemCount(): Int {
      // Read on every call, so the count changes as soon as guidance is set or cleared;
      // getInstance() must not be null or the !! throws.
      return when (TrackManager.getInstance()!!.guidance) {
        null -> 1
        else -> 2
      }
    }

    override fun createFragment(position: Int): Fragment {
      val fragment = when (position) {
        // Position defaultIndex (0) is the stats page; any other position, which can only be 1, is
        // the guidance page.
        defaultIndex -> TrackerStatsFragment()
        else -> TrackerGuidanceFragment()
      }

      fragments[position] = fragment
      return fragment
    }
  }

  /**
   * Shared by the curtain container and the pager container, so a double tap plays the cue whether
   * the screen is locked or not.
   */
  private val doubleTapListener = object : DoubleTapViewGroup.OnDoubleTapListener {
    override fun onDoubleTap(event: MotionEvent) {
      Timber.d("Double tapped!")
      TrackManager.getInstance()!!.onMediaAction()
      Analytics.logButtonPressed("tracker", "cue")
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Notification launches carry this extra and are logged as a separate source.
    if (intent.getBooleanExtra("notification", false)) {
      Analytics.logButtonPressed("tracker-notification", "open")
    }
    forcePortraitOnSmallerScreens()
    // Keeps the display on while this window is showing.
    window.run { addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    val adapter = TrackerPagerAdapter(this)
    findViewById<ViewPager2>(R.id.tracker_pager).run {
      setAdapter(adapter)
    }
    // Consuming every touch on the curtain blocks the controls under it; the double-tap listener
    // is set on its container instead.
    findViewById<View>(R.id.tracker_lock_curtain).setOnTouchListener { _, _ -> true }
    findViewById<DoubleTapViewGroup>(R.id.tracker_lock_curtain_container).setOnDoubleTapListener(
      doubleTapListener
    )
    findViewById<DoubleTapViewGroup>(R.id.tracker_pager_container).setOnDoubleTapListener(
      doubleTapListener
    )
    // The check after setLocked reads the new state, so "lock" is logged when the curtain has just
    // appeared and "unlock" when it has gone.
    findViewById<ImageButton>(R.id.tracker_button_lock).setOnClickListener {
      setLocked(!isCurtainVisible())
      if (isCurtainVisible()) {
        Analytics.logButtonPressed("tracker", "lock")
      } else {
        Analytics.logButtonPressed("tracker", "unlock")
      }
    }
    // Unmuting also calls onMediaAction at once, so a cue plays as sound returns; muting only sets
    // the flag.
    findViewById<ImageButton>(R.id.tracker_button_mute).setOnClickListener {
      if (TrackManager.getInstance()!!.muted) {
        Analytics.logButtonPressed("tracker", "unmute")
        TrackManager.getInstance()!!.muted = false
        TrackManager.getInstance()!!.onMediaAction()
      } else {
        Analytics.logButtonPressed("tracker", "mute")
        TrackManager.getInstance()!!.muted = true
      }
      updateButtons()
    }
    findViewById<ExtendedFloatingActionButton>(R.id.tracker_button_activity).setOnClickListener {
      Analytics.logButtonPressed("tracker", "settings")
      // The ?. chain drops the pick when the manager has no tracker or track, and updateButtons
      // then falls back to ActivityType.getSelected.
      ActivityTypePickerDialogFragment { activity ->
        TrackManager.getInstance()!!.tracker?.track?.activity = activity
        updateButtons()
      }.show(supportFragmentManager, "select_activity_dialog")
    }
    findViewById<ImageButton>(R.id.tracker_button_start).setOnClickListener {
      startTracking()
      Analytics.logButtonPressed("tracker", "start")
    }
    // Returning false leaves long presses unconsumed.
    findViewById<ImageButton>(R.id.tracker_button_start).setOnLongClickListener { false }
    findViewById<ImageButton>(R.id.tracker_button_resume).setOnClickListener {
      resumeTracking()
      Analytics.logButtonPressed("tracker", "resume")
    }
    findViewById<ImageButton>(R.id.tracker_button_pause).setOnClickListener {
      pauseTracking()
      Analytics.logButtonPressed("tracker", "pause")
    }
    findViewById<ImageButton>(R.id.tracker_button_stop).setOnClickListener {
      stopTracking()
      Analytics.logButtonPressed("tracker", "stop")
    }
    findViewById<ImageButton>(R.id.tracker_button_dismiss).setOnClickListener {
      Analytics.logButtonPressed("tracker", "dismiss")
      finish()
    }
    findViewById<ImageButton>(R.id.tracker_button_map).setOnClickListener {
      Analytics.logButtonPressed("tracker", "map")
      // No map yet, or a hidden one, means show it; a visible map is hidden, not removed, so the
      // same instance is reused.
      val mapFragment = supportFragmentManager.findFragmentByTag("map_fragment")
      if (mapFragment == null || mapFragment.isHidden) {
        attachMapFragment()
      } else {
        detachMapFragment()
      }
    }
    // First draw of the controls; onResume redraws them again.
    updateButtons()
  }

  override fun onDestroy() {
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent?.getBooleanExtra("notification", false) == true) {
      Analytics.logButtonPressed("tracker-notification", "open")
    }

    // If the intent asks for guidance, switch to the second page
    if (intent?.getBooleanExtra("guidance", false) == true) {
      // Moves the pager to position 1, the guidance page in createFragment.
      showStatsPage()
    }
  }

  override fun onPause() {
    super.onPause()
    // The manager may stop an idle tracker when the screen leaves the foreground; onResume calls
    // ensureTrackerRunning to bring it back.
    TrackManager.getInstance()!!.stopTrackerIfIdle()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    // An empty result array gives null here, not DENIED, so settings are not opened. Fine location
    // is always requested first, so the first entry is its result.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
      // A denial opens this app's page in system settings, where the user can grant location by
      // hand; tracking is not started from here.
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        data = Uri.fromParts("package", packageName, null)
      }
      startActivity(intent)
    }
  }

  /**
   * The lock state is held only in the curtain's visibility, with no separate field.
   */
  private fun isCurtainVisible(): Boolean {
    val curtain = findViewById<DoubleTapViewGroup>(R.id.tracker_lock_curtain_container)
    return curtain.visibility == View.VISIBLE
  }

  /**
   * Locking shows the curtain and hides the bottom controls, the mute button and the four stat
   * unit labels; unlocking does the reverse.
   */
  private fun setLocked(locked: Boolean) {
    findViewById<DoubleTapViewGroup>(R.id.tracker_lock_curtain_container).run {
      visibility = if (locked) View.VISIBLE else View.GONE
    }

    findViewById<ConstraintLayout>(R.id.tracker_bottom_group).run {
      visibility = if (locked) View.GONE else View.VISIBLE
    }

    findViewById<ImageButton>(R.id.tracker_button_mute).run {
      visibility = if (locked) View.GONE else View.VISIBLE
    }

    findViewById<TextView>(R.id.tracker_stats_ul_units).run {
      visibility = if (locked) View.GONE else View.VISIBLE
    }
    findViewById<TextView>(R.id.tracker_stats_ur_units).run {
      visibility = if (locked) View.GONE else View.VISIBLE
    }
    findViewById<TextView>(R.id.tracker_stats_bl_units).run {
      visibility = if (locked) View.GONE else View.VISIBLE
    }
    findViewById<TextView>(R.id.tracker_stats_br_units).run {
      visibility = if (locked) View.GONE else View.VISIBLE
    }

    if (locked) {
      // The assignment replaces the whole flag set, so unlocking drops hide-navigation and
      // immersive-sticky and keeps only layout-stable.
      window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    } else {
      window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    // Update buttons
    updateButtons()
  }

  /**
   * Adds the map once under its tag; later calls only show it again.
   */
  private fun attachMapFragment() {
    var fragment = supportFragmentManager.findFragmentByTag("map_fragment")
    if (fragment == null) {
      fragment = TrackerMapFragment()
      supportFragmentManager.beginTransaction().run {
        // "map_fragment" is also the tag used by the map button and detachMapFragment, so all
        // three must match.
        add(R.id.tracker_map_fragment, fragment, "map_fragment")
        commit()
      }
    } else {
      supportFragmentManager.beginTransaction().run {
        show(fragment)
        commit()
      }
    }
  }

  private fun detachMapFragment() {
    val fragment = supportFragmentManager.findFragmentByTag("map_fragment")
    // Does nothing if the map was never added.
    if (fragment != null) {
      supportFragmentManager.beginTransaction().run {
        hide(fragment)
        commit()
      }
    }
  }

  private fun updateButtons() {
    // All three state groups are hidden first so that exactly one is shown; for example, Running
    // leaves only the pause button visible.
    findViewById<LinearLayout>(R.id.tracker_button_paused_group).visibility = View.GONE
    findViewById<ImageButton>(R.id.tracker_button_pause).visibility = View.GONE
    findViewById<ImageButton>(R.id.tracker_button_start).visibility = View.GONE

    val state = TrackManager.getInstance()!!.state
    // NotStarted and Stopped both show start; the trailing .let {} makes this when an expression,
    // so it must cover every state or carry an else.
    when (state) {
      GuidanceState.NotStarted -> {
        findViewById<ImageButton>(R.id.tracker_button_start).visibility = View.VISIBLE
      }
      GuidanceState.Paused -> {
        findViewById<LinearLayout>(R.id.tracker_button_paused_group).visibility = View.VISIBLE
      }
      GuidanceState.Running -> {
        findViewById<ImageButton>(R.id.tracker_button_pause).visibility = View.VISIBLE
      }
      GuidanceState.Stopped -> {
        findViewById<ImageButton>(R.id.tracker_button_start).visibility = View.VISIBLE
      }
    }.let {}

    // The current track's activity wins; when there is no track or its activity is null, the saved
    // selection is used.
    val activity = TrackManager.getInstance()!!.tracker?.track?.activity
      ?: ActivityType.getSelected(this)
    findViewById<ExtendedFloatingActionButton>(R.id.tracker_button_activity).run {
      // labelRes and profile.icon must be non-null here or the !! throws.
      text = getString(activity.labelRes!!)
      icon = this@TrackerActivity.resources.getDrawable(activity.profile.icon!!, null)
      extend()
      // The activity chip is visible only in NotStarted, so the activity can be picked here only
      // before tracking begins.
      visibility = if (state === GuidanceState.NotStarted) {
        View.VISIBLE
      } else {
        View.GONE
      }
    }

    findViewById<ImageButton>(R.id.tracker_button_lock).setImageResource(
      if (isCurtainVisible()) {
        R.drawable.ic_lock
      } else {
        R.drawable.ic_unlock
      }
    )

    findViewById<ImageButton>(R.id.tracker_button_mute).setImageResource(
      if (TrackManager.getInstance()!!.muted) {
        R.drawable.ic_volume_off
      } else {
        R.drawable.ic_volume_on
      }
    )
  }

  private fun startTracking() {
    // Without fine location it asks for fine and coarse; tracking does not start in that case, and
    // start must be pressed again after granting.
    when (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
      PackageManager.PERMISSION_GRANTED -> {
        val manager = TrackManager.getInstance()!!
        // The local start is passed to the warning dialogs, whose positive button runs it in spite
        // of the warning.
        fun start() {
          service?.start()
          updateButtons()
        }

        when {
          // The TTS check comes first; when both conditions hold, only the TTS dialog appears, and
          // its positive button starts tracking without the battery-saver warning.
          manager.isTripAnnouncementBlocked -> showMissingTtsDialog(::start)
          (getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode -> showBatterySaverDialog(::start)
          else -> start()
        }
      }
      else -> requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0x11B)
    }
  }

  private fun stopTracking() {
    // The service is not stopped yet; that happens in onDeleteRequested or onSaveRequested.
    updateButtons()
    val tracker = TrackManager.getInstance()!!.tracker?.track ?: return
    // Tracks below 100 in stats.distance are discarded without asking: 80 is deleted, 150 opens
    // the save dialog.
    if (tracker.stats.distance < 100) {
      onDeleteRequested()
    } else {
      val title = tracker.title
      // The stored title may be null, so a computed display title is passed as the placeholder.
      val placeholderTitle = tracker.displayReadyTitle(this)
      val activity = tracker.activity
      SaveTrackDialogFragment().apply {
        setItemTitle(title)
        setPlaceholderTitle(placeholderTitle)
        selectedActivity = activity
        // Discard is offered, and the dialog reports back to this activity as its
        // SaveRouteListener.
        setShowDiscardButton(true)
        setCallback(this@TrackerActivity)
      }.show(supportFragmentManager, "edit_route_dialog")
    }
  }

  /**
   * Resume runs the same TTS and battery-saver checks as start, but without the permission check.
   */
  private fun resumeTracking() {
    val manager = TrackManager.getInstance()!!
    fun resume() {
      service?.resume()
      updateButtons()
    }

    when {
      manager.isTripAnnouncementBlocked -> showMissingTtsDialog(::resume)
      (getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode -> showBatterySaverDialog(::resume)
      else -> resume()
    }
  }

  private fun pauseTracking() {
    service?.pause()
    updateButtons()
  }

  /**
   * Position 1 exists only when the adapter has two pages, that is, when the manager has guidance.
   */
  private fun showStatsPage() {
    findViewById<ViewPager2>(R.id.tracker_pager).setCurrentItem(1, true)
  }

  /**
   * Cancel does nothing, the neutral button opens TTS settings without running the action, and the
   * positive button runs the action.
   */
  private fun showMissingTtsDialog(action: () -> Unit) {
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.tracker_alert_missing_tts_title)
      .setMessage(R.string.tracker_alert_missing_tts_message)
      .setNegativeButton(R.string.button_cancel) { _, _ -> }
      .setNeutralButton(R.string.tracker_alert_battery_saver_open_settings) { _, _ ->
        startActivity(Intent("com.android.settings.TTS_SETTINGS").apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
      }
      .setPositiveButton(R.string.tracker_alert_battery_saver_start) { _, _ -> action() }
      .show()
  }

  /**
   * Same shape as showMissingTtsDialog, with the neutral button opening battery-saver settings
   * instead.
   */
  private fun showBatterySaverDialog(action: () -> Unit) {
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.tracker_alert_battery_saver_title)
      .setMessage(R.string.tracker_alert_battery_saver_message)
      .setNegativeButton(R.string.button_cancel) { _, _ -> }
      .setNeutralButton(R.string.tracker_alert_battery_saver_open_settings) { _, _ ->
        startActivity(Intent("android.settings.BATTERY_SAVER_SETTINGS").apply {
          flags = Intent.FLAG_ACTIVITY_NEW_TASK
        })
      }
      .setPositiveButton(R.string.tracker_alert_battery_saver_start) { _, _ -> action() }
      .show()
  }

  /**
   * Public so other code can drive the map and the pager; this one adds or shows the map.
   */
  fun showCurrentManeuver() {
    Analytics.logButtonPressed("tracker", "current-maneuver")
    attachMapFragment()
  }

  /**
   * Hides the map if it exists.
   */
  fun showMapManeuver() {
    Analytics.logButtonPressed("tracker", "map-maneuver")
    detachMapFragment()
  }

  fun showStatsManeuver() {
    Analytics.logButtonPressed("tracker", "stats-maneuver")
    showStatsPage()
  }

  override fun onStart() {
    super.onStart()
    // BIND_AUTO_CREATE creates the service if it is not running; each bind here is matched by the
    // unbind in onStop.
    bindService(
      Intent(this, TrackerService::class.java),
      serviceConnection,
      Context.BIND_AUTO_CREATE
    )
  }

  override fun onResume() {
    super.onResume()

    // If the intent asks for guidance, switch to the second page
    if (intent.getBooleanExtra("guidance", false)) {
      showStatsPage()
    }

    // Ensure tracker is running
    TrackManager.getInstance()!!.ensureTrackerRunning()

    // Update tracking controls
    updateButtons()
  }

  override fun onStop() {
    // Releases the binding made in onStart, whether or not the connection has arrived yet.
    unbindService(serviceConnection)
    // Cleared by hand because onServiceDisconnected is not called on an unbind, so later presses
    // skip the service.
    service = null
    super.onStop()
  }

  override fun onDeleteRequested() {
    // Stops the service, redraws, and then schedules finish; finish returns at once, so
    // reset(true) still runs after it.
    service?.stop()
    updateButtons()
    finish()
    TrackManager.getInstance()!!.reset(true)
  }

  override fun onSaveRequested(title: String?, activity: ActivityType) {
    // Blocks back from this point until the save callback completes.
    saving = true
    service?.stop()
    val track = TrackManager.getInstance()!!.tracker?.track ?: return
    // The title and activity chosen in the dialog are written to the track before it is saved.
    track.title = title
    track.activity = activity

    // Covers the screen with the progress curtain while the save runs.
    findViewById<ConstraintLayout>(R.id.activity_progress_curtain).visibility = View.VISIBLE
    Analytics.logEvent(AnalyticsEvent.TrackSave, null)
    TrackManager.getInstance()!!.saveTrack {
      // The save may complete after the activity is destroyed; in that case the result and finish
      // are skipped.
      if (!isDestroyed) {
        setResult(Activity.RESULT_OK, Intent().apply {
          // Returns the saved track to the caller as JSON under the "track" extra.
          putExtra("track", Track.jsonAdapter.toJson(it))
        })
        finish()
        saving = false
      }
    }
  }

  override fun onBackPressed() {
    if (saving) {
      return
    } else {
      super.onBackPressed()
    }
  }

  companion object {
    /**
     * Pager position of the stats page; every other position is the guidance page.
     */
    const val defaultIndex = 0
  }
}
