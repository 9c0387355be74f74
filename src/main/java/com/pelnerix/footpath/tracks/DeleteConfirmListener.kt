/*
 * On the dialog's click it has the fragment's model delete the track, then has the host
 * MainActivity show its menu. The menu step is skipped when the activity is not a MainActivity.
 */
package com.pelnerix.footpath.tracks

import android.content.DialogInterface
import com.pelnerix.footpath.MainActivity

internal class DeleteConfirmListener(private val fragment: TrackDetailsFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        fragment.model.deleteTrack()
        val mainActivity = fragment.activity as? MainActivity
        mainActivity?.showMenu()
    }
}
