/*
 * Shows a one-field dialog for naming a list: it edits a list passed as JSON under the "list"
 * argument, or creates a new one. onCreate decodes that argument, and onCreateDialog builds the
 * alert and wires both the Save button and the keyboard's Done action to saveList. saveList writes
 * the trimmed name and a modification time through ListRepository, then hands the list to the
 * registered OnListSavedListener. Every dismissal also asks the parent fragment to resume.
 */
package com.pelnerix.footpath.lists

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo.IME_ACTION_DONE
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import kotlinx.coroutines.launch
import java.util.Date

class NewListDialogFragment : DialogFragment() {
    /**
     * Null means a new list is being created; the title, the screen-view name and the analytics
     * event all branch on it.
     */
    private var list: List? = null
    /**
     * Held only in memory, so onListSaved is reached only after setCallback has been called on
     * this instance.
     */
    private var callback: OnListSavedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.getString("list")?.let {
            list = List.jsonAdapter.fromJson(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val inflater: LayoutInflater = requireActivity().layoutInflater
        val rootView =
            inflater.inflate(R.layout.dialog_text_input, null) as FrameLayout

        val alert = builder.apply {
            setTitle(
                if (list != null) R.string.lists_edit_list_alert_title
                else R.string.lists_new_list_alert_title
            )
            setView(rootView)
            setNegativeButton(R.string.button_cancel, CancelClickListener)
            setPositiveButton(R.string.lists_new_list_alert_save) { _, _ ->
                saveList()
            }
        }.create()

        val textField = rootView.findViewById<TextInputEditText>(R.id.dialog_textfield)
        textField.setOnEditorActionListener { _, i, _ ->
            return@setOnEditorActionListener if (i == IME_ACTION_DONE) {
                // Done dismisses at once, and saveList dismisses again once the repository write
                // finishes.
                saveList()
                dismiss()
                true
            } else false
        }

        textField.onFocusChangeListener = ShowKeyboardOnFocusListener(alert)
        textField.setText(list?.name)
        textField.requestFocus()


        return alert
    }

    override fun onResume() {
        super.onResume()

        if (list != null) {
            Analytics.logScreenView("edit-list", "NewListDialogFragment")
        } else {
            Analytics.logScreenView("new-list", "NewListDialogFragment")
        }
    }

    fun setCallback(callback: OnListSavedListener) {
        this.callback = callback
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Calls the parent's onResume directly each time the dialog closes, whether by save,
        // cancel or Done.
        parentFragment?.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private fun saveList() {
        val list = this.list ?: List()
        // Blank or whitespace-only input such as "  " trims to empty and is saved as a null name.
        val name = dialog
                ?.findViewById<TextInputEditText>(R.id.dialog_textfield)?.text.toString().trim().ifEmpty { null }

        // The activity's scope, as the dialog's own ends when the button dismisses it.
        requireActivity().lifecycleScope.launch {
            // When editing, this mutates the decoded list itself, so the callback receives the
            // same object.
            list.name = name
            list.locallyModifiedAt = Date()

            (ListRepository.getInstance()
                    ?: throw IllegalStateException("ListRepository must be initialized")).saveList(list)
            dismiss()

            // Checks the field, not the local copy, to tell an edit from a new save.
            if (this@NewListDialogFragment.list != null) {
                Analytics.logEvent(AnalyticsEvent.ListEdit, null)
            } else {
                Analytics.logEvent(AnalyticsEvent.ListSave, null)
            }

            callback?.onListSaved(list)
        }
    }

    interface OnListSavedListener {
        fun onListSaved(list: List)
    }

    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Do nothing
        }
    }

    private class ShowKeyboardOnFocusListener(
        private val dialog: AlertDialog
    ) : View.OnFocusChangeListener {
        /**
         * Asks for the soft keyboard to stay visible once the field takes focus, as after the
         * requestFocus in onCreateDialog.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus) {
                dialog.window?.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                )
            }
        }
    }
}
