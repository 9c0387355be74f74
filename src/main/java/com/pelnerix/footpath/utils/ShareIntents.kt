/*
 * Builds intents that hand app data to other apps: a KML file for Google Earth, an exported file
 * to save, view or share, and a support email with diagnostics. Each function first writes its
 * payload into the exports folder under filesDir and exposes it through the same FileProvider
 * authority, so receivers get a content URI instead of a path. fileShareIntent also trims the
 * chooser's targets and attaches a result sender with item parameters. supportEmailIntent depends
 * on the PurchaseManager and AuthManager singletons already being initialized.
 */
package com.pelnerix.footpath.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider

import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.eliteTier
import com.pelnerix.footpath.api.isExpired
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PurchaseManager

import java.io.File
import timber.log.Timber

// Creates sharing intents.

fun kmlEarthIntent(filename: String, kml: String, activity: Activity): Intent {
    // Writes the KML into exports, replacing any earlier file with the same name, then builds an
    // intent that opens it in Google Earth.
    val kmlDir = File(activity.filesDir, "exports")
    val routeFile = File(kmlDir, filename)
    // The folder must exist before createNewFile, which would otherwise throw. On an existing file
    // createNewFile does nothing, and writeText overwrites it.
    kmlDir.mkdirs()
    routeFile.createNewFile()
    routeFile.writeText(kml)
    val kmlUri = FileProvider.getUriForFile(
        activity,
        "com.pelnerix.footpath.providers.export",
        routeFile
    )

    return try {
        // Serves only as a presence check: it throws NameNotFoundException when Google Earth is
        // absent, which turns the result into a store link.
        activity.packageManager.getPackageInfo("com.google.earth", 0)
        val launchIntent =
            activity.packageManager.getLaunchIntentForPackage("com.google.earth")
        // A null launch intent makes the whole try expression null, and the trailing elvis then
        // yields an empty Intent.
        launchIntent?.apply {
            action = Intent.ACTION_VIEW
            setDataAndType(kmlUri, "application/vnd.google-earth.kml+xml")
            // The read grant lets Google Earth open the content URI without access to this app's
            // private files.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_FORWARD_RESULT or
                        Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // App not present, redirect to Google Play
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=com.google.earth")
        )
    } catch (activityNotFound: ActivityNotFoundException) {
        Intent(
            Intent.ACTION_VIEW, Uri.parse(
                "http://play.google.com/store/apps/details?id=" +
                        "com.google.earth"
            )
        )
    } ?: Intent()
}

/**
 * Writes the bytes into exports, then returns either a save-document intent or a chooser for the
 * given action with some targets hidden.
 */
