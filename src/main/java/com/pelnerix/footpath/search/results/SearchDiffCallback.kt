/*
 * Tells DiffUtil how two SearchItem lists differ. Rows match by title alone, and a matched row
 * counts as changed when any field differs, e.g. the same title with a new subtitle is an update
 * rather than a removal and insertion.
 */
package com.pelnerix.footpath.search.results

import androidx.recyclerview.widget.DiffUtil

class SearchDiffCallback(
  private val oldList: List<SearchItem>,
  private val newList: List<SearchItem>
) : DiffUtil.Callback() {
  override fun getOldListSize(): Int {
    return oldList.size
  }

  override fun getNewListSize(): Int {
    return newList.size
  }

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    return oldList[oldItemPosition].title == newList[newItemPosition].title
  }

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    return oldList[oldItemPosition] == newList[newItemPosition]
  }

}
