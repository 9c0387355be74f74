/*
 * Shows a searchable list of activity types and reports the one the user taps through a Callback.
 * onViewCreated sets up the search box, builds a suggested list and an alphabetical full list,
 * then builds the adapter. Each change to the query stores the matches in visibleTypes, and
 * rebuildAdapter then replaces the whole adapter. While visibleTypes is empty the list shows two
 * headed sections, suggested then all; otherwise it shows only the matches with no headers. A tap
 * goes through onTypeSelected, which calls the callback only if setCallback was called first.
 */
package com.pelnerix.footpath.map_settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.ActivityType
import com.pelnerix.footpath.models.TravelMode
import com.pelnerix.footpath.ui.ListItem

class ActivityTypeFragment : Fragment(R.layout.fragment_activity_type) {
    /**
     * Stays null until setCallback runs, and taps made before then are dropped.
     */
    private var callback: Callback? = null
    private lateinit var adapter: ActivityTypeAdapter
    private var suggestedTypes: List<ActivityType> = emptyList()
    private var allTypes: List<ActivityType> = emptyList()
    /**
     * Empty selects the sectioned view. A query with no matches also filters to an empty list, so
     * it shows the full sectioned view rather than a blank list.
     */
    private var visibleTypes = emptyList<ActivityType>()

