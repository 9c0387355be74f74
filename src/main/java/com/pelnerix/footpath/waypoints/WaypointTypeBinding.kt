package com.pelnerix.footpath.waypoints

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A layout root and its one looked-up child (the type grid, or a grid cell's icon).
 */
class WaypointTypeBinding(val root: ConstraintLayout, val child: View)
