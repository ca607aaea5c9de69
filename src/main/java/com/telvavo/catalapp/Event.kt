/*
 * Holds one event built from a web service JSON object, where every field is optional and read
 * with the opt*OrNull helpers. location() builds a Location from the coordinates, and
 * distanceFormatted() uses it to render the distance to a given position as meters or kilometers.
 */
package com.telvavo.catalapp

import android.location.Location

import java.util.Date

import kotlin.math.roundToInt

import org.json.JSONObject

class Event(json: JSONObject? = null) {

    /**
     * Distance in meters from the last distanceFormatted call, overwritten each time.
     */
    private var _distance: Float = 0f

    var id: Int? = null
    var city: String? = null
    var dateText: String? = null
    var date: Date? = null
    var description: String? = null
    var detailImage: String? = null
    var introImage: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var title: String? = null

    init {
        json?.let { json ->
            id = optIntOrNull(json, "id")
            city = optStringOrNull(json, "city")
            dateText = optStringOrNull(json, "date_text")
            // Only the raw "date" is parsed. dateText is kept as sent, for display.
            date = optStringOrNull(json, "date")?.let { dateStr ->
                dateFromWebService(dateStr, false)
            }
            description = optStringOrNull(json, "description")
            detailImage = optStringOrNull(json, "detail_image")
            introImage = optStringOrNull(json, "intro_image")
            latitude = optDoubleOrNull(json, "latitude")
            longitude = optDoubleOrNull(json, "longitude")
            title = optStringOrNull(json, "title")
        }
    }

    fun location(): Location? {
        if (latitude != null && longitude != null) {
            // The provider name is left empty and only the coordinates are set.
            val loc = Location("").apply {
                latitude = this@Event.latitude!!
                longitude = this@Event.longitude!!
            }

            return loc
        }

        return null
    }

    /**
     * Returns "" when either location is missing. Under 1000 m it shows whole meters, for example
     * 540.4 gives "540m". Otherwise it shows km with one decimal: 1234.5 / 1000 * 10 = 12.345,
     * which rounds to 12 and gives "1.2km".
     */
    fun distanceFormatted(location: Location?): String {
        location()?.let { loc ->
            location?.let { loc2 ->
                _distance = loc.distanceTo(loc2)

                if (_distance < 1000L) {
                    return "${_distance.roundToInt()}m"
                }

                return "${(_distance / 1000 * 10).roundToInt().toDouble()/10}km"
            }
        }

        return ""
    }
}
