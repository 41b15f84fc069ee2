package com.talnevex.sdk.core

/**
 * Receives the outcome of MassiveCore.initAsync: exactly one of the two is called per init.
 */
internal interface InitCallback {
    fun onSuccess()
    fun onFailure(error: String)
}
