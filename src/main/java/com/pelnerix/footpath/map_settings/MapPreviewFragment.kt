/*
 * Previews one basemap, or one overlay chosen through navigation arguments, with a button that
 * either hands the choice back or opens the purchase screen. onViewCreated resolves the basemap
 * and overlay from the arguments, sets the host toolbar title, wires the button and passes a start
 * position to a MapPreviewMapReadyCallback built with this fragment. onMapReady then sets
 * attribution and logo visibility and applies the overlay to the loaded style. The lifecycle
 * overrides forward each stage to the MapView, and a confirmed choice reaches the host through the
 * Callback given to setCallback.
 */
package com.pelnerix.footpath.map_settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.api.applyLayerGroup
import com.pelnerix.footpath.api.toLatLng
import com.pelnerix.footpath.map.MapAttribution
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PremiumFeature
import com.pelnerix.footpath.store.PurchaseActivity
import com.pelnerix.footpath.store.PurchaseManager
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import java.net.URI
import kotlin.jvm.internal.Ref

class MapPreviewFragment : Fragment() {

    /**
     * Each confirmed selection calls exactly one of these: the overlay method when an overlay is
     * set, otherwise the basemap method.
     */
    interface Callback {
        fun onSettingsSelected(settings: MapBasemap)
        fun onOverlaySelected(overlay: MapLayerGroup)
    }

    private val navArgs: MapPreviewFragmentArgs by navArgs()
    /**
     * Tier granted through the navigation arguments; isLocked compares it, together with the
     * purchased tier, against the basemap's tier.
     */
    private var eliteTier: EliteTier = EliteTier.None

    /**
     * Set in init so that isLocked and the start camera have a basemap even when no basemapId
     * argument is passed.
     */
    lateinit var settings: MapBasemap
        private set
    /**
     * Non-null only when an overlayId argument matched; it then wins for the button result, the
     * purchase feature and the toolbar title.
     */
    var overlay: MapLayerGroup? = null
        private set
    private var callback: Callback? = null
    private var mapboxMap: MapboxMap? = null

    init {
        settings = MapBasemap.footpathTopo()
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_map_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        eliteTier = MapPreviewFragmentArgs.fromBundle(requireArguments()).eliteTier

        requireView()
            .findViewById<MapView>(R.id.map_preview_map_view)
            .onCreate(savedInstanceState)

        // The toolbar belongs to the grandparent fragment's view; if either parent is missing, the
        // safe calls skip every title update.
        val rootFragment = parentFragment?.parentFragment
        val rootFragmentToolbar: Toolbar? = rootFragment
            ?.view
            ?.findViewById<Toolbar>(R.id.map_settings_toolbar)

        if (navArgs.basemapId != null) {
            // The `!!` throws if basemapId matches no identifier key.
            val id: MapBasemap.BasemapIdentifier = MapBasemap.BasemapIdentifier.values().find {
                it.key == navArgs.basemapId
            }!!

            settings = MapBasemap.forIdentifier(id)
            rootFragmentToolbar?.setTitle(settings.nameRes)
        }

        if (navArgs.overlayId != null) {
            // Overlays are matched by label rather than key, and an unknown label throws.
            val id: MapLayerGroup.MapOverlay =
                MapLayerGroup.MapOverlay.values().find { it.label == navArgs.overlayId }!!

            overlay = MapLayerGroup.createForOverlay(id)
            // A null title resource leaves the basemap title, or the toolbar's current title, in
            // place.
            @StringRes val architectureTitleRes = overlay!!.identifier.titleResId
            if (architectureTitleRes != null) {
                rootFragmentToolbar?.setTitle(architectureTitleRes)
            }
        }

        updateButtonText()
        requireView().findViewById<Button>(R.id.map_preview_button).setOnClickListener {
            // The lock depends only on settings.eliteTier, so an overlay is gated by the basemap's
            // tier, which is footpathTopo unless a basemapId is passed.
            if (isLocked()) {
                // No callback fires here; onResume refreshes the button text when the user returns
                // from the purchase screen.
                startActivity(Intent(requireContext(), PurchaseActivity::class.java).apply {
                    putExtra(
                        "elite_feature",
                        if (overlay != null) {
                            PremiumFeature.PremiumOverlays
                        } else {
                            PremiumFeature.PremiumMaps
                        }
                    )
                })
                return@setOnClickListener
            }
            overlay?.let { callback?.onOverlaySelected(it) } ?: callback?.onSettingsSelected(settings)
            // The pop runs after whichever callback fired, so the host receives the choice before
            // this preview leaves the back stack.
            findNavController().popBackStack()
        }

        // Start position and zoom go into mutable holders, and the ready callback receives the
        // holders rather than plain values.
        val startLocation = Ref.ObjectRef<LatLng>()
        // Used only when the basemap has no coordinate, and zoom falls back to 12.0 when the
        // basemap gives none.
        startLocation.element = settings.coordinate?.toLatLng ?: LatLng(37.82548392629026, -122.49941709999996)
        val startZoom = Ref.DoubleRef()
        startZoom.element = settings.zoom ?: 12.0
        // The UK rights-of-way overlay is previewed at a fixed location
        if (overlay?.identifier == MapLayerGroup.MapOverlay.UKRightsOfWay) {
            startLocation.element = LatLng(52.067372, -2.042238)
            startZoom.element = 12.0
        }

        view.findViewById<MapView>(R.id.map_preview_map_view)
            .getMapAsync(MapPreviewMapReadyCallback(this, startLocation, startZoom))
    }

