/*
 * Dialog button listener that opens AuthActivity. When the fragment has no activity, the safe call
 * skips the whole call, so requireContext is never reached.
 */
package com.pelnerix.footpath.tracks

import android.content.DialogInterface
import android.content.Intent
import com.pelnerix.footpath.authflow.AuthActivity

internal class LoginRedirectClickListener(private val fragment: TrackListFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(
        di: DialogInterface?,
        which: Int,
    ) {
        fragment.activity?.startActivity(
            Intent(
                fragment.requireContext(),
                AuthActivity::class.java,
            ),
        )
    }
}
