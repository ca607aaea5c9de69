/*
 * Runs the place detail screen with places fetched from the test server through PlacesController
 * and passed in as JSON. The tests read scores, comments and share intents, and check that
 * favouriting asks for login first and then changes on the server. They also walk the rating pager
 * to publish a score, a photo and a comment. Pager pages are found by their title text after
 * briefly idling the main looper.
 */
package com.telvavo.catalapp

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class PlaceDetailTest : AppTest() {

    /**
     * Fetches a place through answer and fails at once if the callback yielded null.
     */
    private fun place(placeId: String): Place = answer<Place> { PlacesController().get(app, placeId, callback = it) }!!

    private fun open(placeId: String): PlaceDetailActivity =
        start(PlaceDetailActivity::class.java, Intent(app, PlaceDetailActivity::class.java).putExtra("place", Gson().toJson(place(placeId))))

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The rating page whose title is the given string. */
    private fun page(detail: PlaceDetailActivity, title: Int): View {
        // Idles 100 ms so the pager settles, then climbs from the title view to the ViewPager's
        // direct child, which is the page itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val titleView = views(detail).first { it.id == R.id.titleTextView && (it as TextView).text == app.getString(title) }
        return generateSequence(titleView) { it.parent as? View }.first { it.parent is ViewPager }
    }

    private fun showPage(detail: PlaceDetailActivity, position: Int) {
        detail.findViewById<ViewPager>(R.id.viewPager).currentItem = position
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun detailShowsScoresCommentsAndShares() {
        val detail = open("place-forn-sant-nicolau")
        assertEquals("Forn de Sant Nicolau", text(detail, R.id.nameTextView))
        assertEquals(app.getString(R.string.store) + ", " + app.getString(R.string.cafe), text(detail, R.id.typesTextView))
        // The place has two ratings, with oral and written counts of 2 and a virtual count of 1.
        // The visitor has not rated it, so the button reads rate.
        assertEquals(String.format(app.getString(R.string.rating_number), 2), text(detail, R.id.globalValorationTextView))
        assertEquals(listOf("2", "2", "1"), listOf(R.id.oralScoreCountTextView, R.id.writtenScoreCountTextView, R.id.virtualScoreCountTextView).map { text(detail, it) })
        assertEquals(app.getString(R.string.rate), text(detail, R.id.rateButton))

        // Detailed mode swaps the global score layout for the detailed one, and the mode toggle
        // then hides the image.
        detail.findViewById<Button>(R.id.detailedButton).performClick()
        assertEquals(View.VISIBLE, detail.findViewById<ConstraintLayout>(R.id.detailedScoreLayout).visibility)
        assertEquals(View.GONE, detail.findViewById<ConstraintLayout>(R.id.globalScoreLayout).visibility)
        detail.findViewById<ImageButton>(R.id.toggleModeButton).performClick()
        assertEquals(View.INVISIBLE, detail.findViewById<View>(R.id.imageView).visibility)

        detail.findViewById<ImageButton>(R.id.shareButton).performClick()
        // Sharing goes through a chooser, so the payload is the wrapped EXTRA_INTENT, whose text
        // starts with the place name.
        val shared = nextActivity(detail)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Forn de Sant Nicolau"))

        val list = detail.findViewById<ListView>(R.id.listView)
        assertEquals(2, list.adapter.count)
        // The second comment row is inflated directly; sharing it must send text starting with
        // look_comment formatted with that row's comment.
        val row = list.adapter.getView(1, null, list)
        assertEquals("Joan Martí", row.findViewById<TextView>(R.id.nameTextView).text)
        row.findViewById<ImageButton>(R.id.shareButton).performClick()
        val comment = nextActivity(detail)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = row.findViewById<TextView>(R.id.commentTextView).text.toString()
        assertTrue(comment.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(app.getString(R.string.look_comment, text)))
    }

    @Test
    fun favouriteAsksToLogInThenFlipsOnTheServer() {
        val detail = open("place-forn-sant-nicolau")
        val fav = detail.findViewById<ImageButton>(R.id.favButton)
        // Without a user, favouriting shows a message and a dialog, and its positive button starts
        // login for a result under its own request code.
        fav.performClick()
        assertEquals(app.getString(R.string.you_must_be_logged_to_fav), lastMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val login = shadowOf(detail).nextStartedActivityForResult
        assertEquals(1892, login.requestCode)
        assertEquals(LoginActivity::class.java.name, login.intent.component?.className)

        logIn()
        // The login result carries the place as JSON again. Its favourite starts off (ic_fav), a
        // click flips the icon at once, and the server's copy is polled until it agrees.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK,
            Intent().putExtra("place", Gson().toJson(place("place-forn-sant-nicolau"))))
        assertEquals(R.drawable.ic_fav, shadowOf(fav.drawable).createdFromResId)
        fav.performClick()
        assertEquals(R.drawable.ic_fav_filled, shadowOf(fav.drawable).createdFromResId)
        waitFor { place("place-forn-sant-nicolau").favourite }
    }

    @Test
    fun ratingIsPublishedWithPhotoAndShownAndAnEmptyOneRefused() {
        logIn()
        val empty = open("place-hostal-del-turia")
        // A rating with nothing chosen is refused when publishing from the last page.
        empty.findViewById<Button>(R.id.rateButton).performClick()
        showPage(empty, 4)
        page(empty, R.string.extra_comments).findViewById<Button>(R.id.publishButton).performClick()
        assertEquals(app.getString(R.string.empty_rating_invalid), lastMessage())

        val detail = open("place-forn-sant-nicolau")
        detail.findViewById<Button>(R.id.rateButton).performClick()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.ratingWrapperLayout).visibility)
        // Only an oral score of 3 is chosen. Page 3 then adds a photo through the gallery menu
        // under its own request code, with the URI served from a raw image stream.
        page(detail, R.string.oral_care).findViewById<ImageButton>(R.id.score3Button).performClick()

        showPage(detail, 3)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        page(detail, R.string.wanna_add_photo_).findViewById<View>(R.id.imageView).performClick()
        chooseInMenu(R.id.action_gallery)
        val gallery = shadowOf(detail).nextStartedActivityForResult
        assertEquals(1890, gallery.requestCode)
        val photo = Uri.parse("content://media/external/images/media/8")
        shadowOf(app.contentResolver).registerInputStream(photo, app.resources.openRawResource(R.drawable.ic_bona))
        shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(photo))

        showPage(detail, 4)
        val comment = page(detail, R.string.extra_comments)
        // The comment is padded with spaces and must be sent trimmed. Publishing ends when the
        // rating layout is hidden.
        comment.findViewById<EditText>(R.id.editText).setText("  Tot en català  ")
        comment.findViewById<Button>(R.id.publishButton).performClick()
        waitFor { detail.findViewById<View>(R.id.ratingWrapperLayout).visibility == View.GONE }

        // The request holds only the chosen score, the trimmed text and a photo. Afterwards the
        // screen shows one more oral rating and total, and the button changes to edit rating.
        val sent = server.requests().last { it.path == "places/comment" }.params
        assertEquals("3", sent["oral_score"]?.first())
        assertEquals("Tot en català", sent["text"]?.first())
        assertTrue(sent.containsKey("photo"))
        assertFalse(sent.containsKey("written_score"))
        assertEquals("3", text(detail, R.id.oralScoreCountTextView))
        assertEquals(String.format(app.getString(R.string.rating_number), 3), text(detail, R.id.globalValorationTextView))
        assertEquals(app.getString(R.string.edit_rating), text(detail, R.id.rateButton))
    }
}
