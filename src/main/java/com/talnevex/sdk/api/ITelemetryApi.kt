package com.talnevex.sdk.api

import com.talnevex.sdk.model.TelemetryInputModel
import com.talnevex.sdk.model.TelemetryPingData
import com.talnevex.sdk.model.TelemetryPingInputModel

/**
 * API interface for telemetry operations.
 *
 * Defines methods for sending telemetry data and ping requests to the backend.
 * This interface is implemented by [OkHttpMassiveApi].
 */
internal interface ITelemetryApi {
    /**
     * Sends a telemetry ping to the backend.
     *
     * @param source The source sent as the "source" query parameter
     * @param data Ping data to send
     * @return a successful [Result] with [TelemetryPingData] or a failed [Result] with exception
     */
    fun sendPing(source: String, data: TelemetryPingInputModel): Result<TelemetryPingData>

    /**
     * Sends telemetry data to the backend.
     *
     * @param source The source sent as the "source" query parameter
     * @param data Telemetry data to send
     * @return a successful [Result] or a failed [Result] with exception
     */
    fun sendTelemetry(source: String, data: TelemetryInputModel): Result<Unit>
}
