package com.bralazo.randomizer.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Base class for KT data representation of
 * JSON response objects given by Google Drive
 */
@Parcelize
open class SpreadSheetObject() : Parcelable {
    /**
     * Gson fills these from the response fields named in SerializedName, and id holds the returned
     * range.
     */
    @SerializedName("range") var id: String = ""
    @SerializedName("majorDimension") var majorDimension: String = ""
    @SerializedName("values") var values: ArrayList<ArrayList<String>> = arrayListOf()

    constructor(id: String) : this() {
        this.id = id
    }

    /**
     * Equal range strings always give equal ids.
     */
    fun getIdHash(): Int {
        return id.hashCode()
    }
}
