/*
 * Sends app usage events and user traits to two analytics services, Amplitude and Firebase
 * Analytics, and sets the signed-in user id on those services and on Crashlytics. Event helpers
 * all go through logEventWithDetails, which turns an optional error and a details map into a JSON
 * object for Amplitude and a Bundle for Firebase. updateUserProperties reads auth, purchase, map
 * and unit settings and writes each one through setUserProperty. The shared analyticsEnabled flag
 * must be set to true before any of this has an effect. Only the Amplitude opt-out update ignores
 * the flag.
 */
package com.pelnerix.footpath.analytics

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.preference.PreferenceManager
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.pelnerix.footpath.api.eliteTier
import com.pelnerix.footpath.api.isExpired
import com.pelnerix.footpath.api.passCount
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.map.MapBasemap
import com.pelnerix.footpath.map.MapLayerGroup
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.EliteTier
import com.pelnerix.footpath.store.PurchaseManager
import com.pelnerix.footpath.utils.DistanceUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * Only a holder for the two name enums and the companion functions; no instance state is used.
 */
class Analytics {
    /**
     * Each entry's propertyName is the key written to both services by setUserProperty; the entry
     * name itself is never sent.
     */
    @Suppress("EnumEntryName")
    enum class UserProperty(val propertyName: String) {
        RegistrationStatus("registration_status"),

        // Purchase status
        EliteProductId("elite_product_id"),
        EliteIsExpired("elite_is_expired"),
        EliteIsActive("elite_is_active"),
        EliteIsLegacy("elite_is_legacy"),
        ElitePassCount("elite_pass_count"),

        ActivityType("fph_activity_type"),

        MapStyle("fph_map_style"),
        MapOverlays("fph_map_overlays"),

        Units("fph_units"),
        RouteCount("fph_route_count"),
        TrackCount("fph_track_count"),
    }

