package com.talnevex.sdk.proxy

import com.talnevex.sdk.telemetry.IStatsProvider

/**
 * Sums what the sessions report per [SessionType]. data() hands over, and clears, what ended since
 * the previous call: {"http"|"https": {"sessions": count, "traffic": bytes}}, empty when nothing
 * ended.
 */
class ProxyStatsProvider : IStatsProvider, IStatsListener {
    companion object {
        private const val ID = "proxy"
    }

    private var name = ""

    // Per type: ended sessions, then their WebSocket bytes.
    private val totals = mutableMapOf<SessionType, LongArray>()

    @Synchronized
    fun setName(name: String) {
        this.name = name
    }

    @Synchronized
    override fun onSessionStats(type: SessionType, stats: SessionStats) {
        val total = totals.getOrPut(type) { LongArray(2) }
        total[0]++
        total[1] += stats.wsTraffic
    }

    @Synchronized
    override fun data(): Map<String, Any> {
        val data = totals.entries.associate { (type, total) ->
            type.value to mapOf("sessions" to total[0], "traffic" to total[1])
        }
        totals.clear()
        return data
    }

    override fun id(): String = ID

    @Synchronized
    override fun name(): String = name
}
