/*
 * Hosts a list picker in a dialog sized to the visible window, up to maximum dimensions. The
 * embedded ListSelectionFragment reports a chosen list to the constructor callback, and the dialog
 * then dismisses; the toolbar's close button dismisses without choosing. A small id-to-view cache,
 * emptied in onDestroyView, serves the toolbar lookup in onStart.
 */
package com.pelnerix.footpath.lists

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.List

// The empty default lets the fragment manager restore the picker; a restored picker only closes.
class SelectListDialogFragment(private val callback: (List) -> Unit = {}) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.MapDialog)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_select_list_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied so a recreated view is not served views from the old hierarchy.
        viewCache?.clear()
    }

    override fun onResume() {
        super.onResume()
        val displayFrame = Rect()
        val maxWidth = resources.getDimensionPixelSize(R.dimen.max_dialog_width)
        val maxHeight = resources.getDimensionPixelSize(R.dimen.max_dialog_height)

        // Each side becomes the smaller of the visible frame and its cap: a 1080-pixel-wide frame
        // with a 600-pixel cap gives a width of 600.
        dialog?.window?.decorView?.getWindowVisibleDisplayFrame(displayFrame)
        dialog?.window?.setLayout(
                Math.min(displayFrame.width(), maxWidth),
                Math.min(displayFrame.height(), maxHeight)
        )
    }

    override fun onStart() {
        super.onStart()
        val toolbar = view(R.id.list_selection_toolbar) as Toolbar

        toolbar.setTitle(getString(R.string.select_list_dialog_title))
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(toolbar.context, R.drawable.ic_round_close))
        toolbar.setNavigationOnClickListener { dismiss() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (childFragmentManager.findFragmentById(R.id.fragment_lists) as? ListSelectionFragment)?.apply {
            setOnListSelectedListener(object : ListSelectionFragment.OnListSelectedListener {
                override fun onListSelected(list: List) {
                    callback(list)
                    dismiss()
                }
            })
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        parentFragment?.onResume()
    }

    private var viewCache: HashMap<Int, View?>? = null
    private fun view(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        // A cached null counts as a miss, so findViewById runs again on the next call; with no
        // root view, nothing is cached and null is returned.
        var view: View? = viewCache?.get(id)
        if (view == null) {
            val rootView = this.view
            if (rootView != null) {
                view = rootView.findViewById(id)

                viewCache?.put(id, view)
            }
        }

        return view
    }
}
