/*
 * Hosts a bundled HTML app in a WebView and links it to native phone-number sign-in, push-token
 * storage, sound playback and handling of outside links. The page calls methods on the bridge
 * object, and each phone OTP result goes back to it as a call to window.onNativePhoneOtpCodeSent,
 * onNativePhoneOtpVerified or onNativePhoneOtpFailed, run on the UI thread. sendPhoneOtp and
 * verifyPhoneOtp share verification ids through a map keyed by mode ("login" or "register"), so a
 * code must be sent before it can be checked. A connecting banner with cycling status text covers
 * startup until the page asks to hide it, and an ID token passed in the launch intent is handed to
 * the page once, after a page load finishes.
 */
package com.calriza.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The companion's isAppVisible is set in onStart and cleared in onStop, so other code can ask
 * whether this activity is currently started without holding a reference to it.
 */
class MainActivity : AppCompatActivity() {

    // Bridging class to talk to JavaScript
    inner class AndroidBridge {

        /**
         * Bridge methods run on a WebView background thread, so input is checked here but the
         * verify request is posted to the UI thread. The request is bound to this activity through
         * setActivity. Mode is normalized first, so "Register " becomes "register" and "signup"
         * becomes "login".
         */
        @JavascriptInterface
        fun sendPhoneOtp(phoneE164: String, mode: String) {
            val phoneNumber = phoneE164.trim()
            val requestMode = sanitizePhoneMode(mode)
            Log.d("OTP", "[sendPhoneOtp] Requested. Mode: $requestMode, Phone: $phoneNumber")
            // Runs after trimming, so a number made only of spaces is rejected here and never
            // reaches the server.
            if (phoneNumber.isEmpty()) {
                Log.e("OTP", "[sendPhoneOtp] Empty phone number. Mode: $requestMode")
                emitNativePhoneOtpFailed("native/invalid-phone-number", "Phone number is required.", requestMode)
                return
            }
            runOnUiThread {
                val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // Fires when the credential is obtained without the user typing a code, so
                    // sign-in starts at once and no verification id is stored.
                    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                        Log.d("OTP", "[onVerificationCompleted] Mode: $requestMode, Credential: $credential")
                        signInWithPhoneCredential(credential, requestMode)
                    }

                    override fun onVerificationFailed(e: FirebaseException) {
                        val (code, message) = mapPhoneAuthError(e)
                        Log.e("OTP", "[onVerificationFailed] Mode: $requestMode, Code: $code, Message: $message, Exception: ${e.message}")
                        emitNativePhoneOtpFailed(code, message, requestMode)
                    }

                    override fun onCodeSent(
                        verificationId: String,
                        token: PhoneAuthProvider.ForceResendingToken
                    ) {
                        Log.d("OTP", "[onCodeSent] Mode: $requestMode, VerificationId: $verificationId")
                        // Keyed by mode, so login and register flows keep separate ids. A second
                        // send for the same mode replaces the earlier id, and only the newest code
                        // can then be verified.
                        phoneVerificationIdsByMode[requestMode] = verificationId
                        emitNativePhoneOtpCodeSent(verificationId, requestMode)
                    }
                }
                // The 60-second timeout bounds how long the auth library waits for automatic code
                // retrieval for this request.
                val options = PhoneAuthOptions.newBuilder(firebaseAuth)
                    .setPhoneNumber(phoneNumber)
                    .setTimeout(60L, TimeUnit.SECONDS)
                    .setActivity(this@MainActivity)
                    .setCallbacks(callbacks)
                    .build()
                Log.d("OTP", "[sendPhoneOtp] Starting verifyPhoneNumber. Mode: $requestMode, Phone: $phoneNumber")
                PhoneAuthProvider.verifyPhoneNumber(options)
            }
        }

        /**
         * Pairs the typed code with the id that onCodeSent stored for the same mode. If no code
         * was sent, or a successful sign-in already removed the id, the page gets
         * native/missing-verification-id instead.
         */
        @JavascriptInterface
        fun verifyPhoneOtp(otpCode: String, mode: String) {
            val code = otpCode.trim()
            val requestMode = sanitizePhoneMode(mode)
            Log.d("OTP", "[verifyPhoneOtp] Requested. Mode: $requestMode")
            if (code.isEmpty()) {
                Log.e("OTP", "[verifyPhoneOtp] Empty OTP code. Mode: $requestMode")
                emitNativePhoneOtpFailed("native/invalid-verification-code", "Please enter the OTP code.", requestMode)
                return
            }
            val verificationId = phoneVerificationIdsByMode[requestMode]
            if (verificationId.isNullOrBlank()) {
                Log.e("OTP", "[verifyPhoneOtp] Missing verificationId. Mode: $requestMode")
                emitNativePhoneOtpFailed("native/missing-verification-id", "Please send OTP first.", requestMode)
                return
            }
            runOnUiThread {
                try {
                    Log.d("OTP", "[verifyPhoneOtp] Creating credential. Mode: $requestMode, VerificationId: $verificationId")
                    // Any exception while building the credential or starting sign-in goes through
                    // the same mapping as server errors, so the page always receives a failure
                    // code it knows.
                    val credential = PhoneAuthProvider.getCredential(verificationId, code)
                    signInWithPhoneCredential(credential, requestMode)
                } catch (e: Exception) {
                    val (errorCode, errorMessage) = mapPhoneAuthError(e)
                    Log.e("OTP", "[verifyPhoneOtp] Exception. Mode: $requestMode, Code: $errorCode, Message: $errorMessage, Exception: ${e.message}")
                    emitNativePhoneOtpFailed(errorCode, errorMessage, requestMode)
                }
            }
        }

        @JavascriptInterface
        fun openExternalUrl(url: String) {
            handleExternalUrl(url)
        }

        /**
         * Signs out and forgets every pending verification id before switching screens. NEW_TASK
         * with CLEAR_TASK discards this task, so Back cannot return to the web view, and finish
         * ends this instance explicitly.
         */
        @JavascriptInterface
        fun openNativeAuth() {
            runOnUiThread {
                firebaseAuth.signOut()
                phoneVerificationIdsByMode.clear()
                val intent = Intent(this@MainActivity, NativeAuthActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                startActivity(intent)
                finish()
            }
        }

        /**
         * Posted to the UI thread because the banner's views may only be touched there.
         */
        @JavascriptInterface
        fun hideConnectingBanner() {
            runOnUiThread {
                hideConnectingBannerWithFade()
            }
        }

        /**
         * Fetches the current messaging token asynchronously and writes it to the fcmToken field
         * of users/{userId}. update fails if that document does not exist. Failures are only
         * logged; the page is never told the result.
         */
        @JavascriptInterface
        fun saveTokenForUser(userId: String) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.e("TaskMasterFCM", "Fetching FCM registration token failed", task.exception)
                    return@addOnCompleteListener
                }

                val token = task.result
                Log.d("TaskMasterFCM", "Current token received")
                Log.d("TaskMasterFCM", "Saving token for userId: $userId")

                val db = FirebaseFirestore.getInstance()
                db.collection("users").document(userId)
                    .update(mapOf("fcmToken" to token))
                    .addOnSuccessListener {
                        Log.d("TaskMasterFCM", "Token saved successfully for userId: $userId")
                    }
                    .addOnFailureListener { e ->
                        Log.e("TaskMasterFCM", "Failed to save token", e)
                    }
            }
        }

        /**
         * Resolves the name to a raw resource at run time. getIdentifier returns 0 when nothing
         * matches, which is logged. Each call gets its own MediaPlayer, released when playback
         * ends, so overlapping sounds do not share a player. create can return null, hence the
         * safe call.
         */
        @JavascriptInterface
        fun playRawSound(soundName: String) {
            try {
                val resId = resources.getIdentifier(soundName, "raw", packageName)
                if (resId != 0) {
                    val mediaPlayer = MediaPlayer.create(this@MainActivity, resId)
                    mediaPlayer?.apply {
                        setOnCompletionListener { mp -> mp.release() }
                        start()
                    }
                } else {
                    Log.e("AndroidBridge", "Sound resource not found: $soundName")
                }
            } catch (e: Exception) {
                Log.e("AndroidBridge", "Error playing sound: ${e.message}")
            }
        }
    }

    private lateinit var webView: WebView
    private lateinit var connectingBanner: View
    private lateinit var loaderStatusText: TextView
    /**
     * The WebView callback waiting for a picked file. It must be answered once, with results or
     * null, before it is dropped or replaced, so every path that clears it also answers it.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Lazy, so the auth instance is first fetched by the first bridge call or sign-in that needs
     * it.
     */
    private val firebaseAuth by lazy { FirebaseAuth.getInstance() }
    /**
     * Keys are only ever "login" or "register", because every caller passes its mode through
     * sanitizePhoneMode.
     */
    private val phoneVerificationIdsByMode = mutableMapOf<String, String>()
    /**
     * Read from the launch intent in onCreate and cleared the first time it is sent to the page.
     */
    private var pendingNativeBootstrapIdToken: String? = null
    private val loaderStatusMessageIds = intArrayOf(
        R.string.tm_loader_connecting_users,
        R.string.tm_loader_finding_tasks,
        R.string.tm_loader_matching_locations
    )
    /**
     * Index of the next message to show. It wraps modulo the three ids.
     */
    private var loaderStatusMessageIndex = 0
    /**
     * Reposts itself on loaderStatusText every 1900 ms while the banner is visible. Starting at
     * index 0, runs show messages 0, 1, 2, then 0 again, so one full cycle takes 5.7 s.
     */
    private val loaderStatusTicker = object : Runnable {
        override fun run() {
            // Stops the loop without reposting once the banner is hidden or gone.
            if (!::loaderStatusText.isInitialized || connectingBanner.visibility != View.VISIBLE) return
            loaderStatusText.setText(loaderStatusMessageIds[loaderStatusMessageIndex])
            loaderStatusMessageIndex = (loaderStatusMessageIndex + 1) % loaderStatusMessageIds.size
            // Removing before posting keeps at most one queued copy, even when
            // startLoaderStatusTicker calls run directly while a post is still pending.
            loaderStatusText.removeCallbacks(this)
            loaderStatusText.postDelayed(this, LOADER_STATUS_CYCLE_MS)
        }
    }

    /**
     * Registered as field initializers so both launchers exist before the activity starts, which
     * registerForActivityResult requires. The permission result is only logged.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        Log.d("NOTIFICATION", "Permission granted: $isGranted")
    }

    /**
     * parseResult turns the picker's result code and data into a Uri array, or null when the user
     * cancels. With no pending callback (for example after onDestroy) the result is ignored.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            val parsedResults = WebChromeClient.FileChooserParams.parseResult(
                result.resultCode,
                result.data
            )
            callback.onReceiveValue(parsedResults)
            // Cleared after delivery so the same callback is never answered twice.
            fileChooserCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Captured before the page loads, so onPageFinished can find it.
        pendingNativeBootstrapIdToken = intent?.getStringExtra("nativeBootstrapIdToken")
        // Notification channels are created on every launch, before notification permission is
        // requested.
        NotificationHelper.createTaskAlertsChannel(this)
        NotificationHelper.createAdminAlertsChannel(this)
        NotificationHelper.createUserGeneralAlertsChannel(this)
        NotificationHelper.createUserMessageReplyAlertsChannel(this)
        NotificationHelper.createUserAcceptanceAlertsChannel(this)
        requestNotificationPermission()
        webView = findViewById(R.id.webView)
        connectingBanner = findViewById(R.id.authConnectingBanner)
        loaderStatusText = findViewById(R.id.tmLoaderStatusText)
        // Keeps the WebView invisible until onPageFinished fades it in.
        webView.alpha = 0f
        webView.translationY = 0f
        // The banner is shown only when the starting intent asks for it. Otherwise it keeps its
        // layout state.
        if (intent?.getBooleanExtra("showConnecting", false) == true) {
            showConnectingBanner()
        }

        webView.webViewClient = object : WebViewClient() {
            // Overload used on older API levels. Both overloads delegate to handleExternalUrl,
            // which returns false for unhandled schemes, such as the asset file: URLs, so the
            // WebView loads those itself. http and https links open in another app instead.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return url?.let { handleExternalUrl(it) } ?: false
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                return handleExternalUrl(url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Called on every finished page, but acts only once because the pending token is
                // cleared on first use.
                bootstrapWebSessionFromNativeTokenIfNeeded()
                // Fade the page in once it has loaded.
                webView.animate()
                    .alpha(1f)
                    .setDuration(420)
                    .start()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Copies page console output to logcat with level, text, source and line number.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(
                        "TaskMasterJS",
                        "${it.messageLevel()}: ${it.message()} @${it.sourceId()}:${it.lineNumber()}"
                    )
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning false with no callback tells the WebView that no chooser was opened.
                if (filePathCallback == null) return false

                // Answers any earlier, still-pending request with null before taking the new one,
                // so that request is not left waiting.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                // createIntent follows the page's accept types. If it returns null, any openable
                // file may be picked.
                val intent = try {
                    fileChooserParams?.createIntent()
                        ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                } catch (e: Exception) {
                    Log.e("TaskMasterWebView", "Unable to create file chooser intent", e)
                    fileChooserCallback = null
                    filePathCallback.onReceiveValue(null)
                    return false
                }

                // true means the callback will be answered later by filePickerLauncher. On failure
                // it is answered with null here instead.
                return try {
                    filePickerLauncher.launch(intent)
                    true
                } catch (e: Exception) {
                    Log.e("TaskMasterWebView", "Failed to launch file chooser", e)
                    fileChooserCallback = null
                    filePathCallback.onReceiveValue(null)
                    false
                }
            }
        }

        // JavaScript must be on for the page and the bridge to work, and DOM storage gives the
        // page localStorage.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Add the bridging interface
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        // Back steps through WebView history first. At the first page the task moves to the
        // background instead of finishing, so page state is kept.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::webView.isInitialized && webView.canGoBack()) {
                    webView.goBack()
                } else {
                    moveTaskToBack(true)
                }
            }
        })

        // Everything above must be configured before this load, because onPageFinished relies on
        // the client and the bridge being in place.
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onStart() {
        super.onStart()
        // Set after super.onStart and cleared before super.onStop, so the flag is true only while
        // the activity is started.
        isAppVisible = true
    }

    override fun onStop() {
        isAppVisible = false
        super.onStop()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13. Earlier versions skip the
     * request entirely.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Cancels a fade that may still be running and restores full opacity before showing, then
     * restarts the status text from the first message.
     */
    private fun showConnectingBanner() {
        if (!::connectingBanner.isInitialized) return
        connectingBanner.animate().cancel()
        connectingBanner.alpha = 1f
        connectingBanner.visibility = View.VISIBLE
        startLoaderStatusTicker()
    }

    /**
     * If the banner is already hidden, it is reset without animating. Otherwise it fades over 220
     * ms, then becomes GONE with alpha back at 1, so a later show starts opaque.
     */
    private fun hideConnectingBannerWithFade() {
        if (!::connectingBanner.isInitialized) return
        stopLoaderStatusTicker()
        if (connectingBanner.visibility != View.VISIBLE) {
            connectingBanner.alpha = 1f
            connectingBanner.visibility = View.GONE
            return
        }
        connectingBanner.animate().cancel()
        connectingBanner.animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {
                connectingBanner.visibility = View.GONE
                connectingBanner.alpha = 1f
            }
            .start()
    }

    /**
     * Resets to the first message, and the direct run shows it at once and queues the next.
     */
    private fun startLoaderStatusTicker() {
        if (!::loaderStatusText.isInitialized) return
        loaderStatusText.removeCallbacks(loaderStatusTicker)
        loaderStatusMessageIndex = 0
        loaderStatusTicker.run()
    }

    /**
     * Puts back the first message, so the next showing starts from the same text.
     */
    private fun stopLoaderStatusTicker() {
        if (!::loaderStatusText.isInitialized) return
        loaderStatusText.removeCallbacks(loaderStatusTicker)
        loaderStatusText.setText(R.string.tm_loader_connecting_users)
    }

    override fun onDestroy() {
        stopLoaderStatusTicker()
        // Answers a still-open file request with null, so the page is not left waiting after the
        // activity is gone.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        super.onDestroy()
    }

    /**
     * Returns true when the URL was taken over (opened by another app or handled as a data URI)
     * and false when the WebView should load it. It is also called from the bridge thread, which
     * is why starting the activity is posted to the UI thread.
     */
    private fun handleExternalUrl(url: String): Boolean {
        val normalized = url.trim()
        if (normalized.isEmpty()) return false
        val parsed = runCatching { Uri.parse(normalized) }
            .onFailure { error -> Log.e("TaskMasterWebView", "Invalid external URL: $normalized", error) }
            .getOrNull() ?: return false
        // Lowercased so "TEL:" matches "tel". A URL without a scheme, such as a relative path,
        // returns false.
        val scheme = parsed.scheme?.lowercase(Locale.ROOT) ?: return false
        val host = parsed.host?.lowercase(Locale.ROOT)

        return when (scheme) {
            "tel", "mailto", "sms", "whatsapp", "http", "https", "data" -> {
                // A data URI cannot be handed to another app directly, so it is first turned into
                // a shared file.
                if (scheme == "data") {
                    handleDataUri(normalized)
                    return true
                }
                runOnUiThread {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, parsed).apply {
                            // BROWSABLE limits targets to activities that accept links. NEW_TASK
                            // starts the target in its own task.
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.w("TaskMasterWebView", "No app available to open external URL: $normalized", e)
                    } catch (e: Exception) {
                        Log.e("TaskMasterWebView", "Failed to open external URL: $normalized", e)
                    }
                }
                // Reports true before the activity starts, so a missing handler app is only logged
                // and the WebView still does not navigate.
                true
            }
            else -> false
        }
    }

    /**
     * Splits at commas and uses the first two parts. For "data:image/png;base64,AAAA" the header
     * gives mime type "image/png" and extension "png". The decoded bytes go to a cache file, which
     * is exposed through the packageName.fileprovider authority. Any failure, including
     * getUriForFile rejecting the file, ends in the catch and shows a toast.
     */
    private fun handleDataUri(dataUri: String) {
        runOnUiThread {
            try {
                val parts = dataUri.split(",")
                if (parts.size < 2) return@runOnUiThread
                val header = parts[0]
                val base64Data = parts[1]
                val mimeType = header.substringAfter("data:").substringBefore(";")
                val displayExt = when {
                    mimeType.contains("jpeg") || mimeType.contains("jpg") -> "jpg"
                    mimeType.contains("png") -> "png"
                    mimeType.contains("pdf") -> "pdf"
                    else -> "dat"
                }
                // java.util.Base64 exists only from API 26, so older devices use the Android
                // decoder.
                val decodedBytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Base64.getDecoder().decode(base64Data)
                } else {
                    android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT)
                }
                // The current time in the name makes each saved file's name depend on when it was
                // opened.
                val tempFile = File(cacheDir, "shared_proof_\$" + System.currentTimeMillis() + ".$displayExt")
                FileOutputStream(tempFile).use { it.write(decodedBytes) }
                val contentUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", tempFile)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(contentUri, mimeType)
                    // The read grant lets the viewing app open the content URI without file
                    // permissions of its own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("TaskMasterWebView", "Failed to open data URI", e)
                Toast.makeText(this, "Could not open proof image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Anything other than "register", ignoring case and spaces, becomes "login", and so does null.
     */
    private fun sanitizePhoneMode(mode: String?): String {
        return if (mode?.trim()?.lowercase(Locale.ROOT) == "register") "register" else "login"
    }

    /**
     * Two async steps: sign in, then fetch a fresh ID token. Any failure in either step is mapped
     * and reported with the same mode.
     */
    private fun signInWithPhoneCredential(credential: PhoneAuthCredential, mode: String) {
        Log.d("OTP", "[signInWithPhoneCredential] Mode: $mode, Credential: $credential")
        firebaseAuth.signInWithCredential(credential)
            .addOnSuccessListener { result ->
                val user = result.user
                if (user == null) {
                    Log.e("OTP", "[signInWithPhoneCredential] No user returned. Mode: $mode")
                    emitNativePhoneOtpFailed("native/unknown", "Phone sign-in returned no user.", mode)
                    return@addOnSuccessListener
                }
                // The id is removed only after a user is returned, so a rejected code leaves it in
                // place for another attempt.
                phoneVerificationIdsByMode.remove(mode)
                // true forces a refresh from the server instead of returning a cached token.
                user.getIdToken(true)
                    .addOnSuccessListener { tokenResult ->
                        val idToken = tokenResult.token.orEmpty()
                        // orEmpty turns a null token into a blank string, so both cases take this
                        // path.
                        if (idToken.isBlank()) {
                            Log.e("OTP", "[signInWithPhoneCredential] Missing ID token. Mode: $mode")
                            emitNativePhoneOtpFailed("native/missing-id-token", "Missing ID token from Firebase Auth.", mode)
                            return@addOnSuccessListener
                        }
                        Log.d("OTP", "[signInWithPhoneCredential] Success. Mode: $mode, UID: ${user.uid}, Phone: ${user.phoneNumber}")
                        emitNativePhoneOtpVerified(
                            idToken = idToken,
                            uid = user.uid,
                            phoneNumber = user.phoneNumber.orEmpty(),
                            mode = mode
                        )
                    }
                    .addOnFailureListener { error ->
                        val (errorCode, errorMessage) = mapPhoneAuthError(error)
                        Log.e("OTP", "[signInWithPhoneCredential] Token error. Mode: $mode, Code: $errorCode, Message: $errorMessage, Exception: ${error.message}")
                        emitNativePhoneOtpFailed(
                            code = errorCode,
                            message = errorMessage,
                            mode = mode
                        )
                    }
            }
            .addOnFailureListener { error ->
                val (errorCode, errorMessage) = mapPhoneAuthError(error)
                emitNativePhoneOtpFailed(
                    code = errorCode,
                    message = errorMessage,
                    mode = mode
                )
            }
    }

    /**
     * Sorts an error by exception type, then by words in its message. The message is kept when
     * present, and default text is used when it is blank. Example: a plain exception saying
     * "Invalid SMS code" contains "sms code" and becomes native/invalid-verification-code.
     */
    private fun mapPhoneAuthError(error: Throwable): Pair<String, String> {
        val message = error.message?.trim().orEmpty()
        return when (error) {
            is FirebaseTooManyRequestsException -> {
                "native/too-many-requests" to (message.ifBlank { "Too many OTP attempts. Please wait and try again." })
            }
            is FirebaseAuthInvalidCredentialsException -> {
                // This exception type covers both bad numbers and bad codes, so the word "phone"
                // in the message decides between them.
                if (message.contains("phone", ignoreCase = true)) {
                    "native/invalid-phone-number" to (message.ifBlank { "Invalid phone number." })
                } else {
                    "native/invalid-verification-code" to (message.ifBlank { "Invalid verification code." })
                }
            }
            else -> {
                val lower = message.lowercase(Locale.ROOT)
                when {
                    // Code wording is checked before "phone", so a message mentioning both is
                    // treated as a code error.
                    lower.contains("verification code") || lower.contains("sms code") ->
                        "native/invalid-verification-code" to (message.ifBlank { "Invalid verification code." })
                    lower.contains("phone") ->
                        "native/invalid-phone-number" to (message.ifBlank { "Invalid phone number." })
                    lower.contains("too many") ->
                        "native/too-many-requests" to (message.ifBlank { "Too many OTP attempts. Please wait and try again." })
                    else ->
                        "native/unknown" to (message.ifBlank { "Phone verification failed." })
                }
            }
        }
    }

    /**
     * Each emitter builds one call on window with single-quoted arguments passed through jsEscape,
     * so quotes or line breaks in values do not end the string early.
     */
    private fun emitNativePhoneOtpCodeSent(verificationId: String, mode: String) {
        val script = "window.onNativePhoneOtpCodeSent('${jsEscape(verificationId)}','${jsEscape(mode)}');"
        evaluateJsSafely(script)
    }

    private fun emitNativePhoneOtpVerified(idToken: String, uid: String, phoneNumber: String, mode: String) {
        val script = "window.onNativePhoneOtpVerified('${jsEscape(idToken)}','${jsEscape(uid)}','${jsEscape(phoneNumber)}','${jsEscape(mode)}');"
        evaluateJsSafely(script)
    }

    private fun emitNativePhoneOtpFailed(code: String, message: String, mode: String) {
        val script = "window.onNativePhoneOtpFailed('${jsEscape(code)}','${jsEscape(message)}','${jsEscape(mode)}');"
        evaluateJsSafely(script)
    }

    /**
     * evaluateJavascript must run on the UI thread. Scripts sent before the WebView field is
     * assigned are dropped.
     */
    private fun evaluateJsSafely(script: String) {
        runOnUiThread {
            if (!::webView.isInitialized) return@runOnUiThread
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Clears the pending token before running the script, so it is sent at most once. The script
     * sets __nativeBootstrapExpected and resets it to false if the page does not define
     * bootstrapNativeSession, so the page can tell whether a bootstrap is under way.
     */
    private fun bootstrapWebSessionFromNativeTokenIfNeeded() {
        val idToken = pendingNativeBootstrapIdToken?.trim().orEmpty()
        if (idToken.isBlank()) return
        pendingNativeBootstrapIdToken = null
        evaluateJsSafely(
            """
            window.__nativeBootstrapExpected = true;
            if (typeof window.bootstrapNativeSession === 'function') {
                window.bootstrapNativeSession('${jsEscape(idToken)}', 'login');
            } else {
                window.__nativeBootstrapExpected = false;
            }
            """.trimIndent()
        )
    }

    /**
     * Backslashes are doubled first, so the escapes added after them are not doubled again. For
     * example O'Neil becomes O\'Neil, a newline becomes \n, and carriage returns are removed.
     */
    private fun jsEscape(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "")
    }

    companion object {
        /**
         * Time each loader status message stays on screen before the next one appears.
         */
        private const val LOADER_STATUS_CYCLE_MS = 1900L
        /**
         * Volatile, so threads other than the main thread read the latest value.
         */
        @Volatile
        var isAppVisible: Boolean = false
    }
}
