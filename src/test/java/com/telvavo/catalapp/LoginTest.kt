/*
 * Drives the login screen under Robolectric against the test server from AppTest. It covers email
 * log-in, password restoring, registration, Facebook and Google sign-in, and the no-promo link.
 * Each test starts LoginActivity, fills fields with text, presses buttons with tap, and uses
 * waitFor until the expected message or state appears. loggedIn then checks the finished screen's
 * result and the user held by UserController. Answers from other screens (city selector, gallery,
 * Facebook, Google) are not produced by those screens. The test builds each returned intent itself
 * and hands it back with receiveResult.
 */
package com.telvavo.catalapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.util.Date

class LoginTest : AppTest() {

    /**
     * Replaces the whole text of the EditText with the given id. An empty value clears the field,
     * which the restore-password case relies on.
     */
    private fun text(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /** The screen closes with OK for its caller, telling whether the user has a city. */
    private fun loggedIn(login: LoginActivity, email: String, hasCity: Boolean) {
        // Finishing is awaited first because log-in completes only after waitFor polling. Reading
        // the user or result code earlier would see the state from before the answer.
        waitFor { login.isFinishing }
        assertEquals(email, UserController.user?.email)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The default given to getBooleanExtra is the opposite of the expected value. A missing
        // extra therefore fails the assertion instead of passing by default.
        assertEquals(hasCity, shadowOf(login).resultIntent.getBooleanExtra("loggedUserHasCity", !hasCity))
    }

    @Test
    fun emailLogInReportsBadCredentialsAndLostServerAndRestoresPasswords() {
        val login = start(LoginActivity::class.java)
        text(login, R.id.emailEditText, "anna@example.com")
        text(login, R.id.passwordEditText, "wrong")
        // A wrong password must come back as the invalid-credentials message, which is awaited
        // because it arrives after a server round trip.
        tap(login, R.string.log_in)
        waitFor { lastMessage() == app.getString(R.string.invalid_credentials) }

        // Forgot-password uses whatever is in the email field. A known address gets the sent
        // message and an unknown one gets the not-found message. An empty field gets its prompt
        // without any waiting, so the final assertion checks it straight away.
        tap(login, R.string.forgot_password)
        waitFor { lastMessage() == app.getString(R.string.restore_email_sent) }
        text(login, R.id.emailEditText, "nobody@example.com")
        tap(login, R.string.forgot_password)
        waitFor { lastMessage() == app.getString(R.string.email_not_found) }
        text(login, R.id.emailEditText, "")
        tap(login, R.string.forgot_password)
        assertEquals(app.getString(R.string.write_email_to_restore_password), lastMessage())

        text(login, R.id.emailEditText, "anna@example.com")
        text(login, R.id.passwordEditText, "secret1")
        tap(login, R.string.log_in)
        loggedIn(login, "anna@example.com", hasCity = true)

        // With the server stopped, the fresh screen's fields are empty, yet the message expected
        // is no connection rather than a validation message.
        server.stop()
        val offline = start(LoginActivity::class.java)
        tap(offline, R.string.log_in)
        waitFor { lastMessage() == app.getString(R.string.no_connection) }
    }

    @Test
    fun registeringNeedsThePolicyAndEveryFieldThenLogsTheNewUserIn() {
        val login = start(LoginActivity::class.java)
        // The policy switch is checked before the fields. With it off, register asks for the
        // policy. With it on but fields empty, it asks for every field.
        tap(login, R.string.create_account)
        tap(login, R.string.register)
        assertEquals(app.getString(R.string.must_accept_policy), ShadowToast.getTextOfLatestToast())
        login.findViewById<Switch>(R.id.privacySwitch).isChecked = true
        tap(login, R.string.register)
        assertEquals(app.getString(R.string.empty_fields_register), ShadowToast.getTextOfLatestToast())

        // Tapping the city field starts the city selector for a result. The test runs that
        // selector with the same intent, waits for the single match of the accented search, clicks
        // it and returns its result, which must fill the city field.
        login.findViewById<EditText>(R.id.cityEditText).performClick()
        val selector = shadowOf(login).nextStartedActivityForResult
        val cities = start(CitySelectorActivity::class.java, selector.intent)
        text(cities, R.id.searchEditText, "valè")
        val list = cities.findViewById<android.widget.ListView>(R.id.listView)
        waitFor { list.adapter.count == 1 }
        shadowOf(list).performItemClick(0)
        shadowOf(login).receiveResult(selector.intent, shadowOf(cities).resultCode, shadowOf(cities).resultIntent)
        assertEquals("València", login.findViewById<TextView>(R.id.cityEditText).text.toString())

        // Storage permission is granted before the photo view is tapped. The chosen content URI is
        // registered with a raw image's stream, so the screen reads real image bytes from it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        login.findViewById<android.view.View>(R.id.photoImageView).performClick()
        chooseInMenu(R.id.action_gallery)
        val gallery = shadowOf(login).nextStartedActivityForResult
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(photo, app.resources.openRawResource(R.drawable.ic_bona))
        shadowOf(login).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(photo))

        text(login, R.id.nameEditText, "Pere")
        text(login, R.id.surnameEditText, "Roig")
        text(login, R.id.registerEmailEditText, "pere@example.com")
        text(login, R.id.registerPasswordEditText, "secret9")
        tap(login, R.string.register)
        loggedIn(login, "pere@example.com", hasCity = true)
        // The register request must carry the selected city's id and an encoded photo. This shows
        // both the selector result and the gallery result reached the form.
        val register = server.requests().first { it.path == "users/register" }.params
        assertEquals("city-valencia", register["city_id"]?.first())
        assertTrue(register.containsKey("photo_b64"))
    }

