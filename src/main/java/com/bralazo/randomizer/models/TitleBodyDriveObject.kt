/*
 * Reads a Sheets range response whose values lists each start with a type cell followed by that
 * list's entries. titleArray and bodyArray collect the entries of the first list typed "headline"
 * or "body". getLangString returns the first entry of the first "lang" list, and hashCode rests on
 * the range id alone.
 */
package com.bralazo.randomizer.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * Title-Body class is the basic representation of header
 * and content
 */
@Parcelize
class TitleBodyDriveObject() : SpreadSheetObject() , Parcelable {

    constructor(id: String) : this() {
        this.id = id
    }

    /**
     * Rebuilt on each read. For values [["headline","A","B"],["body","x"]] it returns [A, B] while
     * bodyArray returns [x]. A list holding only its type cell is skipped, and with no match the
     * result is empty.
     */
    val titleArray: ArrayList<String> get() {
        var result: ArrayList<String> = arrayListOf()
        if(values != null && values.isNotEmpty()){
            for(arr in values){
                if(arr.isNotEmpty() && arr.size > 1){
                    val type = arr[0]
                    /*
                    type		| 	techName
                    headline	|   Überschrift
                    */
                    if("headline" == type){
                        for(i in 1 until arr.size){
                            result.add(arr[i])
                        }
                        // Only the first headline list is used, and any later ones are ignored.
                        break
                    }
                }
            }
        }
        return result
    }

    val bodyArray: ArrayList<String> get() {
        var result: ArrayList<String> = arrayListOf()
        if(values != null && values.isNotEmpty()){
            for(arr in values){
                if(arr.isNotEmpty() && arr.size > 1){
                    val type = arr[0]
                    /*
                    type		| 	techName
                    body		|	Dies ist ein Text
                    */
                    if("body" == type){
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

    fun getLangString(): String {
        if(values != null && values.isNotEmpty()){
            for(arr in values){
                if(arr.isNotEmpty() && arr.size > 1){
                    val type = arr[0]
                    /*
                    type		| 	techName
                    lang	    |	en
                    */
                    if("lang" == type && arr[1].isNotEmpty()){
                        return arr[1]
                    }
                }
            }
        }
        // Reached when no lang list has a non-empty second cell.
        return ""
    }

    fun isEmpty(): Boolean {
        // True for an object made with the no-argument constructor until a range id is set.
        return this.id == null || this.id.isEmpty()
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
