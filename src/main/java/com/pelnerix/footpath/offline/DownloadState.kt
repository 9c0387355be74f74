/*
 * Enumerates offline download stages; the empty companion lets extension functions attach
 * static-style helpers.
 */
package com.pelnerix.footpath.offline

enum class DownloadState {
	NotStarted,
	Paused,
	InProgress,
	Complete;

	companion object
}
