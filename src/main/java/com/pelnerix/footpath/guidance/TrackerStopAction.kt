/*
 * A no-argument callable that, for kind 0 or 1, resumes the service obtained from the owning
 * TrackerActivity (if there is one) and then refreshes that activity's controls. The owner must be
 * a TrackerActivity, or the cast throws.
 */
package com.pelnerix.footpath.guidance

class TrackerStopAction(
    val kind: Int,
    val owner: Any
) : () -> Unit {

    override fun invoke(): Unit {
        val kind = kind
        when (kind) {
            0 -> {
                TrackerActivity.getService(owner as TrackerActivity)?.resume()
                TrackerActivity.refreshControls(owner as TrackerActivity)
            }
            1 -> {
                TrackerActivity.getService(owner as TrackerActivity)?.resume()
                TrackerActivity.refreshControls(owner as TrackerActivity)
            }
            else -> throw NullPointerException()
        }
    }
}
