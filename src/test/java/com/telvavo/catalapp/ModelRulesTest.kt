/*
 * Checks model rules directly, with no screens: distance text for places and events, how scores
 * map to icons, markers and colours, and rating totals. It also covers Place parsing, equality and
 * update, PlacesController error messages and request parameters, and saving a User.
 * Callback-style calls are wrapped in answer, and the tests assert on the value it returns.
 * Parameters sent are read back from the test server, so assertions can name exactly which keys
 * went out.
 */
package com.telvavo.catalapp

import android.graphics.Bitmap
import android.location.Location
import android.support.v4.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest : AppTest() {

    private fun place(json: String) = Place(JSONObject(json))

    /**
     * All points share one longitude, so distances between them depend only on latitude.
     */
    private fun loc(lat: Double) = Location("").apply { latitude = lat; longitude = -0.376 }

    /** A point due north of (39.47, -0.376) at m metres, as Location measures it. */
    private fun north(m: Double): Location {
        // Bisects a latitude offset in [0, 1] degrees for 60 rounds, keeping hi as the smallest
        // tried offset whose distance is at least m. Sixty halvings shrink the interval far below
        // a millimetre. For m = 1000, for example, hi ends close to 0.009 degrees.
        var lo = 0.0
        var hi = 1.0
        repeat(60) { val mid = (lo + hi) / 2; if (loc(39.47).distanceTo(loc(39.47 + mid)) < m) lo = mid else hi = mid }
        return loc(39.47 + hi)
    }

    @Test
    fun distanceSwitchesToKilometresAtOneKm() {
        val p = place("""{"latitude":39.47,"longitude":-0.376}""")
        val e = Event(JSONObject("""{"latitude":39.47,"longitude":-0.376}"""))
        // The unit is chosen on the unrounded distance. Below 1000 m, metres are rounded, so 999.6
        // shows as 1000m. From 1000 m on, kilometres get one decimal, so 1049 gives 1.0km and 1051
        // gives 1.1km. Places and events must agree.
        for ((m, text) in listOf(999.4 to "999m", 999.6 to "1000m", 1000.0 to "1.0km", 1049.0 to "1.0km",
                1051.0 to "1.1km", 1234.6 to "1.2km", 12345.0 to "12.3km")) {
            assertEquals(text, p.distanceFormatted(north(m)))
            assertEquals(text, e.distanceFormatted(north(m)))
        }
        // No location, or a model lacking either coordinate, formats as an empty string.
        assertEquals("", p.distanceFormatted(null))
        assertEquals("", e.distanceFormatted(null))
        assertEquals("", place("""{"latitude":39.47}""").distanceFormatted(north(10.0)))
        assertEquals("", Event(JSONObject("""{"longitude":-0.376}""")).distanceFormatted(north(10.0)))
    }

    @Test
    fun scoresRoundToIconsMarkersAndColours() {
        val icons = listOf(R.drawable.ic_sensevaloracio, R.drawable.ic_moltdolenta, R.drawable.ic_dolenta, R.drawable.ic_normal, R.drawable.ic_bona, R.drawable.ic_moltbona)
        val markers = listOf(R.drawable.geonone, R.drawable.geomoltdolenta, R.drawable.geodolenta, R.drawable.geonormal, R.drawable.geobona, R.drawable.geomoltbona)
        val colours = listOf(R.color.none, R.color.veryBad, R.color.bad, R.color.normal, R.color.good, R.color.veryGood).map { ContextCompat.getColor(app, it) }
        // index 0 is "none"; a score rounding to n (0..4) gives index n + 1
        for ((score, i) in listOf(null to 0, -1.0 to 0, -0.6 to 0, -0.5 to 1, 0.0 to 1, 1.4 to 2, 2.5 to 4, 3.6 to 5, 4.4 to 5, 4.5 to 0, 5.0 to 0)) {
            val p = Place(JSONObject().put("total_score", score))
            assertEquals("$score", icons[i], p.totalScoreIcon(app))
            assertEquals("$score", markers[i], p.totalScoreIcon(app, true))
            assertEquals("$score", colours[i], p.color(app, score))
        }
        // Oral, written and virtual scores use the same mapping, so 0, 1 and 2 give indexes 1, 2
        // and 3.
        val p = place("""{"oral_score":0,"written_score":1,"virtual_score":2}""")
        assertEquals(listOf(icons[1], icons[2], icons[3]), listOf(p.oralScoreIcon(app), p.writtenScoreIcon(app), p.virtualScoreIcon(app)))
        assertEquals(listOf(markers[1], markers[2], markers[3]), listOf(p.oralScoreIcon(app, true), p.writtenScoreIcon(app, true), p.virtualScoreIcon(app, true)))
    }

    @Test
    fun ratingIconUsesWeightedTotalUnlessOneIsStored() {
        // With no stored total, the total is weighted from the parts. Oral 0 with virtual 4 rounds
        // to 1, as does written 0 with virtual 4, and oral 3 with written 4 reaches 4. A stored
        // total wins even over higher parts. No score at all gives the none icon.
        fun icon(json: String) = Rating(JSONObject(json)).totalScoreIcon(app)
        assertEquals(R.drawable.ic_dolenta, icon("""{"oral_score":0,"virtual_score":4}"""))
        assertEquals(R.drawable.ic_dolenta, icon("""{"written_score":0,"virtual_score":4}"""))
        assertEquals(R.drawable.ic_moltbona, icon("""{"oral_score":3,"written_score":4}"""))
        assertEquals(R.drawable.ic_normal, icon("""{"virtual_score":2}"""))
        assertEquals(R.drawable.ic_moltdolenta, icon("""{"total_score":0,"oral_score":4,"written_score":4}"""))
        assertEquals(R.drawable.ic_sensevaloracio, icon("""{"text":"Bé"}"""))
    }

    @Test
    fun placeJsonRulesAndUpdate() {
        // favourite is true whenever the key exists, 0 included, and false only when it is absent.
        // Types split on commas without trimming, and an empty string yields one empty entry.
        assertTrue(place("""{"favourite":0}""").favourite)
        assertTrue(place("""{"favourite":1}""").favourite)
        assertFalse(place("{}").favourite)
        assertEquals(listOf("a", " b"), place("""{"types":"a, b"}""").types)
        assertEquals(listOf(""), place("""{"types":""}""").types)

        // Places are equal when their ids match or their place ids match. Two places with neither
        // value are never equal.
        assertTrue(place("""{"id":1,"place_id":"a"}""") == place("""{"id":1,"place_id":"b"}"""))
        assertTrue(place("""{"id":1,"place_id":"a"}""") == place("""{"id":2,"place_id":"a"}"""))
        assertTrue(place("""{"place_id":"a"}""") == place("""{"place_id":"a"}"""))
        assertFalse(place("""{"id":1,"place_id":"a"}""") == place("""{"id":2,"place_id":"b"}"""))
        assertFalse(place("{}") == place("{}"))

        // update takes types and favourite from the other place but keeps the original id. An
        // empty ratings array leaves the comments as they are, while a non-empty one replaces
        // them. An absent favourite turns it off.
        val p = place("""{"id":7,"place_id":"a","types":"store","ratings":[{"id":1}]}""")
        assertEquals(app.getString(R.string.store), p.localizedTypes(app))
        p.update(place("""{"id":8,"place_id":"b","types":"bank,lodging","ratings":[],"favourite":0}"""))
        assertEquals(listOf(1), p.comments.map { it.id })
        assertEquals(app.getString(R.string.bank) + ", " + app.getString(R.string.lodging), p.localizedTypes(app))
        assertEquals(7, p.id)
        assertTrue(p.favourite)
        p.update(place("""{"place_id":"b","ratings":[{"id":2},{"id":3}]}"""))
        assertEquals(listOf(2, 3), p.comments.map { it.id })
        assertFalse(p.favourite)
    }

    @Test
    fun placeErrorsBecomeTheirStringResources() {
        // Server errors map to string resources. Pointing the webservice URL property at a local
        // port with nothing listening turns the failure into the no-server-access message.
        val ctl = PlacesController()
        assertEquals(app.getString(R.string.place_not_found), answer<Any> { ctl.get(app, "no-such-place", callback = it) })
        assertEquals(app.getString(R.string.not_authorized), answer<Any> { ctl.search(app, LatLng(39.47, -0.376), hashMapOf("results" to 1), it) })
        assertEquals(app.getString(R.string.not_authorized), answer<Any> { ctl.publish(app, "place-hostal-del-turia", 5, 3, null, null, null, null, false, it) })
        System.setProperty("catalapp.webservice.url", "http://127.0.0.1:1/api/v1/")
        assertEquals(app.getString(R.string.no_server_access), answer<Any> { ctl.get(app, "place-hostal-del-turia", callback = it) })
    }

    @Test
    fun publishAndSearchSendOnlyWhatIsSet() {
        logIn()
        val ctl = PlacesController()
        fun sent(path: String) = server.requests().last { it.path == path }.params
        // Null arguments are left out of the comment request. A rating with only an oral score and
        // text sends those plus the ids and app version. A later call with only a written score
        // sends that plus photo_erased as 1 for true.
        val rated = answer<Place> { ctl.publish(app, "place-hostal-del-turia", 5, 3, null, null, "Bé", null, false, it) }!!
        assertEquals(1, rated.numberOfOralScoreRatings())
        var params = sent("places/comment")
        assertEquals(setOf("place_id", "establishment_id", "oral_score", "text", "app_version"), params.keys)
        assertEquals(listOf("5"), params["establishment_id"])
        answer<Any> { ctl.publish(app, "place-hostal-del-turia", null, null, 2, null, null, null, true, it) }
        params = sent("places/comment")
        assertEquals(setOf("place_id", "written_score", "photo_erased", "app_version"), params.keys)
        assertEquals(listOf("1"), params["photo_erased"])

        // Search sends location as "lat,lng" and categories as repeated values, and it keeps
        // results even at 0. place_id and radius from the filters are not sent.
        val filters = hashMapOf<String, Any>("name" to "forn", "city" to "València", "categories" to arrayListOf("store", "cafe"),
            "sorting" to 2, "results" to 0, "radius" to 50, "place_id" to "x")
        val found = answer<List<Place>> { ctl.search(app, LatLng(39.47, -0.376), filters, it) }!!
        assertEquals(listOf("place-forn-sant-nicolau"), found.map { it.placeId })
        params = sent("places/search")
        assertEquals(setOf("location", "name", "city", "categories", "sorting", "results", "app_version"), params.keys)
        assertEquals(listOf("39.47,-0.376"), params["location"])
        assertEquals(listOf("store", "cafe"), params["categories"])
        assertEquals(listOf("2"), params["sorting"])
    }

    @Test
    fun registrationSendsFieldsClearsSecretsAndReportsErrors() {
        // A user with only an id set fails with the generic error before any request is made.
        assertEquals(app.getString(R.string.error), answer<Any> { User().apply { id = 1 }.save(app, it) })
        assertTrue(server.requests().isEmpty())

        // Registration posts to users/register with the password and an encoded photo but no id.
        // It then clears the password and photo on the object. An email the server already holds
        // yields the already-registered message.
        val user = User().apply {
            email = "nou@example.com"; name = "Nou"; surname = "Usuari"; password = "pw"
            photoImage = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        }
        assertNull(answer<Any> { user.save(app, it) })
        val req = server.requests().single()
        assertEquals("POST" to "users/register", req.method to req.path)
        assertEquals(listOf("pw"), req.params["password"])
        assertTrue(req.params.containsKey("photo_b64"))
        assertFalse(req.params.containsKey("id"))
        assertNull(user.password)
        assertNull(user.photoImage)

        val taken = User().apply { email = "anna@example.com"; name = "A"; surname = "B"; password = "c" }
        assertEquals(app.getString(R.string.email_already_registered), answer<Any> { taken.save(app, it) })
    }

    @Test
    fun updateWithIdPutsThenReloadsTheUser() {
        // With an id, save sends PUT users carrying that id, followed by GET users/me, so the
        // logged-in user shows the new name. The password is cleared afterwards, and a taken email
        // is reported as on registration.
        logIn()
        val user = User().apply { id = 1; name = "Anna Maria"; password = "secret2" }
        assertNull(answer<Any> { user.save(app, it) })
        val calls = server.requests().map { it.method + " " + it.path }
        assertTrue(calls.drop(calls.indexOf("PUT users")).contains("GET users/me"))
        assertEquals(listOf("1"), server.requests().last { it.path == "users" }.params["id"])
        assertEquals("Anna Maria", UserController.user!!.name)
        assertNull(user.password)

        user.email = "joan@example.com"
        assertEquals(app.getString(R.string.email_already_registered), answer<Any> { user.save(app, it) })
    }
}
