package com.talnevex.sdk

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.talnevex.sdk.core.State
import com.talnevex.sdk.service.ForegroundServiceData
import com.talnevex.sdk.service.MassiveRemoteService
import com.talnevex.sdk.service.MessageKey
import com.talnevex.sdk.service.RemoteServiceController
import com.talnevex.sdk.service.ServiceWorker
import com.talnevex.sdk.stubs.AndroidKeyStoreStub
import com.talnevex.sdk.system.SdkDataStore
import com.talnevex.sdk.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.concurrent.thread

/**
 * Hosts MassiveRemoteService as Android would (NOTES.md, "Robolectric as the host"): its binder is
 * registered for bindService, started intents are handed to it, and WorkManager runs in test mode.
 */
internal class ServiceHost(backend: BackendStub?, apiKey: String? = backend?.apiKey) {
    val app: Application = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(MassiveRemoteService::class.java).also {
        // Each test is a fresh install, yet the object SdkDataStore would keep the first test's store.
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

    fun state(): Result<State> = await { MassiveClient.init("tok-1", app, it) }

    private val controller by lazy { RemoteServiceController(app) }

    /** Calls RemoteServiceController off the main thread, as MassiveClient does. */
    fun <T> control(call: suspend RemoteServiceController.() -> T): T =
        await { done -> thread { done(runBlocking { controller.call() }) } }

    fun autoStarts(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag(ServiceWorker::class.java.name).get()

    /** Runs the scheduled auto-start now, as if its day and network had come. */
    fun runAutoStart() {
        val id = autoStarts().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
    }

    /** Hands the intents started so far (Robolectric lists the bind's too) to onStartCommand; the last one. */
    fun lastStarted(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .onEach { service.withIntent(it).startCommand(0, 1) }.last()

    fun destroy() {
        service.destroy()
    }
}

@RunWith(RobolectricTestRunner::class)
class MassiveClientTest {
    private val backend = BackendStub()
    private var host: ServiceHost? = null

    private fun host(apiKey: String = backend.apiKey) = ServiceHost(backend, apiKey).also { host = it }

    @After
    fun tearDown() {
        host?.destroy()
        backend.close()
    }

    @Test
    fun initCallsBackWithTheServiceState() {
        assertEquals(State.NotInitialized, host().state().getOrThrow())
    }

    @Test
    fun backgroundStartSchedulesTheAutoStartAndStopCancelsIt() {
        val host = host()
        host.state()
        host.await { MassiveClient.start(MassiveOptions(), it) }.getOrThrow()

        assertEquals(null, host.lastStarted().getParcelableExtra<ForegroundServiceData>(MessageKey.FG_DATA.name))
        val work = host.autoStarts().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertEquals(State.Started, host.control { getState() }.getOrThrow())

        MassiveClient.stop()
        assertEquals(WorkInfo.State.CANCELLED, host.autoStarts().single().state)
    }

    @Test
    fun autoStartRunsInitAndStartFromItsInputData() {
        val host = host()
        host.state()
        val options = MassiveOptions(MassiveServiceType.Foreground, MassiveNotificationOptions("Relay", "On", 17))
        host.await { MassiveClient.start(options, it) }.getOrThrow()
        host.lastStarted()
        // The core stops, while the auto-start stays scheduled.
        host.control { getState(); stop() }
        assertEquals(State.Initialized, host.state().getOrThrow())

        host.runAutoStart()

        val fgData = host.lastStarted().getParcelableExtra<ForegroundServiceData>(MessageKey.FG_DATA.name)
        assertEquals(ForegroundServiceData("Relay", "On", 17), fgData)
        assertEquals(State.Started, host.state().getOrThrow())
    }

    @Test
    fun autoStartWithABlankTokenFails() {
        val worker = TestWorkerBuilder.from(host().app, ServiceWorker::class.java, SynchronousExecutor()).build()
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
    }

    @Test
    fun failedStartSchedulesNoAutoStart() {
        val host = host(apiKey = "wrong")
        host.state()
        val result = host.await { MassiveClient.start(MassiveOptions(), it) }

        assertTrue(result.isFailure)
        assertEquals(emptyList<WorkInfo>(), host.autoStarts())
    }

    @Test
    fun optionsRefuseWhatTheirInitBlocksCheck() {
        assertThrows(IllegalArgumentException::class.java) { MassiveOptions(MassiveServiceType.Foreground) }
        assertThrows(IllegalArgumentException::class.java) { MassiveNotificationOptions(" ", "text", 1) }
        assertThrows(IllegalArgumentException::class.java) { MassiveNotificationOptions("title", "", 1) }
    }
}
