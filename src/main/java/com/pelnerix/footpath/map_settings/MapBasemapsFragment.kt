/*
 * Shows a sectioned list of map basemaps and lets the user choose one or open a preview of it. The
 * tier starts from the navigation argument, can be raised in onResume from PurchaseManager, and
 * decides which rows are locked and where the Basic section sits. populateList rebuilds the items,
 * header entries of type 0 and basemap rows of type 1, into a new BasemapAdapter. Tapping an
 * unlocked row selects it and reports it to the listener, while tapping a locked row or
 * long-pressing any row opens MapPreviewFragment. The back stack listener hands this fragment to
 * that preview as its callback, so a choice made there returns through onSettingsSelected.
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
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.ui.ListItem

public class MapBasemapsFragment :
    Fragment(),
    MapPreviewFragment.Callback,
    FragmentManager.OnBackStackChangedListener {

    public interface OnBasemapSelectedListener {
        public fun onBasemapChosen(basemap: MapBasemap)
    }

    /**
     * Nullable, so a selection made before a listener is set is not reported to anyone.
     */
    private var selectionCallback: OnBasemapSelectedListener? = null

    private lateinit var adapter: BasemapAdapter
    /**
     * Set from the navigation argument in onViewCreated; after that onResume can only raise it.
     */
    private var eliteTier: EliteTier = EliteTier.None

    /**
     * populateList overwrites this on every call, so each rebuild resets it to what
     * MapBasemap.findAvailable returns.
     */
    public var selectedBasemap: MapBasemap? = null
        private set

    public fun setOnBasemapSelectedListener(callback: OnBasemapSelectedListener) {
        selectionCallback = callback
    }

    /**
     * Uses EliteTier's ordering, so a basemap whose tier equals the current tier is unlocked; only
     * a strictly higher required tier locks it.
     */
    private fun isBasemapLocked(basemap: MapBasemap): Boolean {
        return eliteTier < basemap.eliteTier
    }

    private fun previewBasemap(basemap: MapBasemap) {
        navigateToBasemap(basemap)
    }

    /**
     * A locked basemap is never selected from a tap; the user is sent to its preview instead, and
     * only a choice made there via onSettingsSelected selects it.
     */
    private fun handleBasemapClick(basemap: MapBasemap) {
        if (isBasemapLocked(basemap)) {
            navigateToBasemap(basemap)
        } else {
            selectBasemap(basemap)
        }
    }

    /**
     * Rebinding every row moves the check mark to the new selection. adapter must already exist,
     * which holds because populateList runs in onViewCreated before any row can be clicked.
     */
    private fun selectBasemap(basemap: MapBasemap) {
        selectedBasemap = basemap
        selectionCallback?.onBasemapChosen(basemap)
        adapter.notifyDataSetChanged()
    }

    /**
     * Passes the basemap's identifier key, a null second argument and the current tier to the
     * preview destination.
     */
    private fun navigateToBasemap(basemap: MapBasemap) {
        val action =
            MapBasemapsFragmentDirections.actionMapBasemapsFragmentToMapPreviewFragment(
                basemap.identifier.key,
                null,
                eliteTier = eliteTier
            )
        findNavController().navigate(action)
    }

    // List item view type 0 is a section header, 1 is a basemap row.
    private fun populateList() {
        selectedBasemap = MapBasemap.findAvailable(eliteTier, requireContext())
        val items = mutableListOf<ListItem<MapBasemap>>()

        items.add(
            ListItem(
                0,
                title = getString(R.string.map_basemap_section_header_recent),
            )
        )
        // Recent basemaps are listed in the reverse of the order recentBasemaps returns them.
        items.addAll(
            MapBasemap.recentBasemaps(requireContext()).reversed().map {
                ListItem(1, item = it)
            }
        )

        // Users without a tier see the Basic section second, right after Recent; for anyone else
        // the same section is added further down at the block guarded by the opposite condition.
        if (eliteTier == EliteTier.None) {
            items.addAll(
                listOf(
                    ListItem(
                        0,
                        title = getString(R.string.map_basemap_section_header_basic),
                    ),
                    ListItem(1, item = MapBasemap.mapboxOutdoors()),
                    ListItem(1, item = MapBasemap.satelliteStreets())
                )
            )
        }

        items.addAll(
            listOf(
                ListItem(
                    0,
                    title = getString(R.string.map_basemap_section_header_elite),
                ),
                ListItem(1, item = MapBasemap.footpathTopo()),
                ListItem(1, item = MapBasemap.satelliteTopo())
            )
        )

        items.addAll(
            listOf(
                ListItem(
                    0,
                    title = getString(R.string.map_basemap_section_header_recent_satellite),
                ),
                ListItem(1, item = MapBasemap.satelliteLive()),
                ListItem(1, item = MapBasemap.satelliteLiveCloudless()),
                ListItem(1, item = MapBasemap.satelliteLiveFalseColor()),
                ListItem(1, item = MapBasemap.satelliteNaip())
            )
        )

        items.addAll(
            listOf(
                ListItem(
                    0,
                    title = getString(R.string.map_basemap_section_header_north_america),
                ),
                ListItem(1, item = MapBasemap.usgs()),
                ListItem(1, item = MapBasemap.noaaNauticalRaster())
            )
        )

        items.addAll(
            listOf(
                ListItem(
                    0,
                    title = getString(R.string.map_basemap_section_header_europe),
                ),
                ListItem(1, item = MapBasemap.ignFrance()),
                ListItem(1, item = MapBasemap.ignSpain()),
                ListItem(1, item = MapBasemap.swissTopo()),
                ListItem(1, item = MapBasemap.norwayTopo()),
                ListItem(1, item = MapBasemap.swedenTopo()),
                ListItem(1, item = MapBasemap.finlandTopo()),
                ListItem(1, item = MapBasemap.denmarkTopo())
            )
        )

        items.addAll(
            listOf(
                ListItem(
                    0,
                    title = getString(R.string.map_basemap_section_header_pacific),
                ),
                ListItem(1, item = MapBasemap.japanTopo()),
                ListItem(1, item = MapBasemap.nzTopo())
            )
        )

        items.addAll(
            listOf(
                ListItem(
                    0,
                    title = getString(R.string.map_basemap_section_header_global),
                ),
                ListItem(1, item = MapBasemap.openCycleMap()),
                ListItem(1, item = MapBasemap.thunderforestLandscape()),
                ListItem(1, item = MapBasemap.thunderforestOutdoors())
            )
        )

        if (eliteTier != EliteTier.None) {
            items.addAll(
                listOf(
                    ListItem(
                        0,
                        title = getString(R.string.map_basemap_section_header_basic),
                    ),
                    ListItem(1, item = MapBasemap.mapboxOutdoors()),
                    ListItem(1, item = MapBasemap.satelliteStreets())
                )
            )
        }

        items.addAll(
            listOf(
                ListItem(
                    0,
                    title = getString(R.string.map_basemap_section_header_other),
                ),
                ListItem(1, item = MapBasemap.mapboxStreets()),
                ListItem(1, item = MapBasemap.mapboxLight()),
                ListItem(1, item = MapBasemap.mapboxDark())
            )
        )

        // Each rebuild replaces the adapter with a new one over the fresh list, and the
        // RecyclerView is switched to it.
        adapter = BasemapAdapter(items)
        requireView().findViewById<RecyclerView>(R.id.map_basemap_recyclerview).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and removed in onDestroy, so the listener stays active while the
        // view is destroyed and recreated.
        parentFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onDestroy() {
        parentFragmentManager.removeOnBackStackChangedListener(this)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_map_basemaps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The tier argument is read again each time the view is created, which can lower a tier
        // that onResume raised earlier.
        eliteTier = MapBasemapsFragmentArgs.fromBundle(requireArguments()).eliteTier
        requireView()
            .findViewById<RecyclerView>(R.id.map_basemap_recyclerview)
            .layoutManager = LinearLayoutManager(context)
        populateList()
    }

    override fun onResume() {
        super.onResume()
        // Fails with IllegalStateException when no PurchaseManager instance exists.
        val purchaseManager = PurchaseManager.instance
            ?: error("PurchaseManager must be initialized")
        val purchaseManagerEliteTier = purchaseManager.eliteTier
        // Only raises the tier. For example, an argument of None combined with a purchased higher
        // tier moves to the purchased tier, but a lower purchased tier leaves the argument's value
        // in place.
        if (eliteTier < purchaseManagerEliteTier) {
            eliteTier = purchaseManagerEliteTier
        }
        // On first display the list is built twice, once in onViewCreated and again here, which
        // picks up any raised tier.
        populateList()
        Analytics.logScreenView("map-basemaps", "MapBasemapsFragment")
    }

    override fun onSettingsSelected(basemap: MapBasemap) {
        selectBasemap(basemap)
    }

    override fun onBackStackChanged() {
        // Only the topmost fragment in the parent manager is checked. When a preview has just been
        // pushed, it gets this fragment as its callback so its choice comes back here.
        val preview = parentFragmentManager.fragments.lastOrNull() as? MapPreviewFragment
        preview?.setCallback(this)
    }

    /**
     * Overlay choices from the preview are ignored on this screen.
     */
    override fun onOverlaySelected(overlay: MapLayerGroup) = Unit

    private inner class BasemapAdapter(
        private val items: List<ListItem<MapBasemap>>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = items.size

        /**
         * The stored type chooses the holder: 0 gives a section header and any other value gives a
         * basemap row.
         */
        override fun getItemViewType(position: Int): Int = items[position].type

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Header rows only show the item's title and have no click handling.
            if (holder is SectionViewHolder) {
                holder.itemView.findViewById<TextView>(R.id.map_basemap_section_title).text =
                    item.title
            }
            if (holder is BasemapViewHolder) {
                holder.bind(item)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder = when (viewType) {
            0 -> SectionViewHolder(
                layoutInflater.inflate(R.layout.list_item_map_basemap_section, parent, false)
            )

            else -> BasemapViewHolder(
                layoutInflater.inflate(R.layout.list_item_map_basemap, parent, false)
            )
        }
    }

    private inner class BasemapViewHolder(view: View) :
        RecyclerView.ViewHolder(view),
        View.OnClickListener,
        View.OnLongClickListener {

        /**
         * Set in bind before the row is shown, so the click handlers always read the item last
         * bound to this recycled view.
         */
        private lateinit var item: ListItem<MapBasemap>

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        fun bind(item: ListItem<MapBasemap>) {
            this.item = item
            // Every type-1 entry built in populateList carries a basemap, so this non-null
            // assertion holds for rows created by this adapter.
            val basemap = item.item!!
            // Compares identifiers rather than object identity, so the row matches the selection
            // even when the two are different MapBasemap objects.
            val isCurrentSetting = basemap.identifier == selectedBasemap?.identifier
            val isLockedItem = isBasemapLocked(basemap)
            val previewImageId = basemap.previewImage

            itemView.findViewById<TextView>(R.id.map_basemap_title).text =
                requireContext().getString(basemap.nameRes)
            // The image is cleared when there is no preview image, so a recycled view does not
            // keep the previous basemap's picture.
            if (previewImageId != null) {
                itemView.findViewById<ImageView>(R.id.map_basemap_imageview)
                    .setImageResource(previewImageId)
            } else {
                itemView.findViewById<ImageView>(R.id.map_basemap_imageview)
                    .setImageDrawable(null)
            }
            itemView.findViewById<ImageView>(R.id.map_basemap_title_chip_check).visibility =
                if (isCurrentSetting) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(R.id.map_basemap_elite_badge).visibility =
                if (isLockedItem) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View) {
            item.item?.let(::handleBasemapClick)
        }

        /**
         * Returning true consumes the long press, so a regular click is not also dispatched.
         */
        override fun onLongClick(v: View): Boolean {
            item.item?.let(::previewBasemap)
            return true
        }
    }

    private inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
