/*
 * Models one place built from an optional JSON object, with nullable fields for each value, a
 * parsed type list, rating objects and an optional decoded photo. Its methods turn that data into
 * what the screens show: a formatted distance from a given location, colours and drawables chosen
 * by rounded score, localized type names and counts of ratings per score kind. `update` copies
 * fresh data onto an existing instance and clears the cached type text. `toggleFavourite` sends a
 * request to the web service and flips the local flag only once the response reports success.
 */
package com.telvavo.catalapp

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.support.v4.content.ContextCompat
import com.loopj.android.http.RequestParams
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * When json is null every field keeps its default, so the object starts empty and can be filled
 * later through `update`.
 */
class Place(json: JSONObject? = null) {
    // Variables
    var id:Int? = null
    var placeId:String? = null
    var name:String? = null
    var address:String? = null
    var postalCode:String? = null
    var permanentlyClosed = false
    var photoUrl:String? = null
    var icon:String? = null
    var oralScore:Double? = null
    var writtenScore:Double? = null
    var virtualScore:Double? = null
    var totalScore:Double? = null
    var latitude:Double? = null
    var longitude:Double? = null
    var numberOfComments:Int? = null
    var numberOfUserRatings:Int? = null
    var types:ArrayList<String> = ArrayList()
    var comments:ArrayList<Rating> = ArrayList()
    var favourite = false
    /**
     * Stays 0 until `calculateDistance` or `distanceFormatted` gets both this place's coordinates
     * and a non-null location.
     */
    var distance = 0f
        private set
    var photo:Bitmap? = null
    /**
     * Cache for `localizedTypes`; an empty value means the text still has to be built.
     */
    private var _localizedTypes = ""

    // Methods
    init {
        if (json != null) {
            this.id = optIntOrNull(json, "id")
            this.placeId = optStringOrNull(json, "place_id")
            this.name = optStringOrNull(json, "name")
            this.address = optStringOrNull(json, "address")
            this.postalCode = optStringOrNull(json, "postal_code")
            this.permanentlyClosed = json.optBoolean("permanently_closed")
            this.photoUrl = optStringOrNull(json, "photo")
            this.icon = optStringOrNull(json, "icon")
            this.oralScore = optDoubleOrNull(json, "oral_score")
            this.writtenScore = optDoubleOrNull(json, "written_score")
            this.virtualScore = optDoubleOrNull(json, "virtual_score")
            this.totalScore = optDoubleOrNull(json, "total_score")
            this.latitude = optDoubleOrNull(json, "latitude")
            this.longitude = optDoubleOrNull(json, "longitude")
            this.numberOfComments = optIntOrNull(json, "number_of_comments")
            this.numberOfUserRatings = optIntOrNull(json, "number_of_user_ratings")


            // Any non-null integer marks the place as favourite; the number itself is not
            // inspected.
            val favourite = optIntOrNull(json, "favourite")
            this.favourite = favourite != null

            if (json.has("types")) {
                this.types = ArrayList()
                // The types arrive as one comma-separated string, so "bar,cafe" becomes the two
                // entries "bar" and "cafe".
                val typesString = json.getString("types")
                for (type in typesString.split(",")) this.types.add(type)
            }

            // Ratings are read only when the key holds a real JSONArray; otherwise the empty
            // default list stays.
            if (json.has("ratings") && json["ratings"] is JSONArray) {
                val ratings = json.getJSONArray("ratings")
                this.comments = ArrayList()
                for (i in 0 until ratings.length()) this.comments.add(Rating(ratings.getJSONObject(i)))
            }

            if (json.has("photo_b64")) {
                val photoB64: String? = json.getString("photo_b64")
                photo = if (photoB64 != null) toBitmap(photoB64) else null
            }
        }
    }

    /**
     * Copies every field except id, distance and photo, so the instance keeps its identity and any
     * photo it already has.
     */
    fun update(place:Place) {
        this.placeId = place.placeId
        this.name = place.name
        this.address = place.address
        this.postalCode = place.postalCode
        this.permanentlyClosed = place.permanentlyClosed
        this.photoUrl = place.photoUrl
        this.icon = place.icon
        this.oralScore = place.oralScore
        this.writtenScore = place.writtenScore
        this.virtualScore = place.virtualScore
        this.totalScore = place.totalScore
        this.latitude = place.latitude
        this.longitude = place.longitude
        this.numberOfComments = place.numberOfComments
        this.numberOfUserRatings = place.numberOfUserRatings
        // Assigns the same list object as the source place, so both instances now share it.
        this.types = place.types
        // Clears the cache so `localizedTypes` rebuilds the text from the new types on its next
        // call.
        this._localizedTypes = ""

        // An incoming place with no ratings keeps the comments already loaded here instead of
        // wiping them.
        if (place.comments.size > 0) this.comments = place.comments

        this.favourite = place.favourite
    }

    /**
     * Two places are equal when the other's id is non-null and matches this id, or, failing that,
     * when the other's placeId is non-null and matches; id is checked first.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Place) {
            if ((other.id != null) && (other.id == this.id)) return true
            else if ((other.placeId != null) && (other.placeId == this.placeId)) return true
        }

        return false
    }

    /**
     * Returns null unless both coordinates are set, so callers treat a missing location as an
     * unknown distance.
     */
    fun location() : Location? {
        if (this.latitude != null && this.longitude != null) {
            val location = Location("")
            location.latitude = this.latitude!!
            location.longitude = this.longitude!!

            return location
        }

        return null
    }

    /**
     * Leaves `distance` unchanged when either location is missing.
     */
    fun calculateDistance(location: Location?) {
        val placeLocation = this.location()

        if (location != null && placeLocation != null) {
            this.distance = placeLocation.distanceTo(location)
        }
    }