    /**
     * Only eventName goes to the services, and it can differ from the entry name:
     * PurchaseBuyPressed sends "begin_checkout" and SyncComplete sends "sync".
     */
    @Suppress("EnumEntryName")
    enum class AnalyticsEvent(val eventName: String) {
        AppOpen("app_open"),
        AppUpdate("app_update"),
        Crash("crash"),
        RateApp("rate_app"),
        ShareApp("share_app"),
        ScreenView("screen_view"),
        SelectContent("select_content"),
        ViewItem("view_item"),
        ViewItemList("view_item_list"),
        Login("login"),
        LoginView("login_view"),
        LoginRefresh("login_refresh"),
        InvalidRefreshResponse("invalid_refresh_response"),
        LoginError("login_error"),
        LoginLink("login_link"),
        LoginAlreadyLinked("login_already_linked"),
        LoginLinkError("login_link_error"),
        Signup("sign_up"),
        SignupView("sign_up_view"),
        SignupError("sign_up_error"),
        SignupAnonymous("sign_up_anonymous"),
        SignupAnonymousError("sign_up_anonymous_error"),
        ResetPassword("reset_password"),
        ResetPasswordView("reset_password_view"),
        ResetPasswordError("reset_password_error"),
        UpdateProfile("update_profile"),
        ChangePassword("change_password"),
        Logout("logout"),
        ForceLogout("force_logout"),
        SecurePreferencesError("secure_preferences_error"),
        ButtonPressed("button_pressed"),
        TextFieldEdit("text_field_edit"),
        CellSelected("cell_selected"),
        RouteEditorSesson("route_editor_session"),
        RouteEditorSessonStart("route_editor_session_start"),
        RouteEditorSegmentDraw("route_editor_segment_draw"),
        RouteEditorSegmentEdit("route_editor_segment_edit"),
        RouteEditorSegmentErase("route_editor_segment_erase"),
        RouteEditorFinishedRoute("route_editor_finished_route"),
        RouteEditorActionsUndo("route_editor_undo"),
        RouteEditorActionsRedo("route_editor_redo"),
        RouteEditorActionsClear("route_editor_clear"),
        RouteSave("route_save"),
        RouteEdit("route_edit"),
        RouteDelete("route_delete"),
        TrackSave("track_save"),
        TrackEdit("track_edit"),
        TrackDelete("track_delete"),
        ListSave("list_save"),
        ListEdit("list_edit"),
        ListDelete("list_delete"),
        SearchSession("search_session"),
        SearchSessionStart("search_session_start"),
        SearchResult("search_result"),
        SearchRecent("search_recent"),
        SearchSearchError("search_search_error"),
        SearchResultError("search_result_error"),
        AllListsSession("all_lists_session"),
        AllListsSessionStart("all_lists_session_start"),
        RouteListSession("route_list_session"),
        RouteListSessionStart("route_list_session_start"),
        RouteListLockedRoutePrompt("route_list_locked_route_prompt"),
        TrackListSession("track_list_session"),
        TrackListSessionStart("track_list_session_start"),
        MapSettingsActivityChange("map_settings_activity_change"),
        MapSettingsBasemapChange("map_settings_basemap_change"),
        MapSettingsOverlayChange("map_settings_overlay_change"),
        MapSettingsUnitsChange("map_settings_units_change"),
        RouteDetailsSession("route_details_session"),
        RouteDetailsSessionStart("route_details_session_start"),
        RouteDetailsEditTitle("route_details_edit_title"),
        RouteDetailsEditRoute("route_details_edit_route"),
        RouteDetailsSaveRoute("route_details_save_route"),
        RouteDetailsExportSent("route_details_export_sent"),
        RouteDetailsOpenMaps("route_details_open_maps"),
        TrackDetailsSession("track_details_session"),
        TrackDetailsSessionStart("track_details_session_start"),
        TrackDetailsCreateRoute("track_details_create_route"),
        TrackDetailsEditTitle("track_details_edit_title"),
        TrackDetailsSaveTrack("track_details_save_track"),
        TrackDetailsExportSent("track_details_export_sent"),
        TrackerSession("tracker_session"),
        TrackerSessionStart("tracker_session_start"),
        TrackerStart("tracker_start"),
        TrackerPause("tracker_pause"),
        TrackerResume("tracker_resume"),
        TrackerEnd("tracker_end"),
        TrackerChangedPage("tracker_changed_page"),
        TrackSession("track_session"),
        TrackEntrySessionStart("track_entry_session_start"),
        TrackEntrySession("track_entry_session"),
        MapPreviewSessionStart("map_preview_session_start"),
        MapPreviewSession("map_preview_session"),
        GuidanceBegan("guidance_began"),
        GuidancePassedMilestone("guidance_passed_milestone"),
        GuidanceStartedManeuver("guidance_maneuver_start"),
        GuidanceCompletedManeuver("guidance_maneuver_end"),
        GuidanceArrived("guidance_arrived"),
        GuidanceOffRoute("guidance_off_route"),
        PurchaseSession("purchase_session"),
        PurchaseSessionStart("purchase_session_start"),
        PurchasePresentOffer("present_offer"),
        PurchaseBuyPressed("begin_checkout"),
        PurchaseSuccess("purchase_success"),
        PurchaseCancelled("purchase_cancelled"),
        PurchaseDuplicate("purchase_duplicate"),
        PurchaseError("purchase_error"),
        PurchaseRestore("purchase_restore"),
        PurchaseReceiptError("purchase_receipt_error"),
        PurchaseProductFetch("purchase_product_fetch"),
        PurchaseProductRequest("purchase_product_request"),
        PurchaseReceiptRefreshRequest("purchase_receipt_refresh_request"),
        PurchaseVerify("purchase_verify"),
        PurchaseEliteStatus("purchase_elite_status"),
        PurchaseActivationPrompt("purchase_activation_prompt"),
        PurchaseActivation("purchase_activation"),
        PurchaseActivationItemSelect("purchase_activation_item_select"),
        ManagePurchasesSession("manage_purchases_session"),
        ManagePurchasesSessionStart("manage_purchases_session_start"),
        ManagePurchasesEmailSent("manage_purchases_email_sent"),
        TutorialSession("tutorial_session"),
        TutorialSessionStart("tutorial_session_start"),
        TutorialBegin("tutorial_begin"),
        TutorialComplete("tutorial_complete"),
        CueSheetSession("cue_sheet_session"),
        CueSheetSessionStart("cue_sheet_session_start"),
        CueSheetDurationFactorChanged("cue_sheet_duration_factor_changed"),
        ShareSession("share_session"),
        ShareSessionStart("share_session_start"),
        ShareShare("share_share"),
        ShareUrl("share_url"),
        ShareSelectPhoto("share_select_photo"),
        UserActivity("general_user_activity"),
        Screenshot("general_screenshot"),
        FileImport("file_import"),
        FileExport("file_export"),
        OpenUrl("open_url"),
        OfflineManagerDownloadStart("offline_manager_download_start"),
        OfflineManagerDownloadRemove("offline_manager_download_remove"),
        OfflineManagerDownloadComplete("offline_manager_download_complete"),
        OfflineManagerError("offline_manager_error"),
        OfflineManagerMaxTilesError("offline_manager_max_tiles_error"),
        SyncSession("sync_session"),
        SyncSessionStart("sync_session_start"),
        SyncStart("sync_start"),
        SyncComplete("sync"),
        SyncError("sync_error"),
        SyncUpload("sync_upload"),
        SettingsSessionStart("settings_session_start"),
        SettingsSession("settings_session"),
        SettingsEmailSent("settings_email_sent"),
        ReleaseNotesViewed("release_notes_viewed"),
        ReleaseNotesLinkClicked("release_notes_link_clicked"),
        ReleaseNotesEmailSent("release_notes_email_sent"),
    }

