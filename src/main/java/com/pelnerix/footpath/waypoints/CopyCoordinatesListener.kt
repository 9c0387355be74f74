/*
 * Handles the coordinates menu item by reading the fragment's coordinates text at tap time and
 * placing it on the clipboard. The fragment must still have its view and context, because
 * requireView and requireContext throw otherwise.
 */
package com.pelnerix.footpath.waypoints

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.MenuItem
import android.widget.TextView
import com.pelnerix.footpath.R

/**
 * Copies the shown coordinates to the clipboard.
 */
internal class CopyCoordinatesListener(private val fragment: SaveWaypointFragment) :
    MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val text = fragment.requireView().findViewById<TextView>(R.id.coordinates_text).text
        val clipboard = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The same text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        // Returning true marks the tap as handled.
        return true
    }
}
