/*
 * Shows every saved route of the current user as a paged list, with an upgrade banner, an empty
 * state, a search mode and a multi-select mode. setupViewModel builds the view model and the main
 * RouteAdapter, then feeds the adapter from the routeItems flow, while search feeds a second
 * FilteredRouteAdapter from searchRoutes. The view model's refreshing flag picks which adapter the
 * RecyclerView shows. The flag is set when the search menu item expands or collapses. Selection
 * mode exists whenever billingHelper, the host activity's actionMode, is non-null; rows read it on
 * each bind and click. setupViewModel must run after the view exists, because every lateinit field
 * it sets is read by later callbacks.
 */
package com.pelnerix.footpath.routes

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
import androidx.core.view.isVisible
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialcab.attached.AttachedCab
import com.afollestad.materialcab.attached.destroy
import com.afollestad.materialcab.attached.isActive
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.offline.OfflineManager
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.ui.OutlineTextView
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.StaticMapUrls
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

class AllRoutesFragment : Fragment() {

    /**
     * Created in setupViewModel, so any callback reached before onViewCreated would find it
     * uninitialized.
     */
    internal lateinit var viewModel: AllRoutesViewModel
    internal lateinit var adapter: RouteAdapter
    internal lateinit var filteredAdapter: FilteredRouteAdapter
    private var searchJob: Job? = null
    private var routeItemsJob: Job? = null
    /**
     * One callback instance is shared by both adapters, which is possible because it holds no
     * state.
     */
    private val diffCallback = DiffCallback()

    /**
     * Re-read from MainActivity on every access, so rows and observers see selection mode start or
     * end without being told.
     */
    private val billingHelper: AttachedCab? get() = (activity as? MainActivity)?.actionMode

    private lateinit var distanceFormatter: DistanceFormatter

    /**
     * Thumbnail size in pixels for the static map request, turned into Int when the URL is built
     * (600 by 88).
     */
    private val thumbWidthPx = 600f
    private val thumbHeightPx = 88f

    /**
     * Runs from onViewCreated and again from onResume when the signed-in user id no longer matches
     * the view model's, so it replaces the view model and adapter and re-registers every observer.
     */
    private fun setupViewModel() {
        viewModel = AllRoutesViewModel(requireActivity().application)

        // List
        requireView().findViewById<RecyclerView>(R.id.routeList_recyclerView).layoutManager =
            LinearLayoutManager(context)

        // Empty state
        requireView().findViewById<TextView>(R.id.routeList_empty_state_title)
            .text = viewModel.emptyStateTitle
        requireView().findViewById<TextView>(R.id.routeList_empty_state_subtitle)
            .text = viewModel.emptyStateSubtitle
        requireView().findViewById<FrameLayout>(R.id.routeList_empty_state)
            .visibility = View.GONE

        adapter = RouteAdapter()

        // Runs on each paging load-state change: the empty state is hidden first, then shown only
        // once the source refresh has finished. A list holding at most one row, such as a lone
        // EmptyItem, still counts as empty. For example, an itemCount of 1 shows it and an
        // itemCount of 2 leaves it hidden.
        adapter.addLoadStateListener { loadState ->
            requireView().findViewById<FrameLayout>(R.id.routeList_empty_state)
                .visibility = View.GONE
            if (loadState.source.refresh is LoadState.NotLoading && adapter.itemCount <= 1) {
                requireView().findViewById<FrameLayout>(R.id.routeList_empty_state)
                    .visibility = View.VISIBLE
            }
        }

        // The previous collector is cancelled so that a replaced adapter stops receiving pages
        // before the new one starts.
        routeItemsJob?.cancel()
        routeItemsJob = viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops an unfinished submitData when a newer PagingData arrives.
            viewModel.routeItems.collectLatest {
                Timber.d("updating latest")
                adapter.submitData(it)
            }
        }

        // Get updates on unlocked IDs and update view
        viewModel.routeIds.observe(viewLifecycleOwner) {
            Timber.d("Unlocked ids changed $it")
            updateUi()
        }

        // Switch adapters while searching
        viewModel.refreshing.observe(viewLifecycleOwner) { isSearching ->
            if (isSearching) {
                viewLifecycleOwner.lifecycleScope.launch {
                    submitPagingData()
                }
                requireView().findViewById<RecyclerView>(R.id.routeList_recyclerView).adapter =
                    filteredAdapter
            } else {
                requireView().findViewById<RecyclerView>(R.id.routeList_recyclerView).adapter =
                    adapter
            }
        }

