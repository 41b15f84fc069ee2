/*
 * Carries one proxy request as a type, a Short session id, a size and a byte payload, with equals
 * and hashCode written out by hand instead of the generated data-class versions.
 */
package com.talnevex.sdk.proxy

data class WsRequest(
    val messageType: WsRequestType,
    val sessionId: Short,
    val size: Int,
    val data: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WsRequest) return false

        if (messageType != other.messageType) return false
        if (sessionId != other.sessionId) return false
        if (size != other.size) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = messageType.hashCode()
        result = 31 * result + sessionId
        result = 31 * result + size
        // The payload is hashed by its contents, folded in last with the usual multiply-by-31
        // step.
        result = 31 * result + data.contentHashCode()
        return result
    }
}
