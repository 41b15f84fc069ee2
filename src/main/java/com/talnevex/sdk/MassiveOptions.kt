package com.talnevex.sdk

/**
 * Configuration options for the Massive SDK.
 *
 * This data class holds the service type and notification settings.
 * The default configuration uses background service mode.
 *
 * Example with default (background mode):
 * ```kotlin
 * val options = MassiveOptions()
 * ```
 *
 * Example with foreground mode:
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
public data class MassiveOptions(
    /**
     * Type of service to run.
     *
     * - [MassiveServiceType.Background]: no notification options required (default)
     * - [MassiveServiceType.Foreground]: requires notification options
     *
     * Defaults to [MassiveServiceType.Background].
     */
    val serviceType: MassiveServiceType = MassiveServiceType.Background,

    /**
     * Notification options for foreground service.
     *
     * Required when [serviceType] is [MassiveServiceType.Foreground].
     *
     * **Note:** Make sure all required fields in [MassiveNotificationOptions]
     * are properly configured when using foreground mode.
     *
     * Defaults to null.
     */
    val notificationOptions: MassiveNotificationOptions? = null
) {
    /**
     * Validates that notification options are provided when using foreground mode.
     *
     * @throws IllegalArgumentException if foreground mode is selected but notification options are missing
     */
    init {
        // Only Foreground is constrained, so Background with non-null notificationOptions is
        // accepted. Data-class copy() goes through the constructor, so this check also runs on
        // copy().
        if (serviceType == MassiveServiceType.Foreground) {
            // A null here throws IllegalArgumentException ("Failed requirement."). Non-null
            // options already passed their own init, so title and text are non-blank.
            require(notificationOptions != null)
        }
    }
}
