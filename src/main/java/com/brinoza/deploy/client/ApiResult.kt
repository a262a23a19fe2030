package com.brinoza.deploy.client

/**
 * Outcome of a deploy API call. The client returns transport failures as Err with status 502
 * instead of throwing them.
 */
sealed interface ApiResult<out T>{
    /**
     * Represents a successful result of an API operation.
     *
     * @param T The type of the value contained in the successful result.
     * @property value The value of type [T] that was produced by the successful API operation.
     */
    data class Ok<T>(val value: T): ApiResult<T>
    /**
     * Represents an error from an API operation.
     *
     * @property status The HTTP status code indicating the error type.
     * @property message A human-readable description of the error.
     */
    data class Err(val status: Int, val message: String): ApiResult<Nothing>
}
