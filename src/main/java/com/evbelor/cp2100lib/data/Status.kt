/*
 * Carries a numeric code and a list of ErrorCode values through a Parcel, storing each enum value
 * by its name.
 */
package com.evbelor.cp2100lib.data

import android.os.Parcel
import android.os.Parcelable
import com.evbelor.cp2100lib.config.ErrorCode

data class Status(
    val code: Int,
    val list:List<ErrorCode>
) :Parcelable{
    override fun toString(): String {
        return "Status(code=$code, list=$list)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        // The count goes first so createFromParcel knows how many names follow. For example, code
        // 5 with two errors writes 5, then 2, then the two names.
        parcel.writeInt(list.size)
        list.forEach { code ->
            parcel.writeString(code.name)
        }
    }

    class Creator :Parcelable.Creator<Status>{
        override fun newArray(size: Int): Array<Status?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(parcel: Parcel): Status {
            val code = parcel.readInt()
            val size = parcel.readInt()
            val list = ArrayList<ErrorCode>(size)
            for (i in 0 until size){
                // enumValueOf throws IllegalArgumentException when a name matches no ErrorCode
                // constant, so renaming a constant breaks parcels that hold the old name.
                list.add(enumValueOf(parcel.readString()!!))
            }
            return Status(code, list)
        }
    }

    companion object{
        @JvmField
        val CREATOR: Parcelable.Creator<Status> = Creator()
    }
}
