/*
 * Checks Configuration against a fake ISdkApi whose fetchConfig records each token and body in
 * calls and always fails with "offline", so the test sees only the request and the result passed
 * back. One test makes a single fetch. The other runs start at a 100 ms interval, counts the
 * repeated calls and then checks that stop ends them.
 */
package com.talnevex.sdk.config

import com.talnevex.sdk.api.ISdkApi
import com.talnevex.sdk.model.RemoteConfig
import com.talnevex.sdk.model.UsageData
import com.talnevex.sdk.system.DeviceInfo
import com.talnevex.sdk.system.DeviceType
import com.talnevex.sdk.system.OSInfo
import com.talnevex.sdk.system.SystemInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** Configuration's own rules: the request body, and the repeats start() runs until stop(). */
@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    private val calls = LinkedBlockingQueue<Pair<String, Map<String, Any>>>()
    private val api = object : ISdkApi {
        override fun fetchConfig(apiToken: String, body: Map<String, Any>): Result<RemoteConfig> {
            calls.add(apiToken to body)
            return Result.failure(Exception("offline"))
        }

        // Only fetchConfig is served; both usage calls throw, so a Configuration that reached for
        // them would fail the test.
        override fun fetchNodeUsage(nodeId: String): Result<UsageData> = throw UnsupportedOperationException()

        override fun fetchUserUsage(userId: String, productId: String, distId: String): Result<UsageData> =
            throw UnsupportedOperationException()
    }
    /**
     * tearDown cancels this scope, so no repeat started by a test outlives it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sysInfo = SystemInfo(OSInfo("15", 35), DeviceInfo("m", "b", "d", "x86_64", DeviceType.Mobile))
    private val configuration = Configuration(api, sysInfo, "anon-1", "1.7.0", scope)

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun fetchSendsSystemInfoAnonIdAndVersionAndHandsOnTheResult() {
        val results = LinkedBlockingQueue<Result<RemoteConfig>>()

        configuration.fetch("tok") { results.add(it) }

        // The callback may run off the test thread, so the result is awaited for up to 5 s; the
        // fake's failure arrives unchanged, as its message shows.
        assertEquals("offline", results.poll(5, SECONDS)!!.exceptionOrNull()!!.message)
        val body = mapOf("systemInfo" to sysInfo.toMap(), "anonId" to "anon-1", "version" to "1.7.0")
        assertEquals("tok" to body, calls.poll())
    }

    @Test
    fun startRepeatsEveryIntervalUntilStopped() {
        val begin = System.nanoTime()
        configuration.start("tok", 100) {}

        // Each of the three calls is awaited for up to 5 s.
        repeat(3) { assertNotNull(calls.poll(5, SECONDS)) }
        // The first fetch waits one interval too.
        assertTrue(System.nanoTime() - begin >= 300_000_000L)
        configuration.stop()
        // The pause lets a fetch already under way land before calls is cleared, so only calls
        // after stop count; the 300 ms that follow span three intervals.
        Thread.sleep(50)
        calls.clear()
        Thread.sleep(300)
        assertTrue(calls.isEmpty())
    }
}
