package com.telvavo.catalapp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Not a test: starts the app in Robolectric from its launcher activity, with the web service
 * stand-in running, and prints every screen it goes through (README: mvn test -Dtest=StartApp).
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            println("== ${activity.javaClass.simpleName}: ${texts(activity.window.decorView).joinToString(" | ")}")
            intent = nextActivity(activity)
        }
    }

    private fun texts(view: View): List<String> = when {
        view is TextView -> listOf(view.text.toString().replace(Regex("\\s+"), " ").trim()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
