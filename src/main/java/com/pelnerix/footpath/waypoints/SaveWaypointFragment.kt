/*
 * Collects a title, notes, type and bookmark flag for a waypoint at the coordinates passed in
 * navigation arguments, and hands them to the nearest ancestor fragment that implements
 * WaypointSaveListener. onAttach finds that listener, onCreateView builds the binding, and
 * onViewCreated fills the fields and wires the listeners. updateUi re-derives every visible state
 * (hint, estimated type icon, coordinates, bookmark lock, button label and enabled state) from the
 * fields and arguments, and is re-run after each title edit and type choice. The binding lives
 * only between onCreateView and onDestroyView, and every binding access uses !!.
 */
package com.pelnerix.footpath.waypoints

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs

import com.google.android.material.switchmaterial.SwitchMaterial
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.EliteTier
import com.mapbox.geojson.Point
import com.pelnerix.footpath.store.PurchaseManager
import timber.log.Timber

class SaveWaypointFragment : Fragment(), WaypointTypeView.OnTypeSelectedListener {

    /**
     * Implemented by an ancestor fragment; editing echoes the isEditing navigation argument so the
     * receiver can tell an add from an update.
     */
    interface WaypointSaveListener {
        fun onWaypointSaved(title: String, type: WaypointType, notes: String, bookmarked: Boolean, editing: Boolean)
    }

    private val args: SaveWaypointArgs by navArgs()
    private var binding: FragmentSaveWaypointBinding? = null

    /**
     * A type picked by the user; once set, it takes priority over the type estimated from the
     * title.
     */
    private var selectedType: WaypointType? = null
    private var estimatedType: WaypointType? = null
    private var isEditing = false
    /**
     * Set from outside this class; onTypeSelected dismisses and clears it.
     */
    internal var typePopup: PopupWindow? = null

    private var defaultTitle: String? = null
    private var parentListener: WaypointSaveListener? = null

