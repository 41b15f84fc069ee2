/*
 * Exercises OkHttpMassiveApi's HTTP calls against MockWebServer: config fetch, node and user
 * usage, and the telemetry ping. Each test queues canned responses with answer(), calls the API,
 * then reads what the server received to check method, path, x-api-key header and JSON body.
 * Responses are served in the order they were queued, so tests that queue several answers make one
 * API call per answer.
 */
package com.talnevex.sdk.api

import com.talnevex.sdk.model.TelemetryPingInfo
import com.talnevex.sdk.model.TelemetryPingInputModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OkHttpMassiveApi against a local HTTP server (Robolectric only for android.util.Log). */
@RunWith(RobolectricTestRunner::class)
class OkHttpMassiveApiTest {
    private val server = MockWebServer()
    private lateinit var api: OkHttpMassiveApi

    /**
     * Fields shared by every config body here; dropping hashingKey makes the fetch fail, as the
     * third response in explicitNullOrMissingRequiredValueIsRefused shows.
     */
    private val required = """"hashingKey":"hk","partnerId":"pa","productId":"pr","distId":"di""""

    @Before
    fun setUp() {
        server.start()
        // The base URL ends in /v1/, so API paths follow it, as in /v1/sdk/config.
        api = OkHttpMassiveApi(server.url("/v1/").toString(), "key-1")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun answer(code: Int, body: String) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun fullConfigIsParsedFromThePostedRequest() {
        answer(200, """{$required,"description":"d","logoUrl":null,
            "workers":{"proxy":{"name":"p1","data":{"endpoints":{"eu":"wss://x/ws"},"pingInterval":15,
              "origin":"o","session":{"connectTimeout":5}}}},
            "throttling":{"NW":{"maxConnections":7,"maxParallelConnections":3,"resetInterval":9}},
            "telemetry":{"minReconnectInterval":10,"maxReconnectInterval":20},
            "usage":{"minFetchInterval":30},"featureFlags":{"fullReset":true,"detailedTelemetry":true}}""")

        // The space in the token shows it is URL-encoded as %20 in the uid query parameter.
        val config = api.fetchConfig("tok en", mapOf("v" to "1.7.0")).getOrThrow()

        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/v1/sdk/config?uid=tok%20en", request.path)
        assertEquals("key-1", request.getHeader("x-api-key"))
        // The map passed to fetchConfig is posted as the JSON body.
        assertEquals("""{"v":"1.7.0"}""", request.body.readUtf8())
        assertEquals("pr", config.productId)
        val proxy = config.workers!!.proxy!!
        assertEquals("p1", proxy.name)
        assertEquals(mapOf("eu" to "wss://x/ws"), proxy.data.endpoints)
        assertEquals(15, proxy.data.pingInterval)
        assertEquals(5, proxy.data.session!!.connectTimeout)
        // readTimeout is absent from the response, so 60 is the parser's default.
        assertEquals(60, proxy.data.session!!.readTimeout)
        assertEquals(7, config.throttling.nw.maxConnections)
        assertEquals(10L, config.telemetry.minReconnectInterval)
        assertEquals(20L, config.telemetry.maxReconnectInterval)
        assertEquals(30, config.usage.minFetchInterval)
        assertTrue(config.featureFlags.fullReset && config.featureFlags.detailedTelemetry)
    }

    @Test
    fun minimalConfigGetsDefaultsAndSkipsUnknownKeys() {
        // Unknown keys, nested or inside telemetry, are skipped, and missing blocks take defaults:
        // maxConnections 100, reconnect intervals 60 and 300, usage fetch interval 900.
        answer(200, """{$required,"extra":{"a":[1,2]},"telemetry":{"other":1}}""")

        val config = api.fetchConfig("t", emptyMap()).getOrThrow()

        assertNull(config.workers)
        assertEquals(100, config.throttling.nw.maxConnections)
        assertEquals(60L, config.telemetry.minReconnectInterval)
        assertEquals(300L, config.telemetry.maxReconnectInterval)
        assertEquals(900, config.usage.minFetchInterval)
        assertEquals(false, config.featureFlags.fullReset)
    }

    @Test
    fun explicitNullOrMissingRequiredValueIsRefused() {
        answer(200, """{$required,"telemetry":null}""")
        answer(200, """{$required,"telemetry":{"maxReconnectInterval":null}}""")
        answer(200, """{"partnerId":"pa","productId":"pr","distId":"di"}""")

        // Each call consumes one queued response in order; an explicit null block, a null inside a
        // block and a missing hashingKey all fail with a message starting "Exception occurred".
        repeat(3) {
            val result = api.fetchConfig("t", emptyMap())
            assertTrue(result.exceptionOrNull()!!.message!!.startsWith("Exception occurred"))
        }
    }

    @Test
    fun non2xxAnswerIsAFailureWithTheCode() {
        // A 503 is a failure even though its body is valid JSON; the message carries the status
        // code.
        answer(503, "[]")

        val result = api.fetchNodeUsage("node-1")

        assertEquals("Failed to fetch node usage: 503", result.exceptionOrNull()!!.message)
        assertEquals("/v1/sdk/node/usage?nodeId=node-1", server.takeRequest().path)
    }

    @Test
    fun usageArrayBecomesUsageEntries() {
        // 3000000000 is beyond Int range, so the parsed value must be a Long; each array element
        // becomes one map.
        answer(200, """[{"2024-05-01":1024},{"2024-05-02":3000000000}]""")

        val usage = api.fetchUserUsage("u", "p", "d").getOrThrow()

        assertEquals(listOf(mapOf("2024-05-01" to 1024L), mapOf("2024-05-02" to 3_000_000_000L)), usage.entries)
        assertEquals("/v1/sdk/user/usage?userId=u&productId=p&distId=d", server.takeRequest().path)
    }

    @Test
    fun pingSendsTheModelAndReadsTheInterval() {
        answer(200, """{"interval":45,"note":"x"}""")
        answer(200, """{"note":"x"}""")
        val ping = TelemetryPingInputModel(
            1700000000000L, TelemetryPingInfo("a", "p", "1.7.0", "android", "s1"), mapOf("totalTime" to 5L)
        )

        assertEquals(45L, api.sendPing("sdk", ping).getOrThrow().interval)
        // The second response has no interval, so that ping fails.
        assertTrue(api.sendPing("sdk", ping).isFailure)

        // takeRequest returns the earliest request, which is the successful ping.
        val request = server.takeRequest()
        assertEquals("/v1/telemetry/ping?source=sdk", request.path)
        // The timestamp is written under the name "@timestamp", and the info and data objects
        // follow in field order.
        assertEquals(
            """{"@timestamp":1700000000000,"info":{"anonId":"a","productId":"p","version":"1.7.0",""" +
                """"variant":"android","sessionId":"s1"},"data":{"totalTime":5}}""",
            request.body.readUtf8()
        )
    }
}
