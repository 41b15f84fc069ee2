/*
 * Gathers environment facts once, at construction: an anonymous id read from or written to the
 * data store, OS and device details from Build, and the host package name and version. Network
 * availability and type are not cached. Each access to those properties queries a helper built on
 * the ConnectivityManager.
 */
package com.talnevex.sdk.system

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import java.util.UUID

internal class SystemInfoProvider(context: Context, dataStore: IDataStore) {
    private val networkInfo: NetworkInfo
    val anonId: String
    val systemInfo: SystemInfo
    val packageInfo: PackageInfo

    init {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkInfo = NetworkInfo(connectivityManager)
        anonId = ensureAnonId(dataStore)
        val pm = context.packageManager
        // The Leanback feature marks the device as a TV. A null package manager counts as Mobile.
        val isTv = pm?.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ?: false
        systemInfo = SystemInfo(
            os = OSInfo(
                version = Build.VERSION.RELEASE,
                sdk = Build.VERSION.SDK_INT
            ),
            device = DeviceInfo(
                model = Build.MODEL,
                brand = Build.BRAND,
                device = Build.DEVICE,
                abis = Build.SUPPORTED_ABIS.joinToString(),
                type = if (isTv) DeviceType.TV else DeviceType.Mobile
            )
        )
        // Without a package manager, both package fields are empty strings.
        packageInfo = pm?.run {
            val name = context.packageName ?: ""
            PackageInfo(
                name = name,
                version = try {
                    // A missing package or any lookup error gives an empty version instead of
                    // failing construction.
                    getPackageInfo(name, 0).versionName ?: ""
                } catch (_: Exception) {
                    ""
                }
            )
        } ?: PackageInfo("", "")
    }

    /**
     * Recomputed on every read, unlike the values captured in init.
     */
    val networkAvailable
        get() = networkInfo.isNetworkAvailable()
    val networkType
        get() = networkInfo.getNetworkType()

    // Returns the stored anonymous id, creating and persisting a random one if none is stored yet.
    private fun ensureAnonId(dataStore: IDataStore) = synchronized(this) {
        // A blank stored id is replaced the same way as an empty one. The lock only serializes
        // calls on this instance.
        dataStore.getAnonId().ifBlank {
            UUID.randomUUID().toString().apply {
                dataStore.storeAnonId(this)
            }
        }
    }
}
