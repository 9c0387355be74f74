/*
 * Intercepts link taps in the release notes WebView and sends them to app screens or outside apps,
 * so the page itself never navigates. shouldOverrideUrlLoading returns true whenever it starts an
 * activity, and false only when the view's context or the request URL is missing.
 */
package com.pelnerix.footpath.releasenotes

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.utils.supportEmailIntent
import timber.log.Timber

/**
 * Provides an implementation of [WebViewClient] that handles links specially.
 */
class ReleaseNotesWebViewClient() : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val context = view?.context
        val uri = request?.url
        Timber.d("Should override url $uri $context")
        when {
            context == null || uri == null -> {
                // Nothing to open, let the WebView handle it
                return false
            }
            // Every mailto link opens the support email intent, whatever address the link
            // contains.
            uri.scheme == "mailto" -> {
                context.startActivity(supportEmailIntent(context))
            }
            // Matches on the path alone, so a link with any scheme or host whose path is "/elite"
            // opens PurchaseActivity.
            uri.path == "/elite" -> {
                context.startActivity(Intent(context, PurchaseActivity::class.java))
            }
            // Store links are redirected to this app's listing. The market URI is tried first, and
            // if no app handles it, the web store URL is used instead.
            uri.scheme == "itms-apps" -> {
                try {
                    context.startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.pelnerix.footpath")
                            )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    context.startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=com.pelnerix.footpath")
                            )
                    )
                }
            }
            else -> {
                // Any other URL, including http and https, goes to an outside handler through
                // ACTION_VIEW.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        return true
    }
}
