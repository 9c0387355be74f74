package com.pelnerix.footpath.api

/**
 * The error side of ApiResult, where value always returns null. The internal constructor limits
 * creation to this module.
 */
class Failure<A, B> internal constructor(val failureValue: B) : ApiResult<A, B>() {
    override val error: B
        get() = failureValue

    override val value: A?
        get() = null
}
