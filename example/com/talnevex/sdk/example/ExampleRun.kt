package com.talnevex.sdk.example

import com.talnevex.sdk.MassiveClient
import com.talnevex.sdk.MassiveOptions
import com.talnevex.sdk.MassiveServiceType
import com.talnevex.sdk.model.FeatureFlags
import com.talnevex.sdk.proxy.WsResponseType
import com.talnevex.sdk.stubs.AndroidHost
import com.talnevex.sdk.stubs.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example app's part, with Robolectric as the Android host: `mvn test -Pexample
 * -Dtarget=HOST:PORT` (README). It starts BackendStub in place of the backend, points the SDK at it
 * through the app's manifest meta-data, calls MassiveClient.init and start (Background), asks the
 * node for one connection to the target (an HTTP server) and sends it a GET, prints the state,
 * usage and total usage, and stops. -DdetailedTelemetry=true turns that remote feature flag on.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val target = System.getProperty("target").orEmpty()
        val port = target.substringAfterLast(':', "").toIntOrNull()
            ?: throw IllegalArgumentException("Give the target as -Dtarget=HOST:PORT, not '$target'")
        val host = target.substringBeforeLast(':')
        val flags = FeatureFlags(detailedTelemetry = System.getProperty("detailedTelemetry").toBoolean())

        BackendStub(featureFlags = flags).use { backend ->
            // What Android does for an app and what the device has, done by the host side here.
            val android = AndroidHost(backend)
            println("backend: ${backend.baseUrl}")

            // The app's part.
            println("init: state ${android.await { MassiveClient.init("example-token", android.app, it) }.getOrThrow()}")
            android.await { MassiveClient.start(MassiveOptions(MassiveServiceType.Background), it) }.getOrThrow()
            android.lastStarted()
            // MassiveClient has no getters: state and usage come through the public controller.
            println("start: state ${android.control { getState() }.getOrThrow()}")

            relay(backend, host, port)

            println("usage: ${android.control { getUsage() }.getOrThrow()}")
            val total = android.control { getTotalUsage() }.getOrThrow()
            println("total usage: $total bytes")
            println("backend got ${backend.telemetryReceived.size} telemetry messages " +
                "(${backend.telemetryReceived.map { it.first }}) and ${backend.pingsReceived.size} pings")

            MassiveClient.stop()
            android.destroy()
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
}
