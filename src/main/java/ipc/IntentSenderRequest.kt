/*
 * Wraps an IntentSender with an optional fill-in Intent and flag mask and values into a
 * Parcelable, so the request can be passed through a Bundle or Intent.
 */
package ipc

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class IntentSenderRequest(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int,
) :
    Parcelable {
    /**
     * Fields are written in the order sender, fill-in intent, mask, values, and CREATOR must read
     * them back in exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IntentSenderRequest> {
            // The sender is asserted non-null, so a parcel carrying a null sender throws here; the
            // fill-in intent may be null.
            override fun createFromParcel(source: Parcel): IntentSenderRequest {
                return IntentSenderRequest(
                    source.readParcelable(IntentSender::class.java.classLoader)!!,
                    source.readParcelable(
                        Intent::class.java.classLoader
                    ),
                    source.readInt(),
                    source.readInt()
                )
            }

            override fun newArray(size: Int): Array<IntentSenderRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
