/*
 * Checks WebServiceController and UserController against the shared recording server and, where a
 * specific status or body is needed, against local HttpServer instances. serve() moves the app's
 * base URL to a new local server through a system property, so every later call goes there until
 * the property is set back to server.baseUrl(). Token and logout checks read the server's recorded
 * requests, while topic checks read FirebaseMessaging's subscribed topics. Calls that no one waits
 * for are given time with settle() or waitFor before their effects are checked.
 */
package com.telvavo.catalapp

import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.loopj.android.http.RequestParams
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import com.telvavo.catalapp.WebServiceController.HTTPMethod
import com.telvavo.catalapp.WebServiceController.WebServiceResponse

class ServiceRulesTest : AppTest() {

    private val fakes = mutableListOf<HttpServer>()
    private val topic = "city-city-valencia"
    /**
     * A getter, so each read sees the current subscriptions.
     */
    private val topics get() = FirebaseMessaging.getInstance().subscribedTopics

    /** Points the app at a local server answering every call with this status and body. */
    private fun serve(status: Int, body: String) {
        // Port 0 lets the system pick a free port, which is read back from address below.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fake.createContext("/") { ex ->
            ex.requestBody.readBytes()
            // The length counts characters, which equals the byte count only for single-byte
            // bodies like the ones passed here.
            ex.sendResponseHeaders(status, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        fake.start()
        fakes += fake
        // Every call after this goes to the newest server.
        System.setProperty("catalapp.webservice.url", "http://127.0.0.1:${fake.address.port}/")
    }

    @After
    fun stopFakes() = fakes.forEach { it.stop(0) }

    private fun call(action: String, method: HTTPMethod = HTTPMethod.GET, params: RequestParams? = null, authorization: String? = null) =
        answer<WebServiceResponse> { WebServiceController.requestData(app, action, method, params, authorization, it) }

    private fun log(password: String) = answer<Any> { UserController.log(app, "anna@example.com", password, it) }

    /** Gives answers nobody waits for time to arrive. */
    private fun settle() = repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Formats a token call as method, path and token parameter; a DELETE carries the token in its
     * path and not as a parameter, so trim removes the trailing space.
     */
    private fun tokenCalls() = server.requests().filter { it.path.startsWith("users/token") }
        .map { "${it.method} ${it.path} ${it.params["token"]?.single() ?: ""}".trim() }

    @Test
    fun requestDataPicksTheAuthorizationSendsTheVersionAndJudgesNonJsonBodiesByStatus() {
        UserController.setUserSession(app, "stored")
        // An explicit authorization overrides the stored session.
        call("events", authorization = "explicit")
        assertEquals("BEARER explicit", server.requests().last().authorization)
        call("events")
        assertEquals("BEARER stored", server.requests().last().authorization)
        UserController.setUserSession(app, null)
        call("users/restore_password", HTTPMethod.POST, RequestParams("email", "anna@example.com"))
        val last = server.requests().last()
        // With no session and no explicit value, no authorization header is sent.
        assertNull(last.authorization)
        assertEquals(listOf("anna@example.com"), last.params["email"])
        // Every request carries app_version, here "V".
        assertTrue(server.requests().all { it.params["app_version"] == listOf("V") })

        serve(200, "done")
        // A body that is not JSON gives no data, and success is decided by the status alone: 200
        // succeeds and 404 does not.
        assertEquals(WebServiceResponse(null, true, 200), call("x"))
        serve(404, "missing")
        assertEquals(WebServiceResponse(null, false, 404), call("x"))
    }

    @Test
    fun emailLogInNeedsASessionReportsOnly401AsBadCredentialsAndLoadsMeWithTheNewSession() {
        // A 200 without a session still fails as no_connection and stores no session.
        serve(200, """{"user":1}""")
        assertEquals(app.getString(R.string.no_connection), log("secret1"))
        assertNull(UserController.userSession(app))
        serve(500, """{"error":{"error":"server_error"}}""")
        assertEquals(app.getString(R.string.no_connection), log("secret1"))
        System.setProperty("catalapp.webservice.url", server.baseUrl())
        // Only a 401 from create_session is reported as invalid_credentials; the 500 above gave
        // no_connection.
        assertEquals(app.getString(R.string.invalid_credentials), log("wrong"))

        var userWhenAnswered: User? = null
        val result = answer<Any> { done ->
            UserController.log(app, "anna@example.com", "secret1", object : Callback {
                override fun onCompletion(arg: Any?) {
                    // Captures the user at callback time to show that me() finished loading before
                    // the log-in answers.
                    userWhenAnswered = UserController.user
                    done.onCompletion(arg)
                }
            })
        }
        assertNull(result)
        assertEquals(1, userWhenAnswered?.id)
        val session = UserController.userSession(app)
        assertNotNull(session)
        // users/me is called with the session just stored.
        assertEquals("BEARER $session", server.requests().single { it.path == "users/me" }.authorization)
        val devices = server.requests().filter { it.path == "users/create_session" }.map { it.params["device"] }
        // Both sessions sent to the recording server, the rejected one and the accepted one, carry
        // this device.
        assertEquals(listOf(listOf(WebServiceController.device(app)), listOf(WebServiceController.device(app))), devices)
    }

    @Test
    fun meSubscribesTheCityTopicOnTheFirstLoadOnlyAndAnswersFailuresWithError404() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        logIn()
        // The first me() after log-in subscribes the user's city topic.
        assertTrue(topics.contains(topic))
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        assertNull(answer<Any> { UserController.me(app, it) })
        // A later me() does not subscribe it again.
        assertFalse(topics.contains(topic))

        UserController.setUserSession(app, "expired")
        // A me() that the server refuses answers error_404.
        assertEquals(app.getString(R.string.error_404), answer<Any> { UserController.me(app, it) })
    }

