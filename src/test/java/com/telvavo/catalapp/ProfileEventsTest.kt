/*
 * Drives the profile editor, the events list and the event detail screens under Robolectric, using
 * the login, start, tap and wait helpers inherited from AppTest. Each test works a screen the way
 * a user would, then checks the user model, the FirebaseMessaging topics or the requests recorded
 * by the shared server. City topics follow the pattern the assertions check: the cityId
 * "city-castello" is subscribed as "city-city-castello". A save counts as done once the edit
 * activity is finishing, so later assertions run only after the asynchronous save has answered.
 */
package com.telvavo.catalapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileEventsTest : AppTest() {

    private fun field(activity: Activity, id: Int) = activity.findViewById<EditText>(id)

    /**
     * Clicking the city field starts a picker for result; the test answers it directly with the
     * City encoded by Gson under the "city" extra, in the form the editor reads back.
     */
    private fun chooseCity(edit: EditProfileActivity, city: City) {
        field(edit, R.id.cityEditText).performClick()
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("city", Gson().toJson(city)))
    }

    @Test
    fun editProfileSavesFieldsAndCityTopicAndChangesThePassword() {
        logIn()
        // Subscribing the old city first lets the test check that a successful save drops it.
        FirebaseMessaging.getInstance().subscribeToTopic("city-city-valencia")
        val edit = start(EditProfileActivity::class.java)
        assertEquals("Ferrer", field(edit, R.id.surnameEditText).text.toString())

        // An empty name must stop the save with the empty_fields_profile message and leave the
        // activity open for the next step.
        field(edit, R.id.nameEditText).setText("")
        tap(edit, R.string.save)
        assertEquals(app.getString(R.string.empty_fields_profile), lastMessage())

        chooseCity(edit, City("Castelló de la Plana", "city-castello"))
        field(edit, R.id.nameEditText).setText("Anna Maria")
        tap(edit, R.string.save)
        waitFor { edit.isFinishing }
        assertEquals("Anna Maria", UserController.user?.name)
        assertEquals("city-castello", UserController.user?.cityId)
        // The new city is subscribed and the previous one is removed.
        val topics = FirebaseMessaging.getInstance().subscribedTopics
        assertTrue(topics.contains("city-city-castello"))
        assertFalse(topics.contains("city-city-valencia"))

        // A fresh editor is started because the first one finished after saving.
        val passwords = start(EditProfileActivity::class.java)
        tap(passwords, R.string.change_password)
        val form = passwords.findViewById<View>(R.id.passwordWrapperLayout)
        assertEquals(View.VISIBLE, form.visibility)
        // The clicks follow the validation order: both fields empty, then a mismatch, then equal
        // passwords, after which the form hides on success.
        passwords.findViewById<View>(R.id.changePasswordButton).performClick()
        assertEquals(app.getString(R.string.empty_passwords), lastMessage())
        field(passwords, R.id.passwordEditText).setText("new-secret")
        field(passwords, R.id.confirmPasswordEditText).setText("other")
        passwords.findViewById<View>(R.id.changePasswordButton).performClick()
        assertEquals(app.getString(R.string.passwords_dont_match), lastMessage())
        field(passwords, R.id.confirmPasswordEditText).setText("new-secret")
        passwords.findViewById<View>(R.id.changePasswordButton).performClick()
        waitFor { form.visibility == View.GONE }
        // A null answer from logging in again with the new password shows that the server stored
        // it.
        assertEquals(null, answer<String> { UserController.log(app, "anna@example.com", "new-secret", it) })
    }

    @Test
    fun aFirstCityIsSubscribedAndAFailedSaveKeepsTheCityTopic() {
        val messaging = FirebaseMessaging.getInstance()
        // Starts with the Barcelona topic absent, so the first city choice must add it.
        messaging.unsubscribeFromTopic("city-city-barcelona")
        // Registers a user without a city, so the editor's first save has no previous topic to
        // drop.
        assertEquals(null, answer<Any> { User().apply { email = "pau@example.com"; password = "secret4"; name = "Pau"; surname = "Vidal" }.save(app, it) })
        logIn("pau@example.com", "secret4")
        val edit = start(EditProfileActivity::class.java)
        chooseCity(edit, City("Barcelona", "city-barcelona"))
        tap(edit, R.string.save)
        waitFor { edit.isFinishing }
        assertTrue(messaging.subscribedTopics.contains("city-city-barcelona"))

        val offline = start(EditProfileActivity::class.java)
        chooseCity(offline, City("València", "city-valencia"))
        // With the server stopped the save fails with no_server_access, and the Barcelona topic
        // must survive because only a saved change moves the subscription.
        server.stop()
        tap(offline, R.string.save)
        waitFor { lastMessage() == app.getString(R.string.no_server_access) }
        assertTrue(messaging.subscribedTopics.contains("city-city-barcelona"))
    }

    @Test
    fun aCameraPhotoIsShownAndSentWithTheProfile() {
        logIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val edit = start(EditProfileActivity::class.java)
        val button = edit.findViewById<CircleImageView>(R.id.photoButton)
        button.performClick()
        chooseInMenu(R.id.action_camera)
        val camera = shadowOf(edit).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The capture intent carries the URI the editor will read; the test writes the camera's
        // picture there itself.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val shown = (button.drawable as BitmapDrawable).bitmap
        // The 800 by 600 picture is shown at 400 by 300, half on each side.
        assertEquals(400 to 300, shown.width to shown.height)

        val before = UserController.user?.photo
        tap(edit, R.string.save)
        waitFor { edit.isFinishing }
        // The save posts the picture under photo_b64, and the stored photo changes.
        assertTrue(server.requests().any { it.params.containsKey("photo_b64") })
        assertNotEquals(before, UserController.user?.photo)
    }

    @Test
    fun eventsListWithDistancesOpensTheirDetail() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.4699; longitude = -0.3763 }
        val events = start(EventsActivity::class.java)
        // The fix is simulated only after the activity starts, so its location request already
        // exists.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        val list = events.findViewById<ListView>(R.id.listView)
        waitFor { list.adapter.count == 3 }
        val row = list.adapter.getView(0, null, list)
        assertEquals("Mercat de Nadal en valencià", row.findViewById<TextView>(R.id.titleTextView).text)
        // The first row's distance is whole metres followed by "m", as a fix in the same city
        // gives.
        assertTrue(row.findViewById<TextView>(R.id.distanceTextView).text.matches(Regex("\\d+m")))

        shadowOf(list).performItemClick(1)
        // The detail is started from the intent the list click produced, which carries the second
        // event.
        val detail = start(EventDetailActivity::class.java, nextActivity(events)!!)
        assertEquals("Ruta de comerços", detail.findViewById<TextView>(R.id.titleTextView).text)
        assertEquals("Castelló de la Plana", detail.findViewById<TextView>(R.id.cityTextView).text)
        assertTrue(detail.findViewById<TextView>(R.id.dateTextView).text.isNotEmpty())
        // The detail asks for its own fix; this event lies in Castelló de la Plana, far enough
        // from the fix to be shown in km.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitFor { detail.findViewById<TextView>(R.id.distanceTextView).text.endsWith("km") }
    }
}
