/*
 * Names commands; START is its only constant.
 */
package com.talnevex.sdk.service

internal enum class CommandName {
    START
}