    /**
     * Every function below except updateOptOutStatus returns early while analyticsEnabled is
     * false, either directly or by way of logEventWithDetails, so nothing is sent until that flag
     * is set.
     */
    companion object {
        // Whether analytics are enabled.
        var analyticsEnabled: Boolean = false

        /**
         * Builds one payload per service from the same inputs and logs the event to both. With no
         * error and no details, Amplitude gets an empty JSON object and Firebase gets null
         * parameters.
         */
        fun logEventWithDetails(
            event: AnalyticsEvent,
            error: Error?,
            details: Map<String, Any?>? = null
        ) {
            if (!analyticsEnabled) {
                return
            }

            val jsonError: MutableMap<String, Any?> = mutableMapOf()
            var jsonDetails = JSONObject()
            var firebaseDetails: Bundle? = null

            // Only a non-null error adds fields. cause is only set when the caller builds the
            // Error with one, so error_reason may be null; logEventWithMessage never sets it.
            error?.let {
                jsonError["success"] = false
                jsonError["error"] = it.message
                jsonError["error_reason"] = it.cause?.message
            }

            // The details map is converted twice, once to JSONObject and once to a Bundle via
            // bundleOf, so values must be types both can hold.
            details?.let {
                jsonDetails = JSONObject(details)
                firebaseDetails = bundleOf(*details.toList().toTypedArray())
            }

            // The error fields go out with the details to both services.
            jsonError.forEach { (key, value) -> jsonDetails.put(key, value) }
            // The error fields are merged after the details, so a detail with the same key is
            // overwritten. For example, details {"success" to true} with an error arrive as
            // success=false. A Bundle is created here when there were no details, so Firebase
            // still sees the error fields.
            if (jsonError.isNotEmpty()) {
                firebaseDetails = (firebaseDetails ?: Bundle()).apply { putAll(bundleOf(*jsonError.toList().toTypedArray())) }
            }

            Amplitude.getInstance().logEvent(event.eventName, jsonDetails)
            Firebase.analytics.logEvent(event.eventName, firebaseDetails)
        }

        /**
         * A non-null message becomes a plain Error with no cause. A null message sends the event
         * as if there were no error.
         */
        fun logEventWithMessage(
            event: AnalyticsEvent,
            message: String? = null,
            details: Map<String, Any?>? = null
        ) {
            logEventWithDetails(event, message?.let { Error(it) }, details)
        }

        fun logEvent(event: AnalyticsEvent, details: Map<String, Any?>? = null) {
            logEventWithDetails(event, null, details)
        }

        /**
         * The Timber debug line is written even when analytics are off, because the flag is only
         * checked inside logEventWithDetails.
         */
        fun logScreenView(screenName: String, screenClass: String) {
            Timber.d("Screen view $screenName $screenClass")
            logEvent(AnalyticsEvent.ScreenView,
                mutableMapOf("screen_name" to screenName, "screen_class" to screenClass))
        }

        /**
         * Sends the source and item_id keys as details.
         */
        fun logButtonPressed(source: String, id: String) {
            val details: MutableMap<String, Any> = mutableMapOf("source" to source, "item_id" to id)
            logEvent(AnalyticsEvent.ButtonPressed, details)
        }

        /**
         * Crashlytics gets an empty string when the user id is null, while Amplitude and Firebase
         * Analytics get the id as it is, null included.
         */
        fun updateUserId() {
            if (!analyticsEnabled) {
                return
            }

            Amplitude.getInstance().setUserId(AuthManager.instance.userId)
            Firebase.analytics.setUserId(AuthManager.instance.userId)
            Firebase.crashlytics.setUserId(AuthManager.instance.userId.orEmpty())
        }

        /**
         * value.toString() on a null value gives the string "null", so a missing value is reported
         * the same way as the explicit "null" fallbacks below. Firebase gets only the first 36
         * characters, for example 36 of a 40-character value, while Amplitude gets the full
         * string.
         */
        fun setUserProperty(property: UserProperty, value: Any?) {
            if (!analyticsEnabled) {
                return
            }

            Firebase.analytics.setUserProperty(property.propertyName, value.toString().take(36))
            Amplitude.getInstance().identify(Identify().apply { set(property.propertyName, value.toString()) })
        }

        /**
         * Opts out of Amplitude when the remote config key is false. Since it skips the
         * analyticsEnabled check, it can run before analytics are turned on.
         */
        fun updateOptOutStatus() {
            Amplitude.getInstance().setOptOut(!Firebase.remoteConfig.getValue("amplitude_enabled").asBoolean())
        }

        /**
         * The flag is checked once before launching and again inside every setUserProperty call,
         * so turning analytics off while the coroutine runs stops the remaining writes. The work
         * runs on GlobalScope, so it is not cancelled with any screen.
         */
        fun updateUserProperties(context: Context) {
            if (!analyticsEnabled) {
                return
            }

            GlobalScope.launch {
                val elitePassCount = UserProperty.ElitePassCount
                val eliteIsExpired = UserProperty.EliteIsExpired
                val eliteIsLegacy = UserProperty.EliteIsLegacy
                val eliteIsActive = UserProperty.EliteIsActive
                val eliteProductId = UserProperty.EliteProductId
                val registrationStatus = UserProperty.RegistrationStatus

                // The anonymous case is tested first and needs an auth token as well. An anonymous
                // flag without a token falls through to the registered check and then to "null".
                if (AuthManager.instance.hasAuthToken && AuthManager.instance.isAnonymous) {
                    setUserProperty(registrationStatus, "anonymous")
                } else if (AuthManager.instance.isRegisteredUser) {
                    setUserProperty(registrationStatus, "registered")
                } else {
                    setUserProperty(registrationStatus, "null")
                }

                // Without a purchase manager or an elite status, every purchase property gets a
                // fixed default, with -1 as the pass count.
                PurchaseManager.instance?.eliteStatus?.let { status ->
                    // Report the product id without its package prefix
                    setUserProperty(
                        eliteProductId,
                        status.productId?.replace("com.example.FootpathBeta", "")
                            ?.replace("com.example.Footpath", "")
                    )
                    // Reports whether the tier is exactly Elite, as true or false.
                    setUserProperty(eliteIsActive, status.eliteTier == EliteTier.Elite)
                    setUserProperty(eliteIsLegacy, status.legacy)
                    setUserProperty(eliteIsExpired, status.isExpired)
                    setUserProperty(elitePassCount, status.passCount)
                } ?: run {
                    setUserProperty(eliteProductId, "null")
                    setUserProperty(eliteIsActive, false)
                    setUserProperty(eliteIsLegacy, false)
                    setUserProperty(eliteIsExpired, false)
                    setUserProperty(elitePassCount, -1)
                }

                // The activity type's value is sent as text through toString.
                ActivityType.getSelected(context).let {
                    setUserProperty(UserProperty.ActivityType, it.value)
                }

                // The map style is taken from the first entry of the recent basemaps list.
                MapBasemap.recentBasemaps(context).first().let {
                    setUserProperty(UserProperty.MapStyle, it.identifier.key)
                }

                // Overlay names are read from default shared preferences under the same key as the
                // MapOverlays property name, with an empty set when nothing is stored.
                val enabledLayersSet =
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .getStringSet(
                            "fph_map_overlays",
                            setOf(),
                        )

                // Keeps only stored names that match a MapOverlay label, removes "FPH_" from them,
                // then sorts and joins them with ";". The result is the same whatever order the
                // set holds. For example, {"FPH_B", "unknown", "FPH_A"} gives "A;B", and a null
                // set gives "".
                setUserProperty(
                    UserProperty.MapOverlays,
                    enabledLayersSet?.mapNotNull { mapLayerName ->
                        MapLayerGroup.MapOverlay.values().find { mapLayer ->
                            mapLayer.label ==
                                mapLayerName
                        }?.let { mapLayer -> mapLayer.label.replace("FPH_", "") }
                    }.orEmpty().sorted().joinToString(separator = ";")
                )

                // Units are written straight to both services with the same flag check,
                // 36-character Firebase cut and Identify call that setUserProperty would make.
                val units = UserProperty.Units
                val distanceUnit = DistanceUnit.getCurrentUnits(context).value
                if (analyticsEnabled) {
                    Firebase.analytics.setUserProperty(units.propertyName, distanceUnit.toString().take(36))
                    Amplitude.getInstance().identify(Identify().apply { set(units.propertyName, distanceUnit.toString()) })
                }
            }
        }
    }
}
