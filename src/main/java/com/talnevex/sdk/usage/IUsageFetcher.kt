package com.talnevex.sdk.usage

import com.talnevex.sdk.model.UsageData

/**
 * UsageProvider calls this while holding its lock, so calls may block.
 */
interface IUsageFetcher {
    /**
     * Fetch usage data
     * @return Result containing UsageData or error
     */
    fun fetchUsage(): Result<UsageData>
}
