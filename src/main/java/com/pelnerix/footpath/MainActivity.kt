package com.pelnerix.footpath

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.doOnDetach
import androidx.core.view.doOnLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.afollestad.materialcab.attached.AttachedCab
import com.afollestad.materialcab.attached.destroy
import com.afollestad.materialcab.createCab
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.gpx.GpxElementParser
import com.pelnerix.footpath.guidance.GuidanceState
import com.pelnerix.footpath.guidance.TrackManager
import com.pelnerix.footpath.guidance.TrackerActivity
import com.pelnerix.footpath.guidance.TrackerOverlayFragment
import com.pelnerix.footpath.lists.ListsFragment
import com.pelnerix.footpath.lists.ListsFragmentDirections
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.onboarding.OnboardingActivity
import com.pelnerix.footpath.onboarding.TutorialPrefs
import com.pelnerix.footpath.releasenotes.ReleaseNotesFragment
import com.pelnerix.footpath.review.ReviewPrompt
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: the bottom navigation over three nav hosts (lists, tracks, settings). Screens reach
 * each other through its members.
 */
class MainActivity : AppCompatActivity() {
  /** The last state of the menu sheet (the bottom navigation), as BottomSheetCallback reads it. */
  var bottomSheetState = BottomSheetBehavior.STATE_EXPANDED
  /** The contextual action bar of the list screens; null when none is showing. */
  var actionMode: AttachedCab? = null
  private var navHostFragment: NavHostFragment? = null
  private var pendingUri: Uri? = null
  private var overlaySafeArea: View? = null

  private val navigation: BottomNavigationView
    get() = findViewById(R.id.bottom_navigation)
  private val menuBehavior: BottomSheetBehavior<View>
    get() = BottomSheetBehavior.from(navigation)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    setSupportActionBar(findViewById(R.id.toolbar))
    navigation.setOnNavigationItemSelectedListener(BottomNavListener(this))
    menuBehavior.addBottomSheetCallback(BottomSheetCallback(this))
    onNavHostReady(this, supportFragmentManager.findFragmentById(R.id.lists_nav_host_fragment) as NavHostFragment)
    navigate(getNavController(this)!!)
    // Each host's screen changes dress the toolbar and the bottom navigation while its tab is shown.
    for (id in NAV_HOSTS) (supportFragmentManager.findFragmentById(id) as NavHostFragment).navController
        .addOnDestinationChangedListener { controller, destination, _ -> if (controller == getNavController(this)) dress(destination) }
    if (savedInstanceState == null) {
      restoreLastList()
      if (!TutorialPrefs(this).isTutorialComplete) startActivity(Intent(this, OnboardingActivity::class.java))
      lifecycleScope.launch { ReleaseNotesFragment.checkReleaseNotes(supportFragmentManager, this@MainActivity) }
      openSharedList(intent)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    openSharedList(intent)
  }

  override fun onResume() {
    super.onResume()
    ReviewPrompt.getInstance()?.run {
      onResume()
      maybePromptForReview(this@MainActivity, false)
    }
    updateTrackerOverlay()
  }

  override fun onPause() {
    super.onPause()
    ReviewPrompt.getInstance()?.onPause()
  }

  /** A shared list's link (R.string.share_list_url): the list is fetched by its id, then shown. */
  private fun openSharedList(intent: Intent) {
    val id = intent.data?.takeIf { intent.action == Intent.ACTION_VIEW }?.lastPathSegment ?: return
    lifecycleScope.launch { FootpathApiRepository.getInstance().getList(id).value?.let { showList(it) } }
  }

  /** Reopens the list that was open when the app was left ("all" is the all-routes list). */
  private fun restoreLastList() {
    val listId = getSharedPreferences("StateRestoration", Context.MODE_PRIVATE)
        .getString("last_list_id", null) ?: return
    lifecycleScope.launch {
      if (listId == "all") {
        getNavController(this@MainActivity)!!.navigate(R.id.action_listsFragment_to_allRoutesFragment)
        return@launch
      }
      val repository = ListRepository.getInstance() ?: return@launch
      val list = (repository.listsByUser() + repository.listsByOthers()).firstOrNull { it.uuid == listId }
      if (list != null) showList(list)
    }
  }

