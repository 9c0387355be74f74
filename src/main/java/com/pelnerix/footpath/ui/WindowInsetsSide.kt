package com.pelnerix.footpath.ui

/**
 * The four margins of a view, captured before any window inset is applied.
 */
data class WindowInsetsSide(val left: Int, val top: Int, val right: Int, val bottom: Int)
