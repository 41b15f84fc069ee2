package com.talnevex.sdk.proxy

import java.nio.ByteBuffer
import java.nio.ByteOrder

import unnamed.RawMessage

/** Decodes a raw WebSocket message into a typed [WsRequest]. Returns null if the message is too short or has an unknown type. */
fun decodeRequest(request: RawMessage): WsRequest? {
    // Four bytes hold the two little-endian shorts for type and session ID, so a shorter message
    // cannot carry a header.
    if (request.size < 4) return null
    val buffer = ByteBuffer.wrap(request.bytes)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    val typeValue = buffer.short
    val type =
        WsRequestType.entries.find { it.value == typeValue.toInt() } ?: return null
    val sessionId = buffer.short
    val data = ByteArray(buffer.remaining())
    buffer.get(data)
    // The payload is everything after the 4-byte header and may be empty; request.size is passed
    // on, not data.size.
    return WsRequest(type, sessionId, request.size, data)
}

/** Encodes a message type, session ID, and optional payload into a little-endian byte array. */
fun encodeMessage(typeValue: Int, sessionId: Short, data: ByteArray? = null): ByteArray {
    // The header is always 4 bytes; e.g. a 10-byte payload gives a 14-byte message.
    val size = (data?.size ?: 0) + 4
    val buffer = ByteBuffer.allocate(size)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    // toShort keeps only the low 16 bits of typeValue.
    buffer.putShort(typeValue.toShort())
    buffer.putShort(sessionId)
    data?.let { buffer.put(it) }
    return buffer.array()
}

/** Encodes a [WsResponseType] with session ID and optional payload into a byte array. */
fun encodeResponse(type: WsResponseType, sessionId: Short, data: ByteArray? = null): ByteArray =
    encodeMessage(type.value, sessionId, data)
