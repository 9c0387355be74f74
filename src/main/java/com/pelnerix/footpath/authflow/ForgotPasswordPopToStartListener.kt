package com.pelnerix.footpath.authflow

import android.content.DialogInterface
import androidx.navigation.fragment.findNavController

private class ForgotPasswordPopToStartListener(private val parent: ForgotPasswordFragment.DialogHandler) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Pops back to the start destination of the navigation graph
        parent.fragment.findNavController().popBackStack(
            parent.fragment.findNavController().graph.startDestinationId,
            false
        )
    }
}
