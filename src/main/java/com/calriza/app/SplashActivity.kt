/*
 * Shows a splash screen and then routes to the next screen. It reads the installed version name
 * into a label and fades and slides in the logo, title, tagline and footer in three animation
 * groups played one after another. After a fixed delay it fades the whole content view out. It
 * then opens the main screen if FirebaseAuth has a signed-in user, or the auth screen if not. The
 * entrance animations and the navigation timer both start in onCreate and run independently, so
 * the delay counts from creation, not from the end of the animations.
 */
package com.calriza.app

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

class SplashActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds before the exit fade starts. The staged entrance takes 900 + 700 + 750
     * = 2350 ms, so the full layout stays still for about 2.65 s before the fade.
     */
    private val splashDelay = 5000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val rootView = findViewById<View>(android.R.id.content)
        val splashLogo = findViewById<ImageView>(R.id.splashLogo)
        val splashVersion = findViewById<TextView>(R.id.splashVersion)

        // Uses the flags-object overload on API 33 and above and the int overload below it. Any
        // throwable, null or blank name falls back to "1.0", so the label always gets a value.
        val versionName = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName
            }
        } catch (_: Throwable) {
            null
        }?.takeIf { it.isNotBlank() } ?: "1.0"
        splashVersion.text = getString(R.string.splash_version_format, versionName)
        val appTitle = findViewById<TextView>(R.id.appTitle)
        val splashTagline = findViewById<TextView>(R.id.splashTagline)
        val splashUnderline = findViewById<View>(R.id.splashUnderline)
        val footerGroup = findViewById<LinearLayout>(R.id.footerGroup)

        // All children start together. The logo runs for 900 ms, and the version and title finish
        // earlier at 650 and 700 ms, so the set lasts 900 ms.
        val heroIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(splashLogo, View.ALPHA, 0f, 1f).setDuration(900),
                ObjectAnimator.ofFloat(splashLogo, View.TRANSLATION_Y, 32f, 0f).setDuration(900),
                ObjectAnimator.ofFloat(splashLogo, View.SCALE_X, 0.9f, 1f).setDuration(900),
                ObjectAnimator.ofFloat(splashLogo, View.SCALE_Y, 0.9f, 1f).setDuration(900),
                ObjectAnimator.ofFloat(splashVersion, View.ALPHA, 0f, 1f).setDuration(650),
                ObjectAnimator.ofFloat(splashVersion, View.TRANSLATION_Y, 14f, 0f).setDuration(650),
                ObjectAnimator.ofFloat(appTitle, View.ALPHA, 0f, 1f).setDuration(700),
                ObjectAnimator.ofFloat(appTitle, View.TRANSLATION_Y, 18f, 0f).setDuration(700)
            )
            // An interpolator set on the AnimatorSet is applied to every child animator in it.
            interpolator = AccelerateDecelerateInterpolator()
        }

        val detailsIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(splashTagline, View.ALPHA, 0f, 1f).setDuration(700),
                ObjectAnimator.ofFloat(splashTagline, View.TRANSLATION_Y, 20f, 0f).setDuration(700),
                ObjectAnimator.ofFloat(splashUnderline, View.ALPHA, 0f, 1f).setDuration(520)
            )
            interpolator = AccelerateDecelerateInterpolator()
        }

        val footerIn = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(footerGroup, View.ALPHA, 0f, 1f).setDuration(750),
                ObjectAnimator.ofFloat(footerGroup, View.TRANSLATION_Y, 16f, 0f).setDuration(750)
            )
            interpolator = AccelerateDecelerateInterpolator()
        }

        // Each group starts only when the previous one's longest child ends. Details start at 900
        // ms, the footer starts at 1600 ms, and everything ends at 2350 ms.
        AnimatorSet().apply {
            playSequentially(heroIn, detailsIn, footerIn)
            start()
        }

        // Navigate after splash delay; destination depends on FirebaseAuth session.
        Handler(Looper.getMainLooper()).postDelayed({
            // The 320 ms fade starts at 5000 ms, so navigation happens about 5320 ms after
            // onCreate.
            rootView
                .animate()
                .alpha(0f)
                .setDuration(320)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    // The activity may have been closed during the wait or the fade, so this
                    // returns without starting another screen from it.
                    if (isFinishing || isDestroyed) return@withEndAction
                    val isLoggedIn = FirebaseAuth.getInstance().currentUser != null
                    val next = if (isLoggedIn) MainActivity::class.java else NativeAuthActivity::class.java
                    startActivity(Intent(this@SplashActivity, next))
                    // The custom zoom transition is applied to the startActivity call just before
                    // it.
                    overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out)
                    // Finishing removes the splash from the back stack, so Back from the next
                    // screen does not return here.
                    finish()
                }
                .start()
        }, splashDelay)
    }
}
