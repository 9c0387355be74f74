/*
 * A screen for naming and saving a route, with a title field, an activity type button, a save
 * button and an optional discard button. Save and discard requests go to the nearest ancestor
 * fragment that implements SaveRouteListener, found in onAttach. The activity type starts from the
 * nav arguments and changes by navigating to ActivityTypeFragment, which reports back through
 * onSelected once the back stack listener has registered this fragment as its callback. Users who
 * are not registered get a sign-up prompt when they press save.
 */
package com.pelnerix.footpath.routes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.R
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.authflow.AuthActivity
import com.pelnerix.footpath.map_settings.ActivityTypeFragment
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.ActivityType

class SaveRouteFragment : Fragment(R.layout.fragment_save_route), ActivityTypeFragment.Callback {
    private val authManager by lazy {
        AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized")
    }
    private val args: SaveRouteFragmentArgs by navArgs()
    private var listener: SaveRouteListener? = null
    private lateinit var activityType: ActivityType
    /**
     * This is the hint shown in the title field, not the typed text. It starts from the
     * placeholder argument and setTitle can replace it.
     */
    private var title: String? = null

    // Hand this fragment to the activity type picker once it is on top of the back stack. Added
    // in onCreate, as the view is destroyed before the picker's back stack change is reported.
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        // lastOrNull gives null on an empty list, which the safe cast skips, and a top fragment of
        // any other type is ignored.
        parentFragmentManager.fragments.lastOrNull().also {
            (it as? ActivityTypeFragment)?.setCallback(this)
        }
    }

    interface SaveRouteListener {
        fun onSaveRequested(title: String?, activityType: ActivityType)
        fun onDeleteRequested()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here rather than in onViewCreated, so a type picked in ActivityTypeFragment is kept
        // when the view is rebuilt on return, since the fragment instance and its onCreate state
        // remain.
        activityType = args.activity
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    /**
     * updateViews uses requireView, so calling this while the fragment has no view throws
     * IllegalStateException.
     */
    fun setTitle(title: String?) {
        this.title = title
        updateViews()
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("save-route", this.javaClass.simpleName)
    }

    override fun onDestroy() {
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The hint is reset to the placeholder every time the view is created, including when
        // returning from the picker.
        title = args.placeholderTitle
        updateViews()
        requireView().findViewById<EditText>(R.id.save_route_edit_title).setText(args.itemTitle ?: "")
        requireView().findViewById<ImageButton>(R.id.save_route_delete_button).visibility =
            if (args.showDiscardButton) View.VISIBLE else View.GONE

        requireView().findViewById<Button>(R.id.save_route_button_activity).setOnClickListener {
            findNavController().navigate(ActionOnlyNavDirections(R.id.action_saveRouteFragment_to_activityTypeFragment))
        }

        requireView().findViewById<Button>(R.id.save_route_save_button).setOnClickListener {
            // Unregistered users are offered AuthActivity, and the save is not forwarded.
            if (!authManager.isRegisteredUser) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.editor_signup_alert_title)
                    .setMessage(R.string.editor_signup_alert_message)
                    .setPositiveButton(R.string.editor_signup_alert_signup) { _, _ ->
                        activity?.startActivity(Intent(requireContext(), AuthActivity::class.java))
                    }
                    .setNegativeButton(R.string.button_dismiss) { dialog, _ -> dialog.dismiss() }
                    .show()
                return@setOnClickListener
            }

                    // Whitespace-only input becomes null, for example "  " gives null and " Loop "
                    // gives "Loop", so null means no title was typed.
                    val title = requireView().findViewById<EditText>(R.id.save_route_edit_title)
                        .text.toString().trim()
                        .run { if (isNotEmpty()) this else null }
                    // If no ancestor implements SaveRouteListener, listener is null and the tap
                    // does nothing.
                    listener?.onSaveRequested(title, activityType)
        }

        requireView().findViewById<ImageButton>(R.id.save_route_delete_button).setOnClickListener {
            listener?.onDeleteRequested()
        }

        updateViews()
        requireView().findViewById<EditText>(R.id.save_route_edit_title).requestFocus()
    }

    /**
     * Called by ActivityTypeFragment. It stores the choice and pops back, and the new label
     * appears when onViewCreated runs updateViews again.
     */
    override fun onSelected(activity: ActivityType) {
        activityType = activity
        findNavController().navigateUp()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Walk up the parent fragments to find a save route listener.
        var fragment: Fragment? = parentFragment
        // The direct parent is checked first, then each ancestor further up. The first match wins,
        // and if none matches, listener stays null.
        while (fragment != null) {
            if (fragment is SaveRouteListener) {
                listener = fragment
                break
            }

            fragment = fragment.parentFragment
        }
    }

    private fun updateViews() {
        // labelRes is asserted non-null, so an activity type without a label resource throws
        // NullPointerException here.
        requireView().findViewById<Button>(R.id.save_route_button_activity).text =
            getString(activityType.labelRes!!)

        requireView().findViewById<EditText>(R.id.save_route_edit_title).hint = title
    }
}
