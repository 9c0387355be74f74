/*
 * Waits 300 ms, then selects the finish point and clears the camera job.
 */
package com.pelnerix.footpath.editor

import kotlinx.coroutines.delay

internal suspend fun showCalloutDebouncedCoroutine(editor: EditorFragment) {
  delay(300L)
  editor.selectFinishPoint()
  editor.clearCameraJob()
}
