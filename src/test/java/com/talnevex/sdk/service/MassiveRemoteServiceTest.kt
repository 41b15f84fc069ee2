/*
 * Runs MassiveRemoteService in an AndroidHost wired to a BackendStub and drives it with the host's
 * control, which calls RemoteServiceController off the main thread and returns its Result. Each
 * test makes the host through host(), which stores it so tearDown destroys it before closing the
 * backend. waitFor polls the backend's records, because the core reports over HTTP on its own
 * threads.
 */
package com.talnevex.sdk.service

import androidx.core.app.NotificationCompat
import com.talnevex.sdk.core.State
import com.talnevex.sdk.exceptions.MassiveStartException
import com.talnevex.sdk.state
import com.talnevex.sdk.stubs.AndroidHost
import com.talnevex.sdk.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MassiveRemoteService driven through RemoteServiceController, the core talking to BackendStub. */
@RunWith(RobolectricTestRunner::class)
class MassiveRemoteServiceTest {
    private val backend = BackendStub()
    private var host: AndroidHost? = null

    /**
     * With a key the backend does not hold, every HTTP call to it gets a 401.
     */
    private fun host(apiKey: String = backend.apiKey) = AndroidHost(backend, apiKey).also { host = it }

    @After
    fun tearDown() {
        host?.destroy()
        backend.close()
    }

    /**
     * Counts telemetry posts whose source query parameter is "sysinfo".
     */
    private fun sysInfoSent() = backend.telemetryReceived.count { it.first == "sysinfo" }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 200 checks, 50 ms apart: about 10 s before failing.
        repeat(200) { if (condition()) return else Thread.sleep(50) }
        throw AssertionError("condition not met")
    }

    @Test
    fun startRunsTheCoreAndTheControllerReadsItsStateAndUsage() {
        val host = host()

        host.control { start("tok-1") }.getOrThrow()

        assertEquals(State.Started, host.control { getState() }.getOrThrow())
        // nodeHeaders is set only while the node's proxy link is open.
        waitFor { backend.nodeHeaders != null && sysInfoSent() == 1 }
        // Nothing was relayed yet, and the figures are the backend's.
        assertEquals(emptyList<Map<String, Long>>(), host.control { getUsage() }.getOrThrow())
        assertEquals(0L, host.control { getTotalUsage() }.getOrThrow())

        host.control { stop() }
        // The stopped controller is unbound: MassiveClient's own binding reads the state.
        assertEquals(State.Initialized, host.state().getOrThrow())
        // After stop, the node's link closes.
        waitFor { backend.nodeHeaders == null }
    }

    @Test
    fun aFailedConfigFetchAnswersAStartError() {
        val host = host(apiKey = "wrong")

        // The config fetch gets a 401, and start answers a MassiveStartException.
        assertTrue(host.control { start("tok-1") }.exceptionOrNull() is MassiveStartException)
        // The failed start leaves the core uninitialised.
        assertEquals(State.NotInitialized, host.control { getState() }.getOrThrow())
    }

    @Test
    fun fullResetRebuildsAndRestartsTheCore() {
        val host = host()
        host.control { start("tok-1") }.getOrThrow()
        // Waiting for the first ping means the reset starts from a running core.
        waitFor { backend.pingsReceived.size == 1 }

        // Called straight on the service object, not through the controller.
        host.service.get().onCoreResetRequest()

        // Each core's activity reporter pings once as it starts.
        waitFor { backend.pingsReceived.size == 2 }
        assertEquals(State.Started, host.control { getState() }.getOrThrow())
    }

    @Test
    fun aForegroundStartPostsTheNotification() {
        val host = host()
        host.control { start("tok-1") }.getOrThrow()
        host.control { makeBoundServiceStarted(ForegroundServiceData("Relay", "On", android.R.drawable.ic_dialog_info)) }

        // The notification is read only after these intents reach onStartCommand.
        host.lastStarted()

        val notification = shadowOf(host.service.get()).lastForegroundNotification
        assertEquals("Relay", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("On", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    }
}
