package com.pelnerix.footpath.waypoints

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The views of fragment_save_waypoint.
 */
class FragmentSaveWaypointBinding(
    val root: LinearLayout,
    val bookmarkEliteBadge: ImageView,
    val bookmarkSwitch: SwitchMaterial,
    val bookmarkSwitchContainer: ConstraintLayout,
    val coordinatesContainer: ConstraintLayout,
    val coordinatesHeader: TextView,
    val coordinatesText: TextView,
    val editNotes: EditText,
    val editTitle: EditText,
    val notesHeader: TextView,
    val saveButton: Button,
    val titleHeader: TextView,
    val typeButton: ImageView
)
