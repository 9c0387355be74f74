package com.pelnerix.footpath.platform

import android.content.Context
import java.util.Locale

/**
 * The locale the device is set to.
 */
class DeviceLocaleProvider(private val context: Context) {
    val locale: Locale
        get() = context.resources.configuration.locales[0]
}
