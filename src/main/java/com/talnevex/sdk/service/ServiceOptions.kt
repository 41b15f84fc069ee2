/*
 * Wraps the foreground notification data as Parcelable service configuration.
 */
package com.talnevex.sdk.service

import android.os.Parcel
import android.os.Parcelable

/**
 * Service configuration
 */
data class ServiceOptions(
    val foregroundData: ForegroundServiceData
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ServiceOptions> = Creator()
    }

    class Creator : Parcelable.Creator<ServiceOptions> {
        /**
         * The parcel layout is exactly ForegroundServiceData's, since writeToParcel delegates to
         * it with no header of its own, so reading back just reuses its CREATOR.
         */
        override fun createFromParcel(parcel: Parcel) = ServiceOptions(
            foregroundData = ForegroundServiceData.CREATOR.createFromParcel(parcel)
        )
        override fun newArray(size: Int) = arrayOfNulls<ServiceOptions>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        foregroundData.writeToParcel(dest, flags)
    }
}
