package com.talnevex.sdk.example

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.talnevex.sdk.MassiveClient
import com.talnevex.sdk.MassiveOptions
import com.talnevex.sdk.MassiveServiceType
import com.talnevex.sdk.model.FeatureFlags
import com.talnevex.sdk.proxy.WsResponseType
import com.talnevex.sdk.service.MassiveRemoteService
import com.talnevex.sdk.service.RemoteServiceController
import com.talnevex.sdk.stubs.AndroidKeyStoreStub
import com.talnevex.sdk.stubs.BackendStub
import kotlinx.coroutines.runBlocking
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
 * The example app's part, with Robolectric as the Android host: `mvn test -Pexample
 * -Dtarget=HOST:PORT` (README). It starts BackendStub in place of the backend, points the SDK at it
 * through the app's manifest meta-data, calls MassiveClient.init and start (Background), asks the
 * node for one connection to the target (an HTTP server) and sends it a GET, prints the state,
 * usage and total usage, and stops. -DdetailedTelemetry=true turns that remote feature flag on.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val target = System.getProperty("target").orEmpty()
        val port = target.substringAfterLast(':', "").toIntOrNull()
            ?: throw IllegalArgumentException("Give the target as -Dtarget=HOST:PORT, not '$target'")
        val host = target.substringBeforeLast(':')
        val flags = FeatureFlags(detailedTelemetry = System.getProperty("detailedTelemetry").toBoolean())

        // What Android does for an app and what the device has, done by the host side here.
        AndroidKeyStoreStub.install()
        BackendStub(featureFlags = flags).use { backend ->
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
                Bundle().apply {
                    putString(MassiveRemoteService.META_KEY_API_URL, backend.baseUrl)
                    putString(MassiveRemoteService.META_KEY_API_KEY, backend.apiKey)
                }
            val service = Robolectric.buildService(MassiveRemoteService::class.java).create()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MassiveRemoteService::class.java), service.get().onBind(Intent()))
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            println("backend: ${backend.baseUrl}")

            // The app's part.
            println("init: state ${await { MassiveClient.init("example-token", app, it) }.getOrThrow()}")
            await { MassiveClient.start(MassiveOptions(MassiveServiceType.Background), it) }.getOrThrow()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
            // MassiveClient has no getters: state and usage come through the public controller.
            val controller = RemoteServiceController(app)
            println("start: state ${await { done -> thread { done(runBlocking { controller.getState() }) } }.getOrThrow()}")

            relay(backend, host, port)

            val usage = await { done -> thread { done(runBlocking { controller.getUsage() }) } }.getOrThrow()
            println("usage: $usage")
            val total = await { done -> thread { done(runBlocking { controller.getTotalUsage() }) } }.getOrThrow()
            println("total usage: $total bytes")
            println("backend got ${backend.telemetryReceived.size} telemetry messages " +
                "(${backend.telemetryReceived.map { it.first }}) and ${backend.pingsReceived.size} pings")

            MassiveClient.stop()
            service.destroy()
            println("stopped")
        }
    }

    /** The backend's side of one connection through the node: connect, GET, read to the end. */
    private fun relay(backend: BackendStub, host: String, port: Int) {
        val (id, answer) = backend.connect(host, port)
        println("node: ${backend.nodeHeaders?.let { "anon id ${it["X-Massive-Anon-Id"]}, ${it["X-Type"]}" }}")
        println("connect $host:$port: $answer")
        if (answer != WsResponseType.WsResponseOk) return
        backend.send(id, "GET / HTTP/1.0\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
        var response = ByteArray(0)
        while (true) {
            val bytes = backend.read(id) ?: break
            if (bytes.isEmpty()) break
            response += bytes
        }
        backend.end(id)
        println("relayed: ${response.size} bytes back, \"${String(response).substringBefore("\r\n")}\"")
    }

    /** Waits for a callback called off the main thread, keeping the main looper idle meanwhile. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val answers = LinkedBlockingQueue<List<T>>()
        call { answers.add(listOf(it)) }
        repeat(6000) {
            answers.poll(10, MILLISECONDS)?.let { return it[0] }
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("No answer within a minute")
    }
}