  /**
   * Shows the nav host that owns the given controller and hides the other two, at once, so that a
   * navigate() on it that follows reaches a running host.
   */
  fun navigate(navController: NavController) {
    navController.currentDestination?.let { dress(it) }
    val transaction = supportFragmentManager.beginTransaction()
    for (id in NAV_HOSTS) {
      val host = supportFragmentManager.findFragmentById(id) as NavHostFragment
      val selected = host.navController == navController
      findViewById<View>(id).visibility = if (selected) View.VISIBLE else View.GONE
      // Only the shown host runs its screens; the others keep their back stacks.
      transaction.setMaxLifecycle(host, if (selected) Lifecycle.State.RESUMED else Lifecycle.State.CREATED)
      if (selected) transaction.setPrimaryNavigationFragment(host)
    }
    transaction.commitNow()
  }

  /**
   * Dresses the shown tab's screen: the toolbar takes its label, if it has one, before the screens
   * that title themselves run; the detail screens and the editor hide the bottom navigation, the
   * others show it.
   */
  private fun dress(destination: NavDestination) {
    destination.label?.let { supportActionBar?.title = it }
    if (destination.id in DETAIL_SCREENS) hideMenu() else showMenu()
  }

  fun showMenu() {
    bottomSheetState = BottomSheetBehavior.STATE_EXPANDED
    menuBehavior.state = BottomSheetBehavior.STATE_EXPANDED
  }

  fun hideMenu() {
    bottomSheetState = BottomSheetBehavior.STATE_HIDDEN
    menuBehavior.state = BottomSheetBehavior.STATE_HIDDEN
  }

  fun showSettings() {
    navigation.selectedItemId = R.id.settingsFragment
  }

  fun showTracks() {
    navigation.selectedItemId = R.id.trackListFragment
  }

  /** Opens the lists overview, which offers to follow the given list (one not stored here). */
  fun showLists(list: List) {
    showListsOverview()
    val fragments = getNavHostFragment(this)!!.childFragmentManager.apply { executePendingTransactions() }
    (fragments.primaryNavigationFragment as ListsFragment).showImportDialog(list)
  }

  private fun showListsOverview() {
    navigation.selectedItemId = R.id.listsFragment
    getNavController(this)!!.popBackStack(R.id.listsFragment, false)
  }

  fun openListDetail(list: List) {
    showListsOverview()
    getNavController(this)!!.navigate(ListsFragmentDirections.actionListsFragmentToRouteListFragment(List.jsonAdapter.toJson(list)))
  }

  fun startActionMode(configure: AttachedCab.() -> Unit) {
    actionMode = createCab(R.id.cab_stub, configure)
  }

  fun dismissActionMode() {
    actionMode?.destroy()
    actionMode = null
  }

  fun showRouteDetail(route: Route) {
    getNavController(this)!!.navigate(R.id.routeDetailsFragment, bundleOf("route" to Route.jsonAdapter.toJson(route)))
  }

  fun dismissRouteDetails() {
    getNavController(this)!!.popBackStack()
  }

  fun startNewRoute() {
    showEditor()
  }

  /** Opens the editor on the given route (a new one when null); source names where it came from. */
  fun showEditor(route: Route? = null, source: String? = null) {
    navigation.selectedItemId = R.id.listsFragment
    getNavController(this)!!.navigate(R.id.editorFragment,
        bundleOf("route" to route?.let { Route.jsonAdapter.toJson(it) }, "source" to source))
  }

  fun showTrackDetail(track: Track) {
    showTracks()
    getNavController(this)!!.navigate(R.id.trackDetailsFragment, bundleOf("track" to Track.jsonAdapter.toJson(track)))
  }

  fun startTrackerActivity() {
    startActivityForResult(Intent(this, TrackerActivity::class.java), REQUEST_TRACKER)
  }

  /** Starts turn-by-turn guidance on the trip that the cue sheet handed to TrackManager. */
  fun showNavigation() {
    startActivityForResult(Intent(this, TrackerActivity::class.java).putExtra("guidance", true), REQUEST_TRACKER)
  }

  fun setOverlaySafeArea(view: View) {
    overlaySafeArea = view
    view.doOnLayout { updateTrackerOverlay() }
    view.doOnDetach { window.decorView.post { updateTrackerOverlay() } }
  }

