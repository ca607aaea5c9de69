/*
 * Checks the rules of the filters, place-rating and location screens by driving their views and
 * inspecting selection states, result intents and the places/comment requests recorded by the
 * shared server. FiltersActivity is started with an optional "filters" map and returns its choices
 * under the same extra, so a test can compare the input and output maps directly. Rating pages
 * live in a ViewPager, and the page helper finds a page by its title after moving to it. The last
 * test uses LocationController on its own to check permission handling, one-shot updates and the
 * computed bounds.
 */
package com.telvavo.catalapp

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class ScreenRulesTest : AppTest() {

    /**
     * View ids in on-screen order; each selected() list is compared by position against these
     * lists.
     */
    private val categories = listOf(R.id.category1TextView, R.id.category2TextView, R.id.category3TextView,
        R.id.category4TextView, R.id.category5TextView, R.id.category6TextView, R.id.category7TextView)
    private val sorts = listOf(R.id.sort1TextView, R.id.sort2TextView, R.id.sort3TextView)

    private fun filters(extra: HashMap<String, Any>? = null): FiltersActivity =
        start(FiltersActivity::class.java, Intent(app, FiltersActivity::class.java).also { i -> extra?.let { i.putExtra("filters", it) } })

    private fun selected(a: Activity, ids: List<Int>) = ids.map { a.findViewById<View>(it).isSelected }
    /**
     * The label and scroll view holding the results option, which are visible only when a user is
     * logged in.
     */
    private fun shown(a: Activity) = listOf(R.id.textView5, R.id.horizontalScrollView3).map { a.findViewById<View>(it).visibility }

    /**
     * Applying must finish with RESULT_OK, and the returned extra is the map to compare.
     */
    private fun applied(f: FiltersActivity): Map<*, *> {
        tap(f, R.string.apply)
        assertEquals(Activity.RESULT_OK, shadowOf(f).resultCode)
        return shadowOf(f).resultIntent.getSerializableExtra("filters") as Map<*, *>
    }

    @Test
    fun filtersLeaveOutBlankAndUnchosenValuesAndNameCategoriesByTag() {
        val f = filters()
        assertEquals(listOf(View.GONE, View.GONE), shown(f))
        // With no incoming filters the first sort option is preselected.
        assertEquals(listOf(true, false, false), selected(f, sorts))
        f.findViewById<EditText>(R.id.nameEditText).setText("   ")
        f.findViewById<EditText>(R.id.cityEditText).setText(" ")
        // Bank is tapped twice, so the second tap deselects it; score and distance are sort
        // options, not categories.
        listOf(R.string.hospital, R.string.bank, R.string.cafe, R.string.bank, R.string.score, R.string.distance).forEach { tap(f, it) }
        assertEquals(listOf(false, false, true, false, true, false, false), selected(f, categories))
        // Whitespace-only name and city are left out, and categories come by their tags in
        // on-screen order, cafe before hospital, not in tap order.
        assertEquals(mapOf("categories" to listOf("cafe", "hospital")), applied(f))
    }

    @Test
    fun filtersShowTheIncomingValuesAndTheResultsOptionToAUser() {
        logIn()
        // Categories store and lodging land on the first and seventh views, sorting 2 selects the
        // third sort option, and results 1 selects the second results option.
        val incoming = hashMapOf<String, Any>("name" to "forn", "city" to "València",
            "categories" to arrayListOf("store", "lodging"), "sorting" to 2, "results" to 1)
        val f = filters(incoming)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), shown(f))
        assertEquals(listOf("forn", "València"), listOf(R.id.nameEditText, R.id.cityEditText).map { f.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf(true, false, false, false, false, false, true), selected(f, categories))
        assertEquals(listOf(false, true), selected(f, listOf(R.id.results1TextView, R.id.results2TextView)))
        // Tapping the name sort moves the selection to the third option, the incoming value, so
        // the applied map equals the incoming one.
        tap(f, R.string.name)
        assertEquals(listOf(false, false, true), selected(f, sorts))
        assertEquals(incoming, applied(f))
    }

    /**
     * Loads the place from the server so it can be handed to the detail screen as JSON.
     */
    private fun place(id: String) = answer<Place> { PlacesController().get(app, id, callback = it) }!!

    private fun open(id: String): PlaceDetailActivity =
        start(PlaceDetailActivity::class.java, Intent(app, PlaceDetailActivity::class.java).putExtra("place", Gson().toJson(place(id))))

    /**
     * Each published rating sends one request to this path.
     */
    private fun comments() = server.requests().filter { it.path == "places/comment" }

    /** The rating page with the given title, after showing the page at position. */
    private fun page(detail: PlaceDetailActivity, title: Int, position: Int = 0): View {
        detail.findViewById<ViewPager>(R.id.viewPager).currentItem = position
        // Idling for 100 ms lets the pager settle on the new page before its views are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val titleView = views(detail).first { it.id == R.id.titleTextView && (it as TextView).text == app.getString(title) }
        // Walks up from the title to the view whose parent is the ViewPager, the page root,
        // because neighbouring pages are also attached.
        return generateSequence(titleView) { it.parent as? View }.first { it.parent is ViewPager }
    }

    @Test
    fun onlyRatingsWithOralOrBothOtherScoresTextOrPhotoArePublished() {
        logIn()
        val detail = open("place-hostal-del-turia")
        val wrapper = detail.findViewById<View>(R.id.ratingWrapperLayout)
        // Returns false only when the empty_rating_invalid message appears; any other outcome
        // counts as an attempt that reached publishing.
        fun published(photo: Bitmap? = null, set: Rating.() -> Unit): Boolean {
            val visibility = wrapper.visibility
            // Clearing the dialogs makes the next check see only the dialog this publish opens.
            ShadowAlertDialog.reset()
            detail.publish(Rating().apply(set), photo, false)
            if (lastMessage() == app.getString(R.string.empty_rating_invalid)) return false
            // Done when the overlay toggles on success or an error message replaces the waiting one.
            waitFor { wrapper.visibility != visibility || ShadowAlertDialog.getLatestAlertDialog() !is ProgressDialog }
            return true
        }
        // An oral score alone publishes, even at 0, while a written or virtual score needs the
        // other one; blank text does not count, and a photo alone publishes.
        assertEquals(listOf(true, false, false, true, false, true), listOf(
            published { oralScore = 0 },
            published { writtenScore = 3 },
            published { virtualScore = 3 },
            published { writtenScore = 3; virtualScore = 1 },
            published { text = "  " },
            published(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) {}))
        // Each of the three accepted ratings produced one comment request.
        assertEquals(3, comments().size)
    }

    @Test
    fun aScoreIsSelectedAloneAndTappingItAgainClearsIt() {
        logIn()
        val detail = open("place-hostal-del-turia")
        detail.findViewById<Button>(R.id.rateButton).performClick()
        // The adapter's rating object is what the score buttons write to.
        val rating = (detail.findViewById<ViewPager>(R.id.viewPager).adapter as RatingAdapter).rating
        // Pairs each page title with the score it sets; the loop index is the page position.
        listOf<Pair<Int, () -> Int?>>(R.string.oral_care to { rating.oralScore },
            R.string.written_care to { rating.writtenScore }, R.string.virtual_care to { rating.virtualScore }
        ).forEachIndexed { position, (title, score) ->
            val p = page(detail, title, position)
            val buttons = listOf(R.id.score0Button, R.id.score1Button, R.id.score2Button, R.id.score3Button, R.id.score4Button).map { p.findViewById<View>(it) }
            // Choosing 1 after 3 leaves only 1 selected, so the scores on a page exclude each
            // other.
            buttons[3].performClick()
            buttons[1].performClick()
            assertEquals(listOf(false, true, false, false, false), buttons.map { it.isSelected })
            assertEquals(1, score())
            // A second tap on the chosen score clears the selection and sets the score to null.
            buttons[1].performClick()
            assertEquals(List(5) { false }, buttons.map { it.isSelected })
            assertNull(score())
        }
    }

    @Test
    fun aDeletedPhotoIsSentAsErasedUntilANewOneIsPicked() {
        logIn("joan@example.com", "secret2")
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE)
        val detail = open("place-cafe-la-taronja")
        // An empty result for request code 200 is treated as a refused permission and shows the
        // toast.
        detail.onRequestPermissionsResult(200, arrayOf(), intArrayOf()) // an interrupted request
        assertEquals("Required permission is disable.", ShadowToast.getTextOfLatestToast())
        // The photo page is position 3; tapping its image opens a popup menu, which menu()
        // returns.
        fun menu() = page(detail, R.string.wanna_add_photo_, 3).findViewById<View>(R.id.imageView).performClick()
            .let { ShadowPopupMenu.getLatestPopupMenu() }
        fun choose(item: Int) { menu(); chooseInMenu(item) }
        fun publish(): Map<String, List<String>> {
            // The publish button is on page 4; the rating overlay hides once the request succeeds,
            // and the params of the last comment request are returned.
            page(detail, R.string.extra_comments, 4).findViewById<Button>(R.id.publishButton).performClick()
            waitFor { detail.findViewById<View>(R.id.ratingWrapperLayout).visibility == View.GONE }
            return comments().last().params
        }

        detail.findViewById<Button>(R.id.rateButton).performClick()
        choose(R.id.action_delete)
        // After a delete, the menu no longer offers delete while no photo is set.
        assertNull(menu().menu.findItem(R.id.action_delete))
        choose(R.id.action_gallery)
        val gallery = shadowOf(detail).nextStartedActivityForResult
        val photo = Uri.parse("content://media/external/images/media/8")
        // Registers a raw image resource as the content behind the gallery URI so the screen can
        // read it.
        shadowOf(app.contentResolver).registerInputStream(photo, app.resources.openRawResource(R.drawable.ic_bona))
        shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(photo))
        var sent = publish()
        assertTrue(sent.containsKey("photo"))
        // A freshly picked photo is sent as the photo part, with no erase flag.
        assertFalse(sent.containsKey("photo_erased"))

        detail.findViewById<Button>(R.id.rateButton).performClick()
        choose(R.id.action_delete)
        sent = publish()
        // Deleting in a new rating sends photo_erased as "1" and no photo part.
        assertEquals(listOf("1"), sent["photo_erased"])
        assertFalse(sent.containsKey("photo"))
        // The server then keeps no photo URL on the comment of user id 2 for this place.
        assertNull(place("place-cafe-la-taronja").comments.first { it.userId == 2 }.photoUrl)
    }

    @Test
    fun locationWaitsForPermissionThenDeliversOneFixPerUpdateAndBoundsStartSouthWest() {
        val host = start(MoreInfoActivity::class.java)
        val fixes = mutableListOf<Double>()
        // Creating the controller asks the host for both location permissions with request code
        // 300.
        val controller = LocationController(object : LocationControllerDelegate {
            override fun locationUpdated(location: Location) { fixes.add(location.latitude) }
        }, host)
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(300, request.requestCode)
        assertEquals(setOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions.toSet())
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(provider: String, latitude: Double) {
            manager.simulateLocation(Location(provider).apply { this.latitude = latitude; longitude = -0.37 })
            // Idling the main looper delivers pending listener callbacks before the next check.
            shadowOf(Looper.getMainLooper()).idle()
        }
        fix(LocationManager.GPS_PROVIDER, 39.1)
        // Before the permissions are granted, no fix reaches the delegate.
        assertEquals(emptyList<Double>(), fixes)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        host.onRequestPermissionsResult(300, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(39.1), fixes) // the last known fix, at once
        fix(LocationManager.GPS_PROVIDER, 39.2)
        fix(LocationManager.NETWORK_PROVIDER, 39.3)
        // Each update accepts one fix: the network fix 39.3 that follows the GPS fix 39.2 is
        // dropped.
        assertEquals(listOf(39.1, 39.2), fixes)
        assertEquals(0, manager.locationUpdateListeners.size) // neither provider keeps running
        // Each updateLocation call asks for one more fix, which here comes from the network
        // provider.
        controller.updateLocation()
        fix(LocationManager.NETWORK_PROVIDER, 39.4)
        assertEquals(listOf(39.1, 39.2, 39.4), fixes)
        controller.updateLocation()
        // destroy drops the request opened by the second updateLocation, which never got a fix.
        controller.destroy()
        assertEquals(0, manager.locationUpdateListeners.size)

        val centre = LatLng(39.4699, -0.3763)
        val bounds = controller.getBounds(centre, 1000.0)
        val sw = bounds.southwest
        val ne = bounds.northeast
        // The bounds enclose the centre on both axes.
        assertTrue("$sw $ne", sw.latitude < centre.latitude && centre.latitude < ne.latitude
                && sw.longitude < centre.longitude && centre.longitude < ne.longitude)
        for (corner in listOf(sw, ne)) {
            val metres = FloatArray(1)
            Location.distanceBetween(centre.latitude, centre.longitude, corner.latitude, corner.longitude, metres)
            // Each corner lies 1000 m from the centre, within 10 m, so the radius is measured out
            // to the corners.
            assertEquals(1000f, metres[0], 10f)
        }
    }
}
