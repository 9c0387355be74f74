package com.pelnerix.footpath.lists

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.geojson.Point
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.sync.TestStart
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The steps a person takes on the lists tab's screens, shared by the lists and routes tests. */
object Screens {
  /** Fresh singletons on this test's files (they outlive a test), then the app's start. */
  fun start(before: () -> Unit = {}): MainActivity {
    TestStart.singletons()
    before()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
  }

  /**
   * Runs the main looper, letting its clock pass (the view models wait 200 ms before a reload),
   * until [done].
   */
  fun idleUntil(done: () -> Boolean) {
    repeat(400) {
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
      if (done()) return
      Thread.sleep(5)
    }
    throw AssertionError("timed out")
  }

  fun idle() = idleUntil { true }

  fun route(title: String) = Route().apply {
    name = title
    coordinates = listOf(Point.fromLngLat(7.44, 46.95), Point.fromLngLat(7.46, 46.97))
  }

  private fun rows(root: View): RecyclerView =
      root.findViewById(R.id.lists_recyclerView) ?: root.findViewById(R.id.routeList_recyclerView)

  private fun rowTitle(row: View) =
      (row.findViewById<TextView>(R.id.list_title) ?: row.findViewById<TextView>(R.id.route_item_title))?.text?.toString()

  /** The titles that a list screen's rows show (lists or routes). */
  fun titles(root: View): kotlin.collections.List<String> = rows(root).children.mapNotNull { rowTitle(it) }.toList()

  /** The row titled [title] on the screen that [root] gives, once it shows. */
  fun row(root: () -> View, title: String): View {
    idleUntil { title in titles(root()) }
    return rows(root()).children.first { rowTitle(it) == title }
  }

  /** Drags [row] by its handle onto [target]'s place, a finger's move a quarter row at a time. */
  fun drag(row: View, target: View) {
    val rows = row.parent as RecyclerView
    val handle = row.findViewById<View>(R.id.list_drag_control)
    val x = row.left + handle.left + handle.width / 2f
    val start = row.top + row.height / 2f
    // Past the target's edge by 2 px, the way the row moves.
    val end = start + target.top - row.top + (if (target.top < row.top) -2 else 2)
    val down = SystemClock.uptimeMillis()
    fun touch(action: Int, y: Float) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { rows.dispatchTouchEvent(it) }.recycle()
    touch(MotionEvent.ACTION_DOWN, start)
    val steps = Math.ceil(Math.abs(end - start) * 4.0 / row.height).toInt()
    // Each step waits for the moved rows to show, as a finger is slower than the list.
    val lists = FragmentManager.findFragment<ListsFragment>(rows)
    for (step in 1..steps) {
      touch(MotionEvent.ACTION_MOVE, start + (end - start) * step / steps)
      idleUntil { lists.adapter.currentList == lists.viewModel.lists.value && !rows.isLayoutRequested }
    }
    touch(MotionEvent.ACTION_UP, end)
    idle()
  }

  /** The shown screen of the lists tab. */
  fun screen(activity: MainActivity): View =
      MainActivity.getNavHostFragment(activity)!!.childFragmentManager.primaryNavigationFragment!!.requireView()

  /** Taps an item of the action mode's menu, as its toolbar does. */
  fun tapActionMode(activity: MainActivity, id: Int) {
    activity.actionMode!!.getMenu().performIdentifierAction(id, 0)
    idle()
  }

  fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

  fun tap(dialog: AlertDialog, button: Int) {
    dialog.getButton(button).performClick()
    idle()
  }
}
