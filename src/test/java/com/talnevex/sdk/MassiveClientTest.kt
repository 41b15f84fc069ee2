/*
 * Robolectric tests of MassiveClient's init, start and stop against a stubbed backend, checking
 * the service state it reports and the WorkManager auto-start job it schedules. The helper
 * extensions on AndroidHost init the client, list the auto-start work and force that work to run
 * through the WorkManager test driver. Each test builds a fresh host, which tearDown destroys
 * before closing the backend.
 */
package com.talnevex.sdk

import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.talnevex.sdk.core.State
import com.talnevex.sdk.service.ForegroundServiceData
import com.talnevex.sdk.service.MessageKey
import com.talnevex.sdk.service.ServiceWorker
import com.talnevex.sdk.stubs.AndroidHost
import com.talnevex.sdk.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Inits with token "tok-1", waits for the callback and returns its result, which carries the
 * service state.
 */
internal fun AndroidHost.state(): Result<State> = await { MassiveClient.init("tok-1", app, it) }

/**
 * Auto-start jobs are found by the ServiceWorker class name used as their tag; get() blocks until
 * the query finishes.
 */
internal fun AndroidHost.autoStarts(): List<WorkInfo> =
    WorkManager.getInstance(app).getWorkInfosByTag(ServiceWorker::class.java.name).get()

/** Runs the scheduled auto-start now, as if its day and network had come. */
internal fun AndroidHost.runAutoStart() {
    // single() fails the test if no job or more than one job is scheduled.
    val id = autoStarts().single().id
    // Meeting both the constraints and the period delay makes the test driver run the periodic
    // work now.
    WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(id); setPeriodDelayMet(id) }
}

@RunWith(RobolectricTestRunner::class)
class MassiveClientTest {
    private val backend = BackendStub()
    private var host: AndroidHost? = null

    /**
     * Records the host so tearDown can destroy it; failedStartSchedulesNoAutoStart passes a key
     * that differs from the stub's.
     */
    private fun host(apiKey: String = backend.apiKey) = AndroidHost(backend, apiKey).also { host = it }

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

        // A background start puts no foreground data in the start intent.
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

        // The auto-start is expected to reuse the foreground options of the earlier start: title
        // "Relay", text "On", icon 17.
        host.runAutoStart()

        val fgData = host.lastStarted().getParcelableExtra<ForegroundServiceData>(MessageKey.FG_DATA.name)
        assertEquals(ForegroundServiceData("Relay", "On", 17), fgData)
        assertEquals(State.Started, host.state().getOrThrow())
    }

    @Test
    fun autoStartWithABlankTokenFails() {
        // Built outside any scheduled start, the worker gets no token in its input data, so doWork
        // returns failure.
        val worker = TestWorkerBuilder.from(host().app, ServiceWorker::class.java, SynchronousExecutor()).build()
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
    }

    @Test
    fun failedStartSchedulesNoAutoStart() {
        val host = host(apiKey = "wrong")
        host.state()
        val result = host.await { MassiveClient.start(MassiveOptions(), it) }

        assertTrue(result.isFailure)
        // A failed start must leave no job behind.
        assertEquals(emptyList<WorkInfo>(), host.autoStarts())
    }

    @Test
    fun optionsRefuseWhatTheirInitBlocksCheck() {
        // Foreground without notification options, a blank title and an empty text are each
        // rejected at construction.
        assertThrows(IllegalArgumentException::class.java) { MassiveOptions(MassiveServiceType.Foreground) }
        assertThrows(IllegalArgumentException::class.java) { MassiveNotificationOptions(" ", "text", 1) }
        assertThrows(IllegalArgumentException::class.java) { MassiveNotificationOptions("title", "", 1) }
    }
}
