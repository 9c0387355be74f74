/*
 * Plays the video of the onboarding page at a given index in one VideoView from the app's
 * resources, looping and fading in once prepared, or stops and hides the view when that page has
 * none.
 */
package com.pelnerix.footpath.onboarding

import android.net.Uri
import android.widget.VideoView
import com.pelnerix.footpath.onboarding.OnboardingActivity.OnboardingInfo

class OnboardingVideoPlayer(
    private val packageName: String,
    private val onBoardingVideo: VideoView,
    private val infoList: List<OnboardingInfo>,
) {
    fun showVideo(position: Int) {
        // position must be a valid index into infoList, or this lookup throws.
        if (infoList[position].videoRes != null) {
            val videoUri =
                Uri.parse("android.resource://${packageName}/${infoList[position].videoRes}")
            onBoardingVideo.setVideoURI(videoUri)
            onBoardingVideo.setOnPreparedListener { mediaPlayer ->
                onBoardingVideo.animate().alpha(1f).duration = 150
                mediaPlayer.isLooping = true
                onBoardingVideo.start()
            }
        } else {
            onBoardingVideo.stopPlayback()
            onBoardingVideo.alpha = 0f
        }
    }
}
