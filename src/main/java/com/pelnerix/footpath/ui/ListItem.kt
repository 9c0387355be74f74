/*
 * Immutable list row pairing an integer type with an optional title and item.
 */
package com.pelnerix.footpath.ui

data class ListItem<out T>(val type: Int, val title: String? = null, val item: T? = null)
