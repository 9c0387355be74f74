/*
 * On confirming the delete, has the model remove the selected tracks, then dismisses action mode
 * when the host is MainActivity.
 */
package com.pelnerix.footpath.tracks

import android.content.DialogInterface
import com.pelnerix.footpath.MainActivity

internal class DeleteTracksConfirmListener(private val fragment: TrackListFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.model.deleteSelectedTracks()

        (fragment.activity as? MainActivity)?.dismissActionMode()
    }
}
