package com.talnevex.sdk.utils

import android.util.Log

/**
 * Writes to android.util.Log under the caller's tag; a Throwable, when given, is logged with its
 * stack trace.
 */
internal object Logger {
    fun d(tag: String, msg: String, tr: Throwable? = null) {
        Log.d(tag, msg, tr)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
    }
}
