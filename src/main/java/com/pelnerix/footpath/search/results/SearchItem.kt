/*
 * One row in the search list, either a history entry or an autocomplete suggestion.
 */
package com.pelnerix.footpath.search.results

data class SearchItem(
  val title: String,
  val subtitle: String,
  val id: String,
  val isHistory: Boolean
)
