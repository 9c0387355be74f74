/*
 * Enumerates four lifecycle states: not started, paused, running and stopped.
 */
package com.pelnerix.footpath.guidance

enum class GuidanceState {
    NotStarted,
    Paused,
    Running,
    Stopped
}
