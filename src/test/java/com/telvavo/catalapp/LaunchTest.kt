/*
 * Drives SplashActivity through each launch stage by changing the stored flags between starts.
 * Without an accepted policy, it leads to the policy screen and Crashlytics (Fabric) stays off.
 * After the policy is accepted, Fabric starts and, 300 ms later, the tutorial opens. Once the
 * tutorial is watched, the map opens. Other tests check three things: a stored session is
 * refreshed from the test server before the map opens, accepting the policy stores it and returns
 * through the splash, and the tutorial's last page opens the map.
 */
package com.telvavo.catalapp

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.support.v4.view.ViewPager
import io.fabric.sdk.android.Fabric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LaunchTest : AppTest() {

    /**
     * Fabric keeps a singleton for the whole process. Clearing it by reflection lets the test see
     * whether this launch initialises it.
     */
    private fun resetCrashlytics() {
        Fabric::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun firstLaunchGoesThroughPolicyAndTutorialToTheMap() {
        resetCrashlytics()
        val splash = start(SplashActivity::class.java)
        assertEquals(PrivacyPolicyActivity::class.java.name, nextActivity(splash)?.component?.className)
        assertFalse(Fabric.isInitialized())

        UserController.setPolicyAccepted(app, true)
        val second = start(SplashActivity::class.java)
        assertTrue(Fabric.isInitialized())
        // The next activity is expected only after 300 ms of main-looper time, so the looper is
        // advanced that far before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(TutorialActivity::class.java.name, nextActivity(second)?.component?.className)

        UserController.setTutorialWatched(app, true)
        val third = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(MapActivity::class.java.name, nextActivity(third)?.component?.className)
    }

    @Test
    fun storedSessionIsRefreshedBeforeTheMapOpens() {
        UserController.setPolicyAccepted(app, true)
        UserController.setTutorialWatched(app, true)
        logIn()
        // Only the in-memory user is dropped. The stored session stays, so the splash has a
        // session to refresh.
        UserController.user = null

        val splash = start(SplashActivity::class.java)
        waitFor { UserController.user != null }
        assertEquals("anna@example.com", UserController.user?.email)
        waitFor { splash.isFinishing }
        assertEquals(MapActivity::class.java.name, nextActivity(splash)?.component?.className)
        // The last request whose path starts with users/me must be exactly that path, with nothing
        // appended.
        assertEquals("users/me", server.requests().last { it.path.startsWith("users/me") }.path)
    }

    @Test
    fun acceptingThePolicyStoresItAndReturnsThroughSplash() {
        val policy = start(PrivacyPolicyActivity::class.java)
        tap(policy, R.string.accept)
        assertTrue(UserController.policyAccepted(app))
        assertEquals(SplashActivity::class.java.name, nextActivity(policy)?.component?.className)
        assertTrue(policy.isFinishing)
    }

    @Test
    fun tutorialHasThreePagesAndTheLastOneOpensTheMap() {
        val tutorial = start(TutorialActivity::class.java)
        val pager = tutorial.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter?.count)
        // Index 2 is the last of the three pages, where the enter button is tapped.
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        tutorial.findViewById<Button>(R.id.enterButton).performClick()
        assertTrue(UserController.tutorialWatched(app))
        assertEquals(MapActivity::class.java.name, nextActivity(tutorial)?.component?.className)
    }
}
