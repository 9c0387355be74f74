/*
 * Receives the single- or double-click outcome for a clicked view.
 */
package com.pelnerix.footpath.ui

import android.view.View

interface ClickCallback {
    fun onSingleClick(view: View)
    fun onDoubleClick(view: View)
}
