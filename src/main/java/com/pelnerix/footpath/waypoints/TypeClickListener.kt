package com.pelnerix.footpath.waypoints

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.pelnerix.footpath.R

/**
 * Opens the type grid under the type button; the fragment dismisses it once a type is picked.
 */
internal class TypeClickListener(private val fragment: SaveWaypointFragment, private val kind: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val typeView = LayoutInflater.from(fragment.requireContext())
            .inflate(R.layout.popup_waypoint_type, null) as WaypointTypeView
        typeView.setListener(fragment)
        fragment.typePopup = PopupWindow(
            typeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true
        ).also { it.showAsDropDown(v) }
    }
}
