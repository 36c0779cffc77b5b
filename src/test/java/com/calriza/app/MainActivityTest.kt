/*
 * Drives MainActivity under Robolectric and checks its behaviour through the WebView shadow and
 * the JavaScript interface registered as AndroidBridge. Bridge calls do their work, post results
 * back to the main looper and report them by evaluating JavaScript. Each test therefore calls a
 * bridge method, drains the looper with idle, and then inspects the last evaluated script or the
 * next started activity. Firebase auth is signed out and its instances cleared after every test,
 * so no user or app state carries over.
 */
package com.calriza.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs create, start and resume. The two extras turn on the connecting banner and supply
     * the token that the page later receives through bootstrapNativeSession.
     */
    private val controller: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent().putExtra("showConnecting", true).putExtra("nativeBootstrapIdToken", "boot-token")
    ).setup()
    private val activity: MainActivity get() = controller.get()
    private val webView: WebView get() = activity.findViewById(R.id.webView)
    /**
     * The bridge object is the one the activity handed to addJavascriptInterface, so calling it
     * here behaves the same as a call from page script.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    private val banner: View get() = activity.findViewById(R.id.authConnectingBanner)
    private val statusText get() = activity.findViewById<TextView>(R.id.tmLoaderStatusText).text.toString()

    /**
     * Without clearing the Firebase instances, a FirebaseApp created in one test would be reused
     * in the next, together with its signed-in user.
     */
    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * Results that bridge calls post to the main looper only run here, so any assertion on lastJs
     * after an asynchronous call needs idle first.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun lastJs() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * Takes the newest log line under the FirebaseAuthStub tag that starts with "SMS to" and the
     * phone number, and returns its last space-separated word as the code.
     */
    private fun smsCode(phone: String) = ShadowLog.getLogsForTag("FirebaseAuthStub")
        .last { it.msg.startsWith("SMS to $phone") }.msg.substringAfterLast(' ')

    @Test
    fun mainScreenLoadsThePageWithTheBridgeChannelsAndBanner() {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val channels = activity.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(
            setOf("task_alerts_v6", "admin_alerts_v6", "user_general_alerts_v6", "user_message_reply_alerts_v1", "user_acceptance_alerts_v6"),
            channels.toSet()
        )
        // On start the activity asks for POST_NOTIFICATIONS, and it is the only permission in that
        // request.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(MainActivity.isAppVisible)

        // The page has loaded: the native token goes to bootstrapNativeSession, once.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/index.html")
        idle()
        assertTrue(lastJs().contains("window.bootstrapNativeSession('boot-token', 'login')"))
        // A marker is evaluated in between, so a second injection of the token would replace it in
        // lastJs. When it survives a second onPageFinished, the token was sent only once.
        webView.evaluateJavascript("marker", null)
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/index.html")
        idle()
        assertEquals("marker", lastJs())

        // Pausing and stopping clears the static isAppVisible flag that resume had set.
        controller.pause().stop()
        assertFalse(MainActivity.isAppVisible)
    }

    @Test
    fun backWalksTheWebViewHistoryThenLeavesTheTask() {
        // While the WebView can go back, back pressed steps through its history and the activity
        // stays open.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // With no history left, the task moves to the back instead of the activity finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun fileInputsOpenAChooserAndAPendingOneIsAnsweredWhenReplaced() {
        val answers = mutableListOf<String>()
        val chrome = shadowOf(webView).webChromeClient
        // Returning true tells the WebView that the activity owns the callback. The chooser is
        // launched as a GET_CONTENT intent for a result.
        assertTrue(chrome.onShowFileChooser(webView, { answers += "first:${it?.size}" }, null))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // A second request answers the still-pending first callback with null before it stores the
        // new one.
        assertTrue(chrome.onShowFileChooser(webView, { answers += "second:${it?.size}" }, null))
        assertEquals(listOf("first:null"), answers)
        // Destroying the activity answers whatever callback is still pending with null, so the
        // page never waits forever.
        controller.pause().stop().destroy()
        assertEquals(listOf("first:null", "second:null"), answers)
    }

    @Test
    fun bridgePhoneOtpPerMode() {
        // The mode "Register" comes back as 'register', so the mode is lower-cased before it is
        // echoed to the page.
        bridge.sendPhoneOtp("+27821239999", "Register")
        idle()
        assertTrue(lastJs().startsWith("window.onNativePhoneOtpCodeSent('"))
        assertTrue(lastJs().endsWith("','register');"))

        // The code was sent in register mode, so verifying in login mode finds no verification id.
        // Verification ids are therefore kept per mode.
        bridge.verifyPhoneOtp("123456", "login")
        idle()
        assertEquals("window.onNativePhoneOtpFailed('native/missing-verification-id','Please send OTP first.','login');", lastJs())

        bridge.verifyPhoneOtp(smsCode("+27821239999"), "register")
        idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(lastJs().startsWith("window.onNativePhoneOtpVerified('"))
        assertTrue(lastJs().endsWith("','$uid','+27821239999','register');"))
    }

    @Test
    fun bridgePhoneOtpErrors() {
        // A blank number fails at once, without idle, because it is rejected before any auth call
        // is made.
        bridge.sendPhoneOtp("  ", "login")
        assertEquals("window.onNativePhoneOtpFailed('native/invalid-phone-number','Phone number is required.','login');", lastJs())
        // A number without a country prefix fails only after queued work runs, which reports
        // invalid-phone-number.
        bridge.sendPhoneOtp("0821234567", "login")
        idle()
        assertTrue(lastJs().startsWith("window.onNativePhoneOtpFailed('native/invalid-phone-number',"))

        bridge.verifyPhoneOtp(" ", "login")
        assertEquals("window.onNativePhoneOtpFailed('native/invalid-verification-code','Please enter the OTP code.','login');", lastJs())

        bridge.sendPhoneOtp("+27821238888", "login")
        idle()
        // The wrong code is the real code plus one, wrapped and zero-padded to six digits. For
        // example, 999999 becomes 000000.
        val wrong = "%06d".format((smsCode("+27821238888").toInt() + 1) % 1_000_000)
        bridge.verifyPhoneOtp(wrong, "login")
        idle()
        assertTrue(lastJs().startsWith("window.onNativePhoneOtpFailed('native/invalid-verification-code',"))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun externalLinksOpenOutsideAndOtherSchemesStayInThePage() {
        shadowOf(activity).clearNextStartedActivities()
        // Each of these schemes, https included, is handed to another app as an ACTION_VIEW intent
        // whose data is the unchanged URL.
        for (url in listOf("tel:0821234567", "mailto:help@example.com", "sms:0821234567", "whatsapp://send?phone=27821234567", "https://example.com/a")) {
            bridge.openExternalUrl(url)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.dataString)
        }
        val client = shadowOf(webView).webViewClient
        // A plain http link that the page itself navigates to is intercepted and opened outside.
        // An asset file URL returns false and loads inside the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com"))
        assertEquals("http://example.com", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/other.html"))
        // Neither ftp nor javascript URLs start any activity.
        bridge.openExternalUrl("ftp://example.com/file")
        bridge.openExternalUrl("javascript:alert(1)")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun dataUriIsWrittenToTheCacheAndOpenedThroughTheFileProvider() {
        // A data URI is written to a file in the cache directory. That file is shared through the
        // app's FileProvider with a read grant, and its MIME type is taken from the URI.
        bridge.openExternalUrl("data:image/png;base64,iVBORw0KGgo=")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("image/png", opened.type)
        assertEquals("content", opened.data!!.scheme)
        assertEquals("com.calriza.app.fileprovider", opened.data!!.authority)
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val file = File(activity.cacheDir, opened.data!!.lastPathSegment!!)
        assertTrue(file.name.endsWith(".png"))
        // The cached file holds exactly the listed bytes, so the base64 payload is decoded rather
        // than written as text.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10), file.readBytes())
    }

    @Test
    fun openNativeAuthSignsOutAndStartsSignInAsANewTask() {
        // Creating the user also signs it in, so the later null check shows that openNativeAuth
        // signed it out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("main@example.com", "secret1")
        bridge.openNativeAuth()
        assertNull(FirebaseAuth.getInstance().currentUser)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(NativeAuthActivity::class.java.name, next.component?.className)
        // NEW_TASK with CLEAR_TASK starts NativeAuthActivity on a fresh task, and MainActivity
        // finishes as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bannerStatusRotatesUntilThePageHidesTheBanner() {
        // The banner status moves to the next string every 1900 ms, giving the three strings in
        // order.
        assertEquals(activity.getString(R.string.tm_loader_connecting_users), statusText)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(activity.getString(R.string.tm_loader_finding_tasks), statusText)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals(activity.getString(R.string.tm_loader_matching_locations), statusText)

        // Hiding the banner takes effect within 300 ms. Four seconds later the text is back on the
        // first string instead of having moved on, so hiding also resets the rotation.
        bridge.hideConnectingBanner()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, banner.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000))
        assertEquals(activity.getString(R.string.tm_loader_connecting_users), statusText)
    }

    @Test
    fun saveTokenForUserAsksFirebaseMessagingForTheToken() {
        // Registering FirebaseInitProvider initialises the default FirebaseApp that
        // FirebaseFirestore.getInstance needs.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.calriza.app.firebaseinitprovider")
        val doc = FirebaseFirestore.getInstance().collection("users").document("token-user")
        doc.set(mapOf("name" to "Ayanda"), SetOptions.merge())
        bridge.saveTokenForUser("token-user")
        // Google Play services, which issues FCM tokens, is no part of this host: the request fails.
        val deadline = System.currentTimeMillis() + 10_000
        // The token request finishes on another thread. The loop polls the log every 50 ms, drains
        // the main looper, and fails the test once 10 seconds pass without the failure message.
        while (ShadowLog.getLogsForTag("TaskMasterFCM").none { it.msg == "Fetching FCM registration token failed" }) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(50)
            idle()
        }
        // Because the token fetch failed, no fcmToken field was merged into the user document.
        assertNull(doc.get().result.getString("fcmToken"))
    }

    @Test
    fun playRawSoundPlaysAKnownSoundAndLogsAnUnknownOne() {
        // Every created player reports a 400 ms duration and no preparation delay, so start can
        // reach STARTED right away.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Only the known name creates a player. The unknown one just logs under the AndroidBridge
        // tag, and that is the only message logged there.
        bridge.playRawSound("beep_beep")
        bridge.playRawSound("no_such_sound")
        val beep = Uri.parse("android.resource://com.calriza.app/${R.raw.beep_beep}")
        assertEquals(DataSource.toDataSource(activity, beep), players.single().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(listOf("Sound resource not found: no_such_sound"), ShadowLog.getLogsForTag("AndroidBridge").map { it.msg })
    }
}
