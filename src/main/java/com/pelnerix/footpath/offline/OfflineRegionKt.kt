/*
 * Adapts Mapbox offline regions for coroutines. deleteRegion and getStatus turn the callback APIs
 * into suspending calls that return the result or throw an Error holding the callback's message.
 * styleId and routeId read the JSON metadata written by OfflineManager.
 */
package com.pelnerix.footpath.offline

import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject
import java.nio.charset.Charset

suspend fun OfflineRegion.deleteRegion() =
    suspendCoroutine<Unit> { cont ->
        delete(object : OfflineRegion.OfflineRegionDeleteCallback {
            override fun onDelete() {
                cont.resume(Unit)
            }

            // A null message gives an Error with no message.
            override fun onError(error: String?) {
                cont.resumeWithException(Error(error))
            }
        })
    }

suspend fun OfflineRegion.getStatus(): OfflineRegionStatus =
    suspendCoroutine { cont ->
        getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
            override fun onError(error: String) {
                cont.resumeWithException(Error(error))
            }

            override fun onStatus(status: OfflineRegionStatus) {
                cont.resume(status)
            }
        })
    }

val OfflineRegion.styleId: String
    get() {
        // Parses the metadata again on every access. A missing key makes getString throw
        // JSONException.
        val json = JSONObject(String(metadata, Charset.defaultCharset()))
        return json.getString("style")
    }

val OfflineRegion.routeId: String
    get() {
        val json = JSONObject(String(metadata, Charset.defaultCharset()))
        return json.getString("id")
    }
