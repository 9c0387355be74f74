/*
 * Shows one route list in a RecyclerView, with a search mode, a multi-select action mode, drag
 * reordering, and menu actions to rename, delete, share, export and sort the list. The view model
 * is built lazily from the navigation arguments and exposes displayedItems, filteredItems, loading
 * and selectedRoutes, which observers set up in onViewCreated push into two ListAdapters. The
 * loading value decides which adapter the RecyclerView holds. Both adapters create
 * RouteViewHolder, whose bind reads the fragment's distanceFormatter and whether an action mode is
 * attached, so rebinding is how checkboxes and drag handles follow the mode. For lists that aren't
 * built in, a Firebase listener on the list's sync node is added in onCreate and removed in
 * onDestroy, and the list uuid sits in shared preferences from onSaveInstanceState until
 * onDestroy.
 */
package com.pelnerix.footpath.routes

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ShareCompat
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialcab.attached.AttachedCab
import com.afollestad.materialcab.attached.destroy
import com.afollestad.materialcab.attached.isActive
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.jsonAdapter
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.export.ExportDialogFragment
import com.pelnerix.footpath.lists.NewListDialogFragment
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.TrackSortField
import com.pelnerix.footpath.offline.OfflineManager
import com.pelnerix.footpath.ui.OutlineTextView
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.IntentBroadcastReceiver
import com.pelnerix.footpath.utils.StaticMapUrls
import timber.log.Timber

/**
 * Implements OnListSavedListener so the rename dialog opened from the menu can hand back the saved
 * list.
 */
class RouteListFragment : Fragment(), NewListDialogFragment.OnListSavedListener {
    companion object {
        /**
         * Passed as the flags argument to InputMethodManager show and hide calls; 0 sets no flags.
         */
        const val DEFAULT_FLAG = 0
    }

    /**
     * Built on first access, which happens in onCreate. The !! throws if args.listJson parses to
     * null. The provider is keyed to this fragment's viewModelStore, so the factory only runs when
     * that store holds no RouteListViewModel yet; otherwise the stored one, with its own list, is
     * returned.
     */
    val viewModel: RouteListViewModel by lazy {
        val list = List.jsonAdapter.fromJson(args.listJson)!!
        // The JSON carries no isBuiltIn: the built-in lists are known by their uuid.
        list.isBuiltIn = list.uuid == "nearby" || list.uuid == "offline"
        ViewModelProvider(
            viewModelStore,
            RouteListViewModelFactory(requireActivity().application, list, args.location)
        )[RouteListViewModel::class.java]
    }
    /**
     * Read from the fragment's arguments bundle on first access.
     */
    private val args: RouteListFragmentArgs by navArgs()
    /**
     * Both adapters are created in onViewCreated; touching them earlier throws because they are
     * lateinit.
     */
    internal lateinit var adapter: RouteListFragment.ListItemAdapter
    internal lateinit var filteredAdapter: RouteListFragment.FilteredListAdapter
    private lateinit var distanceFormatter: DistanceFormatter
    /**
     * Requested size of the static map image behind each row, truncated to Int when the URL is
     * built (600 by 88).
     */
    private val thumbnailWidth: Float = 600F
    private val thumbnailHeight: Float = 88F
    /**
     * One helper per fragment, attached to the recycler view in onViewCreated. Long-press drag is
     * off in DragCallback, so a drag only starts from the handle's touch listener.
     */
    private val itemTouchHelper = ItemTouchHelper(DragCallback())
    var isSearching = false
    /**
     * Stays null for built-in lists, which tells onDestroy there is nothing to remove.
     */
    private var syncListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep child fragments from being restored from the saved state.
        savedInstanceState?.putSerializable("android:support:fragments", null)

        // The removal has to happen before super.onCreate, which reads the bundle when restoring
        // child fragments. As a result the rename and export dialogs, both child fragments, are
        // not brought back after recreation.
        super.onCreate(savedInstanceState)

