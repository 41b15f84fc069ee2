/*
 * Holds a Kotlin Result and forwards each query to it, so callers read success, value or error
 * through one type; the companion functions build either state.
 */
package com.talnevex.sdk

/**
 * Wrapper around [Result].
 */
internal class ResultCompat<out T>(
    val result: Result<T>,
) {
    fun isSuccess(): Boolean = result.isSuccess
    fun isFailure(): Boolean = result.isFailure

    fun exceptionOrNull(): Throwable? = result.exceptionOrNull()

    fun getOrNull(): T? = result.getOrNull()

    /**
     * A failure prints only its exception's message, so one without a message shows as "error =
     * null".
     */
    override fun toString(): String =
        if (isSuccess()) "ResultCompat(value = ${getOrNull()})"
        else "ResultCompat(error = ${exceptionOrNull()?.message})"

    companion object {
        fun <T> success(value: T): ResultCompat<T> = ResultCompat(Result.success(value))
        fun <T> failure(throwable: Throwable): ResultCompat<T> = ResultCompat(Result.failure(throwable))
    }
}
