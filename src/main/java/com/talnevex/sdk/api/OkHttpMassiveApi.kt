package com.talnevex.sdk.api

import com.talnevex.sdk.model.RemoteConfig
import com.talnevex.sdk.model.TelemetryInputModel
import com.talnevex.sdk.model.TelemetryPingData
import com.talnevex.sdk.model.TelemetryPingInputModel
import com.talnevex.sdk.model.UsageData
import com.talnevex.sdk.utils.Logger
import com.squareup.moshi.Moshi

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * OkHttp-based implementation of the Massive API client.
 *
 * This class handles all network communication with the Massive SDK backend,
 * including configuration fetching, telemetry/ping transmission, and usage statistics.
 * It uses OkHttp for HTTP requests and Moshi for JSON serialization/deserialization.
 */
internal class OkHttpMassiveApi(
    private val baseUrl: String,
    apiKey: String,
) : ISdkApi, ITelemetryApi {

    /**
     * OkHttp client configured with API key authentication.
     *
     * An interceptor is added to automatically include the API key in the "x-api-key"
     * header for all requests.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(object : Interceptor {
            // This runs for every call made through httpClient. addHeader appends rather than
            // replaces, so a request already carrying x-api-key would send it twice.
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request().newBuilder()
                    .addHeader("x-api-key", apiKey)
                    .build()
                val response = chain.proceed(request)
                return response
            }
        })
        .build()

    /**
     * Moshi instance for JSON serialization/deserialization.
     *
     * Includes [UsageData.Adapter] for custom parsing of usage data responses.
     */
    private val moshi = Moshi.Builder().add(UsageData.Adapter()).build()

    /**
     * Fetches SDK configuration from the backend.
     *
     * @param apiToken The token sent as the "uid" query parameter
     * @param body The configuration request body
     * @return a successful [Result] with [RemoteConfig], or a failed [Result] with an exception
     */
    override fun fetchConfig(apiToken: String, body: Map<String, Any>): Result<RemoteConfig> {
        // Every Exception ends as a failed Result, including a malformed baseUrl rejected by
        // toHttpUrl and I/O errors from execute(). Errors that are not Exceptions still propagate.
        return try {
            // The raw Map adapter encodes each value by its runtime type. A value Moshi cannot
            // encode throws here and is reported through the catch below.
            val serializedBody =
                moshi.adapter(Map::class.java).toJson(body)

            val request = Request.Builder()
                .url(baseUrl.toHttpUrl().newBuilder().apply {
                    // This is the same path as CONFIG_ENDPOINT. addPathSegments splits on '/' and
                    // appends after any path already in baseUrl.
                    addPathSegments("sdk/config")
                    // apiToken travels percent-encoded in the query string, not in a header. The
                    // API key is added separately by the interceptor.
                    addQueryParameter("uid", apiToken)
                }.build())
                .post(serializedBody.toRequestBody("application/json".toMediaType()))
                .build()
            // execute() blocks the calling thread until the response headers arrive, so this must
            // run off the main thread.
            val response = httpClient.newCall(request)
                .execute()

            // use closes the response on every exit, including the return@use values and
            // exceptions thrown while parsing.
            response.use {
                return@use if (it.isSuccessful) {
                    // string() reads the whole body into memory and can be called only once per
                    // response.
                    val data = it.body?.string()

                    // fromJson returns null only for a literal JSON null. An empty or malformed
                    // body throws instead and reaches the catch.
                    data?.let { body ->
                        moshi.adapter(RemoteConfig::class.java).fromJson(body)
                            ?. let {
                                Result.success(it)
                            }
                            ?: Result.failure(Exception("Invalid response"))
                    } ?: Result.failure(Exception("Null response body"))
                } else {
                    // For a non-2xx status the body is not read, and only the code (e.g. 404) ends
                    // up in the message.
                    Result.failure(Exception("Failed to fetch config: ${it.code}"))
                }
            }
        } catch (e: Exception) {
            Logger.d(TAG, "Fetch config failed", e)
            // Only the message survives in the returned Result. The original exception type and
            // stack trace are kept only in the debug log.
            Result.failure(Exception("Exception occurred: ${e.message}"))
        }
    }

    /**
     * Fetches usage data for a specific node.
     *
     * @param nodeId The unique identifier of the node
     * @return a successful [Result] with [UsageData], or a failed [Result] with an exception
     */
    override fun fetchNodeUsage(nodeId: String): Result<UsageData> {
        // This follows the same flow as fetchConfig, but as a GET with no body. Parsing goes
        // through the registered UsageData.Adapter.
        return try {
            val request = Request.Builder()
                .url(baseUrl.toHttpUrl().newBuilder().apply {
                    addPathSegments(NODE_USAGE_ENDPOINT)
                    addQueryParameter("nodeId", nodeId)
                }.build())
                .get()
                .build()
            val response = httpClient.newCall(request)
                .execute()

            response.use {
                return@use if (it.isSuccessful) {
                    val data = it.body?.string()

                    data?.let { body ->
                        moshi.adapter(UsageData::class.java).fromJson(body)
                            ?. let {
                                Result.success(it)
                            }
                            ?: Result.failure(Exception("Invalid response"))
                    } ?: Result.failure(Exception("Null response body"))
                } else {
                    Result.failure(Exception("Failed to fetch node usage: ${it.code}"))
                }
            }
        } catch (e: Exception) {
            Logger.d(TAG, "Fetch node usage failed", e)
            Result.failure(Exception("Exception occurred: ${e.message}"))
        }
    }

    /**
     * Fetches usage data for a specific user.
     *
     * @param userId The unique identifier of the user
     * @param productId The product identifier
     * @param distId The distribution identifier
     * @return a successful [Result] with [UsageData], or a failed [Result] with an exception
     */
    override fun fetchUserUsage(
        userId: String,
        productId: String,
        distId: String
    ): Result<UsageData> {
        return try {
            val request = Request.Builder()
                .url(baseUrl.toHttpUrl().newBuilder().apply {
                    // Each id is a separate percent-encoded query parameter, e.g.
                    // ?userId=a&productId=b&distId=c.
                    addPathSegments(USER_USAGE_ENDPOINT)
                    addQueryParameter("userId", userId)
                    addQueryParameter("productId", productId)
                    addQueryParameter("distId", distId)
                }.build())
                .get()
                .build()
            val response = httpClient.newCall(request)
                .execute()

            response.use {
                return@use if (it.isSuccessful) {
                    val data = it.body?.string()

                    data?.let { body ->
                        moshi.adapter(UsageData::class.java).fromJson(body)
                            ?. let {
                                Result.success(it)
                            }
                            ?: Result.failure(Exception("Invalid response"))
                    } ?: Result.failure(Exception("Null response body"))
                } else {
                    Result.failure(Exception("Failed to fetch user usage: ${it.code}"))
                }
            }
        } catch (e: Exception) {
            Logger.d(TAG, "Fetch user usage failed", e)
            Result.failure(Exception("Exception occurred: ${e.message}"))
        }
    }

    /**
     * Sends a telemetry ping to the backend.
     *
     * @param source The source sent as the "source" query parameter
     * @param data The telemetry ping data to send
     * @return a successful [Result] with [TelemetryPingData], or a failed [Result] with an exception
     */
    override fun sendPing(
        source: String,
        data: TelemetryPingInputModel
    ): Result<TelemetryPingData> {
        return try {
            val serializedBody =
                moshi.adapter(TelemetryPingInputModel::class.java).toJson(data)
            val request = Request.Builder()
                .url(baseUrl.toHttpUrl().newBuilder().apply {
                    addPathSegments(PING_ENDPOINT)
                    addQueryParameter("source", source)
                }.build())
                .post(serializedBody.toRequestBody("application/json".toMediaType()))
                .build()
            val response = httpClient.newCall(request)
                .execute()

            response.use {
                return@use if (it.isSuccessful) {
                    val body = it.body?.string()
                    body?.let {
                        val adapter =
                            moshi.adapter(TelemetryPingData::class.java)
                        // This shadows the outer response, and the outer one is still the one
                        // closed by use.
                        val response = adapter.fromJson(it)
                        // This leaves the use block directly with this Result. The "Null response
                        // body" fallback applies only when the body itself is null.
                        return@use response?. let {
                            Result.success(it)
                        }
                            ?: Result.failure(Exception("Invalid response"))
                    } ?: Result.failure(Exception("Null response body"))
                } else {
                    Result.failure(Exception("Failed to send ping: ${it.code}"))
                }
            }
        } catch (e: Exception) {
            Logger.d(TAG, "Send ping failed", e)
            Result.failure(Exception("Exception occurred: ${e.message}"))
        }
    }

    /**
     * Sends telemetry data to the backend.
     *
     * @param source The source sent as the "source" query parameter
     * @param data The telemetry data to send
     * @return a successful [Result] with Unit, or a failed [Result] with an exception
     */
    override fun sendTelemetry(source: String, data: TelemetryInputModel): Result<Unit> {
        return try {
            val serializedBody =
                moshi.adapter(TelemetryInputModel::class.java).toJson(data)
            val request = Request.Builder()
                .url(baseUrl.toHttpUrl().newBuilder().apply {
                    addPathSegments(TELEMETRY_ENDPOINT)
                    addQueryParameter("source", source)
                }.build())
                .post(serializedBody.toRequestBody("application/json".toMediaType()))
                .build()
            val response = httpClient.newCall(request)
                .execute()

            response.use {
                // Any 2xx counts as delivered. The response body is never read, and use still
                // closes it.
                return@use if (it.isSuccessful) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception("Failed to send telemetry: ${it.code}"))
                }
            }
        } catch (e: Exception) {
            Logger.d(TAG, "Send telemetry failed", e)
            Result.failure(Exception("Exception occurred: ${e.message}"))
        }
    }

    /**
     * Companion object containing API endpoint paths and constants.
     */
    companion object {
        /** API endpoint for fetching SDK configuration */
        private const val CONFIG_ENDPOINT = "sdk/config"

        /** API endpoint for fetching node usage statistics */
        private const val NODE_USAGE_ENDPOINT = "sdk/node/usage"

        /** API endpoint for fetching user usage statistics */
        private const val USER_USAGE_ENDPOINT = "sdk/user/usage"

        /** API endpoint for sending telemetry data */
        private const val TELEMETRY_ENDPOINT = "telemetry"

        /** API endpoint for sending ping requests */
        private const val PING_ENDPOINT = "telemetry/ping"

        /** Log tag for network operations */
        private const val TAG = "Network"
    }
}
