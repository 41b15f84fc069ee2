/*
 * Receives Messages on the given Looper for a MassiveRemoteService and hands each to the service
 * by its what code. The service is held weakly, so once it is gone, messages are dropped instead
 * of keeping it alive. Every message must pass the sender check before any dispatch.
 */
package com.talnevex.sdk.service

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.talnevex.sdk.utils.Logger

import java.lang.ref.WeakReference

internal class MessageHandler(
    private val mService: WeakReference<MassiveRemoteService>,
    looper: Looper
) : Handler(looper) {

    companion object {
        private const val TAG = "MessageHandler"
    }

    private fun validateMessageSender(message: Message): Boolean {
        // A message passes only if its data bundle holds exactly the controller sender string
        // under the SENDER_ID key; a message without that entry fails.
        return message.data.getString(MessageKey.SENDER_ID.name) == ClientMessage.MSV_MESSAGE_CONTROLLER_SENDER
    }

    override fun handleMessage(msg: Message) {
        mService.get().let { mService ->
            if (mService == null) {
                return
            }

            if (!validateMessageSender(msg)) {
                Logger.d(TAG, "Invalid message sender")
                return
            }

            Logger.d(TAG, "Received message ${msg.what}")

            // REGISTER_CLIENT passes only replyTo, the Messenger to answer on; the other known
            // codes hand over the whole message.
            if (msg.what == ClientMessage.REGISTER_CLIENT.code()) {
                mService.registerClient(msg.replyTo)
            } else if (msg.what == ClientMessage.START.code()) {
                mService.handleStart(msg)
            } else if (msg.what == ClientMessage.STOP.code()) {
                mService.handleStop(msg)
            }  else if (msg.what == ClientMessage.GET_STATE.code()) {
                mService.handleState(msg)
            }  else if (msg.what == ClientMessage.GET_USAGE.code()) {
                mService.handleUsage(msg)
            }  else if (msg.what == ClientMessage.GET_TOTAL_USAGE.code()) {
                mService.handleTotalUsage(msg)
            } else {
                Logger.e(TAG, "Unexpected message ${msg.what}")
                // Unknown codes fall through to the default Handler behaviour after the error log.
                super.handleMessage(msg)
            }
        }
    }
}
