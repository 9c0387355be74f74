/*
 * Holds a raw string alongside its optional value and units parts.
 */
package com.pelnerix.footpath.utils

data class UnitComponents(val raw: String, val value: String?, val units: String?)
