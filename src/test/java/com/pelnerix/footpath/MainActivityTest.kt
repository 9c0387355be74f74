/*
 * Runs MainActivity under Robolectric and checks what it starts or requests. The shared-list tests
 * point the app at a MockWebServer through TestStart.backend and open the activity with a VIEW
 * intent for the list's share URL. They wait for the confirm dialog that names the fetched list
 * and tap its positive button. Then they check either the lists screen and repository after a
 * follow, or the exact requests the server received when sign-up is cancelled. Each server test
 * stops the server and resets the backend to null at its end.
 */
package com.pelnerix.footpath

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.authflow.AuthActivity
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.lists.Screens
import com.pelnerix.footpath.onboarding.OnboardingActivity
import com.pelnerix.footpath.sync.SyncManager
import com.pelnerix.footpath.sync.SyncManagerTest
import com.pelnerix.footpath.sync.TestStart
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What MainActivity starts or hands on: onboarding on a first start, a shared list's link. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun aFirstStartOpensOnboarding() {
    val activity = Screens.start()
    // The activity's shadow records the next activity it launched, and on a first start that must
    // be onboarding.
    assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
  }

  @Test
  fun aSharedListsLinkEndsInTheListFollowedAndShownAmongSharedListsWithItsRoutes() {
    // Flips only when the PUT to the following endpoint arrives, so the lists endpoint includes
    // the list only after the follow has been sent.
    var followed = false
    val list = """{"id":"alps-1","title":"Alps","role":"viewer"}"""
    // Each list route comes with the owner's route, which the follower can't sync itself.
    val listRoutes = listOf("eiger" to "Eiger Trail", "jungfrau" to "Jungfrau Walk").joinToString(",") { (id, title) ->
      """{"listId":"alps-1","routeId":"$id","route":{"id":"$id","title":"$title","userId":2,"geometry":{"polyline":"_p~iF~ps|U_ulLnnqC"}}}"""
    }
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!
        if (path == "/v2/lists/alps-1/following" && request.method == "PUT") followed = true
        // Order matters here. The exact list path is matched before the routes prefix, and
        // "/v2/lists" with any query string returns the list only once it is followed. Every other
        // path gets an empty page with its own sync token.
        val body = when {
          path == "/v2/lists/alps-1" -> list
          path.startsWith("/v2/lists/alps-1/routes") -> """{"results":[$listRoutes],"nextSyncToken":"s3"}"""
          path.substringBefore('?') == "/v2/lists" && followed -> """{"results":[$list],"nextSyncToken":"s2"}"""
          else -> """{"results":[],"nextSyncToken":"s1"}"""
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body)
      }
    }
    server.start()
    TestStart.backend(server)
    val app = TestStart.singletons()
    SyncManager.initialize(app)
    // The token is written directly to AuthManager's preferences, so the link is handled as for a
    // signed-in user, with no log-in screen in between.
    AuthManager.instance.preferences.edit().putString("authToken", SyncManagerTest.TOKEN).commit()

    val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.share_list_url, "alps-1")))
    val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
    // Waits until an AlertDialog's message contains "Alps", the title served for /v2/lists/alps-1,
    // and then confirms it.
    Screens.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.contains("Alps") == true }
    Screens.tap(Screens.latestAlert(), DialogInterface.BUTTON_POSITIVE)

    // A row is either a section header or a list row, so its text comes from whichever of the two
    // title views it has.
    val rows = {
      Screens.screen(activity).findViewById<RecyclerView>(R.id.lists_recyclerView).children.map {
        (it.findViewById<TextView>(R.id.list_section_title) ?: it.findViewById(R.id.list_title)).text.toString()
      }.toList()
    }
    // The last two rows must be the shared-lists section title followed by "Alps", which shows the
    // followed list was synced into that section.
    Screens.idleUntil { rows().takeLast(2) == listOf(app.getString(R.string.lists_section_shared_lists), "Alps") }
    // The repository must also hold exactly this one list among lists by others.
    assertEquals(listOf("Alps"), runBlocking { ListRepository.getInstance()!!.listsByOthers().map { it.name } })

    Screens.row({ Screens.screen(activity) }, "Alps").performClick()
    // Opening the list shows the two routes delivered with it. The titles are sorted so the check
    // does not depend on display order.
    Screens.idleUntil { Screens.titles(Screens.screen(activity)).sorted() == listOf("Eiger Trail", "Jungfrau Walk") }
    server.shutdown()
    TestStart.backend(null)
  }

  @Test
  fun aSharedListsLinkWhoseSignUpIsCancelledFollowsNothing() {
    // No token is stored in this test, so the positive button leads to sign-up rather than to a
    // follow.
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "application/json")
          .setBody(if (request.path == "/v2/lists/alps-1") """{"id":"alps-1","title":"Alps","role":"viewer"}""" else "{}")
    }
    server.start()
    TestStart.backend(server)
    val app = TestStart.singletons()

    val link = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.share_list_url, "alps-1")))
    val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
    Screens.idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.contains("Alps") == true }
    Screens.tap(Screens.latestAlert(), DialogInterface.BUTTON_POSITIVE) // sign up
    val signUp = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(AuthActivity::class.java.name, signUp.component!!.className)
    // Answers the sign-up request with RESULT_CANCELED and no data, as if the user backed out.
    shadowOf(activity).receiveResult(signUp, Activity.RESULT_CANCELED, null)

    assertEquals("GET /v2/lists/alps-1", server.takeRequest().let { "${it.method} ${it.path}" })
    // Only the title fetch may reach the server. The second takeRequest waits up to one second and
    // must return null, so no follow request was sent after the cancel.
    assertEquals(null, server.takeRequest(1, TimeUnit.SECONDS)?.let { "${it.method} ${it.path}" })
    server.shutdown()
    TestStart.backend(null)
  }
}
