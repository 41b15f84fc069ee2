/*
 * Declares the persistence contract for SDK state, the API token, the user and anonymous ids,
 * notification settings, one-time install and system-info flags, and a running traffic total.
 * Traffic is read as a Flow and increased through suspending calls, while every other member is
 * synchronous.
 */
package com.talnevex.sdk.system

import com.talnevex.sdk.core.State
import com.talnevex.sdk.service.ForegroundServiceData
import kotlinx.coroutines.flow.Flow

internal interface IDataStore {
    fun getState(): State

    fun getApiToken(): String
    fun getUserId(): String?
    fun getAnonId(): String

    fun getNotificationSettings(): ForegroundServiceData?

    fun isInstallTracked(): Boolean
    fun setInstallTracked()

    fun isSysInfoSent(): Boolean
    fun setSysInfoSent()

    suspend fun getTraffic(): Flow<Long>
    suspend fun addTraffic(value: Long)

    fun storeState(state: State)
    fun storeApiToken(token: String)
    fun storeUserId(id: String)
    fun storeAnonId(id: String)

    fun storeNotificationSettings(data: ForegroundServiceData)
}