    @Test
    fun facebookSignInAnswerLogsTheUserIn() {
        // Must run before the sign-in starts so the SDK's profile request is answered locally.
        answerFacebookMeRequests()
        val login = start(LoginActivity::class.java)
        tap(login, R.string.log_with_facebook)
        val facebook = shadowOf(login).nextStartedActivityForResult
        // The SDK's own login request is read back from the launch intent, because the result has
        // to be built from that same request object.
        val request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<android.os.Parcelable>("request")!!
        val token = AccessToken("token", app.getString(R.string.facebook_app_id), "fb-5", listOf("public_profile", "email"),
            null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(Date().time + 3600000), Date(), null)
        // createTokenResult is not public, so it is reached by reflection and invoked statically
        // with the request and a token that expires one hour (3600000 ms) from now. The result
        // goes back under the SDK fragment's result key.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as android.os.Parcelable
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))

        // The email comes from the locally answered profile, and this sign-in must report no city.
        loggedIn(login, "pere@example.com", hasCity = false)
        assertEquals("fb-5", UserController.user?.facebookId)
    }

    @Test
    fun googleSignInAnswerLogsTheUserIn() {
        val login = start(LoginActivity::class.java)
        tap(login, R.string.log_with_google)
        val google = shadowOf(login).nextStartedActivityForResult
        // The screen must launch Google sign-in under this request code; the answer below is
        // delivered to that same intent.
        assertEquals(1891, google.requestCode)
        // GoogleSignInAccount.zaa builds the account from JSON, and it returns with
        // Status.RESULT_SUCCESS; the user's name must come from the givenName field.
        val account = GoogleSignInAccount.zaa("""{"id":"g-7","email":"laia@example.com","givenName":"Laia","familyName":"Puig",
            "photoUrl":"https://photos.example/laia.jpg","expirationTime":4102444800,"obfuscatedIdentifier":"g-7","grantedScopes":["email"]}""")
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))

        loggedIn(login, "laia@example.com", hasCity = false)
        assertEquals("Laia", UserController.user?.name)
    }

    @Test
    fun noPromoLinkShowsMoreInfo() {
        val login = start(LoginActivity::class.java)
        val noPromo = login.findViewById<TextView>(R.id.noPromoTextView)
        (noPromo.text as Spanned).getSpans(0, noPromo.text.length, ClickableSpan::class.java).single().onClick(noPromo)
        val moreInfo = start(MoreInfoActivity::class.java, nextActivity(login)!!)
        val body = moreInfo.findViewById<TextView>(R.id.moreInfoTextView).text as Spanned
        // The body must be rendered HTML: links become URL spans and no raw tag character remains.
        assertTrue(body.getSpans(0, body.length, URLSpan::class.java).isNotEmpty())
        assertTrue(!body.contains("<"))
    }

    /** Facebook's Graph server can't be reached here: its answer to "me" comes from this test. */
    private fun answerFacebookMeRequests() {
        try {
            // A JVM accepts setURLStreamHandlerFactory only once and throws an Error on any later
            // call. A second test using this lands in the empty catch and keeps the first factory.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): HttpURLConnection {
                        // Any https request other than a Graph path ending in /me fails with
                        // IOException, so no other host is contacted.
                        if (!url.host.startsWith("graph.") || !url.path.endsWith("/me")) throw IOException("offline")
                        return object : HttpURLConnection(url) {
                            override fun connect() {}
                            override fun disconnect() {}
                            override fun usingProxy() = false
                            // Every intercepted call answers 200 with a fixed profile whose id
                            // matches the token's user id.
                            override fun getResponseCode() = 200
                            override fun getInputStream(): InputStream = ByteArrayInputStream(
                                """{"id":"fb-5","email":"pere@example.com","first_name":"Pere","last_name":"Roig"}""".toByteArray())
                        }
                    }
                }
            }
        } catch (alreadySet: Error) {
        }
    }
}
