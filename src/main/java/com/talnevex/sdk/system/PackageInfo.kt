/*
 * Holds an app package name and its version string.
 */
package com.talnevex.sdk.system

data class PackageInfo(
    val name: String,
    val version: String
)
