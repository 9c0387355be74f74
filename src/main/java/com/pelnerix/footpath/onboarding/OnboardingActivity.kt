/*
 * Runs the first-run tutorial: a ViewPager2 of four pages built from OnboardingInfo entries, a
 * shared VideoView that OnboardingVideoPlayer switches to match the page, and an activity-type
 * picker that slides in when the view model emits its complete event. The page callback records
 * the selected page and changes the video only once scrolling settles, while TabLayoutMediator
 * keeps the indicator in step with the pager. Picking a type saves it, passes it to the view model
 * and slides the picker away. Back closes the picker first, then steps back through the pages.
 */
package com.pelnerix.footpath.onboarding

import android.os.Bundle
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.VideoView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.api.forcePortraitOnSmallerScreens
import com.pelnerix.footpath.map_settings.ActivityTypeFragment
import com.pelnerix.footpath.models.ActivityType
import java.io.Serializable

class OnboardingActivity :
    AppCompatActivity(R.layout.activity_onboarding),
    ActivityTypeFragment.Callback {
    private val viewModel: OnboardingViewModel by viewModels()
    /**
     * Assigned in onCreate; onResume and the page callback both call it, so onCreate must run
     * first, which the activity lifecycle ensures.
     */
    private lateinit var videoManager: OnboardingVideoPlayer

    /**
     * The tabs carry no text or icons; the mediator only keeps the number of dots and the selected
     * dot in step with the pager.
     */
    private object NoOpTabConfigurator : TabLayoutMediator.TabConfigurationStrategy {
        override fun onConfigureTab(tab: TabLayout.Tab, position: Int) = Unit
    }

    /**
     * Slides the container right by its own width over 200 ms, and fillAfter keeps it there
     * because visibility is left unchanged. Removing the tagged fragment is what tells
     * onBackPressed the picker is closed.
     */
    private fun hideActivityTypeSelector() {
        val bottomSheetContainer = findViewById<FragmentContainerView>(R.id.fragment_select_activity_container)
        bottomSheetContainer.startAnimation(
            TranslateAnimation(
                0.0f, bottomSheetContainer.width.toFloat(),
                0.0f, 0.0f
            ).apply {
                duration = 200
                fillAfter = true
            }
        )
        supportFragmentManager.findFragmentByTag("select_activity_type_fragment")?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Saves the choice, then informs the view model, then dismisses the picker.
     */
    override fun onSelected(activity: ActivityType) {
        ActivityType.saveSelected(activityType = activity, context = this)
        viewModel.selectActivityType(activity)
        hideActivityTypeSelector()
    }

    override fun onBackPressed() {
        // While the picker fragment is attached, back only closes the picker.
        supportFragmentManager.findFragmentByTag("select_activity_type_fragment")?.let {
            hideActivityTypeSelector()
            return
        }

        // On the first page back behaves as usual; otherwise it smoothly scrolls one page back,
        // for example from page 2 to page 1.
        if (findViewById<ViewPager2>(R.id.onboarding_pager).currentItem == DEFAULT_INDEX) {
            super.onBackPressed()
        } else {
            findViewById<ViewPager2>(R.id.onboarding_pager).setCurrentItem(
                findViewById<ViewPager2>(R.id.onboarding_pager).currentItem - 1,
                true
            )
        }
    }

    /**
     * Serializable so it can travel in a fragment argument Bundle. Every field defaults to null:
     * the first three pages set icon and text, while the last sets activityRes and activityType
     * instead.
     */
    data class OnboardingInfo(
        val iconRes: Int? = null,
        val titleText: String? = null,
        val subTitleText: String? = null,
        val buttonText: String? = null,
        val videoRes: Int? = null,
        val activityRes: Int? = null,
        val activityType: Int? = null,
    ) : Serializable

    private inner class OnboardingPagerAdapter(
        private val infoList: List<OnboardingInfo>,
        activity: FragmentActivity
    ) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = infoList.size

        /**
         * The info is passed through arguments under "onboardingInfo", so a fragment that
         * FragmentStateAdapter recreates still finds its data.
         */
        override fun createFragment(position: Int): Fragment {
            return OnboardingFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("onboardingInfo", infoList[position])
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force portrait mode on smaller screen device
        forcePortraitOnSmallerScreens()

        // Read once here; the last page shows the saved type's profile icon and label.
        val activityType = ActivityType.getSelected(this)

        val infos = listOf(
            OnboardingInfo(
                iconRes = R.drawable.ic_draw,
                titleText = getString(R.string.onboarding_snap_to_map_title),
                subTitleText = getString(R.string.onboarding_snap_to_map_subtitle),
                videoRes = R.raw.tutorial_snap,
            ),
            OnboardingInfo(
                iconRes = R.drawable.ic_eraser,
                titleText = getString(R.string.onboarding_edit_route_title),
                subTitleText = getString(R.string.onboarding_edit_route_subtitle),
                videoRes = R.raw.tutorial_edit,
            ),
            OnboardingInfo(
                iconRes = R.drawable.ic_directions,
                titleText = getString(R.string.onboarding_follow_along_title),
                subTitleText = getString(R.string.onboarding_follow_along_subtitle),
                videoRes = R.raw.tutorial_nav,
            ),
            OnboardingInfo(
                videoRes = R.raw.tutorial_draw_short,
                activityRes = activityType.profile.icon,
                activityType = activityType.labelRes,
            )
        )

        findViewById<ViewPager2>(R.id.onboarding_pager).adapter = OnboardingPagerAdapter(
            infos, this
        )

        findViewById<ViewPager2>(R.id.onboarding_pager).setPageTransformer(
            FadePageTransformer()
        )

        videoManager = OnboardingVideoPlayer(
            packageName = packageName.toString(),
            onBoardingVideo = findViewById<VideoView>(R.id.onboarding_video),
            infoList = infos
        )

        findViewById<ViewPager2>(R.id.onboarding_pager).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                // Starts at page 0. It holds the last selected page so the video changes only when
                // the swipe ends, not while it is under way.
                private var selectedPage = DEFAULT_INDEX

                override fun onPageScrollStateChanged(state: Int) {
                    if (state == ViewPager2.SCROLL_STATE_IDLE) {
                        videoManager.showVideo(selectedPage)
                    }
                }

                override fun onPageSelected(position: Int) {
                    selectedPage = position
                    // With four infos the indicator is hidden only at position 3, the
                    // activity-type page.
                    if (position == infos.size - 1) {
                        findViewById<TabLayout>(R.id.onboarding_pager_indicator).visibility = View.GONE
                    } else {
                        findViewById<TabLayout>(R.id.onboarding_pager_indicator).visibility = View.VISIBLE
                    }
                }
            }
        )

        TabLayoutMediator(
            findViewById(R.id.onboarding_pager_indicator),
            findViewById(R.id.onboarding_pager),
            NoOpTabConfigurator
        ).attach()

        // Continues only when contentIfNotHandled returns true; null or false return at once.
        viewModel.getCompleteEvent().observe(this) { event ->
            if (event.contentIfNotHandled != true) {
                return@observe
            }

            findViewById<FragmentContainerView>(R.id.fragment_select_activity_container).apply {
                visibility = View.VISIBLE
                // Slides the container in from its right edge over 320 ms; fillAfter holds it in
                // place.
                startAnimation(
                    TranslateAnimation(
                        width.toFloat(), 0.0f,
                        0.0f, 0.0f
                    ).apply {
                        duration = 320
                        fillAfter = true
                    }
                )
            }

            // The tag must match the lookups in hideActivityTypeSelector and onBackPressed, or
            // back and dismissal would not find the picker.
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_select_activity_container,
                    ActivityTypeFragment().apply {
                        setCallback(this@OnboardingActivity)
                    },
                    "select_activity_type_fragment"
                )
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // These run on every resume, so returning to the screen logs the tutorial start again and
        // plays the first page's video whatever page is shown.
        Analytics.apply {
            logEvent(AnalyticsEvent.TutorialBegin, null)
            logScreenView("onboarding", "OnboardingActivity")
        }
        videoManager.showVideo(DEFAULT_INDEX)
    }

    companion object {
        /**
         * Index of the first page, where back defers to the system.
         */
        const val DEFAULT_INDEX = 0
    }
}