        // The sync listener is only registered for a list that isn't built in. onDestroy removes it
        // only when syncListener is non-null, so the two stay paired.
        if (!viewModel.list.isBuiltIn) {
            val sync =
                FirebaseDatabase.getInstance().reference.child("lists").child(viewModel.list.uuid).child("sync")
            // The same instance is kept in syncListener so that onDestroy can remove exactly this
            // listener from the same path.
            syncListener = SyncStatusListener(this).also { sync.addValueEventListener(it) }
        }
    }

    /**
     * The menu is only filled while the view exists and is shown; otherwise it stays empty.
     * Built-in lists get a separate menu resource. Both resources must hold action_search_list
     * with a SearchView action view, because the code below dereferences and casts it unchecked.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        view?.let {
            if (it.isShown) {
                if (viewModel.list.isBuiltIn) {
                    inflater.inflate(R.menu.menu_route_list_default, menu)
                } else {
                    inflater.inflate(R.menu.menu_route_list, menu)
                }

                val searchItem = menu.findItem(R.id.action_search_list)
                val searchView = searchItem.actionView as SearchView
                // Keeps the field expanded rather than iconified, and lifts the width cap so it
                // can fill the toolbar.
                searchView.isIconifiedByDefault = false
                searchView.maxWidth = Integer.MAX_VALUE
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Submit and every text change both pass the query to searchRoutes. Returning
                    // false leaves the SearchView's default handling in place.
                    override fun onQueryTextSubmit(query: String): Boolean {
                        viewModel.searchRoutes(query)
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        viewModel.searchRoutes(newText)
                        return false
                    }

                })

                searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    // Entering search calls setRefreshing(true) and hides every other menu item,
                    // so only the search field remains in the toolbar.
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        Analytics.logButtonPressed("route-list", "menu.search")
                        viewModel.setRefreshing(true)

                        searchView.requestFocus()
                        for (menuItem in menu) {
                            if (menuItem != item) {
                                menuItem.isVisible = false
                            }
                        }
                        return true
                    }

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        // invalidateOptionsMenu makes onCreateOptionsMenu inflate the menu again,
                        // which is what brings back the items hidden on expand.
                        viewModel.setRefreshing(false)
                        activity?.invalidateOptionsMenu()
                        return true
                    }
                })

                // The keyboard is requested 100 ms after focus arrives, through a Handler on the
                // current (main) thread's looper. It targets whatever view holds focus inside v at
                // that moment, not v itself. Losing focus hides the keyboard at once.
                searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
                    val inputMethodService =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (hasFocus) {
                        Handler().postDelayed({
                            inputMethodService.showSoftInput(v.findFocus(), DEFAULT_FLAG)
                        }, 100)
                    } else {
                        inputMethodService.hideSoftInputFromWindow(v.windowToken, DEFAULT_FLAG)
                    }
                }

                updateToolbarTitle()
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or the activity has no toolbar view. It runs from
     * the menu, view creation, resume and after a rename.
     */
    private fun updateToolbarTitle() {
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            toolbar.title = viewModel.list.displayReadyTitle(requireContext())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the container attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_route_list, container, false)

        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true)

        return view
    }

    /**
     * The path must match the one built in onCreate, so the list uuid has to be unchanged by then.
     * Clearing last_list_id here means the value written in onSaveInstanceState only survives
     * while the fragment has been saved but not yet destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()

        syncListener?.let {
            FirebaseDatabase.getInstance().reference.child("lists").child(viewModel.list.uuid).child("sync")
                .removeEventListener(it)
        }

        requireContext().getSharedPreferences(
            "StateRestoration",
            Context.MODE_PRIVATE
        ).edit()
            .remove("last_list_id")
            .apply()
    }

    /**
     * Only the name is copied from the saved list; its other fields are ignored.
     */
    override fun onListSaved(list: List) {
        viewModel.list.name = list.name
        updateToolbarTitle()
    }

    /**
     * Ends any action mode still active, so its menu does not outlive the rows it acted on.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val mainActivity = activityHost
        if (mainActivity?.isActive() == true) {
            mainActivity.destroy()
        }
    }

    /**
     * Returning true consumes the item; false lets other handlers see it. The search item returns
     * true because its expansion is handled by the expand listener.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit_list_title -> {
                val list = viewModel.list
                // The dialog receives the current list as JSON and this fragment as its callback,
                // so onListSaved updates the title.
                NewListDialogFragment().also {
                    it.arguments = Bundle().apply {
                        putString("list", List.jsonAdapter.toJson(list))
                    }
                    it.setCallback(this)
                }.show(childFragmentManager, "edit_list")
                return true
            }
            R.id.action_delete_list -> {
                Analytics.logButtonPressed("route-list", "menu.delete-list")
                // Deletion runs in DeleteConfirmListener, which holds this fragment. The cancel
                // button only closes the dialog.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.route_list_delete_list_alert_title)
                    .setMessage(R.string.route_list_delete_list_alert_message)
                    .setNegativeButton(R.string.button_cancel) { _, _ -> }
                    .setPositiveButton(R.string.route_list_delete_list_alert_delete, DeleteConfirmListener(this))
                    .show()

                return true
            }
            R.id.action_share_list -> {
                Analytics.logButtonPressed("route-list", "menu.share")
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.route_list_share_list_alert_title)
                    .setItems(
                        arrayOf(
                            getString(R.string.route_list_share_list_alert_url),
                            getString(R.string.route_list_share_list_alert_gpx)
                        )
                    ) { _, which ->
                        when (which) {
                            // which is the index in the items array: 0 is the link share, 1 the
                            // GPX export.
                            0 -> shareList()
                            1 -> showExportDialog()
                        }
                    }
                    .show()
                return true
            }
            R.id.action_sort_list -> {
                Analytics.logButtonPressed("route-list", "menu.sort")
                // The order of these pairs fixes the dialog indexes, and ListSelectionListener
                // gets the same list to map a tapped index back to a field. For example, a
                // sortMode of Distance gives checkedItem 2. A mode not in the list gives -1, and
                // the dialog then shows nothing checked.
                val sortOptions = listOf(
                    TrackSortField.Name to getString(R.string.route_list_sort_name),
                    TrackSortField.Date to getString(R.string.route_list_sort_date),
                    TrackSortField.Distance to getString(R.string.route_list_sort_distance),
                    TrackSortField.Color to getString(R.string.route_list_sort_color),
                    TrackSortField.Custom to getString(R.string.route_list_sort_custom)
                )
                val checkedItem =
                    sortOptions.indexOfFirst { it.first == viewModel.list.sortMode }
                val options = sortOptions.map { it.second }.toTypedArray()
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.route_list_sort_alert_title)
                    .setSingleChoiceItems(options, checkedItem, ListSelectionListener(this, sortOptions))
                    .show()
                return true
            }
            R.id.action_search_list -> {
                return true
            }
        }
        return false
    }

    /**
     * The share URL is the share_list_url format with the list uuid filled in. The third argument
     * to createChooser is an IntentSender that Android fires with the chosen target. Here it comes
     * from IntentBroadcastReceiver, with the item id, share type and content type bundled in.
     */
    internal fun shareList() {
        val listShareUrlFmt = getString(R.string.share_list_url)
        val listShareUrl = String.format(listShareUrlFmt, viewModel.list.uuid)
        val activity = requireActivity()
        val packageContext = requireContext()
        val builder = ShareCompat.IntentBuilder.from(activity)
            .setType("text/plain")
            .setSubject(viewModel.list.displayReadyTitle(packageContext))
            .setText(listShareUrl)
        val linkShare = builder.intent

        val chooserTitle = getString(R.string.share_list_chooser_title)
        val params = Bundle().apply {
            putString("footpath.item_id", viewModel.list.uuid)
            putString("footpath.share_type", "url")
            putString("footpath.content_type", "list")
        }
        val senderIntent = Intent.createChooser(
            linkShare, chooserTitle,
            IntentBroadcastReceiver.createResultSender(activity, params)
        )
        startActivity(senderIntent)
    }

    /**
     * Overwrites routes on the view model's list object, then hands that same object to the
     * dialog. Only RouteItem entries are kept, so section headers and the new-route row drop out.
     * The !! throws if displayedItems has not produced a value yet.
     */
    internal fun showExportDialog() {
        // The list from the navigation argument holds no routes: it gets those that the screen shows.
        viewModel.list.routes = viewModel.displayedItems.value!!.filterIsInstance<RouteListItem.RouteItem>().map { it.route }
        ExportDialogFragment().apply {
            list = viewModel.list
        }.show(childFragmentManager, "export")
    }

    /**
     * The formatter is recreated on each resume, so rows bound afterwards use one made from the
     * current context. The title and the screen-view event are skipped while the parent container
     * is not visible.
     */
    override fun onResume() {
        super.onResume()
        distanceFormatter = DistanceFormatter(requireContext())
        Timber.d("Resuming ${distanceFormatter.unitSystem.value}")
        val parentView = view?.parent as? View
        if (parentView == null || parentView.visibility == View.VISIBLE) {
            updateToolbarTitle()
            Analytics.logScreenView("route-list", "RouteListFragment")
        }
    }

    /**
     * Writes the list uuid under last_list_id in the StateRestoration preferences. apply() saves
     * asynchronously, and onDestroy removes the key again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        requireContext().getSharedPreferences(
            "StateRestoration",
            Context.MODE_PRIVATE
        ).edit()
            .putString("last_list_id", viewModel.list.uuid)
            .apply()
    }

    /**
     * The empty state starts hidden and is then set from emptyStateVisibility on every
     * displayedItems update. The banner is hidden here and nothing in this file shows it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        distanceFormatter = DistanceFormatter(requireContext())

        val recyclerView: RecyclerView =
            view.findViewById(R.id.routeList_recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        view.findViewById<TextView>(R.id.routeList_empty_state_title).text =
            viewModel.emptyStateTitle
        view.findViewById<TextView>(R.id.routeList_empty_state_subtitle).text =
            viewModel.emptyStateSubtitle
        view.findViewById<FrameLayout>(R.id.routeList_empty_state).visibility = View.GONE
        view.findViewById<ConstraintLayout>(R.id.routeList_elite_banner).visibility = View.GONE

        adapter = ListItemAdapter()
        filteredAdapter = FilteredListAdapter()
        // The observers are tied to viewLifecycleOwner, so they stop at onDestroyView and are not
        // doubled when the view is recreated.
        viewModel.displayedItems.observe(viewLifecycleOwner, Observer {
            view.findViewById<FrameLayout>(R.id.routeList_empty_state).visibility =
                viewModel.emptyStateVisibility

            adapter.submitList(it)
        })
        viewModel.filteredItems.observe(viewLifecycleOwner, Observer {
            filteredAdapter.submitList(it)
        })
        // loading true puts filteredAdapter in the recycler view; false or a return to false puts
        // back adapter, whose rows keep their last submitted list.
        viewModel.loading.observe(viewLifecycleOwner, Observer {
            (view.findViewById<RecyclerView>(R.id.routeList_recyclerView)).adapter =
                if (it) {
                    filteredAdapter
                } else {
                    adapter
                }
        })
        // tracks is not read. The action mode title is refreshed from selectionTitle on every
        // selection change, and nothing happens when no action mode is attached.
        viewModel.selectedRoutes.observe(viewLifecycleOwner, Observer { tracks ->
            val mainActivity = activityHost
            mainActivity?.title(literal = viewModel.selectionTitle)
        })

        recyclerView.adapter = adapter
        itemTouchHelper.attachToRecyclerView(view.findViewById(R.id.routeList_recyclerView))

        updateToolbarTitle()
    }

    /**
     * A non-null value means an action mode is attached. The row holders use it as the flag for
     * selection mode.
     */
    private val activityHost: AttachedCab?
        get() = (activity as? MainActivity)?.actionMode

    /**
     * Starts the action mode through MainActivity, with a configurer that holds this fragment.
     */
    private fun showRouteActionMenu() {
        (activity as? MainActivity)?.startActionMode(
            RouteListSheetConfigurer(
                this
            )
        )
    }

    /**
     * Logs the press, then leaves hiding the current selection to the view model.
     */
    internal fun hideRoutes() {
        Analytics.logButtonPressed("route-list", "context-menu.hide-routes")
        viewModel.hideSelectedRoutes()
    }

    /**
     * Only logs the press and the selected route ids; the !! throws if selectedRoutes has no
     * value.
     */
    internal fun logColorRoutes() {
        Analytics.logButtonPressed("route-list", "context-menu.color-routes")
        Timber.d("Should color routes ${viewModel.selectedRoutes.value!!.map { it.routeId }}")
    }

    /**
     * Has no behaviour of its own; onBindViewHolder writes the section title straight into its
     * view.
     */
    private inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The listeners are set once in init, while route is only assigned in bind. Any click on a
     * holder that was never bound would hit the uninitialized lateinit.
     */
    private inner class RouteViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        private lateinit var route: ListRoute

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)

            itemView.findViewById<ImageView>(R.id.route_drag_control).setOnTouchListener(this)
        }

        /**
         * Outside an action mode, a tap opens the route detail, or does nothing when the route has
         * no detail. Inside one, it toggles selection and sets the checkbox to the new state
         * directly, without rebinding. For example, a selected route is deselected and its box
         * unchecked.
         */
        override fun onClick(v: View?) {
            val mainActivity = activityHost
            if (mainActivity === null) {
                val routeDetail = route.route ?: return
                (activity as? MainActivity)?.showRouteDetail(routeDetail)
            } else {
                val isSelected = viewModel.isSelected(route)

                if (isSelected) {
                    viewModel.deselectRoute(route)
                } else {
                    viewModel.selectRoute(route)
                }

                itemView.findViewById<CheckBox>(R.id.route_checkbox).isChecked = !isSelected
            }
        }

        /**
         * Outside an action mode, a long press selects this route and then starts the mode. Inside
         * one it returns false, leaving the press unconsumed, so the click handler then runs and
         * toggles the route.
         */
        override fun onLongClick(v: View?): Boolean {
            if (activityHost === null) {
                viewModel.selectRoute(route)
                showRouteActionMenu()
                return true
            }
            return false
        }

        /**
         * Each press on the handle calls resetSort before starting the drag by hand, because
         * long-press drag is disabled. Returning true consumes every touch event on the handle.
         */
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                viewModel.resetSort()
                itemTouchHelper.startDrag(this)
            }
            return true
        }

        /**
         * The route is stored before the null check, so the click handlers always see this row's
         * route. When route.route is null, bind stops right after storing it.
         */
        fun bind(route: ListRoute) {
            this.route = route

            val routeDetail = route.route ?: return

            val inActionMode = activityHost !== null
            // Holders are recycled, so every optional indicator is reset to GONE first, and the
            // blocks below only switch on what applies to this route.
            itemView.findViewById<View>(R.id.route_item_disabled_overlay).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_color_dot).visibility = View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.route_item_color_label_background).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_offline).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_hidden).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_lock_icon).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_list_icon).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.route_item_list_title).visibility = View.GONE
            // A hidden route always shows the hidden icon, but the dimming overlay appears only
            // outside an action mode.
            if (route.isHidden) {
                itemView.findViewById<ImageView>(R.id.route_item_hidden).visibility =
                    View.VISIBLE
                if (!inActionMode) {
                    itemView.findViewById<View>(R.id.route_item_disabled_overlay).visibility =
                        View.VISIBLE
                }
            }

            // Throws if OfflineManager has not been initialized. The offline icon shows when the
            // route id is among its routeIds.
            val offlineManager = OfflineManager.instance
                ?: throw IllegalStateException("OfflineManager must be initialized")
            if (offlineManager.routeIds.contains(routeDetail.routeId)) {
                itemView.findViewById<ImageView>(R.id.route_item_offline).visibility =
                    View.VISIBLE
            }

            // The colour label appears only when both route.color and its inner color are
            // non-null. One SRC_IN filter tints both the label background and the dot: it keeps
            // each drawable's alpha and replaces its colour.
            route.color?.let { color ->
                color.color?.let { mColor ->
                    val pdColor = PorterDuffColorFilter(
                        resources.getColor(
                            mColor.getColorResId(),
                            null
                        ), PorterDuff.Mode.SRC_IN
                    )
                    val background = resources.getDrawable(
                        R.drawable.route_color_label_background,
                        null
                    )
                    background.colorFilter = pdColor

                    itemView.findViewById<ConstraintLayout>(R.id.route_item_color_label_background).background =
                        background
                    itemView.findViewById<ImageView>(R.id.route_item_color_dot).colorFilter =
                        pdColor
                    itemView.findViewById<ConstraintLayout>(R.id.route_item_color_label_background).visibility =
                        View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.route_item_color_dot).visibility = View.VISIBLE
                }
            }

            itemView.findViewById<CheckBox>(R.id.route_checkbox).visibility =
                if (inActionMode) View.VISIBLE else View.GONE

            // The handle shows only when all three conditions hold. For example, in an action mode
            // with loading exactly false and a visible route it shows; if loading is true or not
            // yet set, the == false check hides it.
            itemView.findViewById<ImageView>(R.id.route_drag_control).visibility =
                if (inActionMode && viewModel.loading.value == false && !route.isHidden) View.VISIBLE else View.GONE

            itemView.findViewById<CheckBox>(R.id.route_checkbox).isChecked =
                viewModel.isSelected(route)

            itemView.findViewById<OutlineTextView>(R.id.route_item_distance).text =
                distanceFormatter.formatDistance(routeDetail.elevationStats.distance)
            itemView.findViewById<OutlineTextView>(R.id.route_item_title).text =
                routeDetail.displayReadyTitle(requireContext())

            val backgroundView = itemView.findViewById<ImageView>(R.id.route_item_background)

            // The static map covers this route's coordinates as a single line at 600 by 88.
            // Glide.with(fragment) ties the request to the fragment's lifecycle, and loading into
            // the same ImageView replaces any request still pending from the holder's previous
            // route.
            val url = StaticMapUrls.buildUrl(
                requireContext(),
                listOf(routeDetail.coordinates),
                thumbnailWidth.toInt(),
                thumbnailHeight.toInt()
            )

            Glide.with(this@RouteListFragment)
                .load(url)
                .into(backgroundView)
        }
    }

    /**
     * Any tap on this row logs the press and opens the editor through MainActivity.
     */
    private inner class NewRouteViewHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Analytics.logButtonPressed("route-list", "new-route")
            (activity as? MainActivity)?.showEditor()
        }
    }

    /**
     * Allows dragging in all four directions. The swipe directions are 0, so swiping is off and
     * onSwiped is never called.
     */
    private inner class DragCallback :
        ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            0
        ) {
        override fun onMove(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // The cast needs ListItemAdapter in the recycler view. That holds while loading is
            // false, the only state in which bind shows the drag handle. A move is accepted only
            // onto a route row that isn't hidden; dropping onto a section header, the new-route
            // row or a hidden route returns false, and nothing moves.
            val adapter = recyclerView.adapter as ListItemAdapter
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            if (adapter.isSelectable(to)) {
                viewModel.moveRoute(from, to)
                return true
            }
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        /**
         * Long press is kept for entering selection mode, so drags only start from the handle.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }
    }

    /**
     * The view type is the layout id itself, so onCreateViewHolder inflates viewType directly and
     * then maps it to a holder class. An unknown id throws.
     */
    internal inner class ListItemAdapter :
        ListAdapter<RouteListItem, RecyclerView.ViewHolder>(DiffCallback()) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val v = layoutInflater.inflate(viewType, parent, false)

            return when (viewType) {
                R.layout.list_item_list_section -> SectionViewHolder(v)
                R.layout.list_item_new_route -> NewRouteViewHolder(v)
                R.layout.list_item_route -> RouteViewHolder(v)
                else -> throw UnsupportedOperationException("Unknown view type")
            }
        }

        /**
         * True only for route rows whose route isn't hidden; DragCallback uses it to accept or
         * refuse a drop target.
         */
        fun isSelectable(position: Int): Boolean {
            val item = getItem(position)
            return item is RouteListItem.RouteItem && !item.route.isHidden
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)

            return when (item) {
                is RouteListItem.RouteItem -> R.layout.list_item_route
                is RouteListItem.EmptyItem -> R.layout.list_item_new_route
                is RouteListItem.SectionHeader -> R.layout.list_item_list_section
                else -> throw UnsupportedOperationException("Unknown view")
            }
        }

        /**
         * EmptyItem rows need no binding, because their holder's click action never changes.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)

            when (item) {
                is RouteListItem.RouteItem -> (holder as RouteViewHolder).bind(item.route)
                is RouteListItem.SectionHeader -> holder.itemView.findViewById<TextView>(R.id.list_section_title).text =
                    item.title
                else -> {}
            }
        }
    }

    /**
     * Every row uses the route layout and the default view type. Only RouteItem entries are bound;
     * any other entry gets a route row that bind is never called on.
     */
    internal inner class FilteredListAdapter :
        ListAdapter<RouteListItem, RecyclerView.ViewHolder>(DiffCallback()) {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val v = layoutInflater.inflate(R.layout.list_item_route, parent, false)
            return RouteViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)

            when (item) {
                is RouteListItem.RouteItem -> {
                    (holder as? RouteViewHolder)?.bind(item.route)
                }
                else -> {}
            }
        }
    }

    /**
     * Route rows count as the same item when their routeId matches, all EmptyItems count as one
     * item, and other entries fall back to equals.
     */
    private class DiffCallback : DiffUtil.ItemCallback<RouteListItem>() {
        override fun areItemsTheSame(oldItem: RouteListItem, newItem: RouteListItem): Boolean {
            return if (oldItem is RouteListItem.RouteItem && newItem is RouteListItem.RouteItem) {
                oldItem.route.routeId == newItem.route.routeId
            } else if (oldItem is RouteListItem.EmptyItem && newItem is RouteListItem.EmptyItem) {
                true
            } else {
                oldItem == newItem
            }
        }

        override fun areContentsTheSame(oldItem: RouteListItem, newItem: RouteListItem): Boolean {
            // Beyond equality of the list routes, acceptedAt is compared on both the list route
            // and its detail. For example, the same routeId with a changed acceptedAt is treated
            // as the same item with new contents, so the row is rebound in place rather than
            // replaced.
            return if (oldItem is RouteListItem.RouteItem && newItem is RouteListItem.RouteItem) {
                oldItem.route == newItem.route &&
                        oldItem.route.acceptedAt == newItem.route.acceptedAt &&
                        oldItem.route.route == newItem.route.route &&
                        oldItem.route.route?.acceptedAt == newItem.route.route?.acceptedAt
            } else if (oldItem is RouteListItem.EmptyItem && newItem is RouteListItem.EmptyItem) {
                true
            } else {
                oldItem == newItem
            }
        }
    }
}
