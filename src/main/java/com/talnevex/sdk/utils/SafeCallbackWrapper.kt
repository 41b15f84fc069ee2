package com.talnevex.sdk.utils

import com.talnevex.sdk.core.InitCallback

/**
 * Hands each call on to the app's callback; an exception thrown there is logged and goes no
 * further, so it cannot break the core's init flow.
 */
internal class SafeCallbackWrapper(private val callback: InitCallback) : InitCallback {
    companion object {
        private const val TAG = "SafeCallback"
    }

    override fun onSuccess() {
        try {
            callback.onSuccess()
        } catch (e: Exception) {
            Logger.e(TAG, "Init success callback threw", e)
        }
    }

    override fun onFailure(error: String) {
        try {
            callback.onFailure(error)
        } catch (e: Exception) {
            Logger.e(TAG, "Init failure callback threw", e)
        }
    }
}
