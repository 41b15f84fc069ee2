/*
 * Names the Bundle keys used in service messages, read by constant name.
 */
package com.talnevex.sdk.service

internal enum class MessageKey {
    COMMAND,
    TOKEN,
    USERID,
    FG_DATA,
    RESULT,
    SENDER_ID
}
