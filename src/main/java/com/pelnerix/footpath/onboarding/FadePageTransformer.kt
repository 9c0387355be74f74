package com.pelnerix.footpath.onboarding

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

class FadePageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        when {
            position < -1 -> // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.alpha = 0f
            // Alpha stays in [0.5, 1]: position 0 gives 1, 0.1 gives about 0.67, and any
            // |position| of 0.15 or more gives the floor of 0.5.
            position <= 1 -> // [-1,1]
                // Fade the page out as it moves away from the center
                page.alpha =
                    0.5f + (max(0.85f, 1 - abs(position)) - 0.85f) / (1 - 0.85f) * (1f - 0.5f)
            else -> // (1,+Infinity]
                // This page is way off-screen to the right.
                page.alpha = 0f
        }
    }
}