    interface Callback {
        fun onSelected(type: ActivityType)
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("select-activity", "ActivityTypeFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.activity_type_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)

        val searchView = requireView().findViewById<SearchView>(R.id.activity_type_search)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextFocusChangeListener { _, _ -> }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // An empty query matches every type, so cleared text shows all types flat with no
                // headers. A null query yields an empty list, which brings back the sectioned
                // view. Any type whose labelRes is null throws here.
                setVisibleTypes(
                    newText?.let { query ->
                        getAllTypes().filter { type ->
                            getString(type.labelRes!!)
                                .contains(query, ignoreCase = true)
                        }
                    } ?: emptyList()
                )
                rebuildAdapter()
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // A non-null submitted query leaves visibleTypes as the last text change set it,
                // so submitting only rebuilds the same rows.
                if (query == null) setVisibleTypes(emptyList())
                rebuildAdapter()
                return true
            }
        })

        ActivityType.getSelected(requireContext())
        val context = requireContext()
        val defaultActivityType = ActivityType.getDefaultFor(TravelMode.Pedestrian, context)
        val defaultNoneActivityType = ActivityType.getDefaultFor(TravelMode.None, context)
        // For the third slot, if the pedestrian default is Walking or Running, Hiking is used so
        // that the first two entries are not repeated; otherwise the pedestrian default itself is
        // used. The cycling and driving defaults follow, and the None default is appended unless
        // it is Other.
        suggestedTypes =
            listOf(
                ActivityType.Walking,
                ActivityType.Running,
                if (defaultActivityType == ActivityType.Walking || defaultActivityType == ActivityType.Running)
                    ActivityType.Hiking
                else
                    defaultActivityType,
                ActivityType.getDefaultFor(TravelMode.Cycling, context),
                ActivityType.getDefaultFor(TravelMode.Driving, context)
            ).let { list ->
                list.toMutableList().apply {
                    if (defaultNoneActivityType != ActivityType.Other) {
                        add(defaultNoneActivityType)
                    }
                }
            }

        // Labels are compared as plain strings in the current locale's text. Other is removed
        // before sorting and appended afterwards, so it is always last, even when it is not among
        // the first 36. Any type without a labelRes throws during sorting.
        allTypes =
            ActivityType.values().take(36)  // Only the first 36 activity types are listed
                .filter { type -> type != ActivityType.Other }
                .sortedWith(Comparator { lhr, rhs ->
                    compareValues(
                            getString(lhr.labelRes!!),
                            getString(rhs.labelRes!!)
                        )
                }) +
                listOf(ActivityType.Other)  // Push 'Other' to the end of the list.
        // visibleTypes is still empty at this point, so the first build shows the suggested and
        // all sections.
        rebuildAdapter()
    }

    /**
     * Builds a fresh item list on each call. For example, with six suggestions and N listed types,
     * the sectioned view has 2 headers plus 6 + N rows, which is N + 8 items.
     */
    private fun rebuildAdapter() {
        val list = mutableListOf<ListItem<ActivityType>>()

        // List item type 0 is a section header, type 1 an activity type
        if (visibleTypes.isNotEmpty()) {
            list += visibleTypes.map { ListItem(1, null, it) }
        } else {
            list += ListItem<ActivityType>(
                0,
                getString(R.string.activity_type_section_header_suggested),
                null
            )
            list +=
                suggestedTypes.map { ListItem(1, null, it) }
            list += ListItem<ActivityType>(
                0,
                getString(R.string.activity_type_section_header_all),
                null
            )
            list +=
                allTypes.map { ListItem(1, null, it) }
        }

        // A new adapter is created and installed on every rebuild rather than updating the
        // existing one.
        adapter = ActivityTypeAdapter(list)
        val recyclerView =
            requireView().findViewById<RecyclerView>(R.id.activity_type_recyclerview)
        recyclerView.adapter = adapter
    }

    private inner class SectionHeaderHolder(view: View) : RecyclerView.ViewHolder(view)
    private inner class ActivityTypeHolder(view: View) : RecyclerView.ViewHolder(view),
        View.OnClickListener {
        /**
         * Set in bindItem, which onBindViewHolder calls before the row can be tapped, so onClick
         * always has an item.
         */
        private lateinit var item: ListItem<ActivityType>

        init {
            view.setOnClickListener(this)
        }

        fun bindItem(item: ListItem<ActivityType>) {
            this.item = item
            item.item?.let {
                // When labelRes is null, the title is left unchanged, so a recycled row can keep
                // an earlier text.
                it.labelRes?.let { title -> itemView.findViewById<TextView>(R.id.list_title).text = getString(title) }
                val imageView = itemView.findViewById<ImageView>(R.id.list_activity_image)
                val imageRes = it.profile.icon
                // GONE, rather than INVISIBLE, removes the space the icon would take when a type
                // has no icon.
                if (imageRes != null) {
                    imageView.visibility = View.VISIBLE
                    imageView.setImageResource(imageRes)
                } else {
                    imageView.setImageDrawable(null)
                    imageView.visibility = View.GONE
                }
            }
        }

        override fun onClick(v: View) {
            item.item?.let { onTypeSelected(it) }
        }
    }

    private inner class ActivityTypeAdapter(private val items: List<ListItem<ActivityType>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        /**
         * The ListItem type field is used directly as the view type, and onCreateViewHolder reads
         * it as 0 for a header and anything else for a row.
         */
        override fun getItemViewType(position: Int) = items[position].type

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Dispatches on the holder class, which onCreateViewHolder chose from the same view
            // type, so header items only use title and row items only use item.
            if (holder is SectionHeaderHolder) {
                holder.itemView.findViewById<TextView>(R.id.list_section_title).text =
                    item.title
            }
            if (holder is ActivityTypeHolder) {
                holder.bindItem(item)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 0) {
                SectionHeaderHolder(
                    layoutInflater.inflate(
                        R.layout.list_item_list_section,
                        parent,
                        false
                    )
                )
            } else {
                ActivityTypeHolder(
                    layoutInflater.inflate(
                        R.layout.list_item_list,
                        parent,
                        false
                    )
                )
            }
    }

    /**
     * The search filter reads from this list, so the matches follow the same alphabetical order
     * with Other last.
     */
    fun getAllTypes(): List<ActivityType> = allTypes

    fun onTypeSelected(item: ActivityType) {
        callback?.onSelected(item)
    }

    /**
     * Only stores the list, and the screen changes only when rebuildAdapter is called afterwards.
     */
    fun setVisibleTypes(types: List<ActivityType>) {
        visibleTypes = types
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }
}
