/*
 * Shows a dialog that hosts a nested navigation graph for saving a route, handing it the title,
 * placeholder, activity type and discard flag as SaveRouteFragmentArgs. The same four values are
 * written to the saved state under "save_route_args" and read back in onCreate, so a recreated
 * dialog builds the graph with them again. Save and delete requests from the graph are passed to
 * the listener given to setCallback, and then the dialog closes. Back and the toolbar both drive
 * the nested NavController. Values set after the view exists only reach the graph through
 * setPlaceholderTitle, which also retitles the current SaveRouteFragment; the other fields are
 * only read when the graph is built or the state is saved.
 */
package com.pelnerix.footpath.routes

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import com.pelnerix.footpath.R
import com.pelnerix.footpath.models.ActivityType
import kotlin.math.min

/**
 * The no-arg constructor leaves activityType unset, and onViewCreated reads it, so the
 * four-argument constructor must be used for a new dialog; a recreated dialog restores it.
 */
open class SaveRouteDialogFragment() :
    DialogFragment(), SaveRouteFragment.SaveRouteListener {

    internal lateinit var activityType: ActivityType
    internal var itemTitle: String? = null
    internal var placeholderTitle: String? = null
    private var showDiscardButton: Boolean = false
    /**
     * The listener is not kept in the saved state, so after recreation a save or delete request
     * only dismisses the dialog.
     */
    private var callback: SaveRouteFragment.SaveRouteListener? = null

    constructor(
        itemTitle: String?,
        placeholderTitle: String?,
        activityType: ActivityType,
        showDiscardButton: Boolean
    ) : this() {
        this.itemTitle = itemTitle
        // This goes through the setter, but no view exists yet, so the call only stores the value.
        this.setPlaceholderTitle(placeholderTitle)
        this.activityType = activityType
        this.showDiscardButton = showDiscardButton
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.MapDialog)
        // The bundle is present only if onSaveInstanceState wrote it, which it skips when
        // activityType was never set.
        savedInstanceState?.getBundle("save_route_args")?.let {
            val args = SaveRouteFragmentArgs.fromBundle(it)
            itemTitle = args.itemTitle
            placeholderTitle = args.placeholderTitle
            activityType = args.activity
            showDiscardButton = args.showDiscardButton
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This guard is needed because toBundle reads activityType, and reading an unset lateinit
        // property throws.
        if (::activityType.isInitialized) {
            outState.putBundle(
                "save_route_args",
                SaveRouteFragmentArgs(
                    placeholderTitle = placeholderTitle,
                    itemTitle = itemTitle,
                    activity = activityType,
                    showDiscardButton = showDiscardButton
                ).toBundle()
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_save_route_dialog, container, false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // theme is the MapDialog style set in onCreate.
        return object : Dialog(requireContext(), theme) {
            // Back first pops the nested navigation graph; the dialog closes only when nothing is left to pop
            override fun onBackPressed() {
                // The first child fragment is expected to be the NavHostFragment added in
                // onViewCreated; first() throws if there are no child fragments. popBackStack
                // returns false when there is nothing left to pop.
                val fragment = childFragmentManager.fragments.first()
                val navController = fragment.findNavController()
                if (!navController.popBackStack())
                    dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val displayRectangle = Rect()
        val maxWidth = resources.getDimensionPixelSize(R.dimen.max_dialog_width)
        // Only the width is capped; the height wraps the content.
        dialog?.window?.decorView?.getWindowVisibleDisplayFrame(displayRectangle)
        dialog?.window?.setLayout(
            min(displayRectangle.width(), maxWidth),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onStart() {
        super.onStart()
        // This runs after the commit made in onViewCreated, so the nav host is expected to be
        // attached. The toolbar then follows the nested graph's destination labels and Up action.
        requireView().findViewById<Toolbar>(R.id.save_route_toolbar).apply {
            val fragment = childFragmentManager.fragments.first()
            val navController = fragment.findNavController()
            setupWithNavController(navController)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These arguments go to the graph's start destination. activityType must be set by now, or
        // reading it throws.
        val navHostFragment = NavHostFragment.create(
            R.navigation.save_route_graph,
            SaveRouteFragmentArgs(
                placeholderTitle = placeholderTitle,
                itemTitle = itemTitle,
                activity = activityType,
                showDiscardButton = showDiscardButton
            ).toBundle()
        )

        // replace removes any fragment already in the container, so on recreation a new nav host
        // takes the place of the restored one.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.save_route_nav_host, navHostFragment, "nav_host")
            .commit()
    }

    fun setItemTitle(itemTitle: String?) {
        this.itemTitle = itemTitle
    }

    fun setCallback(callback: SaveRouteFragment.SaveRouteListener) {
        this.callback = callback
    }

    fun setPlaceholderTitle(placeholderTitle: String?) {
        this.placeholderTitle = placeholderTitle

        // This runs only once a view exists. It reaches the nav host's primary navigation fragment
        // and updates the title only if that fragment is a SaveRouteFragment.
        view?.let {
            val fragment = childFragmentManager.fragments.firstOrNull()
                ?.childFragmentManager?.primaryNavigationFragment as? SaveRouteFragment
            fragment?.setTitle(this.placeholderTitle)
        }
    }

    fun setShowDiscardButton(showDiscardButton: Boolean) {
        this.showDiscardButton = showDiscardButton
    }

    override fun onSaveRequested(title: String?, activity: ActivityType) {
        // The listener is called before dismiss. If no listener was set, the dialog simply closes.
        callback?.onSaveRequested(title, activity)
        dismiss()
    }

    override fun onDeleteRequested() {
        callback?.onDeleteRequested()
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Reopening the target fragment this way matches what the activity picker does when it is
        // dismissed.
        targetFragment?.onResume()
    }
}
