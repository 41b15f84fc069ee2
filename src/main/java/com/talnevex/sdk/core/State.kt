package com.talnevex.sdk.core

import java.io.Serializable

/**
 * Stored lifecycle of MassiveCore; start() also accepts Stopped like Initialized.
 */
enum class State : Serializable {
    NotInitialized,
    Initializing,
    Initialized,
    Started,
    Stopped
}
