/*
 * Rating holds one user review of an establishment, built either empty or from a JSON object whose
 * snake_case keys fill the matching nullable fields. The created_on string is converted through
 * dateFromWebService. clone copies every field into a fresh instance. totalScoreIcon picks the
 * given total or derives one from the three partial scores, then passes it to icon to choose a
 * drawable resource.
 */
package com.telvavo.catalapp

import android.content.Context

import java.util.ArrayList
import java.util.Date

import kotlin.math.roundToInt

import org.json.JSONObject

class Rating(json: JSONObject? = null) {
    var id: Int? = null
    var establishmentId: Int? = null
    var oralScore: Int? = null
    var writtenScore: Int? = null
    var virtualScore: Int? = null
    var totalScore: Int? = null
    var text: String? = null
    var photoUrl: String? = null
    var userPhotoUrl: String? = null
    var userId: Int? = null
    var userName: String? = null
    var userSurname: String? = null
    var createdOn: Date? = null

    /**
     * With no JSON every field stays null, which is the blank starting point clone fills in.
     */
    init { if (json != null) {
        id = json.optIntOrNull("id")
        establishmentId = json.optIntOrNull("establishment_id")
        oralScore = json.optIntOrNull("oral_score")
        writtenScore = json.optIntOrNull("written_score")
        virtualScore = json.optIntOrNull("virtual_score")
        totalScore = json.optIntOrNull("total_score")
        text = json.optStringOrNull("text")
        photoUrl = json.optStringOrNull("photo")
        userPhotoUrl = json.optStringOrNull("user_photo")
        userId = json.optIntOrNull("user_id")
        userName = json.optStringOrNull("user_name")
        userSurname = json.optStringOrNull("user_surname")
        // The date is parsed only when the key is present, so a missing key leaves createdOn null.
        json.optStringOrNull("created_on")?.let { createdOn = dateFromWebService(it, false) }
    }}

    fun clone() :Rating {
        val r = Rating()
        r.id = this.id
        r.establishmentId = this.establishmentId
        r.oralScore = this.oralScore
        r.writtenScore = this.writtenScore
        r.virtualScore = this.virtualScore
        r.totalScore = this.totalScore
        r.text = this.text
        r.photoUrl = this.photoUrl
        r.userPhotoUrl = this.userPhotoUrl
        r.userId = this.userId
        r.userName = this.userName
        r.userSurname = this.userSurname
        // This copies the Date reference, so the copy and the original share one mutable Date
        // object.
        r.createdOn = this.createdOn
        return r
    }

    fun totalScoreIcon(context: Context) : Int {
        return icon(context, getCalculatedTotalScore())
    }

    // Weighted average when no total is given: oral and written scores count double.
    private fun getCalculatedTotalScore(): Int? {
        val score = totalScore
        if (score != null)
            return score
        else {
            // Doubles keep the division from truncating. For example, oral 4, written 3 and
            // virtual 5 give 19 / 5 = 3.8, which rounds to 4.
            var dividend : Double = 0.0
            var divisor : Double = 0.0
            oralScore?.let {
                dividend += it*2
                divisor += 2}
            writtenScore?.let {
                dividend += it*2
                divisor += 2
            }
            virtualScore?.let {
                dividend += it
                divisor += 1
            }
            // A divisor of zero means all three scores are null. The result is then null, and icon
            // shows the no-rating icon.
            if (divisor > 0)
                return (dividend / divisor).roundToInt()
            else
                return null
        }
    }
    // Index 0 is the "no rating" icon; a score maps to index score + 1.
    fun icon(context: Context, score: Int?): Int {
        val drawables : ArrayList<Int> = arrayListOf(R.drawable.ic_sensevaloracio, R.drawable.ic_moltdolenta, R.drawable.ic_dolenta, R.drawable.ic_normal, R.drawable.ic_bona, R.drawable.ic_moltbona)
        if (score != null)
            // Score must be between -1 and 4 so that score + 1 stays within the six entries.
            return drawables[score+1]
        return drawables[0]
    }
}
