/*
 * Shows one onboarding page from an OnboardingInfo in the fragment arguments, copying it into a
 * fragment-scoped view model and building the view only from that copy. Each optional field of the
 * info reveals and fills its own part of the layout. The start button runs the location permission
 * request; its result, either way, leads to completeTutorial, which saves completion, logs an
 * event and finishes the host activity. Activity-type choices arrive as events through the
 * activity-scoped OnboardingViewModel.
 */
package com.pelnerix.footpath.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.google.android.material.button.MaterialButton
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.onboarding.OnboardingActivity.OnboardingInfo

class OnboardingFragment : Fragment(R.layout.fragment_onboarding_info) {
    /**
     * Null when there are no arguments or the stored value is not an OnboardingInfo; read once on
     * first access.
     */
    private val onboardingInfo by lazy { arguments?.getSerializable("onboardingInfo") as? OnboardingInfo }

    /**
     * Scoped to the host activity, so events set there or by sibling fragments reach this page.
     */
    private val onboardingViewModel by activityViewModels<OnboardingViewModel>()
    private val infoViewModel by viewModels<OnboardingInfoViewModel>()

    private fun requestLocationPermission() {
        val permission = Manifest.permission.ACCESS_COARSE_LOCATION
        // With coarse location already granted the tutorial ends at once; otherwise fine and
        // coarse are requested under code 382.
        if (ContextCompat.checkSelfPermission(requireContext(), permission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            completeTutorial()
        } else {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, permission)
            this.requestPermissions(
                permissions,
                382
            )
        }
    }

    private fun completeTutorial() {
        val tutorialPrefs = TutorialPrefs(requireContext())
        tutorialPrefs.isTutorialComplete = true
        Analytics.logEvent(Analytics.AnalyticsEvent.TutorialComplete, null)

        this.activity?.finish()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Grant results are not read, so the tutorial completes whether location was allowed or
        // denied.
        if (requestCode == 382) {
            completeTutorial()
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // Only a non-null argument overwrites the view model, which is then the single source
        // below.
        this.onboardingInfo?.let { infoViewModel.info = it }
        infoViewModel.info?.let { onboardingInfo ->
            onboardingInfo.iconRes?.let { iconRes ->
                view.findViewById<ImageView>(R.id.icon_image).setImageResource(iconRes)
            }
            onboardingInfo.titleText?.let { titleText ->
                view.findViewById<TextView>(R.id.save_route_title_header).run {
                    (parent as View).isVisible = true
                    text = titleText
                }
            }
            onboardingInfo.subTitleText?.let { subTitleText ->
                view.findViewById<TextView>(R.id.sub_title_text).text = subTitleText
            }
            // An activity icon marks the page with the start button: it shows that button's
            // container, sets the activity-type icon and makes terms links clickable.
            onboardingInfo.activityRes?.let { activityRes ->
                view.findViewById<MaterialButton>(R.id.start_planning_button).let { btn ->
                    (btn.parent as View).isVisible = true
                    view.findViewById<MaterialButton>(R.id.activity_type_button).setIconResource(activityRes)
                    btn.setOnClickListener { requestLocationPermission() }
                }
                view.findViewById<TextView>(R.id.terms_text).movementMethod = LinkMovementMethod.getInstance()
                // Each event updates the activity-type button's label and icon; an event whose
                // contentIfNotHandled is null is skipped.
                onboardingViewModel.getActivityTypeEvent().observe(viewLifecycleOwner) { event ->
                    event.contentIfNotHandled?.let { activityType ->
                        activityType.labelRes?.let { labelRes ->
                            view.findViewById<MaterialButton>(R.id.activity_type_button).text =
                                getString(labelRes)
                        }
                        activityType.profile.icon?.also { icon ->
                            view.findViewById<MaterialButton>(R.id.activity_type_button).setIconResource(icon)
                        }
                    }
                }
            }
            onboardingInfo.activityType?.let { activityType ->
                view.findViewById<MaterialButton>(R.id.activity_type_button).let { btn ->
                    btn.text = getString(activityType)
                    // Only signals completion through the shared view model; it does not finish
                    // the activity here.
                    btn.setOnClickListener {
                        onboardingViewModel.markComplete()
                    }
                }
            }
        }
    }
}
