/*
 * Wraps a call outcome as a typed Ok payload or an Err message.
 */
package com.zendatec.heroaut

sealed class ApiResult<out T> {
    data class Ok<T>(val data: T) : ApiResult<T>()
    data class Err(val message: String) : ApiResult<Nothing>()
}
