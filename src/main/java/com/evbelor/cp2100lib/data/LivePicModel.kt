/*
 * A parcelable record of an area number, a name and a mutable path. It is rebuilt from a Parcel by
 * reading the fields in the order they were written.
 */
package com.evbelor.cp2100lib.data

import android.os.Parcel
import android.os.Parcelable

data class LivePicModel(val area:Int =0,val name:String="",var path:String="") : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Unlike AreaNameModel, path also counts toward equality, so two pictures with the same area
     * and name but different paths are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LivePicModel) return false

        if (area != other.area) return false
        if (name != other.name) return false
        if (path != other.path) return false

        return true
    }

    /**
     * Path is a var and feeds the hash, so changing it while the object sits in a hashed set or
     * map key makes later lookups miss it.
     */
    override fun hashCode(): Int {
        var result = area
        result = 31 * result + name.hashCode()
        result = 31 * result + path.hashCode()
        return result
    }

    /**
     * The write order int, name, path must stay in step with the reads in createFromParcel below.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(area)
        parcel.writeString(name)
        parcel.writeString(path)
    }


    companion object CREATOR : Parcelable.Creator<LivePicModel> {
        override fun createFromParcel(parcel: Parcel): LivePicModel {
            return LivePicModel(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<LivePicModel?> {
            return arrayOfNulls(size)
        }
    }
}
