package com.talnevex.sdk.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.talnevex.sdk.service.MassiveRemoteService
import com.talnevex.sdk.service.RemoteServiceController
import com.talnevex.sdk.system.SdkDataStore
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread

/**
 * Stand-in for the Android host, with Robolectric (shared/NOTES.md, "Robolectric as the host"): a
 * fresh app install whose manifest meta-data points the SDK at [backend], the AndroidKeyStore
 * stand-in, MassiveRemoteService's binder registered for bindService, started intents handed to its
 * onStartCommand, and WorkManager initialised in test mode, as the tests and the example use it.
 */
internal class AndroidHost(backend: BackendStub?, apiKey: String? = backend?.apiKey) {
    val app: Application = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(MassiveRemoteService::class.java).also {
        // A fresh install, yet the object SdkDataStore would keep an earlier app's store.
        SdkDataStore::class.java.getDeclaredField("mDataStore").apply { isAccessible = true }.set(SdkDataStore, null)
        AndroidKeyStoreStub.install()
    }.create()

    init {
        backend?.let {
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
                Bundle().apply {
                    putString(MassiveRemoteService.META_KEY_API_URL, it.baseUrl)
                    putString(MassiveRemoteService.META_KEY_API_KEY, apiKey)
                }
        }
        val name = ComponentName(app, MassiveRemoteService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(Intent()))
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Waits for a callback called off the main thread, keeping the main looper idle meanwhile. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val answers = LinkedBlockingQueue<Any?>()
        call { answers.add(listOf(it)) }
        repeat(3000) {
            @Suppress("UNCHECKED_CAST")
            (answers.poll(10, MILLISECONDS) as List<T>?)?.let { return it[0] }
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("no callback")
    }

    private val controller by lazy { RemoteServiceController(app) }

    /** Calls RemoteServiceController off the main thread, as MassiveClient does. */
    fun <T> control(call: suspend RemoteServiceController.() -> T): T =
        await { done -> thread { done(runBlocking { controller.call() }) } }

    /** Hands the intents started so far (Robolectric lists the bind's too) to onStartCommand; the last one. */
    fun lastStarted(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .onEach { service.withIntent(it).startCommand(0, 1) }.last()

    fun destroy() {
        service.destroy()
    }
}
