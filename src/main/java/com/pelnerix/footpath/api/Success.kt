package com.pelnerix.footpath.api

/**
 * The value side of ApiResult, where error always returns null.
 */
class Success<A, B>(override val value: A) : ApiResult<A, B>() {
    override val error: B?
        get() = null
}
