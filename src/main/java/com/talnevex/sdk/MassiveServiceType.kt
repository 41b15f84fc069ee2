package com.talnevex.sdk

/**
 * Defines the type of service used by the Massive SDK.
 */
public enum class MassiveServiceType {

    /**
     * Run as a background service.
     *
     * No [MassiveNotificationOptions] are required. This is the default
     * service type of [MassiveOptions].
     */
    Background,

    /**
     * Run as a foreground service with a notification.
     *
     * **Requirements:**
     * - Must provide [MassiveNotificationOptions] when using this mode
     *
     * Example:
     * ```kotlin
     * val options = MassiveOptions(
     *     serviceType = MassiveServiceType.Foreground,
     *     notificationOptions = MassiveNotificationOptions(
     *         notificationTitle = "My App",
     *         notificationText = "Running in background",
     *         iconDrawable = R.drawable.ic_notification
     *     )
     * )
     * ```
     */
    Foreground
}
