package com.calriza.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app the way Android does, with Robolectric as the host, and prints each screen it
 * reaches: `mvn -B test -Dtest=StartApp`. It does the host's part and no more.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Android creates the app's content providers when the process starts.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            println("Reached ${screen.simpleName}")
            // The launcher screen moves on by itself after its delay: let that time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}
