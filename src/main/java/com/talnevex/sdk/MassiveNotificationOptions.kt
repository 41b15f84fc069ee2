package com.talnevex.sdk

/**
 * Configuration options for the foreground service notification.
 *
 * These options customize the notification shown to users when
 * the SDK runs as a foreground service. The title and text must
 * not be blank.
 *
 * Example:
 * ```kotlin
 * val options = MassiveNotificationOptions(
 *     notificationTitle = "My App",
 *     notificationText = "Earning rewards in background",
 *     iconDrawable = R.drawable.ic_notification
 * )
 * ```
 */
public data class MassiveNotificationOptions(
    /**
     * Title shown in the notification.
     *
     * Should be a concise, user-visible identifier for the foreground service.
     * Typically your app name or a short feature description.
     *
     * @throws IllegalArgumentException if title is blank
     */
    val notificationTitle: String,

    /**
     * Text content shown in the notification body.
     *
     * Should describe what the service is doing to help users understand
     * why it's running in the background (e.g., "Earning rewards in background").
     *
     * @throws IllegalArgumentException if text is blank
     */
    val notificationText: String,

    /**
     * Drawable resource ID for the notification icon.
     *
     * Must reference a valid Android drawable resource.
     *
     * Example:
     * ```
     * iconDrawable = R.drawable.ic_notification
     * ```
     */
    val iconDrawable: Int
) {
    /**
     * Validates all notification options on construction.
     *
     * @throws IllegalArgumentException if any string parameter is blank
     */
    init {
        // require without a message throws IllegalArgumentException reading "Failed requirement.",
        // so callers can't tell which field failed. Strings of only whitespace count as blank.
        require(notificationTitle.isNotBlank())
        // This runs after the title check, so a blank title hides a blank text. iconDrawable is
        // not checked, and any Int passes.
        require(notificationText.isNotBlank())
    }
}
