/*
 * Pairs an AreaNameModel with local paths for its thumbnail and original image, and makes the
 * whole set Parcelable. The image model is written inline rather than through writeParcelable, so
 * Creator rebuilds it with AreaNameModel.CREATOR and then reads the two path strings in the order
 * they were written.
 */
package com.evbelor.cp2100lib.data

import android.os.Parcel
import android.os.Parcelable
import com.evbelor.cp2100lib.config.Constant

data class RemotePicModel(
    var imageModel: AreaNameModel,
    var thumbPath: String = Constant.imgPath + "/thumb_" + imageModel.area + "_" + imageModel.name,
    var originalPath: String = Constant.imgPath + "/original_" + imageModel.area + "_" + imageModel.name
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        imageModel.writeToParcel(parcel, 0)
        parcel.writeString(thumbPath)
        parcel.writeString(originalPath)
    }

    class Creator : Parcelable.Creator<RemotePicModel> {
        override fun createFromParcel(parcel: Parcel): RemotePicModel {
            return RemotePicModel(
                AreaNameModel.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<RemotePicModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RemotePicModel> = Creator()
    }
}
