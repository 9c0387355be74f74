package com.pelnerix.footpath.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import com.pelnerix.footpath.analytics.Analytics
import timber.log.Timber

/**
 * A broadcast receiver that receives the results of "Share" chooser intents
 * and logs them as analytics events.
 */
class IntentBroadcastReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // Logs every extra at debug level, including the share bundle passed to createResultSender.
    intent.extras?.let { extras -> extras.keySet().forEach { Timber.d("$it: ${extras[it]}") } }

    // The chooser fills this in with the target the user picked, so it can be null.
    val componentName: ComponentName? = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
    Timber.d("Received intent result ${componentName?.className}, ${componentName?.packageName}, ${componentName?.shortClassName}")

    // A missing footpath.share_type matches none of the three branches, so nothing is logged.
    if (intent.getStringExtra("footpath.share_type") == "url") {
      Analytics.logEvent(
          Analytics.AnalyticsEvent.ShareUrl,
          mapOf(
              "item_id" to intent.getStringExtra("footpath.item_id"),
              "content_type" to intent.getStringExtra("footpath.content_type"),
              "share_type" to componentName?.packageName,
              "android_activity" to componentName?.className
          )
      )
    }
    if (intent.getStringExtra("footpath.share_type") == "file") {
      Analytics.logEvent(
          Analytics.AnalyticsEvent.FileExport,
          mapOf(
              "item_id" to intent.getStringExtra("footpath.item_id"),
              "item_variant" to intent.getStringExtra("footpath.item_variant"),
              "content_type" to intent.getStringExtra("footpath.content_type"),
              "share_type" to componentName?.packageName,
              "android_activity" to componentName?.className
          )
      )
    }
    // App shares carry no item fields, only the chosen target.
    if (intent.getStringExtra("footpath.share_type") == "app") {
      Analytics.logEvent(
          Analytics.AnalyticsEvent.ShareApp,
          mapOf(
              "share_type" to componentName?.packageName,
              "android_activity" to componentName?.className
          )
      )
    }
  }

  companion object {

    /**
     * Create an IntentSender that will receive a broadcast intent for the
     * specified intent options.
     */
    @JvmStatic
    fun createResultSender(context: Context, sharedBundle: Bundle?): IntentSender {
      // The receiver's class is named explicitly, so the broadcast reaches only this receiver.
      val intent = Intent(context, IntentBroadcastReceiver::class.java)
      intent.putExtras(sharedBundle)
      // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. Each call replaces
      // its extras, so an earlier sender delivers the latest bundle. It stays mutable so the
      // chooser can fill in the chosen component.
      val pendingIntent = PendingIntent.getBroadcast(context, 8372, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
      return pendingIntent.intentSender
    }
  }
}
