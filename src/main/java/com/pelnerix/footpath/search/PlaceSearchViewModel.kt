/*
 * Backs a place search screen. On creation it reads the saved recent selections from default
 * shared preferences as JSON and publishes them as history rows in results. search runs a
 * debounced autocomplete request in viewModelScope, cancelling any earlier one, and replaces
 * results with the suggestions. selectResult fetches the details for a chosen id. When that result
 * is not yet in the history, it appends it and saves the last five entries back to preferences.
 */
package com.pelnerix.footpath.search

import android.app.Application
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.pelnerix.footpath.api.SearchService
import com.pelnerix.footpath.api.responses.SearchDetailResult
import com.pelnerix.footpath.search.results.SearchItem
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date

class PlaceSearchViewModel(application: Application) :
  AndroidViewModel(application) {
  private var searchJob: Job? = null
  private val preferences by lazy {
    val app = getApplication<Application>()
    PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
  }
  private val repository by lazy { SearchService.sharedInstance }
  /**
   * Holds every entry read at start-up or added by selectResult in this session; only the last
   * five are written out.
   */
  private var recentResults = arrayListOf<SearchDetailResult>()
  private val recentsAdapter by lazy {
    Moshi.Builder()
      .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
      .build()
      .adapter<List<SearchDetailResult>>(
        Types.newParameterizedType(
          List::class.java,
          SearchDetailResult::class.java
        )
      )
  }

  val results = MutableLiveData<List<SearchItem>>(listOf())

  init {
    // The default "[]" makes a first run parse to an empty list, which leaves results empty.
    preferences.getString(PREFERENCE_RECENT_SEARCHES, "[]")!!.let { s ->
      recentsAdapter.fromJson(s)?.let {
        recentResults = ArrayList(it)
        val searchItems = it.map {
          SearchItem(
            it.name, it.address,
            it.id, true
          )
        }
        results.value = searchItems
      }
    }
  }

  fun search(query: String, immediate: Boolean) {
    searchJob?.cancel()

    val trimmedQuery = query.trim()

    // A blank query shows an empty list, not the history rows loaded at start-up.
    if (trimmedQuery.isEmpty()) {
      // nothing to search for, so clear the results
      searchJob = null
      results.value = listOf()
      return
    }

    // otherwise we're okay, and can safely perform a search

    val viewModelJob = viewModelScope.launch {
      // A job cancelled by the next keystroke stops during this delay, so only a query left
      // unchanged for 300 ms reaches the service.
      if (!immediate) delay(300) // debounce

      Timber.d("Searching $trimmedQuery")

      val res = SearchService.sharedInstance
        .autocomplete(trimmedQuery, null, null)

      // Without a value, the previous results stay as they are.
      res.value?.also {
        results.value = it.results.map {
          // The first component becomes the title and the rest the subtitle, e.g. ["Main St",
          // "Springfield", "USA"] gives "Main St" and "Springfield, USA".
          SearchItem(
            it.components.first(),
            it.components.subList(1, it.components.size).joinToString(", "),
            it.id,
            false
          )
        }
      }

      searchJob = null
    }
    searchJob = viewModelJob
  }

  suspend fun selectResult(id: String): SearchDetailResult? {
    val res = repository.details(id)
    res.value?.let {
      val result = it.result

      // Duplicates are skipped by equality. With seven entries in memory, takeLast(5) writes the
      // 3rd through 7th.
      if (!recentResults.contains(result)) {
        recentResults.add(result)
        // we have a result which isn't already in our history, so
        // let's add it!
        val toSerialize = recentResults.takeLast(5)
        val recentString = recentsAdapter.toJson(toSerialize)

        preferences.edit {
          putString(PREFERENCE_RECENT_SEARCHES, recentString)
        }
      }

      return result
    }

    // Returns null, and saves nothing, when the details response has no value.
    return null
  }

  companion object {
    private const val PREFERENCE_RECENT_SEARCHES = "fph_recent_searches"
  }
}
