package com.pelnerix.footpath.api

/**
 * The error side of ApiResult, where getValue always returns null. The internal constructor limits
 * creation to this module.
 */
data class Failure<A, B> internal constructor(private val value: B) : ApiResult<A, B>() {
    override fun getError(): B {
        return value
    }

    override fun getValue(): A? {
        return null
    }
}
