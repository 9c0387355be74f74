/*
 * Shows a styled dialog that hosts an ActivityTypeFragment and sizes its window to the visible
 * screen, up to fixed maximum dimensions. When that fragment reports a selection, the dialog
 * passes the chosen ActivityType to the constructor callback and then closes. When the dialog is
 * dismissed, it calls onResume on the target fragment if one is set.
 */
package com.pelnerix.footpath.routes

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.pelnerix.footpath.R
import com.pelnerix.footpath.map_settings.ActivityTypeFragment
import com.pelnerix.footpath.models.ActivityType
import kotlin.math.min

/**
 * The callback is held only by this instance and is not put into the fragment arguments. The
 * empty default lets the fragment manager restore the picker; a restored picker only closes.
 */
class ActivityTypePickerDialogFragment(
    private val callback: (activity: ActivityType) -> Unit = {}
) :
    DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.MapDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_select_activity_dialog, container, false)

    override fun onResume() {
        super.onResume()
        val displayRectangle = Rect()
        val maxWidth = resources.getDimensionPixelSize(R.dimen.max_dialog_width)
        val maxHeight = resources.getDimensionPixelSize(R.dimen.max_dialog_height)
        // The window gets the smaller of the visible frame and each cap. For example, a frame 1080
        // pixels wide with a 600-pixel width cap gives a width of 600. This runs on every resume,
        // so the size is worked out again each time.
        dialog?.window?.decorView?.getWindowVisibleDisplayFrame(displayRectangle)
        dialog?.window?.setLayout(
            min(displayRectangle.width(), maxWidth),
            min(displayRectangle.height(), maxHeight)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the layout has no child with this id, or the child is not an ActivityTypeFragment,
        // the as? cast gives null and no callback is set, so a selection would never close the
        // dialog.
        val activityTypeFragment =
            childFragmentManager.findFragmentById(R.id.fragment_select_activity) as? ActivityTypeFragment

        activityTypeFragment?.setCallback(object : ActivityTypeFragment.Callback {
            override fun onSelected(activity: ActivityType) {
                // The callback runs before dismiss, so the caller gets the selection while the
                // dialog is still attached.
                callback(activity)
                dismiss()
            }
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        targetFragment?.onResume()
    }
}
