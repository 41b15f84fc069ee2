/*
 * Builds an "Info" / "SysInfo" message from the system info map with clientId added, replacing any
 * existing clientId entry.
 */
package com.talnevex.sdk.telemetry

import com.talnevex.sdk.system.SystemInfo

class SystemInfoMessage(
    clientId: String, info: SystemInfo
) : MessageBase(TYPE, NAME, info.toMap() + ("clientId" to clientId)) {
    companion object {
        private const val TYPE = "Info"
        private const val NAME = "SysInfo"
    }
}
