/*
 * Shows the user's lists in a RecyclerView and reports a tapped list to a registered listener. The
 * view model's lists LiveData drives the content: each change rebuilds the adapter from entries
 * whose type is 1, and each row's holder forwards clicks through notifyListSelected. A floating
 * button opens a dialog for creating a new list. The host must call setOnListSelectedListener
 * before taps have any effect, since the callback is nullable.
 */
package com.pelnerix.footpath.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelnerix.footpath.R
import com.pelnerix.footpath.analytics.Analytics
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.ui.ListItem

class ListSelectionFragment : Fragment() {
    interface OnListSelectedListener {
        fun onListSelected(list: List)
    }

    /**
     * Null until the host registers one; selections made before then are silently ignored.
     */
    private var listCallback: OnListSelectedListener? = null

    private val viewModel: ListsViewModel by viewModels()
    private lateinit var adapter: ListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before onViewCreated starts observing lists.
        viewModel.showDefaultLists = false
        viewModel.showSharedLists = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lists, container, false).also {
            setHasOptionsMenu(true)
        }
    }

    fun setOnListSelectedListener(callback: OnListSelectedListener) {
        this.listCallback = callback
    }

    fun notifyListSelected(list: List) {
        listCallback?.onListSelected(list)
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreenView("list-selection", "ListSelectionFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observed with the view lifecycle, so updates stop when the view is destroyed and resume
        // on a recreated view.
        viewModel.lists.observe(viewLifecycleOwner) {
            updateAdapter()
        }

        val listView = requireView().findViewById<RecyclerView>(R.id.lists_recyclerView)
        listView.layoutManager = LinearLayoutManager(context)

        val addListButton = requireView().findViewById<FloatingActionButton>(R.id.lists_fab)
        addListButton.setOnClickListener {
            val newListView = NewListDialogFragment()
            newListView.show(this@ListSelectionFragment.parentFragmentManager, "new_list_dialog")

        }
    }

    private fun updateAdapter() {
        // A new adapter is built on every change instead of updating the old one, and a null value
        // yields an empty list. Only type 1 entries are kept, so types [1, 2, 1] show two rows.
        val items = viewModel.lists.value?.filter {
            it.type == 1
        } ?: emptyList()
        adapter = ListAdapter(items)

        val listView = requireView().findViewById<RecyclerView>(R.id.lists_recyclerView)
        listView.adapter = adapter
    }

    private inner class ListViewHolder(view: View) :
        RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Set by bind before any click can reach onClick, since RecyclerView binds a holder before
         * showing it.
         */
        private lateinit var item: ListItem<List>

        init {
            view.setOnClickListener(this@ListViewHolder)
        }

        fun bind(item: ListItem<List>) {
            this.item = item

            val titleView: TextView = itemView.findViewById(R.id.list_title)
            titleView.text = item.title

            val listRouteCount: TextView = itemView.findViewById(R.id.list_route_count)
            // Shows 0 when the item wraps no list.
            listRouteCount.text = (item.item?.cachedCount ?: 0).toString()
        }

        override fun onClick(v: View?) {
            // Rows with no wrapped list ignore taps.
            item.item?.let { list ->
                notifyListSelected(list)
            }
        }
    }

    private inner class ListAdapter(private var items: kotlin.collections.List<ListItem<List>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * onCreateViewHolder ignores viewType, so every type gets the same row layout.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater
                .inflate(R.layout.list_item_list, parent, false)
            return ListViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // The check always holds here, as onCreateViewHolder only creates ListViewHolder.
            if (holder is ListViewHolder) {
                holder.bind(item)
            }
        }
    }
}
