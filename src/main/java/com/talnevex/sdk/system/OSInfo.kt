/*
 * Pairs the OS release string with its numeric SDK level.
 */
package com.talnevex.sdk.system

data class OSInfo(
    val version: String,
    val sdk: Int
)
