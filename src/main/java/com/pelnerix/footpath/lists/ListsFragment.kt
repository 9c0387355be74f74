/*
 * Shows the user's lists in a RecyclerView of section headers and list rows, and lets the user
 * open a list, select several through the host activity's contextual bar, drag rows to reorder,
 * and follow a shared list. The view model owns the lists and the selection, and its lists
 * LiveData is the only way new rows reach the adapter. Rows change behaviour with the host
 * activity's action mode: outside it a tap opens a list, inside it a tap toggles selection.
 * Following a list needs a registered user, so an unregistered user goes through sign-up first,
 * and the list waits in pendingList until the result comes back.
 */
package com.pelnerix.footpath.lists

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.observe
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialcab.attached.AttachedCab
import com.afollestad.materialcab.attached.destroy
import com.afollestad.materialcab.attached.isActive
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.authflow.AuthActivity
import com.pelnerix.footpath.api.FootpathApiRepository
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.sync.SyncManager
import com.pelnerix.footpath.ui.ErrorDialogFragment
import com.pelnerix.footpath.ui.ListItem
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch
import timber.log.Timber

class ListsFragment : Fragment() {
    /**
     * Holds the lists, the selection and the ordering. Scoped to this fragment, so it outlives a
     * view recreation but not the fragment.
     */
    internal val viewModel: ListsViewModel by viewModels()
    /**
     * Set in onViewCreated and replaced on each view creation. The drag callback reaches the same
     * adapter through the RecyclerView instead.
     */
    internal lateinit var adapter: ListsFragment.ListItemAdapter
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Filled asynchronously in onViewCreated and only when coarse location is granted. It can
     * still be null when openList passes it on.
     */
    private var lastLocation: Location? = null
    /**
     * Built once per fragment and attached again to each new RecyclerView. Its callback turns
     * drags into view model moves.
     */
    private val itemTouchHelper = ItemTouchHelper(DragCallback())
    /**
     * The list the user chose to follow before being sent to sign-up. Read back in
     * onActivityResult and cleared by followList whatever the outcome.
     */
    private var pendingList: List? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // Discard the saved child fragment state
        outState.putSerializable("android:support:fragments", null)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate only when view is visible
        if (this.view?.isShown == true) {
            inflater.inflate(R.menu.menu_lists, menu)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_lists, container, false)
        setHasOptionsMenu(true)

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter while the view still exists. The adapter is an inner class that
        // holds the fragment.
        requireView().findViewById<RecyclerView>(R.id.lists_recyclerView).adapter = null
        // Closes a contextual bar that is still showing, so selection mode doesn't outlive the
        // view that drives it.
        if (this.findHostScaffold()?.isActive() == true) {
            this.findHostScaffold()?.destroy()
        }
    }

    override fun onResume() {
        super.onResume()
        val parent = this.view?.parent as? View
        // Logs the screen view only when the view has no parent or its parent is visible. A hidden
        // container doesn't count as a view.
        if (parent == null || parent.visibility == View.VISIBLE) {
            Analytics.logScreenView("lists", "ListsFragment")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false passes every item on to other handlers; this fragment acts on none.
        return false
    }

    private fun findHostScaffold(): AttachedCab? {
        return (activity as? MainActivity)?.actionMode
    }

    /**
     * Registered users get a confirmation that follows the list straight away. Everyone else gets
     * a sign-up prompt that starts AuthActivity with request code 1083 and remembers the list, and
     * onActivityResult finishes the follow once sign-up succeeds.
     */
    fun showImportDialog(list: List) {
        val authManager =
            AuthManager.getInstance()

        // Check whether the signed in user is a registered user

        if (authManager.isRegisteredUser) {
            // User is a registered user
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.lists_import_list_alert_title)
                .setMessage(getString(R.string.lists_import_list_alert_message, list.displayReadyTitle(requireContext())))
                .setNegativeButton(R.string.button_cancel) { _, _ ->
                }
                .setPositiveButton(R.string.lists_import_list_alert_import) { _, _ ->
                    followList(list)
                }
                .show()
        } else {
            // User is not a registered user / not signed in
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.lists_import_list_alert_title)
                .setMessage(getString(R.string.lists_import_list_alert_message_signup, list.displayReadyTitle(requireContext())))
                .setNegativeButton(R.string.button_cancel) { _, _ ->
                }
                .setPositiveButton(R.string.lists_import_list_alert_signup) { _, _ ->
                    // Launch sign-up activity
                    startActivityForResult(Intent(requireContext(), AuthActivity::class.java), 1083)
                    // Set after the activity is started but before any result can come back, since
                    // results come back asynchronously.
                    pendingList = list
                }
                .show()
        }
    }

    private fun followList(list: List) {
        // Runs in the view's lifecycle scope, so the request is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            val apiRepo = FootpathApiRepository.getInstance()
            val result = apiRepo.followList(list.uuid)
            // The value and the error are checked separately, so the success and error paths are
            // independent; a result that carries both would show both dialogs.
            if (result.value != null) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.success)
                    .setMessage(getString(R.string.lists_import_success_alert_message, list.displayReadyTitle(requireContext())))
                    .setNeutralButton(R.string.button_dismiss) { _, _ ->
                    }
                    .show()

                // Throws IllegalStateException if the sync manager was never created. The sync
                // then pulls the newly followed list into local storage.
                val syncManager = SyncManager.instance ?: error("SyncManager must be initialized")
                syncManager.startSync()
            }
            if (result.error != null) {
                ErrorDialogFragment.newInstance(result.error!!.error).show(parentFragmentManager, "error_dialog")
            }
            // Reached on success, on error and on a result that carries neither, so a later
            // sign-up result can't follow the same list twice.
            pendingList = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Copied to a local so the null check below also covers the value passed to followList.
        val list = pendingList
        // A successful return carrying request code 1083 triggers the follow while a list is still pending.
        if (requestCode == 1083 && resultCode == Activity.RESULT_OK && list != null) {
            followList(list)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = ListItemAdapter()
        view.findViewById<RecyclerView>(R.id.lists_recyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.lists_recyclerView).layoutManager = LinearLayoutManager(context)

        // Location is requested only if coarse permission is already granted. Nothing here asks
        // for the permission.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
            // The last known location can itself be null, and then lastLocation stays null.
            fusedLocationClient?.lastLocation?.addOnSuccessListener {
                Timber.d("Updated last location")
                lastLocation = it
            }
        }

        viewModel.lists.observe(viewLifecycleOwner) {
            // Reads the LiveData's current value rather than the emitted one. Attaching the helper
            // on each emission is harmless: ItemTouchHelper ignores a second attach to the same
            // RecyclerView.
            adapter.submitList(viewModel.lists.value)
            itemTouchHelper.attachToRecyclerView(view.findViewById(R.id.lists_recyclerView))
        }
        viewModel.selectedLists.observe(viewLifecycleOwner) {
            // Refresh the action mode title
            findHostScaffold()?.title(literal = viewModel.selectionLabel)
        }

        view.findViewById<FloatingActionButton>(R.id.lists_fab).setOnClickListener {
            Analytics.logButtonPressed("lists", "new-list")
            val newListFragment = NewListDialogFragment()
            newListFragment.show(parentFragmentManager, "new_list_dialog")
        }
    }

    fun openList(list: List) {
        // The special "all" uuid goes to the all-routes screen with no arguments. Any other list
        // is serialized to JSON and sent with the last known location, which may be null.
        if (list.uuid == "all") {
           val action = ListsFragmentDirections.actionListsFragmentToAllRoutesFragment()
            findNavController().navigate(action)
        } else {
            val listJson = List.jsonAdapter.toJson(list)
            val action = ListsFragmentDirections.actionListsFragmentToRouteListFragment(listJson, lastLocation)

            findNavController().navigate(action)
        }
    }

    /**
     * areItemsTheSame also compares acceptedAt, so a list that was synced again counts as a
     * different item and is replaced rather than rebound. areContentsTheSame ignores acceptedAt and
     * isBuiltIn, so a change in only those fields is not rebound; a changed cachedCount is.
     */
    private class ListItemDiffCallback : DiffUtil.ItemCallback<ListItem<out List>>() {
        /**
         * Two rows are the same item only if type, title, uuid and acceptedAt all match. For a
         * header whose item is null, only type and title count.
         */
        override fun areItemsTheSame(oldItem: ListItem<out List>, newItem: ListItem<out List>): Boolean {
            return oldItem.type == newItem.type
                    && oldItem.title == newItem.title
                    && oldItem.item?.uuid == newItem.item?.uuid
                    && oldItem.item?.acceptedAt == newItem.item?.acceptedAt
        }

        /**
         * Example: if a list's cachedCount goes from 3 to 4, its row is rebound in place and shows
         * the new count.
         */
        override fun areContentsTheSame(oldItem: ListItem<out List>, newItem: ListItem<out List>): Boolean {
            return oldItem.type == newItem.type
                    && oldItem.title == newItem.title
                    && oldItem.item?.uuid == newItem.item?.uuid
                    && oldItem.item?.cachedCount == newItem.item?.cachedCount
        }
    }

    internal inner class ListItemAdapter : ListAdapter<ListItem<out List>, RecyclerView.ViewHolder>(ListItemDiffCallback()) {

        /**
         * View type 1 is a list row. Headers and built-in lists can't be drag targets.
         */
        fun resetAnimationIndex() = notifyDataSetChanged()

        /**
         * Only list rows that hold a list and are not built in can be drag targets.
         */
        fun isDraggableAt(position: Int): Boolean {
            val item = getItem(position)
            val list = item?.item
            // View type 1 is a list row
            return item?.type == 1 && list != null && !list.isBuiltIn
        }

        override fun getItemViewType(position: Int): Int {
            return getItem(position).type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            if (item != null) {
                if (holder is SectionViewHolder) {
                    holder.itemView.findViewById<TextView>(R.id.list_section_title).text = item.title
                }
                if (holder is ListItemViewHolder) {
                    holder.bind(item)
                }
            }
        }

        /**
         * Any view type other than 0 gets a list row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 0 is a section header
            return if (viewType == 0) {
                SectionViewHolder(layoutInflater.inflate(R.layout.list_item_list_section, parent, false))
            } else {
                ListItemViewHolder(layoutInflater.inflate(R.layout.list_item_list, parent, false))
            }
        }
    }

    private inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    private inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        /**
         * The whole row handles taps and long presses. Only the drag handle starts drags.
         */
        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            itemView.findViewById<View>(R.id.list_drag_control).setOnTouchListener(this)
        }

        /**
         * Set by bind before the row is shown. The click handlers read it, so they act on the list
         * last bound to this holder.
         */
        private lateinit var currentItem: ListItem<List>

        fun bind(item: ListItem<List>) {
            currentItem = item
            val list = item.item
            val builtIn = list?.isBuiltIn == true
            // A non-null host cab counts as selection mode. Built-in rows never show the checkbox or
            // drag handle.
            val inMultiSelect = findHostScaffold() != null && !builtIn

            itemView.findViewById<TextView>(R.id.list_title).text = item.title
            itemView.findViewById<CheckBox>(R.id.list_checkbox).visibility = if (inMultiSelect) View.VISIBLE else View.GONE
            itemView.findViewById<View>(R.id.list_drag_control).visibility = if (inMultiSelect) View.VISIBLE else View.GONE
            // Needs a non-null list, even for built-in rows whose checkbox stays hidden.
            itemView.findViewById<CheckBox>(R.id.list_checkbox).isChecked = viewModel.isSelected(item.item!!)
            if (builtIn) {
                itemView.findViewById<TextView>(R.id.list_route_count).text = null
            } else {
                // Built-in lists show no count. A missing cached count shows "0".
                itemView.findViewById<TextView>(R.id.list_route_count).text = list?.cachedCount?.toString() ?: "0"
            }
        }

        /**
         * Example: with the bar open, tapping a selected row deselects it and unticks its checkbox
         * straight away, without waiting for a rebind.
         */
        override fun onClick(v: View?) {
            // Built-in lists can't be selected
            val list = currentItem.item
            val builtIn = list?.isBuiltIn == true
            val inMultiSelect = findHostScaffold() != null && !builtIn

            // Outside selection mode a tap opens the list. Inside it, a tap toggles selection, and
            // taps on built-in rows are ignored.
            if (findHostScaffold() == null) {
                // Tapping a row with no list does nothing.
                openList(currentItem.item ?: return)
            } else {
                if (!inMultiSelect) {
                    return
                }

                val item = currentItem.item!!
                val selected = viewModel.isSelected(item)
                if (selected) {
                    viewModel.deselectList(item)
                } else {
                    viewModel.selectList(item)
                }

                itemView.findViewById<CheckBox>(R.id.list_checkbox).isChecked = !selected
            }
        }

        /**
         * A long press on a non-built-in row outside selection mode selects that row and opens the
         * contextual bar. Returning true uses up the press, so no tap follows it.
         */
        override fun onLongClick(view: View?): Boolean {
            // Built-in lists can't be selected
            val list = currentItem.item
            val builtIn = list?.isBuiltIn == true

            if (findHostScaffold() == null && !builtIn) {
                // Mark this row as selected item
                viewModel.selectList(currentItem.item!!)
                (activity as? MainActivity)?.startActionMode {
                    title(literal = viewModel.selectionLabel)
                    menu(R.menu.context_menu_lists)
                    titleColor(R.color.colorOnSecondary)
                    subtitleColor(R.color.colorOnSecondary)
                    backgroundColor(R.color.secondaryDarkColor)

                    // The create, menu and finish handlers get this fragment, which they can use
                    // to reach its view model and adapter.
                    onCreate(ListsActionModeCreateLambda(this@ListsFragment))
                    onSelection(ListsContextMenuItemLambda(this@ListsFragment))
                    // Leaving selection mode clears the selection and saves the new order.
                    // Returning true lets the mode close.
                    onDestroy(ListsActionModeDoneLambda(this@ListsFragment))

                    // In all other cases, returning false leaves the long press unhandled.
                    slideDown()
                }
                return true
            }
            return false
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // The drag starts as soon as a finger touches the handle, with no long press
                // first.
                itemTouchHelper.startDrag(this)
            }
            // Every touch on the handle is taken, so pressing it is never also taken as a tap on
            // the row.
            return true
        }
    }

    /**
     * Rows can be dragged in any direction. The swipe flags are 0, so swiping is off and onSwiped
     * is never used.
     */
    private inner class DragCallback : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END, 0
    ) {
        /**
         * Drags start only from the handle through startDrag, never from a long press on the row,
         * which opens selection mode instead.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val adapter = recyclerView.adapter as ListItemAdapter
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition

            // from and to are adapter positions, which include section headers. The view model
            // reorders only when the target row is a list row not built in, so headers and built-in
            // lists are never displaced.
            if (adapter.isDraggableAt(to)) {
                viewModel.moveList(from, to)
            }

            // Returns true even when nothing moved. The adapter's rows change only when the lists
            // observer submits a new list.
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
    }
}
