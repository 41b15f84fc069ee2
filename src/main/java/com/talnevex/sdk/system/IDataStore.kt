package com.talnevex.sdk.system

import com.talnevex.sdk.core.State
import com.talnevex.sdk.service.ForegroundServiceData

internal interface IDataStore {
    val state: State

    val apiToken: String
    val userId: String
    /**
     * May be blank until stored; SystemInfoProvider replaces a blank id with a random UUID and
     * stores it.
     */
    val anonId: String

    val notificationSettings: ForegroundServiceData?

    val isInstallTracked: Boolean
    fun setInstallTracked()

    val isSysInfoSent: Boolean
    fun setSysInfoSent()

    suspend fun getTraffic(): Long
    suspend fun addTraffic(value: Long)

    fun storeState(state: State)
    fun storeApiToken(token: String)
    fun storeUserId(id: String)
    fun storeAnonId(id: String)

    fun storeNotificationSettings(data: ForegroundServiceData)
}