        // Update the contextual action bar title when the selection changes
        viewModel.selectedRoutes.observe(viewLifecycleOwner) {
            billingHelper?.let {
                it.title(literal = viewModel.getSelectionTitle())
            }
        }


        // The full list is attached first; the refreshing observer may swap it later.
        requireView().findViewById<RecyclerView>(R.id.routeList_recyclerView).adapter = adapter

        updateUi()
    }

    /**
     * Refreshes the toolbar title and the elite banner, then rebinds every row so lock icons
     * follow the latest unlocked ids and tier.
     */
    private fun updateUi() {
        activity?.findViewById<Toolbar>(R.id.toolbar)?.apply {
            setTitle(R.string.default_list_all)
        }

        requireView().findViewById<TextView>(R.id.routeList_elite_banner_title)
            .text = viewModel.getEliteBannerText()
        requireView().findViewById<TextView>(R.id.routeList_elite_banner_subtitle)
            .text = viewModel.getContext().getString(R.string.route_list_elite_banner_subtitle)
        // The banner shows only for tiers ordered below EliteTier.Legacy and is hidden for Legacy
        // and above.
        requireView().findViewById<ConstraintLayout>(R.id.routeList_elite_banner)
            .visibility = if (PurchaseManager.requireInstance().eliteTier < EliteTier.Legacy) {
            View.VISIBLE
        } else {
            View.GONE
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * The entry is cleared before super.onCreate so the base class reads the bundle without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Drop the saved fragment state so it is not restored
        if (savedInstanceState != null) {
            savedInstanceState.putSerializable("android:support:fragments", null);
        }

        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates only when this fragment's view is on screen; a hidden fragment adds no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // XXX: Inflate only if tab visible
        if (view?.isShown == true) {
            inflater.inflate(R.menu.menu_route_list_default, menu)

            val menuItem = menu.findItem(R.id.action_search_list)
            val searchView = menuItem.actionView as SearchView
            searchView.isIconifiedByDefault = false
            searchView.maxWidth = Int.MAX_VALUE
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                // Both query callbacks return false, which keeps SearchView's default handling;
                // every keystroke starts a fresh search through search().
                override fun onQueryTextSubmit(query: String): Boolean {
                    search(query)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    search(newText)
                    return false
                }
            })

            menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    // Setting refreshing to true swaps the list to filteredAdapter through the
                    // observer in setupViewModel.
                    viewModel.setRefreshing(true)

                    Analytics.logButtonPressed("all-routes", "menu.search")

                    searchView.requestFocus()

                    // Hide the other menu items while searching.
                    for (i in menu) {
                        if (i != item) {
                            i.isVisible = false
                        }
                    }

                    return true
                }

                // Invalidating the menu rebuilds it through onCreateOptionsMenu, which is how the
                // items hidden on expand come back.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.setRefreshing(false)
                    activity?.invalidateOptionsMenu()
                    return true
                }
            })

            // Open the keyboard automatically
            searchView.setOnQueryTextFocusChangeListener { v, gotFocus ->
                val imm =
                    this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (gotFocus) {
                    // The keyboard request is posted 100 ms later on the main thread so it runs
                    // after the focus change has settled, asking the view that holds focus at that
                    // moment.
                    Handler().postDelayed({
                        val currentFocus = v.findFocus()
                        imm.showSoftInput(currentFocus, 0)
                    }, 100)
                } else {
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                }
            }

            updateUi()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_route_list, container, false) as View
        // Without this the fragment would not receive onCreateOptionsMenu, and the search item
        // would never appear.
        setHasOptionsMenu(true)
        return rootView
    }

    /**
     * Clears the list id that onSaveInstanceState wrote, so a fragment destroyed for good leaves
     * no last-list value behind.
     */
    override fun onDestroy() {
        super.onDestroy()

        requireContext().getSharedPreferences("StateRestoration", Context.MODE_PRIVATE).edit()
            .remove("last_list_id").apply()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The contextual bar belongs to the activity, so it is closed here to keep it from
        // outliving this list's views.
        if (billingHelper?.isActive() == true) {
            billingHelper?.destroy()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Consumes the search item's click; expanding and collapsing are handled by the
            // action-expand listener.
            R.id.action_search_list -> {
                true
            }
            else -> false
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.d("Screen view all-routes pause")
    }

    override fun onResume() {
        super.onResume()

        // Rebuilt on each resume so distances follow the current context's settings.
        distanceFormatter = DistanceFormatter(requireContext())

        // A different signed-in user means the current view model holds another account's routes,
        // so everything is rebuilt.
        if (viewModel.userId != AuthManager.getInstance().userId) {
            setupViewModel()
        }


        (view?.parent as? View)?.let {
            // Controlled by parent
            if (!it.isVisible) {
                // When the parent container is hidden, the UI refresh and the screen-view event
                // are both skipped.
                return
            }
        }

        updateUi()

        Analytics.logScreenView("all-routes", AllRoutesFragment::class.java.simpleName)
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Save last list
        requireContext().getSharedPreferences("StateRestoration", Context.MODE_PRIVATE).edit()
            .putString("last_list_id", "all").apply()
    }

    /**
     * The filtered adapter must exist before setupViewModel, because the refreshing observer may
     * attach it at once.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        distanceFormatter = DistanceFormatter(requireContext())

        filteredAdapter = FilteredRouteAdapter()

        // Upgrade banner
        requireView().findViewById<ConstraintLayout>(R.id.routeList_elite_banner)
            .setOnClickListener {
                Analytics.logButtonPressed("all-routes", "elite-banner")
                startActivity(
                    Intent(
                        requireContext(),
                        PurchaseActivity::class.java
                    ).apply {
                        putExtra(
                            "elite_feature",
                            PremiumFeature.SaveRoutes
                        )
                    })
            }

        setupViewModel()
    }

    /**
     * Does nothing when the ListRoute has no route. A locked route opens an upgrade dialog and
     * logs the prompt, while an unlocked one goes to MainActivity's detail screen.
     */
    fun openRoute(route: ListRoute) {
        route.route?.let { route ->
            if (viewModel.isRouteLocked(route)) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(viewModel.getContext().getString(R.string.route_list_locked_alert_title))
                    .setMessage(viewModel.getLockedSubtitle())
                    .setPositiveButton(R.string.route_list_upgrade_alert_learn_more) { _, _ ->
                        startActivity(
                            Intent(
                                requireContext(),
                                PurchaseActivity::class.java
                            )
                                .apply {
                                    putExtra(
                                        "elite_feature",
                                        PremiumFeature.SaveRoutes
                                    )
                                }
                        )
                    }
                    .setNegativeButton(getString(R.string.button_dismiss)) { di, _ -> di.dismiss() }
                    .show()

                Analytics.logEvent(AnalyticsEvent.RouteListLockedRoutePrompt, null)
            } else {
                (activity as? MainActivity)?.showRouteDetail(route)
            }
        }
    }

    /**
     * Cancels the previous query's collector so that results from an older, slower query cannot
     * overwrite newer ones in filteredAdapter.
     */
    fun search(query: String) {
        searchJob?.cancel()
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            viewModel.searchRoutes(query).collectLatest {
                filteredAdapter.submitData(it)
            }
        }
    }

    /**
     * Shared by both adapters. It keeps the last bound ListRoute so the click handlers can act on
     * it.
     */
    private inner class RouteViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener, View.OnLongClickListener {
        private lateinit var route: ListRoute

        init {
            view.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        /**
         * The route is stored before the null check, so clicks still refer to this item even when
         * its inner route is null and the row is left unfilled.
         */
        fun bind(route: ListRoute) {
            this.route = route
            val r = route.route ?: return

            // Read once per bind; rows bound before selection mode starts keep their old look
            // until they are rebound, for example by refreshSelection.
            val selectionMode = billingHelper != null

            // Hide optional views
            itemView.findViewById<View>(R.id.route_item_disabled_overlay).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_color_dot).visibility =
                View.GONE
            itemView.findViewById<ConstraintLayout>(R.id.route_item_color_label_background).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_offline).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_hidden).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_lock_icon).visibility =
                View.GONE
            itemView.findViewById<ImageView>(R.id.route_item_list_icon).visibility =
                View.GONE
            itemView.findViewById<TextView>(R.id.route_item_list_title).visibility =
                View.GONE

            // Hidden and locked routes both get the disabled overlay, but only outside selection
            // mode, so they still look selectable while picking.
            if (route.isHidden) {
                itemView.findViewById<ImageView>(R.id.route_item_hidden).visibility = View.VISIBLE

                if (!selectionMode) {
                    itemView.findViewById<View>(R.id.route_item_disabled_overlay).visibility =
                        View.VISIBLE
                }
            }

            if (viewModel.isRouteLocked(r)) {
                itemView.findViewById<ImageView>(R.id.route_item_lock_icon).visibility =
                    View.VISIBLE

                if (!selectionMode) {
                    itemView.findViewById<View>(R.id.route_item_disabled_overlay).visibility =
                        View.VISIBLE
                }
            }

            // Requires OfflineManager.instance to be set; a null instance throws here.
            if (r.routeId in OfflineManager.instance!!.routeIds) {
                itemView.findViewById<ImageView>(R.id.route_item_offline).visibility =
                    View.VISIBLE
            }

            // Icons
            if (route.color != null) {
                // SRC_IN keeps the shape of the drawable and replaces its colour. The same filter
                // tints both the label background and the dot.
                route.color?.color?.let { color ->
                    val colorFilter =
                        PorterDuffColorFilter(
                            resources.getColor(color.getColorResId(), null),
                            PorterDuff.Mode.SRC_IN
                        )
                    val d =
                        resources.getDrawable(R.drawable.route_color_label_background, null)
                    d.setColorFilter(colorFilter)
                    itemView.findViewById<ConstraintLayout>(R.id.route_item_color_label_background).background =
                        d
                    itemView.findViewById<ConstraintLayout>(R.id.route_item_color_label_background).visibility =
                        View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.route_item_color_dot)
                        .setColorFilter(colorFilter)
                    itemView.findViewById<ImageView>(R.id.route_item_color_dot).visibility =
                        View.VISIBLE
                }
            }

            // Selection mode
            if (selectionMode) {
                itemView.findViewById<CheckBox>(R.id.route_checkbox).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.route_drag_control).visibility = View.GONE
            } else {
                itemView.findViewById<CheckBox>(R.id.route_checkbox).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.route_drag_control).visibility = View.GONE
            }

            // Distance
            itemView.findViewById<CheckBox>(R.id.route_checkbox).isChecked =
                viewModel.isRouteSelected(route)
            itemView.findViewById<OutlineTextView>(R.id.route_item_distance).text =
                distanceFormatter.formatDistance(r.elevationStats.distance)

            itemView.findViewById<OutlineTextView>(R.id.route_item_title).text =
                r.displayReadyTitle(requireContext())
            itemView.findViewById<ImageView>(R.id.route_item_background).let {
                // Glide is tied to the fragment's lifecycle, so the map request ends with the
                // fragment.
                Glide.with(this@AllRoutesFragment)
                    .load(
                        StaticMapUrls.buildUrl(
                            requireContext(),
                            listOf(r.coordinates),
                            thumbWidthPx.toInt(),
                            thumbHeightPx.toInt(),
                        )
                    )
                    .into(it)
            }
        }

        /**
         * In selection mode the checkbox is flipped directly from the old selection state instead
         * of rebinding the row.
         */
        override fun onClick(view: View) {
            // If in selection mode, toggle checkbox.
            // If normal item selection, open route
            if (billingHelper == null) {
                openRoute(route)
            } else {
                val isChecked = viewModel.isRouteSelected(route)
                if (isChecked) {
                    viewModel.deselectRoute(route)
                } else {
                    viewModel.selectRoute(route)
                }
                itemView.findViewById<CheckBox>(R.id.route_checkbox).isChecked = !isChecked
            }
        }

        /**
         * The route is selected before the action mode starts, so the bar's first title already
         * counts it. Returning false in selection mode leaves the long press unconsumed.
         */
        override fun onLongClick(view: View): Boolean {
            // If not in selection mode yet, enter route list selection mode.
            if (billingHelper == null) {
                viewModel.selectRoute(route)
                (activity as? MainActivity)?.startActionMode(
                    ActionModeSetupHandler(this@AllRoutesFragment)
                )
                return true
            }
            return false
        }
    }

    /**
     * The row has no data to bind; a click logs the event and asks MainActivity to start a new
     * route.
     */
    private inner class NewRouteViewHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {

        init {
            view.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            Analytics.logButtonPressed("all-routes", "new-route")
            (activity as? MainActivity)?.startNewRoute()
        }
    }

    // region Adapter

    inner class RouteAdapter :
        PagingDataAdapter<RouteListItem, RecyclerView.ViewHolder>(diffCallback) {

        /**
         * The view type is itself the layout resource id from getItemViewType, so it can be
         * inflated directly; any type other than list_item_route gets the new-route row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                R.layout.list_item_route -> {
                    val view = layoutInflater.inflate(viewType, parent, false)
                    RouteViewHolder(view)
                }
                else -> {
                    // R.layout.list_item_new_route
                    val view = layoutInflater.inflate(viewType, parent, false)
                    NewRouteViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A null item is a paging placeholder, which stays unbound.
            val item = getItem(position)
            when (item) {
                null -> {}
                is RouteListItem.RouteItem -> {
                    val vh = holder as RouteViewHolder

                    vh.bind(item.route)
                }
                is RouteListItem.EmptyItem -> {}
                is RouteListItem.SectionHeader -> {}
            }
        }

        /**
         * Rebinds every row so the checkboxes and overlays follow a changed selection mode or
         * selection.
         */
        fun refreshSelection() = notifyDataSetChanged()

        /**
         * RouteItem maps to the route row and EmptyItem to the new-route row. A SectionHeader, or
         * a null placeholder, throws.
         */
        override fun getItemViewType(position: Int): Int {
            return when (val item = getItem(position)) {
                is RouteListItem.RouteItem -> R.layout.list_item_route
                is RouteListItem.EmptyItem -> R.layout.list_item_new_route
                else -> throw UnsupportedOperationException("Unknown view")
            }
        }
    }

    inner class FilteredRouteAdapter :
        PagingDataAdapter<RouteListItem, RecyclerView.ViewHolder>(diffCallback) {

        /**
         * Every row uses the route layout, since search results are expected to be routes only;
         * any other item is left unbound.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.list_item_route, parent, false)
            return RouteViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            if (item is RouteListItem.RouteItem) {
                (holder as? RouteViewHolder)?.bind(item.route)
            }
        }

        fun refreshSelection() = notifyDataSetChanged()
    }


    /**
     * Both adapters use it to match rows across PagingData updates.
     */
    class DiffCallback : DiffUtil.ItemCallback<RouteListItem>() {
        override fun areItemsTheSame(oldItem: RouteListItem, newItem: RouteListItem): Boolean {
            if (oldItem is RouteListItem.RouteItem && newItem is RouteListItem.RouteItem) {
                // Route rows are matched by route id, so an edited route is treated as changed
                // rather than removed and inserted.
                return oldItem.route.routeId == newItem.route.routeId
            }

            // EmptyItems always match one another, so the new-route row is kept in place instead
            // of being animated out and back in.
            return if (oldItem is RouteListItem.EmptyItem && newItem is RouteListItem.EmptyItem) {
                true
            } else {
                oldItem == newItem
            }
        }

        override fun areContentsTheSame(
            oldItem: RouteListItem,
            newItem: RouteListItem
        ): Boolean {
            // Note that in kotlin, == checking on data classes compares all contents
            if (oldItem is RouteListItem.RouteItem && newItem is RouteListItem.RouteItem) {
                // acceptedAt on the ListRoute and on its inner route is compared on its own as
                // well. Equality on a data class covers only properties declared in its primary
                // constructor.
                return (oldItem.route == newItem.route)
                        && oldItem.route.acceptedAt == newItem.route.acceptedAt
                        && oldItem.route.route == newItem.route.route
                        && oldItem.route.route?.acceptedAt == newItem.route.route?.acceptedAt
            }

            return if (oldItem is RouteListItem.EmptyItem && newItem is RouteListItem.EmptyItem) {
                true
            } else {
                oldItem == newItem
            }
        }
    }

    /**
     * Takes the current load state from the first emission of the main adapter's loadStateFlow and
     * logs it. The function returns early unless the source refresh has finished.
     */
    private suspend fun submitPagingData() {

        val state = adapter.loadStateFlow.first()
        Timber.d("adapter load state ${adapter.loadStateFlow}")
        Timber.d("adapter load state $state")

        if (state.source.refresh !is LoadState.NotLoading) {
            // Loader is not loading or pending retry mode
            return
        }
    }

    // endregion
}
