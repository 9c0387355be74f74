/*
 * Holds a result row view and the click callback given at creation, which may be null.
 */
package com.pelnerix.footpath.search.results

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ResultViewHolder(
  v: View,
  val listener: ((SearchItem) -> Unit)?
) : RecyclerView.ViewHolder(v)
