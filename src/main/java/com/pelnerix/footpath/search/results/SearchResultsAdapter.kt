/*
 * Shows SearchItem rows in a RecyclerView. submitList diffs the new list against the current one
 * with SearchDiffCallback and dispatches only the changes. onBindViewHolder fills the title, an
 * optional subtitle and an icon chosen by isHistory, and routes row clicks to the holder's
 * listener.
 */
package com.pelnerix.footpath.search.results

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelnerix.footpath.R

class SearchResultsAdapter : RecyclerView.Adapter<ResultViewHolder>() {
  private var items = listOf<SearchItem>()
  /**
   * Each holder copies this in onCreateViewHolder, so a change only reaches holders created after
   * it.
   */
  private var clickListener: ((SearchItem) -> Unit)? = null

  fun setOnItemClickListener(listener: ((SearchItem) -> Unit)?) {
    clickListener = listener
  }

  fun submitList(newItems: List<SearchItem>) {
    val diff = SearchDiffCallback(items, newItems)
    // The callback has already captured the old list, so items can be swapped here. It is set
    // before dispatchUpdatesTo so that the notified changes bind rows from the new list.
    items = newItems
    // true asks DiffUtil to also detect moved rows.
    val result = DiffUtil.calculateDiff(diff, true)
    result.dispatchUpdatesTo(this)
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
    val source = items[position]
    holder.itemView.findViewById<TextView>(R.id.search_result_title)
      .apply { text = source.title }
    holder.itemView.setOnClickListener {
      holder.listener?.invoke(source)
    }

    // Recycled views keep their old visibility, so both branches set it.
    if (source.subtitle.isNotEmpty()) {
      holder.itemView.findViewById<TextView>(R.id.search_result_subtitle)
        .apply {
          text = source.subtitle
          visibility = View.VISIBLE
        }
    } else {
      holder.itemView.findViewById<TextView>(R.id.search_result_subtitle)
        .apply { visibility = View.GONE }
    }

    if (source.isHistory) {
      holder.itemView.findViewById<ImageView>(R.id.search_icon)
        .apply { setImageResource(R.drawable.ic_round_history) }
    } else {
      holder.itemView.findViewById<ImageView>(R.id.search_icon)
        .apply { setImageResource(R.drawable.ic_outline_location) }
    }
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): ResultViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.list_item_search_result, parent, false)
    return ResultViewHolder(view, clickListener)
  }
}
