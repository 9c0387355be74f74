/*
 * Shows the user's tracks as a paged list with a leading new-track row and weekly section headers,
 * and swaps in a search-results adapter while the toolbar search is open. setupViewModel builds
 * the view model, attaches the main adapter and collects the paged track items into it. onResume
 * runs it again when the signed-in user differs from the model's user. Both adapters share one
 * DiffCallback and bind tracks through TrackHolder. A tap opens the track's detail, or toggles its
 * selection in the model while the activity's action mode exists. A long press selects a track and
 * starts that mode, and selection changes retitle it.
 */
package com.pelnerix.footpath.tracks

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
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
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.formattedDistance
import com.pelnerix.footpath.api.formattedDuration
import com.pelnerix.footpath.api.formattedSpeed
import com.pelnerix.footpath.api.timezone
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.ui.OutlineTextView
import com.pelnerix.footpath.ui.StickyHeaderDecoration
import com.pelnerix.footpath.ui.StickyHeaderObserver
import com.pelnerix.footpath.utils.DistanceFormatter
import com.pelnerix.footpath.utils.StaticMapUrls
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Formatter
import java.util.Locale

class TrackListFragment : Fragment() {
    companion object {
        const val INITIAL_INDEX = 0
    }
    /**
     * Read from the activity on every access, so it is null when the host is not a MainActivity or
     * the fragment is detached. Every selection-mode check in the holders follows the activity's
     * current state.
     */
    private val actionMode: AttachedCab?
        get() = (activity as? MainActivity)?.actionMode

    /**
     * Replaced by each setupViewModel call. Holders and listeners read the property when they run,
     * so they always use the current model.
     */
    internal lateinit var model: AllTracksViewModel
    internal lateinit var adapter: TrackListAdapter
    internal lateinit var filteredAdapter: FilteredTrackAdapter
    /**
     * Kept so that starting a new collection can cancel the previous one.
     */
    private var searchJob: Job? = null
    private var trackItemsJob: Job? = null

    /**
     * Static map size in pixels, converted to Int when the map URL is built.
     */
    private val imageWidth: Float = 600.0f
    private val imageHeight: Float = 88.0f

    /**
     * One stateless instance shared by both adapters.
     */
    private val diffCallback = DiffCallback()

    /**
     * Needs the view to exist because of requireView. It runs from onViewCreated and again from
     * onResume when the user changes. Each run replaces both model and adapter, so listeners from
     * an earlier run stay on the old adapter.
     */
    private fun setupViewModel() {
        val application = requireActivity().application
        model = AllTracksViewModel(application)
        requireView().findViewById<RecyclerView>(R.id.trackList_recyclerView).also {
            it.layoutManager = LinearLayoutManager(context)
        }

        requireView().findViewById<TextView>(R.id.trackList_empty_state_title).also {
            it.text = model.context.getString(R.string.track_list_empty_state_title)
        }
        requireView().findViewById<TextView>(R.id.trackList_empty_state_subtitle).also {
            it.text = model.context.getString(R.string.track_list_empty_state_subtitle)
        }

        val emptyState = requireView().findViewById<FrameLayout>(R.id.trackList_empty_state)
        emptyState.visibility = View.GONE

        adapter = TrackListAdapter()
        // The paged updates come with positions that leave out row 0, so every row is bound again.
        adapter.addOnPagesUpdatedListener { adapter.notifyDataSetChanged() }
        // Every load-state change hides the empty state first. It shows again only once the
        // refresh has finished and at most one row exists, because the new-track row always
        // counts: zero tracks gives itemCount 1.
        adapter.addLoadStateListener { state ->
            emptyState.visibility = View.GONE
            when (state.source.refresh) {
                is LoadState.NotLoading -> {
                    if (adapter.itemCount <= 1) {
                        emptyState.visibility = View.VISIBLE
                    }
                }
                else -> {}
            }
        }

        val trackList = requireView().findViewById<RecyclerView>(R.id.trackList_recyclerView)

        // Stops the previous run's collection, so the old model's paging flow no longer feeds an
        // adapter.
        trackItemsJob?.cancel()
        trackItemsJob = viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest cancels an unfinished submitData when a newer PagingData arrives.
            model.trackItems.collectLatest {
                Timber.d("updating latest tracks")
                adapter.submitData(it)
                Timber.d("track count ${adapter.itemCount}")
            }
        }

