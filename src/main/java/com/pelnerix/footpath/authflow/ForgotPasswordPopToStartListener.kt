package com.pelnerix.footpath.authflow

import android.content.DialogInterface
import androidx.navigation.fragment.findNavController

internal class ForgotPasswordPopToStartListener(private val parent: ForgotPasswordFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Pops back to the start destination of the navigation graph, or, where AuthActivity
        // removed it to open the log-in form, back to that form
        parent.findNavController().popBackStack(
            parent.findNavController().graph.startDestinationId,
            false
        ) || parent.findNavController().popBackStack()
    }
}
