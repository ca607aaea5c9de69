package com.telvavo.catalapp

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.webservice.WebServiceStub

/**
 * Base of the tests: a fresh web service stand-in for each test, the app pointed at it, and no
 * user left from an earlier test (the app's controllers are process-wide objects).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: WebServiceStub
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startService() {
        installProviders()
        server = WebServiceStub.start(0)
        System.setProperty("catalapp.webservice.url", server.baseUrl())
        UserController.user = null
        UserController.setUserSession(app, null)
        UserController.setCurrentFCMToken(app, null)
    }

    /**
     * Robolectric leaves out what Android does at start: creating the manifest's content providers.
     * FileProvider keeps its roots in a static cache, and each test has a new data directory.
     */
    private fun installProviders() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    @After
    fun stopService() {
        server.stop()
        // Answers still on their way belong to this test, not to the next one.
        repeat(20) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs the main looper until condition holds; the web service answers on other threads. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Calls the web service through the app's own controllers and waits for the answer. */
    fun <T> answer(call: (Callback) -> Unit): T? {
        var result: Any? = null
        var done = false
        call(object : Callback {
            override fun onCompletion(arg: Any?) {
                result = arg
                done = true
            }
        })
        waitFor { done }
        @Suppress("UNCHECKED_CAST")
        return result as T?
    }

    fun logIn(email: String = "anna@example.com", password: String = "secret1") {
        answer<Any>{ UserController.log(app, email, password, it) }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    fun nextActivity(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun views(activity: Activity): List<View> {
        fun all(view: View): List<View> =
            if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)
        return all(activity.window.decorView)
    }

    /** The message of the dialog shown last (BaseActivity.showMessage). */
    fun lastMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /** Chooses item in the popup menu shown last, as a tap on it would (the photo menus). */
    fun chooseInMenu(item: Int) =
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(item)) }

    /** Taps the view that shows the given text, as a user would (buttons wired by android:onClick). */
    fun tap(activity: Activity, text: Int) {
        val label = activity.getString(text)
        val view = views(activity).firstOrNull { it is TextView && it.text.toString() == label }
            ?: throw AssertionError("no view shows \"$label\"")
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
