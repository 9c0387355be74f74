/*
 * Shows a single-choice dialog that lists the system default followed by three distance units,
 * with the stored choice checked. Tapping a row writes it to the default shared preferences under
 * "fph_units", notifies the listener given to setCallback, and closes the dialog. Closing then
 * calls onResume on the parent fragment so that it can redraw.
 */
package com.pelnerix.footpath.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.utils.DistanceUnit
import androidx.fragment.app.DialogFragment

/**
 * Units dialog.
 *
 * Lets the user pick the distance units, or follow the system default.
 */
class UnitsDialogFragment : DialogFragment() {

    /**
     * Notified when the user selects a unit.
     */
    private var listener: UnitSelectionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())

        // `null` stands for the system default and comes first
        val units =
            arrayOf(null, DistanceUnit.METRIC, DistanceUnit.IMPERIAL, DistanceUnit.NAUTICAL)
        val labelsForDisplay = units.map { item -> getString(DistanceUnit.getLabelResId(item)) }
        val labelsArr = labelsForDisplay.toTypedArray()

        // When units are unset, currentUnit is null, which indexOf matches at index 0, the system
        // default row; a stored unit that is not in the array gives -1, so no row is checked.
        val currentUnit = when (DistanceUnit.isUnitsUnset(requireContext())) {
            true -> null
            false -> DistanceUnit.getCurrentUnits(requireContext())
        }
        val checkedItem = units.indexOf(currentUnit)

        builder.setSingleChoiceItems(labelsArr, checkedItem) { _, which ->
            val unit = units[which]
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString("fph_units", unit?.value ?: "system").apply()
            listener?.onUnitSelected(unit)
            dismiss()
        }

        return builder.create()
    }

    fun setCallback(callback: UnitSelectionListener) {
        listener = callback
    }

    /**
     * Refresh the parent fragment when dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // parentFragment is null when the dialog is shown from an activity, and then nothing is
        // refreshed.
        val parent = parentFragment
        parent?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface UnitSelectionListener {
        fun onUnitSelected(unit: DistanceUnit?)
    }
}