    @Test
    fun addTokenPostsOnlyForAUserReplacesAStaleTokenFirstAndKeepsOnlyAcceptedTokens() {
        UserController.setUserSession(app, "no-user")
        // A session without a loaded user sends no token.
        UserController.addToken(app)
        settle()
        assertEquals(emptyList<String>(), tokenCalls())

        logIn() // me() calls addToken
        val first = FirebaseInstanceId.getInstance().token
        waitFor { UserController.currentFCMToken(app) == first }
        assertEquals(listOf("POST users/token $first"), tokenCalls())

        FirebaseInstanceId.getInstance().deleteInstanceId()
        val second = FirebaseInstanceId.getInstance().token
        UserController.addToken(app)
        waitFor { UserController.currentFCMToken(app) == second }
        // A changed token deletes the stale one before posting the new one.
        assertEquals(listOf("POST users/token $first", "DELETE users/token/$first", "POST users/token $second"), tokenCalls())

        UserController.addToken(app) // same token again: nothing to send
        settle()
        // Posting the same token again sends nothing.
        assertEquals(3, tokenCalls().size)

        UserController.setUserSession(app, "expired") // the server refuses the next post
        FirebaseInstanceId.getInstance().deleteInstanceId()
        UserController.addToken(app)
        // The delete and post under the refused session are calls 4 and 5; the stored token stays
        // the last accepted one.
        waitFor { tokenCalls().size == 5 }
        settle()
        assertEquals(second, UserController.currentFCMToken(app))
    }

    @Test
    fun logoutDeletesTheStoredTokenWhileStillAuthorizedAndClearsTheLocalState() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        logIn()
        waitFor { UserController.currentFCMToken(app) != null }
        val token = UserController.currentFCMToken(app)
        val session = UserController.userSession(app)
        assertTrue(topics.contains(topic))

        // Logout clears the user, token, session and city topic before the delete request is
        // answered.
        UserController.logout(app)
        assertNull(UserController.user)
        assertNull(UserController.currentFCMToken(app))
        assertNull(UserController.userSession(app))
        assertFalse(topics.contains(topic))
        // The login's POST and the logout's DELETE make two token calls.
        waitFor { tokenCalls().size == 2 }
        val delete = server.requests().last()
        assertEquals("DELETE users/token/$token", "${delete.method} ${delete.path}")
        // The delete still uses the session that logout cleared locally.
        assertEquals("BEARER $session", delete.authorization)
    }

    @Test
    fun restorePasswordNamesTheNestedErrorKeyAndAnswersNullOnSuccess() {
        // The nested error key is mapped to email_not_found.
        assertEquals(app.getString(R.string.email_not_found),
            answer<Any> { UserController.restorePassword(app, "nobody@example.com", it) })
        assertNull(answer<Any> { UserController.restorePassword(app, "anna@example.com", it) })
        serve(502, "Bad gateway")
        // A non-JSON 502 answers no_server_access.
        assertEquals(app.getString(R.string.no_server_access),
            answer<Any> { UserController.restorePassword(app, "anna@example.com", it) })
    }
}
