/*
 * Assigns integer codes to context event kinds, grouped by tens: battery 10–11, network 20–21.
 */
package com.pelnerix.footpath.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class ContextEventType(val value: Int) {
    Unknown(0),
    AppState(1),
    BatteryState(10),
    BatteryLevel(11),
    NetworkStatus(20),
    NetworkType(21);

    companion object {}
}
