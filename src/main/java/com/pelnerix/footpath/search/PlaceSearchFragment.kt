/*
 * Provides a full-height place search dialog. Every query text change and every submit goes to the
 * fragment-scoped PlaceSearchViewModel.search, with the flag true only on submit, and its results
 * LiveData feeds SearchResultsAdapter. Tapping a result resolves it through selectResult in a
 * coroutine tied to the view lifecycle. A non-null selection is handed to the activity-scoped
 * SearchSelectionViewModel and the dialog closes. Dismissal re-runs the parent fragment's
 * onResume.
 */
package com.pelnerix.footpath.search

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.analytics.Analytics.AnalyticsEvent
import com.pelnerix.footpath.search.results.SearchItem
import com.pelnerix.footpath.search.results.SearchResultsAdapter
import kotlinx.coroutines.launch

class PlaceSearchFragment : DialogFragment() {
    private val searchViewModel by viewModels<PlaceSearchViewModel>()
    /**
     * Scoped to the activity rather than this fragment, so the selection outlives the dismissed
     * dialog and other screens of the same activity can read it.
     */
    private val detailViewModel by activityViewModels<SearchSelectionViewModel>()
    /**
     * Created on first use in onViewCreated and kept for the fragment's lifetime, so a recreated
     * view reuses the same adapter.
     */
    private val adapter by lazy { SearchResultsAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeOverlay_MyTheme_DialogWhenLarge)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_place_search, container, false)

    companion object {
        const val DEFAULT_STYLE = 0
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("search", "PlaceSearchFragment")
    }

    override fun onStart() {
        super.onStart()
        val width =
            if (resources.getBoolean(R.bool.is_tablet)) resources.getDimensionPixelSize(R.dimen.max_large_dialog_width) else ViewGroup.LayoutParams.MATCH_PARENT

        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.Animation_MyTheme_BottomSheet_Modal)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter.setOnItemClickListener { result: SearchItem ->
            viewLifecycleOwner.lifecycleScope.launch {
                // A null selection leaves the dialog open and selects nothing.
                searchViewModel.selectResult(result.id)?.also {
                    detailViewModel.select(it)
                    dismiss()
                }
            }
            // Logged as soon as the coroutine is launched, without waiting for selectResult.
            // Non-history taps record the SearchView's current query as the search term.
            if (result.isHistory) {
                Analytics.logEvent(AnalyticsEvent.SearchRecent, null)
            } else {
                Analytics.logEvent(
                    AnalyticsEvent.SearchResult,
                    mapOf(Pair("search_term", requireView().findViewById<SearchView>(R.id.search_searchview).query))
                )
            }
        }

        requireView().findViewById<RecyclerView>(R.id.search_recycler_view).also {
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = adapter
        }

        requireView().findViewById<ImageView>(R.id.search_back_button).also {
            it.setOnClickListener { dismiss() }
        }

        requireView().findViewById<SearchView>(R.id.search_searchview).also {
            // Keeps the search field expanded instead of collapsing it to an icon.
            it.isIconifiedByDefault = false
        }.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(query: String?): Boolean {
                if (query != null) {
                    // Runs on every text change. The false flag is the only thing that separates
                    // it from a submit.
                    searchViewModel.search(query, false)
                }
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query != null) {
                    searchViewModel.search(query, true)
                }
                // Returning true tells SearchView the submit is handled, so it skips its default
                // action.
                return true
            }
        })

        // The observer is bound to viewLifecycleOwner, so it stops delivering results once the
        // view is destroyed.
        searchViewModel.results.observe(viewLifecycleOwner, Observer { results ->
            adapter.submitList(results)
        })

        requireView().findViewById<SearchView>(R.id.search_searchview).requestFocus()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Let the parent fragment run its resume logic again
        parentFragment?.also {
            // Runs however the dialog closes: the back button, a chosen result, or a system
            // dismissal.
            it.onResume()
        }
    }
}
