/*
 * Uploads a route for sharing, then either reports the failure or opens the system share chooser
 * with the route's URL. shareRoute suspends, and a non-null result carries the error while null
 * means success. The progress curtain is hidden first in both cases.
 */
package com.pelnerix.footpath.editor

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.ui.ErrorDialogFragment
import com.pelnerix.footpath.utils.IntentBroadcastReceiver

internal suspend fun shareRouteCoroutine(editor: EditorFragment, route: Route) {
  val shareErrorResponse = editor.modelFor.shareRoute(route)

  // requireView and requireActivity throw if the fragment has lost its view or activity while the
  // upload was suspended.
  editor.requireView().findViewById<ConstraintLayout>(R.id.editor_progress_curtain)
    .visibility = View.GONE

  if (shareErrorResponse != null) {
    ErrorDialogFragment.newInstance(shareErrorResponse.error).
      show(editor.childFragmentManager, "error_dialog")

    // Failures are logged against the ShareUrl event with the error text and the route id.
    Analytics.logEventWithMessage(
      Analytics.AnalyticsEvent.ShareUrl,
      shareErrorResponse.error,
      mapOf("item_id" to route.routeId, "content_type" to "route"))
  } else {
    // The share_route_url string is a format pattern, and its first placeholder receives the route
    // id.
    val shareBody = String.format(editor.getString(R.string.share_route_url), route.routeId)
    val shareSubject = editor.getString(R.string.share_route_chooser_subject)
    val routeId = route.routeId
    val shareTitle = editor.getString(R.string.share_route_chooser_title)
    val activity = editor.requireActivity()

    val builder = ShareCompat.IntentBuilder.from(activity)
      .setType("text/plain")
      .setSubject(shareSubject)
      .setText(shareBody)
    val intent = builder.intent
    // Extras handed back to the receiver once the user picks a share target
    val analyticsBundle = Bundle().apply {
      putString("footpath.item_id", routeId)
      putString("footpath.share_type", "url")
      putString("footpath.content_type", "route")
    }
    // The third argument is an IntentSender that Android fires when the user picks a target.
    val chooser =
      Intent.createChooser(
        intent,
        shareTitle,
        IntentBroadcastReceiver.createResultSender(activity, analyticsBundle)
      )
    editor.startActivity(chooser)
  }
}
