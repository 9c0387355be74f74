package com.pelnerix.footpath.waypoints

import android.view.View

/**
 * Reports the tapped cell's type to the grid's listener.
 */
internal class TypeItemClickListener(
    private val view: WaypointTypeView,
    private val type: WaypointType,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        view.callback?.onTypeSelected(type)
    }
}