  /**
   * Shows TrackerOverlayFragment over the content while a recording runs or is paused, inside the
   * safe area that the shown screen handed (the whole content when none is shown); removes it otherwise.
   */
  private fun updateTrackerOverlay() {
    val overlay = supportFragmentManager.findFragmentById(R.id.tracker_overlay)
    val state = TrackManager.getInstance()?.state
    if (state != GuidanceState.Running && state != GuidanceState.Paused) {
      overlay?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
      return
    }
    if (overlay == null) supportFragmentManager.beginTransaction().add(R.id.tracker_overlay, TrackerOverlayFragment()).commit()
    val container = findViewById<View>(R.id.tracker_overlay)
    val content = container.parent as ViewGroup
    val area = overlaySafeArea?.takeIf { it.isShown } ?: content
    val bounds = Rect().also { area.getDrawingRect(it); content.offsetDescendantRectToMyCoords(area, it) }
    container.setPadding(bounds.left, bounds.top, content.width - bounds.right, content.height - bounds.bottom)
  }

  /** The exported file that a save (CREATE_DOCUMENT) copies to the chosen document. */
  fun setPendingUri(uri: Uri?) {
    pendingUri = uri
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode != Activity.RESULT_OK) return
    when (requestCode) {
      REQUEST_TRACKER -> data?.getStringExtra("track")?.let {
        ReviewPrompt.getInstance()?.logSignificantEvent()
        showTrackDetail(Track.jsonAdapter.fromJson(it)!!)
      }
      REQUEST_IMPORT_GPX -> data?.data?.let { importGpx(it) }
      REQUEST_EXPORT_SAVE -> {
        val source = pendingUri ?: return
        val target = data?.data ?: return
        contentResolver.openInputStream(source)!!.use { input ->
          contentResolver.openOutputStream(target)!!.use { input.copyTo(it) }
        }
        pendingUri = null
      }
    }
  }

  /**
   * Imports a GPX file from Settings' picker: its routes go into a new list; its tracks are saved as
   * tracks, or as routes in a new list, as the user chooses.
   */
  private fun importGpx(uri: Uri) {
    val curtain = findViewById<View>(R.id.activity_progress_curtain)
    curtain.visibility = View.VISIBLE
    lifecycleScope.launch {
      val file = withContext(Dispatchers.IO) {
        contentResolver.openInputStream(uri)!!.use { GpxElementParser().parse(it) }
      }
      val title = file.name ?: uri.lastPathSegment?.substringAfterLast('/')?.removeSuffix(".gpx")
      if (file.routes.isNotEmpty()) {
        importFileToList(this@MainActivity, newList(title), file.routes)
      }
      if (file.tracks.isEmpty()) {
        curtain.visibility = View.GONE
        return@launch
      }
      MaterialAlertDialogBuilder(this@MainActivity)
          .setTitle(R.string.import_gpx_tracks_title)
          .setMessage(resources.getQuantityString(R.plurals.import_gpx_tracks_message, file.tracks.size, file.tracks.size))
          .setPositiveButton(R.string.import_gpx_as_tracks) { _, _ ->
            lifecycleScope.launch { saveTracksFromFile(file.tracks) }
          }
          .setNegativeButton(R.string.import_gpx_as_route_list) { _, _ ->
            lifecycleScope.launch { convertTracksToRouteList(this@MainActivity, newList(title), file.tracks) }
          }
          .setOnCancelListener { curtain.visibility = View.GONE }
          .show()
    }
  }

  private suspend fun newList(title: String?): List {
    // Marked for the next sync to upload, as a list made in the new-list dialog is.
    val list = List().apply { name = title; locallyModifiedAt = Date() }
    ListRepository.getInstance()!!.saveList(list)
    return list
  }

  companion object {
    private const val REQUEST_IMPORT_GPX = 10002
    private const val REQUEST_TRACKER = 1004
    private const val REQUEST_EXPORT_SAVE = 28371
    private val NAV_HOSTS = intArrayOf(
        R.id.lists_nav_host_fragment, R.id.tracks_nav_host_fragment, R.id.settings_nav_host_fragment)
    private val DETAIL_SCREENS = intArrayOf(R.id.routeDetailsFragment, R.id.editorFragment, R.id.trackDetailsFragment)

    @JvmStatic
    fun getNavHostFragment(activity: MainActivity): NavHostFragment? = activity.navHostFragment

    @JvmStatic
    fun onNavHostReady(activity: MainActivity, fragment: NavHostFragment) {
      activity.navHostFragment = fragment
    }

    @JvmStatic
    fun getNavController(activity: MainActivity): NavController? = activity.navHostFragment?.navController
  }
}
