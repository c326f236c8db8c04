package com.bralazo.randomizer.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * A data object for the settings.
 */
@Parcelize
class SettingsDriveObject() : SpreadSheetObject() , Parcelable {

    companion object {

        /**
         * The default value to be returned if the value is not set in data object.
         */
        const val DEFAULT_DAY_START_TIME_HOUR = 6

        /**
         * The default value to be returned if the value is not set in data object.
         */
        const val DEFAULT_NIGHT_START_TIME_HOUR = 18
    }

    constructor(id: String) : this() {
        this.id = id
    }

    /**
     * Returns a array list of languages that are set in the settings sheet.
     */
    fun getLanguagesArray(): ArrayList<String> {
        // Only the first list whose first cell is "language" is used, and its remaining cells are
        // returned in order. Lists with fewer than two cells are skipped, so an empty result means
        // no usable list was found.
        var result: ArrayList<String> = arrayListOf()
        if(values != null && values.isNotEmpty()){
            for(arr in values){
                if(arr.isNotEmpty() && arr.size > 1){
                    val type = arr[0]
                    /*
                    type		| 	techName
                    language	|	language
                    */
                    if("language" == type){
                        for(i in 1 until arr.size){
                            result.add(arr[i])
                        }
                        break
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns the start time of the day as an integer.
     */
    fun getDayStartTimeHour(): Int {
        // Only the first "dayTimeStart" list with a non-empty second cell counts. A non-integer
        // there, such as "9h", stops the search and keeps the default 6. The value is not
        // range-checked.
        var timeStart = DEFAULT_DAY_START_TIME_HOUR
        if(values != null && values.isNotEmpty()){
            for(arr in values){
                if(arr.isNotEmpty() && arr.size > 1){
                    val type = arr[0]
                    /*
                    type		| 	techName
                    dayTimeStart|   9
                    */
                    when (type) {
                        "dayTimeStart" -> {
                            // An empty second cell falls through to later lists, so a later
                            // "dayTimeStart" can still apply.
                            if(arr[1].isNotEmpty()){
                                try {
                                    timeStart = arr[1].toInt()
                                    break
                                } catch (e: NumberFormatException){
                                    //The value has not been set correct
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        return timeStart
    }

    /**
     * Returns the end time of the day / start of the night as an integer.
     */
    fun getNightStartTimeHour(): Int {
        // Same rules as the day start, using the "nightTimeStart" key and default 18.
        var timeStart = DEFAULT_NIGHT_START_TIME_HOUR
        if(values != null && values.isNotEmpty()){
            for(arr in values){
                if(arr.isNotEmpty() && arr.size > 1){
                    val type = arr[0]
                    when (type) {
                        "nightTimeStart" -> {
                            if(arr[1].isNotEmpty()){
                                try {
                                    timeStart = arr[1].toInt()
                                    break
                                } catch (e: NumberFormatException){
                                    //The value has not been set correct
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
        return timeStart
    }

    /**
     * The hash depends only on the range id, so objects with equal ranges hash alike whatever
     * their values.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
