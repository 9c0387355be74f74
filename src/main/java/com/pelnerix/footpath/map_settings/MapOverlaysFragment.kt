/*
 * Shows map overlays as a sectioned RecyclerView list and keeps the user's chosen set in
 * selectedOverlays. Tapping an unlocked row toggles it and sends a copy of the set to the
 * registered OverlaysChangeListener. Tapping a locked row, or long-pressing any row, opens
 * MapPreviewFragment through navigation instead. The tier comes from navigation arguments in
 * onViewCreated, and onResume can only raise it to PurchaseManager's value. While a
 * MapPreviewFragment is the last fragment in the parent manager, this fragment is its callback, so
 * selections made in the preview toggle the same set.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.map.MapLayerGroup.MapOverlay
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.ui.ListItem

class MapOverlaysFragment : Fragment(),
    MapPreviewFragment.Callback,
    FragmentManager.OnBackStackChangedListener {

    /**
     * Publicly readable and privately replaced; onViewCreated swaps in a fresh set for the current
     * tier each time the view is created.
     */
    var selectedOverlays = hashSetOf<MapOverlay>()
        private set
    private lateinit var adapter: OverlayListAdapter
    private var callback: OverlaysChangeListener? = null
    /**
     * Compared with < against each group's tier, so the ordering of EliteTier decides which rows
     * count as locked.
     */
    private var eliteTier = EliteTier.None

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragmentManager = parentFragmentManager
        // Paired with the removal in onDestroy, so the listener lives exactly as long as the
        // fragment.
        fragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_map_overlays, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Throws rather than continuing when PurchaseManager.instance is null.
        val purchaseManager = PurchaseManager.instance
            ?: throw IllegalStateException("PurchaseManager must be initialized")

        val currentTier = purchaseManager.eliteTier
        // Only ever raises the tier: if the arguments already gave a higher tier than
        // PurchaseManager reports, the argument value is kept.
        if (this.eliteTier < currentTier) {
            this.eliteTier = currentTier
        }
        // Redraws every row so lock badges and checks match the possibly raised tier; adapter is
        // already set because onViewCreated runs before onResume.
        adapter.notifyDataSetChanged()

        Analytics.logScreenView("map-overlays", "MapOverlaysFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = MapOverlaysFragmentArgs.fromBundle(requireArguments())
        eliteTier = args.eliteTier

        // Set up view properties.
        val recyclerView: RecyclerView = view.findViewById(R.id.map_overlay_recyclerview)
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager

        // Load the currently selected overlays.
        selectedOverlays = MapLayerGroup.getOverlaysForTier(
            this.eliteTier, requireContext()
        )
            .toHashSet()

        // Generate list of entries to display.
        val listItems = arrayListOf<ListItem<MapOverlay>>()

        // ListItem types: 0 is a section header with a title, 1 is an overlay row with an item, 2
        // is a footer with a title; onCreateViewHolder maps these same numbers to holders.
        listItems.addAll(
            listOf(
                ListItem<MapOverlay>(
                    0,
                    getString(R.string.map_overlays_section_header_all)
                ),
                ListItem<MapOverlay>(1, item = MapOverlay.SlopeAngle),
                ListItem<MapOverlay>(
                    2,
                    getString(R.string.map_overlays_section_footer_all)
                ),
            )
        )

        listItems.addAll(
            listOf(
                ListItem<MapOverlay>(
                    0,
                    getString(R.string.map_overlays_section_header_footpath)
                ),
                ListItem<MapOverlay>(1, item = MapOverlay.CycleRoutes),
                ListItem<MapOverlay>(1, item = MapOverlay.UKRightsOfWay),
                ListItem<MapOverlay>(1, item = MapOverlay.ContoursFeet),
                ListItem<MapOverlay>(1, item = MapOverlay.ContoursMeters),
                ListItem<MapOverlay>(
                    2,
                    getString(R.string.map_overlays_section_footer_footpath)
                ),
            )
        )

        // Load list into adapter.
        adapter = OverlayListAdapter(listItems)
        recyclerView.adapter = adapter
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    fun setOverlaysChangeListener(callback: OverlaysChangeListener) {
        this.callback = callback
    }

    /**
     * Basemap choices from the preview are ignored because this screen lists overlays only.
     */
    override fun onSettingsSelected(basemap: MapBasemap) {
        // Do nothing.
    }

    /**
     * Toggles directly, with no tier check, unlike onOverlayClicked.
     */
    override fun onOverlaySelected(overlay: MapLayerGroup) {
        toggleOverlay(overlay.identifier)
    }

    /**
     * Listens for overlay changes.
     */
    interface OverlaysChangeListener {

        /**
         * Receives a new list copied from the set, so its order follows HashSet iteration and
         * changing it does not affect selectedOverlays.
         */
        fun onOverlaysChanged(selectedOverlays: List<MapOverlay>)
    }

    /**
     * Describes view holder for section headers in the overlay listView.
     */
    private inner class SectionHeaderViewHolder(view: View) :
        RecyclerView.ViewHolder(view)

    /**
     * Describes a view holder for section footers in the overlay listView.
     */
    private inner class SectionFooterViewHolder(view: View) :
        RecyclerView.ViewHolder(view)

    /**
     * Describes a view holder for overlays in the listView.
     */
    private inner class OverlayViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {

        /**
         * Set by bind; clicks reach this holder only after it has been bound, so onClick can read
         * it.
         */
        private lateinit var item: ListItem<MapOverlay>

        init {
            view.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        fun bind(item: ListItem<MapOverlay>) {
            this.item = item
            // Overlay rows are always built with an item, and header and footer rows never reach
            // bind because they use other holders.
            val overlay = item.item!!
            val group = MapLayerGroup.createForOverlay(overlay)
            if (group != null) {
                val overlaySelected = selectedOverlays.contains(overlay)
                // Locked when the fragment's tier is below the group's; equal tiers count as
                // unlocked.
                val tierIsLocked = isTierLocked(group.eliteTier)
                val imageResourceId = group.previewImage

                itemView.findViewById<TextView>(R.id.map_basemap_title).text =
                    requireContext().getString(overlay.titleResId!!)

                // Clears the image when the group has no preview so a recycled row does not keep
                // the previous overlay's picture.
                if (imageResourceId != null) {
                    itemView.findViewById<ImageView>(R.id.map_basemap_imageview)
                        .setImageResource(imageResourceId)
                } else {
                    itemView.findViewById<ImageView>(R.id.map_basemap_imageview)
                        .setImageDrawable(null)
                }

                itemView.findViewById<ImageView>(R.id.map_basemap_title_chip_check)
                    .visibility = if (overlaySelected) View.VISIBLE else View.GONE
                itemView.findViewById<ImageView>(R.id.map_basemap_elite_badge)
                    .visibility = if (tierIsLocked) View.VISIBLE else View.GONE
            }
        }

        /**
         * Runs the tap logic and then rebinds this row at once so its check mark or badge reflects
         * the new state.
         */
        override fun onClick(v: View?) {
            this.item.item?.let {
                onOverlayClicked(it)
            }

            bind(this.item)
        }

        /**
         * Returning true consumes the long press, so no ordinary click follows it.
         */
        override fun onLongClick(v: View?): Boolean {
            this.item.item?.let {
                navigateToOverlay(it)
            }

            return true
        }
    }

    /**
     * Describes a list adapter that displays overlay listView items.
     */
    private inner class OverlayListAdapter(
        private val items: List<ListItem<MapOverlay>>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // Any type other than 0 or 2 falls through to an overlay row.
            when (viewType) {
                0 -> {
                    val view = layoutInflater.inflate(
                        R.layout.list_item_map_basemap_section, parent, false
                    )
                    return SectionHeaderViewHolder(view)
                }
                2 -> {
                    val view = layoutInflater.inflate(
                        R.layout.list_item_map_basemap_footer, parent, false
                    )
                    return SectionFooterViewHolder(view)
                }
                else -> {
                    val view = layoutInflater.inflate(
                        R.layout.list_item_map_basemap, parent, false
                    )
                    return OverlayViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            // The three holder classes are distinct, so exactly one branch applies to each holder.
            holder.let { h ->

                if (h is SectionHeaderViewHolder) {
                    h.itemView.findViewById<TextView>(R.id.map_basemap_section_title).text =
                        item.title
                }

                if (h is OverlayViewHolder) {
                    h.bind(item)
                }

                if (h is SectionFooterViewHolder) {
                    h.itemView.findViewById<TextView>(R.id.map_basemap_section_footer).text =
                        item.title
                }
            }
        }
    }

    override fun onDestroy() {
        parentFragmentManager.removeOnBackStackChangedListener(this)
        super.onDestroy()
    }

    override fun onBackStackChanged() {
        // Treats the last fragment in the parent manager as the one now on top; when it is a
        // preview, registering this fragment routes its onOverlaySelected back into toggleOverlay.
        val fragment = parentFragmentManager.fragments.last()
        if (fragment is MapPreviewFragment) {
            fragment.setCallback(this)
        }
    }

    /**
     * Example: if the fragment's tier is below ContoursFeet's group tier, a tap opens the preview
     * and the selection is left unchanged.
     */
    fun onOverlayClicked(item: MapOverlay) {
        val group = MapLayerGroup.createForOverlay(item)
        if (group != null) {
            if (isTierLocked(group.eliteTier)) {
                navigateToOverlay(item)
            } else {
                toggleOverlay(item)
            }
        }
    }

    /**
     * Example: with {ContoursMeters, SlopeAngle} selected, adding ContoursFeet gives {SlopeAngle,
     * ContoursFeet}, because the two contour units exclude each other; removing an overlay never
     * touches the other one.
     */
    private fun toggleOverlay(overlay: MapOverlay) {
        if (selectedOverlays.contains(overlay)) {
            selectedOverlays.remove(overlay)
        } else {
            // Add overlay to selectedOverlays.
            selectedOverlays.add(overlay)

            // If selecting ContoursFeet or ContoursMeters, deselect the other since they're mutually exclusive.
            if (overlay == MapOverlay.ContoursFeet) {
                selectedOverlays.remove(MapOverlay.ContoursMeters)
            } else if (overlay == MapOverlay.ContoursMeters) {
                selectedOverlays.remove(MapOverlay.ContoursFeet)
            }
        }

        // The listener is told before the list redraws; with no listener registered, only the
        // redraw happens.
        callback?.onOverlaysChanged(selectedOverlays.toList())
        adapter.notifyDataSetChanged()
    }

    private fun isTierLocked(tier: EliteTier): Boolean {
        return this.eliteTier < tier
    }

    /**
     * Navigates to the preview screen for the given overlay.
     */
    private fun navigateToOverlay(overlay: MapOverlay) {
        // Passes no basemap id and the overlay's label as overlayId, and forwards the current tier
        // so the preview is judged against the same tier.
        val directions = MapOverlaysFragmentDirections
            .actionMapOverlaysFragmentToMapPreviewFragment(
                basemapId = null,
                overlayId = overlay.label,
                eliteTier = this.eliteTier
            )
        findNavController().navigate(directions)
    }
}