        // Tied to the view lifecycle; the title only changes while the activity has an action
        // mode.
        model.selectedTracks.observe(viewLifecycleOwner, {
            val actionMode = actionMode ?: return@observe
            actionMode.title(literal = model.selectionTitle)
        });

        trackList.adapter = adapter
        // The RecyclerView keeps its decorations across setupViewModel runs. Searching by type
        // ensures at most one sticky-header decoration is added.
        val stickyHeader = (0 until trackList.itemDecorationCount).map { trackList.getItemDecorationAt(it) }
            .filterIsInstance<StickyHeaderDecoration>().firstOrNull()
        if (stickyHeader == null) {
            // A row is a header when its view type is the section layout id, since the adapters
            // use layout ids as view types.
            trackList.addItemDecoration(
                StickyHeaderDecoration(trackList) { idx ->
                    // The search results, which have no headers, may be the attached adapter.
                    trackList.adapter?.getItemViewType(idx) == R.layout.list_item_track_section
                }
            )
        } else {
            // The kept decoration watched the old adapter, so it is set to watch the new one.
            stickyHeader.cachedHeader = null
            adapter.registerAdapterDataObserver(StickyHeaderObserver(stickyHeader))
        }
        refreshToolbarTitle()
    }

    /**
     * Also rebinds every row, which refreshes state that depends on actionMode, such as checkbox
     * visibility.
     */
    private fun refreshToolbarTitle() {
        activity?.run {
            findViewById<Toolbar>(R.id.toolbar)?.title = getString(R.string.track_list_title)
        }

        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The entry under this key is cleared before super.onCreate reads the bundle, so nothing
        // stored under it is restored.
        if (savedInstanceState != null) {
            savedInstanceState.putSerializable("android:support:fragments", null)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is inflated only while the view is on screen. When the fragment's view is
        // hidden, the menu stays empty and the title is left alone.
        if (view?.isShown == true) {
            inflater.inflate(R.menu.menu_track_list_default, menu)
            refreshToolbarTitle()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_track_list, container, false)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        return rootView
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the activity's action mode together with the view, since the rows that drive the
        // selection are gone.
        actionMode?.run { if (isActive()) destroy() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search_list -> {
                // The search results show while the search field is open, the full list again
                // once it closes.
                val trackList = requireView().findViewById<RecyclerView>(R.id.trackList_recyclerView)
                trackList.adapter = filteredAdapter
                val searchView = item.actionView as SearchView
                // The toolbar doesn't open a framework SearchView by itself, so it starts open.
                searchView.isIconifiedByDefault = false
                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        search(query)
                        // Returning false leaves SearchView's default handling in place.
                        return false
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Runs on every keystroke; search cancels the collection for the previous
                        // text.
                        search(newText)
                        return false
                    }
                })
                item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    // Returning true lets the search item expand.
                    override fun onMenuItemActionExpand(item: MenuItem) = true

                    // Returning true allows the collapse, after the full paged list has been put
                    // back.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        trackList.adapter = adapter
                        return true
                    }
                })
                true
            }

            else -> {
                // Other menu items are left to the activity or other fragments.
                false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Timber.d("Screen view all-tracks pause")
    }

    override fun onResume() {
        super.onResume()

        val measurements = DistanceFormatter(requireContext())
        // Throws if AuthManager was never initialized. When the signed-in user id differs from the
        // model's, the view model and adapter are rebuilt so the list shows that user's tracks.
        if (model.userId != (AuthManager.getInstance()
                ?: throw IllegalStateException("AuthManager must be initialized")).userId
        ) setupViewModel()
        // Title and screen-view logging happen only when the parent is visible or absent. A hidden
        // container skips both.
        val parentView = view?.parent as? View
        if (parentView == null || parentView.visibility == View.VISIBLE) {
            refreshToolbarTitle()
            Analytics.logScreenView("track-list", "TrackListFragment")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val measurements = DistanceFormatter(requireContext())
        // Created once per view, before setupViewModel; search submits into it and the search menu
        // item attaches it.
        filteredAdapter = FilteredTrackAdapter()

        setupViewModel()
    }

    /**
     * Uses the model current at call time. If setupViewModel later replaces the model, the running
     * search still collects from the old one.
     */
    fun search(query: String) {
        // Only the latest query may submit results; an older collection would overwrite newer ones.
        searchJob?.cancel()
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            model.searchTracks(query).collectLatest {
                filteredAdapter.submitData(it)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {}

    // Holds a track list item view
    private inner class TrackHolder(view: View)
        : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
        init {
            // view and itemView are the same object, so both listeners sit on the whole row.
            view.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        // Track item
        private lateinit var track: Track

        /**
         * Holders are reused, so every field is set on each bind, including the overlay reset to
         * GONE.
         */
        fun bind(track: Track) {
            this.track = track

            val overlay = itemView.findViewById<View>(R.id.track_item_disabled_overlay);
            overlay.visibility = View.GONE;

            itemView.findViewById<CheckBox>(R.id.track_checkbox).also {
                // Checkboxes appear only while the activity has an action mode;
                // refreshToolbarTitle rebinds rows so this takes effect.
                it.visibility = if (actionMode != null) View.VISIBLE else View.GONE
            }
            itemView.findViewById<CheckBox>(R.id.track_checkbox).also {
                it.isChecked = model.isSelected(track)
            }
            itemView.findViewById<OutlineTextView>(R.id.track_item_date).also {
                // The year is omitted when the track started in the current year. Years are
                // compared as four-digit strings in the default timezone, while the date itself is
                // formatted in the track's timezone. A track without startTime gets empty text.
                it.text = track.startTime?.let { date ->
                    val locale = Locale.getDefault()
                    val yearFormat = SimpleDateFormat("yyyy", locale)
                    val sameYear = yearFormat.format(Date()) == yearFormat.format(date)
                    val flags = if (sameYear) {
                        DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                    } else {
                        DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE
                    }
                    // Equal start and end times make formatDateRange print a single date.
                    DateUtils.formatDateRange(
                        requireContext(),
                        Formatter(locale),
                        date.time,
                        date.time,
                        flags,
                        track.timezone.id
                    ).toString()
                } ?: ""
            }

            itemView.findViewById<OutlineTextView>(R.id.track_item_distance).also {
                it.text = track.formattedDistance(requireContext())
            }

            itemView.findViewById<OutlineTextView>(R.id.track_item_duration).also {
                it.text = track.formattedDuration(requireContext())
            }

            itemView.findViewById<OutlineTextView>(R.id.track_item_speed).also {
                it.text = track.formattedSpeed(requireContext())
            }

            itemView.findViewById<OutlineTextView>(R.id.track_item_title).also {
                it.text = track.displayReadyTitle(requireContext())
            }


            val background = itemView.findViewById<ImageView>(R.id.track_item_background)
            // The map image is requested at imageWidth by imageHeight. Glide is tied to the
            // fragment, so loads stop with its lifecycle.
            val url = StaticMapUrls.buildUrl(
                requireContext(),
                track.paths,
                imageWidth.toInt(),
                imageHeight.toInt()
            )
            Glide.with(this@TrackListFragment).load(url).into(background)
        }

        override fun onClick(v: View) {
            // Outside selection mode a tap opens the track's detail. Inside it, the tap toggles
            // selection and sets the checkbox directly instead of rebinding the row.
            if (actionMode == null) {
                (activity as? MainActivity)?.showTrackDetail(track)
            } else {
                val selected = model.isSelected(track)
                if (selected) {
                    model.deselectTrack(track)
                } else {
                    model.selectTrack(track)
                }
                itemView.findViewById<CheckBox>(R.id.track_checkbox).also {
                    it.isChecked = !selected
                }

            }
        }

        override fun onLongClick(v: View): Boolean {
            // The first long press selects the pressed track and starts the action mode. While the
            // mode is active the press is not consumed as a long click.
            if (actionMode == null) {
                model.selectTrack(track)
                (activity as? MainActivity)?.startActionMode(
                    ContextMenuConfigureAction(this@TrackListFragment)
                )
                return true
            }
            return false
        }
    }

    private inner class NewTrackHolder(view: View)
        : RecyclerView.ViewHolder(view), View.OnClickListener {
        init {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Analytics.logButtonPressed("all-tracks", "new-track")
            // Throws if AuthManager is uninitialized. Unregistered users get a sign-up dialog
            // instead of the tracker.
            val authManager = AuthManager.getInstance()
                ?: throw IllegalStateException("AuthManager must be initialized")
            if (!authManager.isRegisteredUser) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.editor_signup_alert_title)
                    .setMessage(R.string.tracker_signup_alert_message)
                    .setPositiveButton(
                        R.string.editor_signup_alert_signup,
                        LoginRedirectClickListener(this@TrackListFragment)
                    )
                    .setNegativeButton(R.string.button_dismiss, DismissClickListener)
                    .show()
            } else {
                (activity as? MainActivity)?.startTrackerActivity()
            }
        }
    }

    /**
     * Section rows need no binding logic here; TrackListAdapter fills their text directly.
     */
    private inner class SectionHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Tracks are identified by uuid and headers by weekId. Track contents compare with equality
     * and also acceptedAt explicitly. Mixed item kinds fall back to plain equality.
     */
    private class DiffCallback : DiffUtil.ItemCallback<TrackListItem>() {
        override fun areContentsTheSame(
            oldItem: TrackListItem,
            newItem: TrackListItem
        ): Boolean {
            return when {
                oldItem is TrackListItem.TrackItem && newItem is TrackListItem.TrackItem ->
                    oldItem.track == newItem.track && oldItem.track.acceptedAt == newItem.track.acceptedAt

                oldItem is TrackListItem.SectionHeader && newItem is TrackListItem.SectionHeader ->
                    oldItem.weekId == newItem.weekId

                else -> oldItem == newItem
            }
        }

        override fun areItemsTheSame(
            oldItem: TrackListItem,
            newItem: TrackListItem
        ): Boolean {
            return when {
                oldItem is TrackListItem.TrackItem && newItem is TrackListItem.TrackItem ->
                    oldItem.track.uuid == newItem.track.uuid

                oldItem is TrackListItem.SectionHeader && newItem is TrackListItem.SectionHeader ->
                    oldItem.weekId == newItem.weekId

                else -> oldItem == newItem
            }
        }
    }

    // Adapter to populate track view info
    inner class TrackListAdapter
        : PagingDataAdapter<TrackListItem, RecyclerView.ViewHolder>(diffCallback) {


        // One extra row for the new-track entry at position 0. Paged items shift down by one:
        // adapter position 3 shows paged item 2.
        override fun getItemCount() = super.getItemCount() + 1

        override fun getItemViewType(idx: Int): Int {
            // View types are layout ids, so onCreateViewHolder can inflate the type directly.
            if (idx == INITIAL_INDEX) return R.layout.list_item_new_track
            return when (val item = getItem(idx - 1)) {
                is TrackListItem.TrackItem -> R.layout.list_item_track
                is TrackListItem.SectionHeader -> R.layout.list_item_track_section
                // An item that is still null at this position throws here rather than getting a
                // view type.
                null -> throw UnsupportedOperationException("Unknown view")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, idx: Int) {
            // The new-track row has nothing to bind; its holder only handles clicks.
            if (idx == INITIAL_INDEX) return
            when (val item = getItem(idx - 1)) {
                is TrackListItem.TrackItem -> (holder as TrackHolder).bind(item.track)
                is TrackListItem.SectionHeader -> (holder as SectionHolder).apply {
                    with(itemView) {
                        findViewById<TextView>(R.id.track_section_summary).also {
                            it.text = item.title
                        }
                        findViewById<TextView>(R.id.track_section_distance).also {
                            // The week's distance comes from the model by weekId, not from the
                            // header item.
                            it.text = model.formatWeekDistance(item.weekId)
                        }
                    }
                }

                // Unloaded items leave the holder's previous content in place.
                null -> {}
            }

        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {

            // Any view type other than the track and new-track layouts, including section headers,
            // gets a SectionHolder.
            return if (viewType == R.layout.list_item_track) {
                TrackHolder(layoutInflater.inflate(viewType, parent, false))
            } else if (viewType == R.layout.list_item_new_track) {
                NewTrackHolder(layoutInflater.inflate(viewType, parent, false))
            } else {
                SectionHolder(layoutInflater.inflate(viewType, parent, false))
            }
        }
    }

    // Adapter to populate track view info
    inner class FilteredTrackAdapter :
        PagingDataAdapter<TrackListItem, RecyclerView.ViewHolder>(
            diffCallback
        ) {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, idx: Int) {
            // No leading row here, so positions map directly to paged items. Only track items are
            // bound; other kinds leave the row unbound.
            when (val item = getItem(idx)) {
                is TrackListItem.TrackItem -> (holder as? TrackHolder)?.bind(item.track)
                else -> {}
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            index: Int
        ): RecyclerView.ViewHolder {
            // Every row uses the track layout whatever the view type, so each holder is a
            // TrackHolder.
            val view = layoutInflater.inflate(R.layout.list_item_track, parent, false)
            return TrackHolder(view)
        }
    }
}
