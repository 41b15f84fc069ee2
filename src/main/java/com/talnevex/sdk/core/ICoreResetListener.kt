package com.talnevex.sdk.core

/**
 * Told when a fetched config asks for a full reset; the listener tears down and rebuilds the core.
 */
internal interface ICoreResetListener {
    fun onCoreResetRequest()
}
