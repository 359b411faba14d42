/*
 * A parcelable record of an area number, a name and a path. It is written to and read back from a
 * Parcel in the same field order.
 */
package com.evbelor.cp2100lib.data

import android.os.Parcel
import android.os.Parcelable

data class AreaNameModel(val area: Int = 0, val name: String = "", val path: String = "") : Parcelable {

    /**
     * Only area and name count toward equality, so two models that differ only in path are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as AreaNameModel

        if (area != other.area) return false
        if (name != other.name) return false

        return true
    }

    /**
     * The hash uses the same two fields as equals, which keeps equal models in the same hash
     * bucket.
     */
    override fun hashCode(): Int {
        var result = area
        result = 31 * result + name.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order int, string, string must match the read order in createFromParcel, or the
     * fields come back shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(area)
        parcel.writeString(name)
        parcel.writeString(path)
    }

    companion object CREATOR : Parcelable.Creator<AreaNameModel> {
        override fun createFromParcel(parcel: Parcel): AreaNameModel {
            // readString()!! throws if a null string was written. That cannot happen here, because
            // writeToParcel writes the non-null name and path.
            return AreaNameModel(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<AreaNameModel?> {
            return arrayOfNulls(size)
        }
    }
}
