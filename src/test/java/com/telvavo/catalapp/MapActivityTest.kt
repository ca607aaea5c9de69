/*
 * Exercises the map screen and the screens it opens. It covers markers and list rows built from
 * nearby places, name search, filters, profile and login routing, the suggestion form, and the
 * news mark driven by push messages and Firebase tokens. openMap grants location permission,
 * starts the map, feeds it a fixed GPS fix and waits until a known place is loaded, so every test
 * begins with places fetched for that point. Screens opened from the map are checked through the
 * next started intent. openedPlace rebuilds the Place that a detail intent carries as JSON.
 */
package com.telvavo.catalapp

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.model.Marker
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MapActivityTest : AppTest() {

    /**
     * Permissions are granted before the activity starts and the fix is simulated afterwards, so
     * the map receives it as a location update. Waiting for a known place id ensures the places
     * answer has arrived.
     */
    private fun openMap(): MapActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val map = start(MapActivity::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.4699; longitude = -0.3763 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitFor { map.getPlace("place-forn-sant-nicolau") != null }
        return map
    }

    private fun marker(map: MapActivity, title: String): View {
        var found: View? = null
        // Markers are found among rendered views by their Marker tag and content description. The
        // scan repeats inside waitFor because markers appear only after places load.
        waitFor { found = views(map).firstOrNull { it.tag is Marker && it.contentDescription == title }; found != null }
        return found!!
    }

    private fun openedPlace(activity: Activity): Place {
        // Fails unless the next started activity is the place detail, then decodes the Place from
        // the JSON string stored under "place".
        val intent = nextActivity(activity)!!
        assertEquals(PlaceDetailActivity::class.java.name, intent.component?.className)
        return Gson().fromJson(intent.getStringExtra("place"), Place::class.java)
    }

    @Test
    fun nearbyPlacesShowAsMarkersAndTheirInfoWindowOpensTheDetail() {
        val map = openMap()
        // The places request must send the simulated fix as "lat,lng", and a place missing from
        // the loaded results stays unknown to getPlace.
        assertEquals("39.4699,-0.3763", server.requests().last { it.path == "places" }.params["location"]?.first())
        assertNull(map.getPlace("place-llibreria-la-plana"))

        marker(map, "Forn de Sant Nicolau").performClick()
        val name = views(map).first { it.id == R.id.nameTextView && (it as TextView).text == "Forn de Sant Nicolau" }
        // The distance shown in the info window must be in metres, as the place lies close to the
        // fix.
        val distance = (name.parent as View).findViewById<TextView>(R.id.distanceTextView).text.toString()
        assertTrue(distance, distance.endsWith("m"))
        // The info window's clickable container is found by walking up from the name view through
        // its parents, and clicking it must open that place's detail.
        generateSequence(name) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

        assertEquals("place-forn-sant-nicolau", openedPlace(map).placeId)
    }

    @Test
    fun listModeShowsThePlacesAndOpensTheTappedOne() {
        val map = openMap()
        tap(map, R.string.list)
        val list = map.findViewById<ListView>(R.id.listView)
        assertEquals(View.VISIBLE, list.visibility)
        // The row is located by place name, then inflated through the adapter. Its types must be
        // localized names joined by ", " and its distance must be whole metres.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Place).name == "Cafè La Taronja" }
        val row = list.adapter.getView(position, null, list)
        assertEquals(app.getString(R.string.cafe) + ", " + app.getString(R.string.restaurant), row.findViewById<TextView>(R.id.typesTextView).text)
        assertEquals("225m", row.findViewById<TextView>(R.id.distanceTextView).text)

        shadowOf(list).performItemClick(position)
        assertEquals("place-cafe-la-taronja", openedPlace(map).placeId)
    }

    @Test
    fun searchingByNameOpensThePredictedPlace() {
        val map = openMap()
        map.findViewById<EditText>(R.id.searchEditText).setText("taronja")
        val predictions = map.findViewById<ListView>(R.id.searchListView)
        // Predictions fill in after typing, so the test waits for the list to be visible with
        // exactly one entry. Opening the detail is awaited separately after the click.
        waitFor { predictions.visibility == View.VISIBLE && predictions.adapter.count == 1 }

        shadowOf(predictions).performItemClick(0)
        waitFor { shadowOf(map).peekNextStartedActivity() != null }
        assertEquals("Cafè La Taronja", openedPlace(map).name)
    }

    @Test
    fun filtersReplaceThePlacesShownAndAnEmptyResultEmptiesThem() {
        val map = openMap()
        tap(map, R.string.filters)
        val request = nextActivity(map)!!
        assertEquals(FiltersActivity::class.java.name, request.component?.className)

        val list = map.findViewById<ListView>(R.id.listView)
        // filter returns a filters map as the result of the FiltersActivity request and waits for
        // the list to reach the expected size. It then checks that the latest server request
        // carried the same name.
        fun filter(filters: HashMap<String, Any>, expected: Int) {
            shadowOf(map).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("filters", filters))
            waitFor { list.adapter.count == expected }
            assertEquals(filters["name"], server.requests().last().params["name"]?.first())
        }
        filter(hashMapOf("name" to "forn"), 1)
        assertEquals("Forn de Sant Nicolau", (list.adapter.getItem(0) as Place).name)
        // The filtered places replace the earlier ones, so a place loaded before is no longer
        // known. An empty result must empty the list as well.
        assertNull(map.getPlace("place-cafe-la-taronja"))

        filter(hashMapOf("name" to "nothing like this"), 0)
    }

    @Test
    fun profileOpensForAUserElseLoginAndAUserWithoutCityIsSentToChooseOne() {
        val map = openMap()
        // With no user, profile starts login for a result. A result saying the user has no city
        // then routes to the profile editor.
        tap(map, R.string.profile)
        val login = shadowOf(map).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)
        shadowOf(map).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("loggedUserHasCity", false))
        assertEquals(EditProfileActivity::class.java.name, nextActivity(map)?.component?.className)

        // After logIn, the same action opens the profile directly, showing the user's full name
        // and email. Clearing the user makes ProfileActivity finish at once.
        logIn()
        tap(map, R.string.profile)
        assertEquals(ProfileActivity::class.java.name, nextActivity(map)?.component?.className)

        val profile = start(ProfileActivity::class.java)
        assertEquals("Anna Ferrer", profile.findViewById<TextView>(R.id.nameTextView).text)
        assertEquals("anna@example.com", profile.findViewById<TextView>(R.id.emailTextView).text)
        tap(profile, R.string.become_member)
        assertEquals(Intent.ACTION_VIEW, nextActivity(profile)?.action)

        UserController.user = null
        assertTrue(start(ProfileActivity::class.java).isFinishing)
    }

    @Test
    fun suggestionFormValidatesAndComposesTheEmail() {
        val map = openMap()
        tap(map, R.string.suggestion)
        val form = start(SuggestionFormActivity::class.java, nextActivity(map)!!)
        // Sending with empty fields only shows a message. Once filled, the chooser wraps an email
        // whose subject is the selected type plus " - Android" and whose body contains the
        // sender's email line.
        tap(form, R.string.send)
        assertEquals(app.getString(R.string.empty_fields_suggestion), lastMessage())

        form.findViewById<EditText>(R.id.nameEditText).setText("Pau")
        form.findViewById<EditText>(R.id.emailEditText).setText("pau@example.com")
        form.findViewById<EditText>(R.id.commentEditText).setText("Falta un forn")
        val spinner = form.findViewById<android.widget.Spinner>(R.id.typeSpinner)
        spinner.setSelection(1)
        tap(form, R.string.send)
        val email = nextActivity(form)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${spinner.selectedItem} - Android", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Email: pau@example.com"))
    }

    @Test
    fun aPushMessageShowsTheNewsMarkUntilEventsAreOpened() {
        logIn()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // A notification posted before the map opens must have been cleared by the time the map is
        // up.
        notifications.notify(1, Notification.Builder(app, "news").setSmallIcon(R.drawable.ic_bona).build())
        val map = openMap()
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        val mark = map.findViewById<ImageView>(R.id.newsImageView)
        // With news marked as watched, opening events leaves the mark hidden.
        UserController.setNewsWatched(app, true)
        tap(map, R.string.events)
        nextActivity(map)
        assertEquals(View.GONE, mark.visibility)

        // A push message must show the mark again and reset the watched flag. The main looper is
        // idled so the resulting main-thread update runs before the checks.
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, mark.visibility)
        assertFalse(UserController.newsWatched(app))

        // Opening events hides the mark, stores the watched flag and must lead to a
        // notifications/all_read request.
        tap(map, R.string.events)
        assertEquals(View.GONE, mark.visibility)
        assertTrue(UserController.newsWatched(app))
        assertEquals(EventsActivity::class.java.name, nextActivity(map)?.component?.className)
        waitFor { server.requests().any { it.path == "notifications/all_read" } }

        // After the instance id is deleted, onNewToken gets the fresh token, and the stored token
        // must become it. The old token's DELETE must come before the last token POST.
        waitFor { UserController.currentFCMToken(app) != null }
        val stale = UserController.currentFCMToken(app)
        FirebaseInstanceId.getInstance().deleteInstanceId()
        service.onNewToken(FirebaseInstanceId.getInstance().token)
        waitFor { UserController.currentFCMToken(app) == FirebaseInstanceId.getInstance().token }
        val calls = server.requests().map { "${it.method} ${it.path}" }
        assertTrue(calls.toString(), calls.indexOf("DELETE users/token/$stale") in 0 until calls.lastIndexOf("POST users/token"))
    }
}
