package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

/**
 * When the key is absent, minFetchInterval takes 900.
 */
@JsonClass(generateAdapter = true)
internal data class Usage(
    // Determines minimum fetching interval
    val minFetchInterval: Int = 900
)