    /**
     * Also stores the distance in `distance` as a side effect and returns an empty string when no
     * distance can be computed.
     */
    fun distanceFormatted(location: Location?) : String {
        val placeLocation = this.location()

        if (location != null && placeLocation != null) {
            this.distance = placeLocation.distanceTo(location)
            // Under 1000 m it rounds to whole metres, e.g. 850.4 gives "850m"; from 1000 up it
            // keeps one decimal of kilometres, e.g. 1234 m gives 12.34, rounded to 12, then
            // divided by 10 to "1.2km".
            return if (this.distance < 1000) "${this.distance.roundToInt()}m"
            else "${(this.distance / 1000 * 10).roundToInt().toDouble() /10}km"
        }

        return ""
    }

    // Mètode que retorna la icona corresponent depenent de la puntuació oral i de si és per a un marcador o no
    fun oralScoreIcon(context:Context, isMarker:Boolean = false) : Int? {
        return this.icon(context, this.oralScore, isMarker)
    }

    // Mètode que retorna la icona corresponent depenent de la puntuació escrita i de si és per a un marcador o no
    fun writtenScoreIcon(context: Context, isMarker: Boolean = false) : Int? {
        return this.icon(context, this.writtenScore, isMarker)
    }

    // Mètode que retorna la icona corresponent depenent de la puntuació virtual i de si és per a un marcador o no
    fun virtualScoreIcon(context: Context, isMarker: Boolean = false) : Int? {
        return this.icon(context, this.virtualScore, isMarker)
    }

    // Mètode que retorna la icona corresponent depenent de la puntuació total i de si és per a un marcador o no
    fun totalScoreIcon(context: Context, isMarker: Boolean = false) : Int? {
        return this.icon(context, this.totalScore, isMarker)
    }

    // Mètode que retorna el color corresponent depenent de la puntuació (score)
    fun color(context: Context, score: Double?) : Int {
        if (score != null) {
            val rounded = score.roundToInt()

            return when (rounded) {
                0 -> ContextCompat.getColor(context, R.color.veryBad)
                1 -> ContextCompat.getColor(context, R.color.bad)
                2 -> ContextCompat.getColor(context, R.color.normal)
                3 -> ContextCompat.getColor(context, R.color.good)
                4 -> ContextCompat.getColor(context, R.color.veryGood)
                else -> ContextCompat.getColor(context, R.color.none)
            }
        }

        return ContextCompat.getColor(context, R.color.none)
    }

    // Mètode que retorna la icona corresponent depenent de la puntuació donada (score) i de si és per a un marcador o no
    private fun icon(context: Context, score: Double?, isMarker: Boolean) : Int? {
        // Both lists share one layout: index 0 is the image for no rating, and indexes 1 to 5
        // follow the rounded scores 0 to 4.
        val markers = arrayListOf(R.drawable.geonone, R.drawable.geomoltdolenta, R.drawable.geodolenta, R.drawable.geonormal, R.drawable.geobona, R.drawable.geomoltbona)
        val icons = arrayListOf(R.drawable.ic_sensevaloracio, R.drawable.ic_moltdolenta, R.drawable.ic_dolenta, R.drawable.ic_normal, R.drawable.ic_bona, R.drawable.ic_moltbona)

        if (score != null) {
            val rounded = score.roundToInt()

            if (rounded >= 0 && rounded <= 4) {
                // The +1 skips the no-rating slot, so a score of 3.4 rounds to 3 and picks index
                // 4.
                return if (isMarker) markers[rounded+1] else icons[rounded+1]
            }
        }

        return if (isMarker) markers[0] else icons[0]
    }

    /**
     * Each stored type name is looked up as a string resource and the results are joined with ",
     * ", e.g. two types give "Bar, Cafe". The result is cached, so later calls skip the lookups
     * until `update` clears it.
     */
    fun localizedTypes(context: Context) : String {
        if (this._localizedTypes == "" && this.types.size > 0) {
            val localizedTypes = ArrayList<String>()

            for (type in this.types) {
                localizedTypes.add(context.getStringResourceByName(type))
            }

            this._localizedTypes = localizedTypes.joinToString(", ")
        }

        return this._localizedTypes
    }

    /**
     * Counts only ratings that include an oral score; the two methods below do the same for the
     * written and virtual scores.
     */
    fun numberOfOralScoreRatings() : Int {
        return this.comments.filter{ it.oralScore != null }.size
    }

    fun numberOfWrittenScoreRatings() : Int {
        return this.comments.filter{ it.writtenScore != null }.size
    }

    fun numberOfVirtualScoreRatings() : Int {
        return this.comments.filter{ it.virtualScore != null }.size
    }

    /**
     * Does nothing without a logged-in user and an id. A favourite is removed with DELETE and the
     * id in the path; otherwise it is added with PUT and the id sent as `establishment_id`.
     */
    fun toggleFavourite(context: Context) {
        if (UserController.user != null && this.id != null) {
            var method: WebServiceController.HTTPMethod
            val path: String
            var params: RequestParams?

            if (this.favourite) {
                method = WebServiceController.HTTPMethod.DELETE
                path = "places/favourite/${this.id!!}"
                params = null
            } else {
                method = WebServiceController.HTTPMethod.PUT
                path = "places/favourite"
                params = RequestParams()
                params.put("establishment_id", this.id!!)
            }

            WebServiceController.requestData(context, path, method, params, callback = object : Callback {
                override fun onCompletion(arg: Any?) {
                    if (arg is WebServiceController.WebServiceResponse) {
                        // The flag flips inside the asynchronous callback, so it keeps its old
                        // value until a successful response arrives, and any failure leaves it
                        // unchanged.
                        if (arg.success) this@Place.favourite = !this@Place.favourite
                    }
                }
            })
        }
    }
}
