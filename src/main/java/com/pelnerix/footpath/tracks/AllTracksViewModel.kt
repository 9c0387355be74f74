/*
 * Backs the paged track list. It wraps the repository's tracks into list items and puts a section
 * header before the first track of each Monday-based week. It also offers a title-filtered search
 * stream that has no headers. Week ids from weekId link those headers to weekDistances, a per-week
 * distance total that is rebuilt whenever the current user's track summaries change and that
 * formatWeekDistance reads. Selection is a LiveData set that is replaced by a fresh copy on every
 * change. The auth and repository singletons must be initialized before construction, or
 * construction throws.
 */
package com.pelnerix.footpath.tracks

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import androidx.paging.insertSeparators
import androidx.paging.map
import androidx.room.withTransaction
import com.pelnerix.footpath.R
import com.pelnerix.footpath.api.addingSeconds
import com.pelnerix.footpath.api.displayReadyTitle
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.database.AppDatabaseHolder
import com.pelnerix.footpath.database.DatabaseTrackDateDistance
import com.pelnerix.footpath.database.TrackRepository
import com.pelnerix.footpath.models.Track
import com.pelnerix.footpath.utils.DistanceFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale

class AllTracksViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read once at construction; this throws IllegalStateException if AuthManager has no instance
     * yet.
     */
    val userId = (AuthManager.getInstance()
        ?: throw IllegalStateException("AuthManager must be initialized"))
        .userId
    /**
     * The mutators below replace the set with a new copy instead of editing it, so each change is
     * a new value for observers, and the value!! reads hold as long as null is never set.
     */
    val selectedTracks = MutableLiveData(hashSetOf<Track>())
    private val tracksFlow: Flow<PagingData<Track>> =
        (TrackRepository.instance
            ?: throw IllegalStateException("TrackRepository must be initialized"))
            .getAllTracks()

    /**
     * Week ids are year-week strings. From API 24 the week-based year letter is used, and before
     * that the calendar year; weekId shifts edge dates so both patterns give the same id.
     */
    private val weekFormat: SimpleDateFormat = SimpleDateFormat(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) "YYYY-ww" else "yyyy-ww",
        Locale.getDefault()
    ).also {
        // The calendar is read, changed to start weeks on Monday, and set back, so week numbers
        // and parsing follow Monday-based weeks.
        val calendar = it.calendar
        calendar.firstDayOfWeek = Calendar.MONDAY
        it.calendar = calendar
    }
    private val yearFormat: SimpleDateFormat = SimpleDateFormat("yyyy", Locale.getDefault())

    /** Formats the week id with weekFormat, using a day of the same week that lies in its own year. */
    private fun weekId(date: Date): String {
        // A clone, so moving the date below leaves the formatter's own calendar untouched.
        val calendar = weekFormat.calendar.clone() as Calendar
        calendar.time = date
        val week = calendar.get(Calendar.WEEK_OF_YEAR)
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        // A December date counted in week 1 moves forward to that week's Sunday, which falls in
        // January. For example, from a Monday the step is (SUNDAY 1 - MONDAY 2 + 7) % 7 = 6 days
        // ahead.
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
            calendar.add(Calendar.DAY_OF_MONTH, (Calendar.SUNDAY - dayOfWeek + 7) % 7)
        } else if (calendar.get(Calendar.MONTH) == Calendar.JANUARY && week >= 52) {
            // A January date counted in week 52 or 53 moves back to that week's Monday, which
            // falls in December. For example, from a Friday the step is (6 - 2 + 7) % 7 = 4 days
            // back.
            calendar.add(Calendar.DAY_OF_MONTH, -((dayOfWeek - Calendar.MONDAY + 7) % 7))
        }
        return weekFormat.format(calendar.time)
    }

    /**
     * Uses the context getter declared further down, which only needs the Application passed to
     * the superclass, so it already works during property initialization.
     */
    private val distanceFormatter = DistanceFormatter(context)

    val trackItems: Flow<PagingData<TrackListItem>> = tracksFlow
        .map { pagingData -> pagingData.map { TrackListItem.TrackItem(it) } }
        .map { pagingData ->
            pagingData.insertSeparators { before, after ->
                if (after == null) { // End of list
                    null
                } else {
                    // A track without a start time never gets a header of its own.
                    if (after.track.startTime == null) {
                        null
                    } else {
                        val beforeDate = before?.track?.startTime
                        val afterDate = after.track.startTime

                        // At the top of the list before is null, so the empty id differs from any
                        // real one and the first dated track always gets a header.
                        val beforeWeek =
                            if (beforeDate != null) weekId(beforeDate) else ""
                        val afterWeek = weekId(afterDate!!)

                        if (beforeWeek != afterWeek) {
                            // The week id is parsed back into a date that is taken as the week's
                            // start, and the range end is a fixed offset after it.
                            val startOfWeek = weekFormat.parse(afterWeek)!!
                            val endOfWeek = startOfWeek.addingSeconds(601200.0)
                            // The year is left out of the shown range when the week starts in the
                            // current year.
                            val formatterFlags = if (yearFormat.format(Date()) == yearFormat.format(
                                    startOfWeek
                                )
                            ) {
                                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_ABBREV_MONTH
                            } else {
                                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                            }

                            // The week id goes into the header as well, since it is the same key
                            // that weekDistances uses.
                            TrackListItem.SectionHeader(
                                afterWeek,
                                DateUtils.formatDateRange(
                                    context, Formatter(Locale.getDefault()),
                                    startOfWeek.time, endOfWeek.time, formatterFlags
                                ).toString()
                            )
                        } else {
                            null
                        }
                    }
                }
            }
        }
        .cachedIn(viewModelScope)

    /** The user's tracks whose title, as the list shows it, holds the query, ignoring case. */
    fun searchTracks(query: String): Flow<PagingData<TrackListItem>> = tracksFlow
        .map { pagingData ->
            pagingData.filter { it.displayReadyTitle(context).contains(query.trim(), ignoreCase = true) }
                .map<Track, TrackListItem> { TrackListItem.TrackItem(it) }
        }

    /**
     * A second source of the current user's track dates and distances, used only for the weekly
     * totals.
     */
    private val tracksLiveData: LiveData<List<DatabaseTrackDateDistance>> =
        (TrackRepository.instance
            ?: throw IllegalStateException("TrackRepository must be initialized"))
            .getTracksForCurrentUser()
    private var weekDistances: Map<String, Double> = mapOf()
    private val tracksObserver = Observer<List<DatabaseTrackDateDistance>> {
        // Tracks without a date are dropped, and the rest are grouped by weekId with their
        // distances summed; for example, 2.0 and 3.5 in one week give 5.5 for that id.
        weekDistances = it
            .filter { track -> track.date != null }
            .groupBy { track -> weekId(track.date!!) }
            .mapValues { group -> group.value.fold(0.0) { acc, track -> acc + track.distance } }
    }

    init {
        // observeForever is used because a ViewModel has no lifecycle owner, and onCleared removes
        // the observer so it does not outlive the ViewModel.
        tracksLiveData.observeForever(tracksObserver)
    }

    override fun onCleared() {
        tracksLiveData.removeObserver(tracksObserver)
    }

    val selectionTitle: String
        get() {
            return if (selectedTracks.value!!.isEmpty()) {
                context.getString(R.string.track_list_context_bar_select)
            } else {
                val size: Int = selectedTracks.value!!.size
                context.resources.getQuantityString(R.plurals.plurals_tracks, size, size)
            }
        }

    fun clearSelection() {
        selectedTracks.value = hashSetOf()
    }

    fun deleteSelectedTracks() {
        // The set is captured before launching, so later selection changes do not alter what gets
        // deleted.
        val tracks = selectedTracks.value!!

        // All soft deletes share one transaction, so if one throws, all are rolled back and the
        // selection is not cleared.
        viewModelScope.launch {
            (AppDatabaseHolder.instance
                ?: throw IllegalStateException("DatabaseManager must be initialized"))
                .database
                .withTransaction {
                    tracks.forEach {
                        (TrackRepository.instance
                            ?: throw IllegalStateException("TrackRepository must be initialized"))
                            .softDeleteTrack(it)
                    }
                }

            selectedTracks.value = hashSetOf()
        }
    }

    fun deselectTrack(track: Track) {
        selectedTracks.value = selectedTracks.value!!
            .toHashSet()
            .apply { remove(track) }
    }

    fun formatWeekDistance(weekId: String): String {
        // A week with no dated tracks, or whose totals are not computed yet, shows a distance of
        // 0.0.
        return distanceFormatter.formatDistance(weekDistances[weekId] ?: 0.0)
    }

    val context: Context
        get() {
            return getApplication<Application>().applicationContext
        }

    fun isSelected(track: Track): Boolean {
        // Unlike the other selection reads this is null-safe, returning false when there is no
        // set.
        val tracks = selectedTracks.value
        return tracks?.contains(track) ?: false
    }

    fun selectTrack(track: Track) {
        selectedTracks.value = selectedTracks.value!!
            .toHashSet()
            .apply { add(track) }
    }
}
