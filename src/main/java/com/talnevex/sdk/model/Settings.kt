/*
 * Keeps the SDK's identity, notification, progress and traffic data as one immutable value that
 * Java serialization can store and restore. Every field has a default, so Settings() gives a blank
 * starting value, and changes are made with copy.
 */
package com.talnevex.sdk.model

import com.talnevex.sdk.core.State
import java.io.Serializable

internal data class Settings(
    val apiToken: String = "",
    val userId: String = "",
    val anonId: String = "",
    val notificationTitle: String = "",
    val notificationText: String = "",
    val iconDrawable: Int = 0,
    val sysInfoSent: Boolean = false,
    val installTracked: Boolean = false,
    val state: State = State.NotInitialized,
    val trafficUsed: Long = 0L
) : Serializable {

    companion object {
        /**
         * Pinned so stored streams keep matching after compatible edits to the class.
         */
        private const val serialVersionUID = 5415541933475682760L
    }

    // Deserialization bypasses the constructor, so string fields missing from the stream are replaced with "".
    private fun readResolve(): Any = this.copy(
        apiToken = this.apiToken ?: "",
        userId = this.userId ?: "",
        anonId = this.anonId ?: "",
        notificationTitle = this.notificationTitle ?: "",
        notificationText = this.notificationText ?: ""
    )
}
