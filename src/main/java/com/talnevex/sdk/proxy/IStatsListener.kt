package com.talnevex.sdk.proxy

/** Listener for proxy session statistics per session type. */
interface IStatsListener {
    /**
     * Called with the stats of one session type at a time.
     */
    fun onSessionStats(type: SessionType, stats: SessionStats)
}
