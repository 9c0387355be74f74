/*
 * Carries optional device and app description strings, all defaulting to null; appId and platform
 * can be reassigned after construction.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceMetadata(
    val device: String? = null,
    var appId: String? = null,
    val appVersion: String? = null,
    var platform: String? = null,
    val platformVersion: String? = null,
    val timezone: String? = null,
    val locale: String? = null
)