    /**
     * Here the toolbar is looked up on the direct parent, not the grandparent used in
     * onViewCreated; the overlay title wins, falling back to the basemap name.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val rootFragment = parentFragment
        val rootFragmentToolbar: Toolbar? =
            rootFragment?.view?.findViewById(R.id.map_settings_toolbar)
        rootFragmentToolbar?.setTitle(
            requireContext()
                .getString(
                    overlay?.identifier?.titleResId
                        ?: settings.nameRes
                )
        )
    }

    private fun updateButtonText() {
        requireView().findViewById<Button>(R.id.map_preview_button)
            .setText(
                if (isLocked()) {
                    R.string.map_preview_button_unlock
                } else {
                    R.string.map_preview_button_select
                }
            )
    }

    // Locked when neither the granted tier nor the purchased tier reaches the basemap's tier
    private fun isLocked(): Boolean {
        // Both tiers must fall short, so a purchased tier equal to the basemap's tier unlocks even
        // when the granted tier is None; throws when PurchaseManager has no instance.
        return eliteTier < settings.eliteTier &&
                (PurchaseManager.instance?.eliteTier ?: throw IllegalStateException(
                    "PurchaseManager must be initialized"
                )) < settings.eliteTier
    }

    /**
     * Each lifecycle override below forwards the same stage to the MapView, which renders only
     * with these calls.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.map_preview_map_view).onStart()
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("map-preview", "MapPreviewFragment")
        updateButtonText()
        requireView().findViewById<MapView>(R.id.map_preview_map_view).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.map_preview_map_view).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The view may already be gone at this point, hence the safe calls.
        view?.findViewById<MapView>(R.id.map_preview_map_view)?.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<MapView>(R.id.map_preview_map_view).onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.map_preview_map_view).onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map reference is dropped before the MapView is destroyed, so nothing keeps the map
        // alive past the view.
        mapboxMap = null
        requireView().findViewById<MapView>(R.id.map_preview_map_view).onDestroy()
    }

    internal fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
        // True only when the basemap's attribution list holds an entry equal to this Mapbox
        // attribution, and the same flag controls both attribution and logo.
        val enableGoogleAttribution = (settings.attribution
            .contains(MapAttribution("© Mapbox", URI("https://www.mapbox.com/about/maps/"))))
        mapboxMap.getUiSettings().setAttributionEnabled(enableGoogleAttribution)
        mapboxMap.getUiSettings().isLogoEnabled = enableGoogleAttribution

        // The overlay is applied only when the fragment is attached, the style is loaded and an
        // overlay is set; otherwise only the UI settings change.
        if (context == null || mapboxMap.getStyle() == null || overlay == null) {
            return
        }

        val it = overlay ?: return
        mapboxMap.getStyle()!!.applyLayerGroup(it)
    }
}
