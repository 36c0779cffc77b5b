/*
 * Checks where the splash screen leads: nextScreenAfterSplash builds SplashActivity, checks its
 * version label, then runs the main looper to 5000 ms and 5400 ms after its start time. No next
 * screen may start by the first mark, and the one started by the second is returned. The test runs
 * it signed out, then after creating an account, which also signs that account in.
 */
package com.calriza.app

import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @After
    fun tearDown() = FirebaseAuth.getInstance().signOut()

    /** Runs the main looper until [ms] after [start] (setting up runs the splash animations). */
    private fun idleUntil(start: Long, ms: Long) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + ms - SystemClock.uptimeMillis()))

    private fun nextScreenAfterSplash(): String? {
        // Taken before setup so both marks count from before the activity exists. If the clock
        // reads start + 300 after setup, the first idle lasts 4700 ms and the second 400 ms.
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("v1.0", splash.findViewById<TextView>(R.id.splashVersion).text.toString())
        idleUntil(start, 5000)
        assertNull(shadowOf(splash).nextStartedActivity)
        idleUntil(start, 5400)
        // Null when nothing was started by the 5400 ms mark.
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun opensSignInWhenNobodyIsSignedInAndMainWhenSomebodyIs() {
        assertEquals(NativeAuthActivity::class.java.name, nextScreenAfterSplash())
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("splash@example.com", "secret1")
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash())
    }
}
