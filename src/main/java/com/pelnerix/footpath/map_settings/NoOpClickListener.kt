/*
 * Consumes clicks without acting on them.
 */
package com.pelnerix.footpath.map_settings

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
  override fun onClick(view: View) {}
}