    /**
     * Only the direct parent is checked here; if it is not a listener, the search continues up the
     * chain from the grandparent. With no parent fragment, parentListener stays null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val parent = parentFragment
        if (parent != null) {
            if (parent is WaypointSaveListener) {
                parentListener = parent
            } else {
                findParentListener(parent.parentFragment)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must be set before the first updateUi, which uses it as the title hint.
        defaultTitle = args.title ?: getString(R.string.untitled_marker)
        // Runs before the fields are filled, so the first pass estimates from an empty title and
        // shows no selected type; the call at the end repeats it with the real values.
        updateUi()

        // The text is set before the TextWatcher is attached, so filling the field does not
        // trigger updateUi.
        binding!!.editTitle.setText(args.title ?: "")
        binding!!.editNotes.setText(args.notes ?: "")
        isEditing = args.isEditing
        selectedType = WaypointType.fromString(args.type)
        estimatedType = WaypointType.estimate(args.title ?: "", requireContext())
        binding!!.typeButton.setOnClickListener(TypeClickListener(this, 8))
        binding!!.editTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateUi()
            }
        })
        // The type resolves as selected, then estimated, then Generic. parentListener is
        // dereferenced with !!, so an ancestor must implement WaypointSaveListener by the time the
        // button is tapped.
        binding!!.saveButton.setOnClickListener {
            parentListener!!.onWaypointSaved(
                binding!!.editTitle.text.toString(), selectedType ?: estimatedType ?: WaypointType.Generic,
                binding!!.editNotes.text.toString(), binding!!.bookmarkSwitch.isChecked, isEditing
            )
        }
        updateUi()
        binding!!.editTitle.requestFocus()

        // Long-pressing the coordinates opens the menu built in onCreateContextMenu.
        registerForContextMenu(binding!!.coordinatesText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_save_waypoint, container, false)
        // Looks up every child view; the first one missing is reported by its id
        var id = R.id.bookmark_elite_badge
        val bookmarkEliteBadge = view.findViewById<View>(R.id.bookmark_elite_badge) as ImageView?
        if (bookmarkEliteBadge != null) {
            id = R.id.bookmark_switch
            val bookmarkSwitch = view.findViewById<View>(R.id.bookmark_switch) as SwitchMaterial?
            if (bookmarkSwitch != null) {
                id = R.id.bookmark_switch_container
                val bookmarkSwitchContainer = view.findViewById<View>(R.id.bookmark_switch_container) as ConstraintLayout?
                if (bookmarkSwitchContainer != null) {
                    id = R.id.coordinates_container
                    val coordinatesContainer = view.findViewById<View>(R.id.coordinates_container) as ConstraintLayout?
                    if (coordinatesContainer != null) {
                        id = R.id.coordinates_header
                        val coordinatesHeader = view.findViewById<View>(R.id.coordinates_header) as TextView?
                        if (coordinatesHeader != null) {
                            id = R.id.coordinates_text
                            val coordinatesText = view.findViewById<View>(R.id.coordinates_text) as TextView?
                            if (coordinatesText != null) {
                                id = R.id.edit_notes
                                val editNotes = view.findViewById<View>(R.id.edit_notes) as EditText?
                                if (editNotes != null) {
                                    id = R.id.edit_title
                                    val editTitle = view.findViewById<View>(R.id.edit_title) as EditText?
                                    if (editTitle != null) {
                                        id = R.id.notes_header
                                        val notesHeader = view.findViewById<View>(R.id.notes_header) as TextView?
                                        if (notesHeader != null) {
                                            id = R.id.save_button
                                            val saveButton = view.findViewById<View>(R.id.save_button) as Button?
                                            if (saveButton != null) {
                                                id = R.id.title_header
                                                val titleHeader = view.findViewById<View>(R.id.title_header) as TextView?
                                                if (titleHeader != null) {
                                                    id = R.id.type_button
                                                    val typeButton = view.findViewById<View>(R.id.type_button) as ImageView?
                                                    if (typeButton != null) {
                                                        // The layout root must be a LinearLayout, or this
                                                        // cast throws.
                                                        val root = view as LinearLayout
                                                        binding = FragmentSaveWaypointBinding(
                                                            root, bookmarkEliteBadge, bookmarkSwitch,
                                                            bookmarkSwitchContainer, coordinatesContainer,
                                                            coordinatesHeader, coordinatesText, editNotes,
                                                            editTitle, notesHeader, saveButton, titleHeader,
                                                            typeButton
                                                        )
                                                        return root
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(R.string.save_waypoint_copy_coordinates)
        // Index 0 is the item just added, because the menu holds only that one entry.
        menu.getItem(0).setOnMenuItemClickListener(CopyCoordinatesListener(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the view tree is not retained; any updateUi call after this point throws on
        // binding!!.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("save-waypoint", "SaveWaypointFragment")
    }

    @SuppressLint("SetTextI18n")
    fun updateUi() {
        binding!!.editTitle.hint = defaultTitle
        estimatedType = WaypointType.estimate(
            binding!!.editTitle.text.toString(), requireContext()
        )
        Timber.d(
            "Update estimated type " + binding!!.editTitle.text + ": " + estimatedType
        )
        // Uses the default locale with five decimals, so a lat of 47.123456 is shown as 47.12346.
        val coords = String.format(
            "%.5f, %.5f",
            args.lat,
            args.lng
        )
        binding!!.coordinatesText.text = coords
        // The coordinates are hidden when either of them is zero
        val point = if (args.lat == 0.0f || args.lng == 0.0f) null else
            Point.fromLngLat(args.lng.toDouble(), args.lat.toDouble())
        binding!!.coordinatesContainer.visibility = if (point != null) View.VISIBLE else View.GONE
        // Throws if PurchaseManager has not been set up before this view is shown.
        val manager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")
        val tier: EliteTier = manager.eliteTier
        // Relies on EliteTier ordering: tiers at or above Elite unlock the bookmark switch and
        // hide the badge. Lower tiers show the badge and disable the switch.
        val unlocked = tier >= EliteTier.Elite
        binding!!.bookmarkSwitchContainer.visibility =
            if (args.showBookmark) View.VISIBLE else View.GONE
        binding!!.bookmarkEliteBadge.visibility = if (unlocked) View.GONE else View.VISIBLE
        binding!!.bookmarkSwitch.isEnabled = unlocked
        // Same priority as the save click, so the icon always matches the type that will be saved.
        val type = if (selectedType != null) selectedType else if (estimatedType != null) estimatedType else WaypointType.Generic
        type?.let { binding!!.typeButton.setImageResource(it.iconRes) }
        if (isEditing) {
            binding!!.saveButton.text = getString(R.string.save_waypoint_button_save)
        } else {
            binding!!.saveButton.text = getString(R.string.save_waypoint_button_add)
        }
        // A title of only spaces counts as blank and keeps the button disabled.
        binding!!.saveButton.isEnabled = !binding!!.editTitle.text.isBlank()
    }

    /**
     * Recursive walk up the parent fragments. The first ancestor that implements the interface
     * wins, and reaching the top without a match leaves parentListener unchanged.
     */
    fun findParentListener(parentFragment: Fragment?) {
        if (parentFragment == null) {
            return
        }
        if (parentFragment is WaypointSaveListener) {
            parentListener = parentFragment
        } else {
            findParentListener(parentFragment.parentFragment)
        }
    }

    /**
     * A selected type persists across later title edits, so further typing no longer changes the
     * icon.
     */
    override fun onTypeSelected(type: WaypointType) {
        selectedType = type
        if (typePopup != null) {
            typePopup!!.dismiss()
            typePopup = null
        }
        updateUi()
    }

    companion object {
        const val INITIAL_VALUE = 0
    }
}
