/*
 * Result that holds an optional value or error, destructured as (value, error).
 */
package com.pelnerix.footpath.api

sealed class ApiResult<out A, out B> {
    abstract val value: A?
    abstract val error: B?

    operator fun component1(): A? = value

    operator fun component2(): B? = error

    fun get(): A? = value
}
