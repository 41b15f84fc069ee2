/*
 * Network limits, defaulting to 100 connections per interval, 50 at once, and a 60-second
 * interval.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NwThrottling(
  val maxConnections: Int = 100,
  val maxParallelConnections: Int = 50,
  val resetInterval: Int = 60
)
