/*
 * Carries the notification title, text and icon resource id for a foreground service and makes
 * them Parcelable, so they can be written to and rebuilt from a Parcel.
 */
package com.talnevex.sdk.service

import android.os.Parcel
import android.os.Parcelable

import com.talnevex.sdk.MassiveNotificationOptions

data class ForegroundServiceData(
    val notificationTitle: String,
    val notificationText: String,
    val iconDrawable: Int
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ForegroundServiceData> = Creator()
    }

    class Creator : Parcelable.Creator<ForegroundServiceData> {
        /**
         * Reads the fields in the same order writeToParcel writes them; a null title or text in
         * the parcel makes the !! throw NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): ForegroundServiceData {
            return ForegroundServiceData(
                notificationTitle = parcel.readString()!!,
                notificationText = parcel.readString()!!,
                iconDrawable = parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ForegroundServiceData?> {
            return arrayOfNulls<ForegroundServiceData>(size)
        }
    }

    /**
     * Builds the data from the public notification options by copying their three matching fields.
     */
    constructor(options : MassiveNotificationOptions) : this(
        notificationTitle = options.notificationTitle,
        notificationText = options.notificationText,
        iconDrawable = options.iconDrawable
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The order title, text, icon must stay in step with createFromParcel.
        dest.writeString(this.notificationTitle)
        dest.writeString(this.notificationText)
        dest.writeInt(this.iconDrawable)
    }
}
