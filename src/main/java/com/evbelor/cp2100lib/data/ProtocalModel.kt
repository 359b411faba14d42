/*
 * Holds one protocol frame as seven raw byte fields and lets it travel through an Android Parcel.
 * writeToParcel writes the fields in declaration order, and the nested Creator, exposed as
 * CREATOR, reads them back in that same order, so both sides must change together.
 */
package com.evbelor.cp2100lib.data

import android.os.Parcel
import android.os.Parcelable
import com.evbelor.cp2100lib.utils.ByteUtils

/**
 * Because this data class holds arrays, the generated equals and hashCode compare each field by
 * array reference, not by its bytes.
 */
data class ProtocalModel(
    val head: ByteArray,
    val length: ByteArray,
    val id: ByteArray,
    val reserve: ByteArray,
    val data: ByteArray,
    val crc: ByteArray,
    val end: ByteArray
) : Parcelable {
    override fun toString(): String {
        return "ProtocalModel(head=${ByteUtils.bytetohex(head)}, length=${ByteUtils.bytetohex(length)}, id=${ByteUtils.bytetohex(id)}, " +
                "reserve=${ByteUtils.bytetohex(reserve)}, data=${ByteUtils.bytetohex(data)}, crc=${ByteUtils.bytetohex(crc)}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByteArray(head)
        parcel.writeByteArray(length)
        parcel.writeByteArray(id)
        parcel.writeByteArray(reserve)
        parcel.writeByteArray(data)
        parcel.writeByteArray(crc)
        parcel.writeByteArray(end)
    }

    /**
     * Each createByteArray call takes the next array that writeToParcel wrote, from head to end.
     * The !! throws NullPointerException if a null array comes back.
     */
    class Creator : Parcelable.Creator<ProtocalModel> {
        override fun createFromParcel(parcel: Parcel): ProtocalModel {
            return ProtocalModel(
                parcel.createByteArray()!!,
                parcel.createByteArray()!!,
                parcel.createByteArray()!!,
                parcel.createByteArray()!!,
                parcel.createByteArray()!!,
                parcel.createByteArray()!!,
                parcel.createByteArray()!!
            )
        }

        override fun newArray(size: Int): Array<ProtocalModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProtocalModel> = Creator()
    }
}