fun fileShareIntent(
    action: String,
    filename: String,
    mimeType: String,
    content: ByteArray,
    itemId: String,
    itemType: String,
    fileType: String,
    activity: Activity
): Intent {
    val exportDir = File(activity.filesDir, "exports")
    val exportFile = File(exportDir, filename)
    exportDir.mkdirs()
    exportFile.createNewFile()
    exportFile.writeBytes(content)
    val exportUri = FileProvider.getUriForFile(
        activity,
        "com.pelnerix.footpath.providers.export",
        exportFile
    )

    // Document creation is returned as built, with no chooser, exclusions or flags.
    if (action == Intent.ACTION_CREATE_DOCUMENT) {
        val saveIntent = Intent(action).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_TITLE, filename)
            setDataAndType(exportUri, mimeType)
        }
        return saveIntent
    } else {
        val shareIntent = ShareCompat.IntentBuilder.from(activity).run {
            setType(mimeType)
            addStream(exportUri)
            intent
        }.apply {
            // Overriding the action lets the same stream-carrying intent serve ACTION_SEND,
            // ACTION_VIEW or any other action the caller passes.
            this.action = action
            setDataAndType(exportUri, mimeType)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_FORWARD_RESULT or
                        Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        val excludedChoices = arrayListOf<ComponentName>()
        // For viewing, this app's own activities are hidden so the export is not reopened by the
        // app that produced it.
        if (action == Intent.ACTION_VIEW) {
            val resolvedActivities = activity.packageManager.queryIntentActivities(
                shareIntent, 0
            )
            for (resolved in resolvedActivities) {
                if (resolved.activityInfo.packageName == activity.packageName) {
                    excludedChoices.add(
                        ComponentName(activity.packageName, resolved.activityInfo.name)
                    )
                }
            }
        } else {
            // For other actions, a component is excluded when it can view the file and its package
            // can also handle the share action.
            val viewChoices = mutableSetOf<String>()
            val resolvedActivities = activity.packageManager.queryIntentActivities(
                shareIntent, 0
            )
            for (resolved in resolvedActivities) {
                Timber.d("View intent ${resolved.activityInfo.packageName}")
                viewChoices.add(resolved.activityInfo.packageName)
            }
            // This copy differs from the share intent only in its action, so both queries see the
            // same URI, type and flags.
            val viewIntent = Intent(shareIntent).apply {
                this.action = Intent.ACTION_VIEW
                setDataAndType(exportUri, mimeType)
                flags = shareIntent.flags
            }
            val resolvedViewActivities = activity.packageManager.queryIntentActivities(
                viewIntent, 0
            )
            for (resolved in resolvedViewActivities) {
                if (resolved.activityInfo.packageName in viewChoices) {
                    excludedChoices.add(
                        ComponentName(
                            resolved.activityInfo.packageName,
                            resolved.activityInfo.name
                        )
                    )
                }
            }
        }

        // These keys describe the shared item and are passed to the result sender that the chooser
        // notifies with the picked target.
        val firebaseParams = Bundle().apply {
            putString("footpath.item_id", itemId)
            putString("footpath.item_variant", itemType)
            putString("footpath.share_type", "file")
            putString("footpath.content_type", fileType)
        }
        val chooserIntent = Intent.createChooser(
            shareIntent, null,
            IntentBroadcastReceiver.createResultSender(
                activity, firebaseParams
            )
        )
        // EXTRA_EXCLUDE_COMPONENTS is honored only from API 24, so older releases list every
        // target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            chooserIntent.putExtra(
                Intent.EXTRA_EXCLUDE_COMPONENTS,
                excludedChoices.toTypedArray()
            )
        }
        return chooserIntent
    }
}

/**
 * Throws IllegalStateException unless PurchaseManager and AuthManager are initialized, then builds
 * a support email with a diagnostics file attached.
 */
fun supportEmailIntent(context: Context): Intent {
    val purchaseManager = PurchaseManager.instance ?: throw IllegalStateException(
        "PurchaseManager must be initialized"
    )
    val eliteStatus = purchaseManager.eliteStatus
    // The elite address is used when a status exists and its tier is at least Legacy or the status
    // is expired. A null status always gets the regular support address.
    val address = if (eliteStatus != null && (
                eliteStatus.eliteTier >= EliteTier.Legacy ||
                        eliteStatus.isExpired)) {
        R.string.elite_email
    } else {
        R.string.support_email
    }
    var model = android.os.Build.MODEL
    val manufacturer = Build.MANUFACTURER
    // For example, manufacturer Google and model Pixel 7 become Google Pixel 7, while a model that
    // already names its maker is kept as is.
    if (!model.contains(manufacturer)) {
        model = "$manufacturer $model"
    }
    val version = android.os.Build.VERSION.RELEASE
    val authManager = AuthManager.getInstance() ?: throw IllegalStateException(
        "AuthManager must be initialized"
    )
    // A null userId is written as 0.
    val info = "Footpath 2.0.2 for Android " +
            "($model; $version; ${authManager.userId ?: 0})"

    // Each call overwrites the same diagnostics.txt, so only the latest report exists.
    val diagnosticsDir = File(context.filesDir, "exports")
    val diagnosticsFile = File(diagnosticsDir, "diagnostics.txt")
    diagnosticsDir.mkdirs()
    diagnosticsFile.createNewFile()
    diagnosticsFile.writeText(info)
    val attachmentUri = FileProvider.getUriForFile(
        context,
        "com.pelnerix.footpath.providers.export",
        diagnosticsFile
    )

    return Intent(Intent.ACTION_SEND).apply {
        // The rfc822 MIME type steers resolution toward email apps.
        type = "message/rfc822"
        putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(address)))
        putExtra(Intent.EXTRA_STREAM, attachmentUri)
    }
}
