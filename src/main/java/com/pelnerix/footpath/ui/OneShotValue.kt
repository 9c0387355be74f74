/*
 * Wraps a value so that contentIfNotHandled returns it on the first read and null on every later
 * read.
 */
package com.pelnerix.footpath.ui

open class OneShotValue<T>(private val content: T) {
    private var handled = false

    val contentIfNotHandled: T?
        get() {
            return if (handled) {
                null
            } else {
                handled = true
                content
            }
        }
}
