/*
 * Holds two feature switches, both off unless the JSON sets them.
 */
package com.talnevex.sdk.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class FeatureFlags(
  val fullReset: Boolean = false,
  val detailedTelemetry: Boolean = false
)
