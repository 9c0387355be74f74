/*
 * Shows a route's cue sheet from a CueSheetViewModel: summary labels, a status panel, and a list
 * of cues, warnings, waypoints and splits. The view observes the model's items, loading flag and
 * duration factor while it is attached to a window, or when a new model is set. Each change
 * refreshes either the labels or the whole view, including a rebuilt list adapter. Tapping a cue
 * row updates per-item selection and the model's selection pair, then reports through
 * CueSheetCallback. Drags on the duration container change the duration factor live and commit a
 * speed to the activity type when the drag ends; a tap resets it.
 */
package com.pelnerix.footpath.directions

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.pelnerix.footpath.MainActivity
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.pixelsToDp
import com.pelnerix.footpath.guidance.TrackManager
import com.pelnerix.footpath.models.Trip
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity

class CueSheetView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs),
    SharedPreferences.OnSharedPreferenceChangeListener,
    CueSheetDurationContainer.TouchCallback {
    internal var callback: CueSheetCallback? = null
    /**
     * Replacing the model moves the three observers from the old model to the new one, so updates
     * follow whichever model is current; the setter itself calls no refresh.
     */
    var viewModel = CueSheetViewModel(context)
        set(value) {
            removeObservers(field)
            field = value
            addObservers(value)
        }

    /**
     * Starts empty so updateLabels can notify it before any list arrives; updateViews swaps in a
     * new adapter whenever items are present.
     */
    private var cueAdapter = CueAdapter(emptyList())

    /**
     * X of the previous drag event, null between drags; onDrag uses it to measure movement per
     * event.
     */
    private var lastDragX: Float? = null

    interface CueSheetCallback {
        fun onViewsUpdated()
        fun onTripChanged(trip: Trip?)

        fun onCueSelected(cue: CueSheetItem)
        fun onCueDeselected()

        fun onDurationDragging(dragging: Boolean)
        fun onNavigateRequested()
        fun onActivityButtonClicked()
    }

    /**
     * A new item list may carry a new trip, so the callback hears about it before the full
     * refresh.
     */
    private val cueListObserver = Observer<List<CueSheetItem>> { _ ->
        callback?.onTripChanged(viewModel.trip)
        updateViews()
    }

    private val flagObserver = Observer<Boolean> { _ ->
        updateViews()
    }

    /**
     * A factor change only touches labels and rebinds rows; the adapter is kept.
     */
    private val durationObserver = Observer<Double> { _ ->
        updateLabels()
    }

    private fun removeObservers(viewModel: CueSheetViewModel?) {
        viewModel?.itemsLiveData?.removeObserver(cueListObserver)
        viewModel?.loadingLiveData?.removeObserver(flagObserver)
        viewModel?.durationFactor?.removeObserver(durationObserver)
    }

    /**
     * observeForever is tied to no lifecycle, so every call here must be paired with
     * removeObservers, or the model keeps holding this view.
     */
    private fun addObservers(viewModel: CueSheetViewModel?) {
        viewModel?.itemsLiveData?.observeForever(cueListObserver)
        viewModel?.loadingLiveData?.observeForever(flagObserver)
        viewModel?.durationFactor?.observeForever(durationObserver)
    }

    /**
     * Shared by every locked action; the extra names turn-by-turn navigation as the feature to
     * buy.
     */
    internal fun launchPurchase() {
        val purchaseIntent = Intent(context, PurchaseActivity::class.java).apply {
            putExtra("elite_feature",
                     PremiumFeature.TurnByTurnNavigation)
        }
        context.startActivity(purchaseIntent)
    }

    /**
     * Locked users go to purchase. Otherwise the TrackManager singleton is primed with route name,
     * route id, activity, trip and distance ratio before a MainActivity host switches to
     * navigation.
     */
    internal fun onNavigateClicked() {
        if (viewModel.isEliteLocked) {
            launchPurchase()
        } else {
            // These three use safe calls, so with no tracker or track they are skipped while trip
            // and distance ratio are still set.
            TrackManager.getInstance()!!.tracker?.track?.trackName = viewModel.route?.name
            TrackManager.getInstance()!!.tracker?.track?.routeId = viewModel.route?.routeId
            TrackManager.getInstance()!!.tracker?.track?.activity = viewModel.activityType
            TrackManager.getInstance()!!.trip = viewModel.trip
            TrackManager.getInstance()!!.distanceRatio = viewModel.distanceRatio
            (context as? MainActivity)?.showNavigation()
        }
    }

    // Selects the tapped cue, or clears the selection when it was already selected
    private fun toggleCueSelection(cue: CueSheetItem) {
        val index = viewModel.itemsLiveData.value!!.indexOf(cue)
        // The first element is always 0 here and the second is the row index, so tapping row 3
        // gives Pair(0, 3); a cue not in the list gives Pair(0, -1).
        val selection = Pair(0, index)
        // Pair compares by value, so a second tap on the same row clears the selection and fires
        // onCueDeselected.
        if (viewModel.selection == selection) {
            viewModel.selection = null
            callback?.onCueDeselected()
        } else {
            viewModel.selection = selection
            callback?.onCueSelected(cue)
        }
    }

    /**
     * A tap bounces the duration container, clears the activity's speed by passing null, and sets
     * the factor to 0.0, which refreshes labels through durationObserver.
     */
    override fun onTap(event: MotionEvent) {
        val animation = AnimationUtils.loadAnimation(context, R.anim.bounce_right)
        findViewById<CueSheetDurationContainer>(R.id.cue_sheet_duration_container)
            .startAnimation(animation)

        viewModel.activityType.setSpeed(null, context)
        viewModel.durationFactor.value = 0.0
    }

    override fun onDrag(event: MotionEvent) {
        // Measures movement since the previous drag event. At the start of a drag it measures from
        // the oldest sample batched into this event, or is 0 with no history.
        val previousX = lastDragX ?: if (event.historySize > 0) event.getHistoricalX(0) else event.x
        // Example: a previous X of 300 px and a current X of 260 px give a delta of -40 px.
        val delta = event.x - previousX
        lastDragX = event.x

        // Any action other than ACTION_MOVE ends the drag. The last X is forgotten so the next
        // drag measures afresh, the speed is committed from distanceRatio, and the factor returns
        // to 0.0.
        if (event.action == MotionEvent.ACTION_MOVE) {
            callback?.onDurationDragging(true)
            // The factor moves 0.01 per dp, opposite to the drag. From a stored 0.0, a leftward
            // move of 40 dp gives 0.0 - 0.01 × -40 = 0.4. A missing value starts from 1.0.
            val durationFactor = (viewModel.durationFactor.value ?: 1.0) - 0.01 * pixelsToDp(delta, resources)
            viewModel.durationFactor.value = durationFactor
        } else {
            lastDragX = null
            viewModel.activityType.setSpeed(
                viewModel.distanceRatio, context
            )
            viewModel.durationFactor.value = 0.0
            callback?.onDurationDragging(false)
        }
    }

    /**
     * Also rebinds every row, because waypoint and split subtitles show durations that change with
     * the factor.
     */
    private fun updateLabels() {
        findViewById<TextView>(R.id.cue_sheet_distance_label).text =
            viewModel.formatDistance(viewModel.totalDistance)
        findViewById<TextView>(R.id.cue_sheet_distance_units_label).text =
            viewModel.distanceValueText
        findViewById<TextView>(R.id.cue_sheet_duration_label).text =
            viewModel.durationText
        findViewById<TextView>(R.id.cue_sheet_speed_label).text =
            viewModel.formatPace()

        cueAdapter.notifyDataSetChanged()
    }

    /**
     * The full refresh covers labels, the status panel, buttons, the activity icon and, when items
     * exist, a new adapter; it ends by notifying the callback.
     */
    private fun updateViews() {
        val iconResId = viewModel.activityType.profile.icon
        updateLabels()

        findViewById<TextView>(R.id.cue_sheet_status_title).text =
            viewModel.emptyViewTitle
        findViewById<TextView>(R.id.cue_sheet_status_subtitle).text =
            viewModel.emptyViewSubtitle
        // The subtitle is hidden when the model has none, so it takes no space.
        findViewById<TextView>(R.id.cue_sheet_status_subtitle).visibility =
            if (viewModel.emptyViewSubtitle != null)
                View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.cue_sheet_status_container).visibility =
            if (viewModel.isEmptyView)
                View.VISIBLE else View.GONE

        // The status button shows only while locked, and its text is always the upgrade string;
        // taps on it go to action 2.
        findViewById<Button>(R.id.cue_sheet_status_button).visibility =
            if (viewModel.isEliteLocked)
                View.VISIBLE else View.GONE

        findViewById<Button>(R.id.cue_sheet_status_button).text =
            context.getString(R.string.cue_sheet_button_elite_upgrade)

        // Navigation needs both a trip and an unlocked feature.
        findViewById<MaterialButton>(R.id.cue_sheet_navigate_button).visibility =
            if (viewModel.trip == null || viewModel.isEliteLocked)
                View.GONE else View.VISIBLE

        // With no icon for the profile, the previous image stays.
        if (iconResId != null) {
            findViewById<ImageView>(R.id.cue_sheet_activity_button).setImageResource(iconResId)
        }

        // A null list leaves the old adapter and rows in place. A non-null list replaces the
        // adapter outright rather than updating it.
        viewModel.itemsLiveData.value?.let {
            cueAdapter = CueAdapter(it)
            findViewById<RecyclerView>(R.id.cue_sheet_recycler_view).adapter = cueAdapter
        }

        callback?.onViewsUpdated()
    }

    private inner class CueAdapter(val cues: List<CueSheetItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = cues.size

        /**
         * The layout id doubles as the view type, so onCreateViewHolder can inflate it directly.
         */
        override fun getItemViewType(position: Int) =
            if (cues[position].type == CueSheetItemType.Warning)
                R.layout.list_item_warning
            else
                R.layout.list_item_cue

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val cue = cues[position]
            if (cue.type == CueSheetItemType.Warning) {
                // The cast holds because getItemViewType and onCreateViewHolder pair Warning items
                // with WarningViewHolder.
                val warningViewHolder = holder as WarningViewHolder
                warningViewHolder.itemView.findViewById<TextView>(R.id.cue_warning).text =
                    viewModel.warningText
            } else {
                val viewHolder = holder as CueViewHolder
                // The listener is set again on every bind so it captures this row's cue. The loop
                // leaves at most one item selected: tapping an unselected cue selects only it, and
                // tapping the selected one clears all.
                viewHolder.itemView.setOnClickListener {
                    for (c in cues) {
                        c.isSelected = c == cue && !c.isSelected
                    }
                    notifyDataSetChanged()
                    toggleCueSelection(cue)
                }

                val iconBitmap = cue.icon
                if (iconBitmap == null) {
                    viewHolder.itemView.findViewById<ImageView>(R.id.cue_icon).setImageDrawable(null)
                } else {
                    viewHolder.itemView.findViewById<ImageView>(R.id.cue_icon)
                        .setImageDrawable(BitmapDrawable(resources, iconBitmap))
                }

                // Selected rows are opaque with the selected background; all others are half
                // transparent.
                if (cue.isSelected) {
                    viewHolder.itemView.alpha = 1f
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_item_cue_background_selected)
                } else {
                    viewHolder.itemView.alpha = 0.5f
                    viewHolder.itemView.setBackgroundResource(R.drawable.list_item_cue_background_unselected)
                }

                viewHolder.itemView.findViewById<TextView>(R.id.cue_title).text =
                    cue.title
                viewHolder.itemView.findViewById<TextView>(R.id.cue_subtitle).text =
                    cue.subtitle
                viewHolder.itemView.findViewById<TextView>(R.id.cue_subtitle).visibility =
                    if (cue.subtitle != null)
                        View.VISIBLE else View.GONE
                viewHolder.itemView.findViewById<TextView>(R.id.cue_distance).text =
                    viewModel.formatDistance(cue.distance)

                // Waypoints replace any subtitle with an ETA from the elevation-adjusted duration
                // and always show it.
                if (cue.type == CueSheetItemType.Waypoint) {
                    viewHolder.itemView.findViewById<TextView>(R.id.cue_subtitle).text =
                        viewModel.formatEta(viewModel.elevationAdjustedDuration)
                    viewHolder.itemView.findViewById<TextView>(R.id.cue_subtitle).visibility =
                        View.VISIBLE
                }

                // Splits show the cumulative duration up to their own distance instead.
                if (cue.type == CueSheetItemType.Split) {
                    val cumulativeDuration = viewModel.getDurationAtDistance(cue.distance)

                    viewHolder.itemView.findViewById<TextView>(R.id.cue_subtitle).text =
                        viewModel.formatDuration(cumulativeDuration)
                    viewHolder.itemView.findViewById<TextView>(R.id.cue_subtitle).visibility =
                        View.VISIBLE
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(context)

            if (viewType == R.layout.list_item_warning) {
                val warningView = inflater.inflate(viewType, parent, false)
                return WarningViewHolder(warningView)
            } else {
                val view = inflater.inflate(viewType, parent, false)
                return CueViewHolder(view)
            }
        }
    }

    private inner class WarningViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class CueViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The layout is inflated first, since every findViewById below depends on it. The touch
     * blocker consumes touches that reach the sheet itself so they go no further.
     */
    init {
        View.inflate(context, R.layout.view_cue_sheet, this)
        setOnTouchListener(CueSheetTouchBlocker)

        /**
         * Lets a change of units redraw the sheet through onSharedPreferenceChanged.
         */
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.registerOnSharedPreferenceChangeListener(this)

        findViewById<RecyclerView>(R.id.cue_sheet_recycler_view).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        /**
         * Action codes map to CueSheetClickListener: 0 for the activity button, 1 for navigate, 2
         * for purchase.
         */
        findViewById<ImageView>(R.id.cue_sheet_activity_button).setOnClickListener(CueSheetClickListener(0, this))
        findViewById<MaterialButton>(R.id.cue_sheet_navigate_button).setOnClickListener(CueSheetClickListener(1, this))
        /**
         * A no-op listener makes the status container clickable, so taps on it are consumed.
         */
        findViewById<ConstraintLayout>(R.id.cue_sheet_status_container).setOnClickListener(CueSheetNoOpClickListener)
        findViewById<Button>(R.id.cue_sheet_status_button).setOnClickListener(CueSheetClickListener(2, this))

        /**
         * The duration container reports taps and drags back to onTap and onDrag.
         */
        findViewById<CueSheetDurationContainer>(R.id.cue_sheet_duration_container).setCallback(this)
    }

    /**
     * Observers attach here and detach in onDetachedFromWindow, keeping the observeForever
     * pairing; the refresh then draws the current state.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers(viewModel)
        updateViews()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeObservers(viewModel)
    }

    /**
     * Only the units key triggers a refresh; every other preference change is ignored.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (key == "fph_units") updateViews()
    }

    fun setCallback(callback: CueSheetCallback) {
        this.callback = callback
    }
}
