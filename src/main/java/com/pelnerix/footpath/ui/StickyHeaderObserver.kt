/*
 * Clears the decoration's cached header on whole-list changes and on ranged changes, inserts and
 * removals. The next draw then creates and binds the header again for its current position and
 * content.
 */
package com.pelnerix.footpath.ui

import androidx.recyclerview.widget.RecyclerView

internal class StickyHeaderObserver(private val decoration: StickyHeaderDecoration) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() {
        decoration.cachedHeader = null
    }

    override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
        decoration.cachedHeader = null
    }

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        decoration.cachedHeader = null
    }

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        decoration.cachedHeader = null
    }
}
