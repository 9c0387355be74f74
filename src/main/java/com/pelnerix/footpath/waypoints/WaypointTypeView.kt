/*
 * Shows every WaypointType as an icon in a six-column grid and builds a per-cell click listener
 * for each type. The layout is inflated without attaching, then added to this view explicitly.
 * WaypointTypeBinding serves both the grid container, where child is the RecyclerView, and each
 * cell, where child is the icon ImageView; the casts below depend on that pairing.
 */
package com.pelnerix.footpath.waypoints

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.pelnerix.footpath.R

class WaypointTypeView constructor(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    interface OnTypeSelectedListener {
        fun onTypeSelected(type: WaypointType)
    }

    private val binding: WaypointTypeBinding
    var callback: OnTypeSelectedListener? = null

    private val adapter: TypeAdapter

    init {
        // Inflating with attachToRoot false and then calling addView places the inflated root as a
        // single child of this layout.
        val root = LayoutInflater.from(context).inflate(R.layout.view_waypoint_type, this, false)
        addView(root)
        val recyclerView = root.findViewById<View>(R.id.recycler_view) as RecyclerView?
        if (recyclerView == null) {
            val resourceName = root.resources.getResourceName(R.id.recycler_view)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }
        binding = WaypointTypeBinding(root as ConstraintLayout, recyclerView)
        // Items follow the declaration order of WaypointType.values().
        adapter = TypeAdapter(WaypointType.values().asList())
        (binding.child as RecyclerView).layoutManager = GridLayoutManager(context, 6)
        (binding.child as RecyclerView).adapter = adapter
    }

    fun setListener(callback: OnTypeSelectedListener) {
        this.callback = callback
    }

    inner class TypeAdapter(var types: List<WaypointType>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every cell uses this one layout id as its view type, so all holders are interchangeable.
         */
        override fun getItemViewType(position: Int) = R.layout.grid_item_waypoint_type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.grid_item_waypoint_type, parent, false)
            val icon = view.findViewById<View>(R.id.icon) as ImageView?
            if (icon == null) {
                throw NullPointerException(
                    "Missing required view with ID: " + view.resources.getResourceName(R.id.icon)
                )
            }
            val binding = WaypointTypeBinding(view as ConstraintLayout, icon)
            return TypeViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
            val type = types[index]
            val viewHolder = holder as TypeViewHolder
            // A new listener is created on every bind, so a recycled holder always reports the
            // type it currently shows.
            viewHolder.itemView.setOnClickListener(TypeItemClickListener(this@WaypointTypeView, type, 2))
            (viewHolder.binding.child as ImageView).setImageResource(type.iconRes)
        }

        override fun getItemCount() : Int {
            return types.size
        }

    }

    /**
     * The root of a cell binding must be a ConstraintLayout, matching the cast in
     * onCreateViewHolder.
     */
    inner class TypeViewHolder(val binding: WaypointTypeBinding) : RecyclerView.ViewHolder(
        binding.root as ConstraintLayout
    )
}
