package com.talnevex.sdk.service

/**
 * A message kind carried in Message.what.
 */
internal interface IMessage {
    fun code(): Int
}
