/*
 * Keeps a flat, sectioned list of lists for the screen, plus a selection set and a
 * reorder-then-save flow. Two repository LiveData counts are observed forever, and any change to
 * either calls loadLists, which reloads the user's and others' lists and rebuilds the display
 * items. The selection is replaced with a fresh HashSet on each change so observers are notified.
 * moveList only changes sort indexes in memory and sets hasUnsavedChanges. saveToDatabaseIfNeeded
 * later writes both list groups in one Room transaction.
 */
package com.pelnerix.footpath.lists

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.ListRepository
import com.pelnerix.footpath.database.ListRouteRepository
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.ui.ListItem
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * ViewModel which provides access to the lists stored in the database.
 */
class ListsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both sources are observed with observeForever, so onCleared must remove these observers or
     * they outlive the ViewModel.
     */
    private val listCountSource: LiveData<Int>
    private val listCountObserver: Observer<Int>
    private val listRouteSource: LiveData<Int>
    private val listRouteObserver: Observer<Int>

    private var loadJob: Job? = null
    /**
     * False until the first load finishes, so the first load runs at once and only later reloads
     * wait 200 ms.
     */
    private var listsLoaded = false
    /**
     * Null is treated as empty by buildLists, but saveToDatabaseIfNeeded dereferences both with
     * !!.
     */
    private var myLists: kotlin.collections.List<List>? = emptyList()
    private var sharedLists: kotlin.collections.List<List>? = emptyList()

    val lists: MutableLiveData<@JvmSuppressWildcards kotlin.collections.List<ListItem<List>>>
    val selectedLists: MutableLiveData<@JvmSuppressWildcards HashSet<List>>

    var showDefaultLists = true
    var showSharedLists = true
    /**
     * Set by moveList and cleared only after a save's transaction has completed.
     */
    var hasUnsavedChanges = false

    init {
        val repository =
            ListRepository.getInstance() ?: throw IllegalStateException("ListRepository must be initialized")
        listCountSource = repository.getListCountLiveData()
        // Both observers ignore the emitted value and just trigger a reload.
        listCountObserver = ListsViewModelObserver()
        val observer =
            ListRouteRepository.instance ?: throw IllegalStateException("ListRouteRepository must be initialized")
        listRouteSource = observer.getRouteCount()
        listRouteObserver = ListsViewModelObserver()

        // Built while myLists and sharedLists are still empty, so at first this holds at most the
        // built-in items.
        lists = MutableLiveData(buildLists())
        selectedLists = MutableLiveData(hashSetOf())

        // Extra reload triggers are harmless, because each loadLists call cancels the job still
        // pending.
        listCountSource.observeForever(listCountObserver)
        listRouteSource.observeForever(listRouteObserver)
        loadLists()
    }

    private fun loadLists() {
        // Cancelling the previous job means only the most recent trigger's load gets to assign
        // lists.
        loadJob?.cancel()

        loadJob = viewModelScope.launch {
            // Debounce multiple calls
            if (listsLoaded) {
                // The delay is a suspension point where a cancel from a newer call takes effect,
                // so triggers arriving within 200 ms collapse into one load.
                delay(200L)
            }
            Timber.d("Loading lists")
            myLists = (ListRepository.getInstance() ?: throw IllegalStateException("ListRepository must be initialized"))
                .listsByUser()
            sharedLists =
                (ListRepository.getInstance() ?: throw IllegalStateException("ListRepository must be initialized"))
                    .listsByOthers()
            lists.value = buildLists()
            Timber.d("Loaded ${lists.value?.size} lists")
            // Cleared on completion, so a later cancel() has nothing to cancel.
            loadJob = null
            listsLoaded = true

        }
    }

    private inner class ListsViewModelObserver<T> : Observer<T> {
        override fun onChanged(value: T) {
            loadLists()
        }
    }

    // Item type 1 holds a list, type 0 is a section title
    private fun buildLists(): kotlin.collections.List<ListItem<List>> {
        val context = appContext;

        // Built-in lists shown above the user's own lists
        val allList = List()
        // The built-ins are recreated on every rebuild, each with a fixed uuid string.
        allList.uuid = "all"
        allList.name = context.getString(R.string.default_list_all)
        allList.isBuiltIn = true

        val nearbyList = List()
        nearbyList.uuid = "nearby"
        nearbyList.name = appContext.getString(R.string.default_list_nearby)
        nearbyList.isBuiltIn = true

        val offlineList = List()
        offlineList.uuid = "offline"
        offlineList.name = appContext.getString(R.string.default_list_offline)
        offlineList.isBuiltIn = true

        var displayItems = emptyList<ListItem<List>>()
        if (showDefaultLists) {
            displayItems =
                listOf(
                    ListItem(1, allList.name, allList),
                    ListItem<List>(0, getApplication<Application>().getString(R.string.lists_section_default_lists), null),
                    ListItem(1, nearbyList.name, nearbyList),
                    ListItem(1, offlineList.name, offlineList)
                )
        }

        val myListItems = myLists?.map { ListItem(1, it.displayReadyTitle(context), it) } ?: emptyList()
        val sharedListItems = sharedLists?.map { ListItem(1, it.displayReadyTitle(context), it) } ?: emptyList()

        if (myListItems.isNotEmpty()) {
            displayItems = displayItems + listOf(ListItem<List>(0, getApplication<Application>().getString(R.string.lists_section_my_lists), null)) + myListItems
        }

        // Shared lists need both items and showSharedLists, whereas the default block depends only
        // on showDefaultLists.
        if (sharedListItems.isNotEmpty() && showSharedLists) {
            displayItems = displayItems + listOf(ListItem<List>(0, getApplication<Application>().getString(R.string.lists_section_shared_lists), null)) + sharedListItems
        }

        return displayItems
    }

    override fun onCleared() {
        listCountSource.removeObserver(listCountObserver)
        listRouteSource.removeObserver(listRouteObserver)
    }

    val appContext: Context
        get() = getApplication<Application>().applicationContext

    val selectionLabel: String
        get() {
            // Zero selected gives the select prompt. Otherwise the count picks the plural form,
            // for example "3" with quantity 3.
            if (selectedLists.value!!.size == 0) return appContext.getString(R.string.lists_context_bar_select_lists)

            // Return the number of lists selected
            return appContext.resources.getQuantityString(
                R.plurals.plurals_lists,
                selectedLists.value!!.size,
                selectedLists.value!!.size
            )
        }

    fun selectList(list: List) {
        // A copy is assigned rather than mutating in place, because changing the existing set
        // would not notify LiveData observers.
        selectedLists.value = HashSet(selectedLists.value!!).apply {
            add(list)
        }
    }

    fun deselectList(list: List) {
        selectedLists.value = HashSet(selectedLists.value!!).apply {
            remove(list)
        }
    }

    fun isSelected(list: List): Boolean = selectedLists.value?.contains(list) ?: false

    fun clearSelection() {
        selectedLists.value = HashSet()
    }

    /**
     * Gives the moved list a sortIndex between its new neighbours, moves it within lists, and
     * marks it modified. Headers and null items cannot be moved.
     */
    fun moveList(from: Int, to: Int) {
        val items = lists.value ?: return
        val item = items[from]
        if (item.type != 1 || item.item == null) return
        val prev: ListItem<List>?
        val next: ListItem<List>?
        if (from < to) {
            // When moving down, the item lands after the element now at to, so prev is searched up
            // to and including to and next after it.
            prev = items.slice(0..to).findLast { it.type == 1 && it.item != null }
            next = items.slice(to + 1 until items.size).find { it.type == 1 && it.item != null }
        } else {
            // When moving up, the item lands before the element now at to, so prev is searched
            // before to and next from to onward.
            prev = items.slice(0 until to).findLast { it.type == 1 && it.item != null }
            next = items.slice(to until items.size).find { it.type == 1 && it.item != null }
        }

        // Example: neighbours with sortIndex 100 and 80 give 90. If neither neighbour is a list,
        // sortIndex is left unchanged.
        if (prev != null && next != null) {
            item.item!!.sortIndex = (prev.item!!.sortIndex + next.item!!.sortIndex) / 2
        } else if (prev != null) {
            // With nothing below, the item goes 10 under the last list above it.
            item.item!!.sortIndex = prev.item!!.sortIndex - 10
        } else if (next != null) {
            // With nothing above, the item takes the current time in epoch seconds.
            item.item!!.sortIndex = Date().getTime().toDouble() / 1000
        }

        val newItems = lists.value!!.toMutableList().apply {
            // removeAt runs first, so to is interpreted as an index in the list after removal.
            add(to, removeAt(from))
        }
        lists.value = newItems.toList()

        item.item!!.locallyModifiedAt = Date()
        hasUnsavedChanges = true
    }

    fun saveToDatabaseIfNeeded() {
        if (!hasUnsavedChanges) return
        // Both groups are saved, and both must be non-null here.
        val lists = myLists!! + sharedLists!!

        Timber.d("Saving lists")
        viewModelScope.launch {
            val database = (AppDatabaseHolder.instance ?: throw IllegalStateException("DatabaseManager must be initialized")).database

            database.withTransaction {
                for (list in lists) {
                    // Only lists with non-null colors are written.
                    if (list.colors != null) {
                        (ListRepository.getInstance() ?: throw IllegalStateException("ListRepository must be initialized"))
                            .saveList(list)
                    }
                }
            }
            // If the transaction throws, this line is skipped and hasUnsavedChanges stays true.
            hasUnsavedChanges = false
        }
    }
}
