/*
 * Shares a chosen search result between screens: select wraps it in a OneShotValue and sets it,
 * while observers only get the read-only LiveData view.
 */
package com.pelnerix.footpath.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelnerix.footpath.api.responses.SearchDetailResult
import com.pelnerix.footpath.ui.OneShotValue

class SearchSelectionViewModel : ViewModel() {
  private val mutableSelection =
    MutableLiveData<OneShotValue<SearchDetailResult>>()
  val selection: LiveData<OneShotValue<SearchDetailResult>>
    get() = mutableSelection

  fun select(item: SearchDetailResult) {
    mutableSelection.value = OneShotValue(item)
  }
}
