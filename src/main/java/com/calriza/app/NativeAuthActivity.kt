/*
 * Runs sign-in and registration through two Firebase Auth paths, phone OTP and email/password, and
 * writes the matching profile into the Firestore users collection before handing off to
 * MainActivity. A main selection screen switches between the phone and email containers. The phone
 * path runs sendOtp, then verifyOtp or automatic verification, then signInWithCredential, which
 * branches on the login/register radio group into a profile upsert or an existence check. The
 * email path validates the inputs, calls Firebase Auth, then writes the profile through
 * setUserDocumentWithAuthRetry, which retries once after a token refresh on permission errors.
 * Status text, a connecting banner with rotating messages, button states and a persisted 60-second
 * resend cooldown give feedback, and openMainApp ends every successful sign-in.
 */
package com.calriza.app

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every view is a lateinit field filled by bindViews, so onCreate must call bindViews before any
 * other method touches a view.
 */
class NativeAuthActivity : AppCompatActivity() {

    /**
     * Both Firebase singletons are fetched lazily, on the first auth or Firestore call rather than
     * at construction.
     */
    private val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private val firestore: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    /**
     * Holds only the OTP cooldown end time under PREF_OTP_COOLDOWN_UNTIL. It is internal rather
     * than private, so code elsewhere in the module can reach it.
     */
    internal val otpPrefs by lazy { getSharedPreferences(PREF_OTP, MODE_PRIVATE) }

    // Main selection views
    private lateinit var mainSelectionContainer: LinearLayout
    private lateinit var phoneLoginContainer: LinearLayout
    private lateinit var emailLoginContainer: LinearLayout
    private lateinit var mainLoginPhoneBtn: Button
    private lateinit var mainLoginEmailLink: Button
    private lateinit var privacyPolicyBtn: Button
    private lateinit var disclaimerBtn: Button
    private lateinit var authHeaderWelcome: TextView
    private lateinit var authHeaderTitle: TextView
    private lateinit var phoneBackBtn: Button
    private lateinit var mainSelectionLogo: ImageView
    private lateinit var bottomLogo: ImageView
    private lateinit var starLeft: ImageView
    private lateinit var starRight: ImageView
    private var isEmailMode: Boolean = false

    // Phone OTP views
    private lateinit var authModeGroup: RadioGroup
    private lateinit var registerFields: LinearLayout
    private lateinit var phoneInput: EditText
    private lateinit var otpInput: EditText
    private lateinit var nameInput: EditText
    private lateinit var ageInput: EditText
    private lateinit var whatsappInput: EditText
    private lateinit var locationSpinner: Spinner
    internal lateinit var sendOtpBtn: Button
    private lateinit var verifyOtpBtn: Button
    private lateinit var otpSection: LinearLayout
    private lateinit var otpBackBtn: Button
    private lateinit var emailAgeInput: EditText
    private lateinit var emailWhatsappInput: EditText
    private lateinit var emailNameInput: EditText

    // Email inputs
    private lateinit var authEmailModeGroup: RadioGroup
    private lateinit var emailRegisterFields: LinearLayout
    private lateinit var emailLocationSpinner: Spinner
    private lateinit var adminEmailInput: EditText
    private lateinit var adminPasswordInput: EditText
    private lateinit var adminEmailLoginBtn: Button
    private lateinit var adminEmailRegisterBtn: Button
    private lateinit var forgotPasswordBtn: Button
    private lateinit var backToPhoneBtn: Button

    private lateinit var statusText: TextView
    /**
     * Nullable, like loaderStatusText, so the banner and ticker helpers return early when the
     * layout lacks the view instead of failing.
     */
    private var connectingBanner: View? = null

    private var loaderStatusText: TextView? = null
    /**
     * Shown in this order by loaderStatusTicker, wrapping back to the first after the last.
     */
    private val loaderStatusMessageIds =
        intArrayOf(
            R.string.tm_loader_connecting_users,
            R.string.tm_loader_finding_tasks,
            R.string.tm_loader_matching_locations
        )
    /**
     * Index of the next message to show; startLoaderStatusTicker resets it to 0 on each start.
     */
    private var loaderStatusMessageIndex: Int = 0

    /**
     * A self-rescheduling runnable posted on loaderStatusText. Each run shows one message,
     * advances the index modulo the array size and reposts itself after LOADER_STATUS_CYCLE_MS.
     * For example, index 2 shows the third message and wraps to (2 + 1) % 3 = 0. It stops once the
     * banner is no longer visible or stopLoaderStatusTicker removes it.
     */
    private val loaderStatusTicker =
        object : Runnable {
            override fun run() {
                val tv = loaderStatusText ?: return
                // Only rotate while the banner is visible.
                val banner = connectingBanner
                if (banner == null || banner.visibility != View.VISIBLE) return

                tv.setText(loaderStatusMessageIds[loaderStatusMessageIndex])
                loaderStatusMessageIndex = (loaderStatusMessageIndex + 1) % loaderStatusMessageIds.size
                // Removing any queued copy first leaves at most one pending tick, even when run is
                // called directly while a post is still waiting.
                tv.removeCallbacks(this)
                tv.postDelayed(this, LOADER_STATUS_CYCLE_MS)
            }
        }

    /**
     * Set only in onCodeSent. verifyOtp refuses to build a credential while this is null or blank,
     * and mode switches and the OTP back actions clear it.
     */
    private var verificationId: String? = null
    /**
     * Passed back to Firebase only when the next send targets the same number as pendingPhoneE164,
     * so that the resend is forced.
     */
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * The number the last code was sent to, compared in sendOtp to decide whether the resend token
     * applies.
     */
    private var pendingPhoneE164: String? = null
    private var otpCooldownTimer: CountDownTimer? = null

    /**
     * Read live from the radio group on every access, so the selection at sign-in time, not at
     * send time, decides which branch signInWithCredential takes.
     */
    private val isRegisterMode: Boolean
        get() = authModeGroup.checkedRadioButtonId == R.id.authModeRegister

    private val isEmailRegisterMode: Boolean
        get() = authEmailModeGroup.checkedRadioButtonId == R.id.authEmailModeRegister

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bindViews must run right after the layout is set, because every later step reads the
        // lateinit views.
        setContentView(R.layout.activity_native_auth)

        bindViews()
        applyPrivacyPolicyButtonStyle()
        setupLocationSpinner()
        syncUiForMode()
        syncEmailUiForMode()
        // Restores a cooldown started by an earlier instance, using the persisted end time, so
        // recreating the activity does not re-enable sending early.
        resumeOtpCooldownIfActive()

        mainLoginPhoneBtn.setOnClickListener { switchToPhoneMode() }
        mainLoginEmailLink.setOnClickListener { switchToEmailMode() }
        privacyPolicyBtn.setOnClickListener { startActivity(Intent(this, PrivacyPolicyActivity::class.java)) }
        disclaimerBtn.setOnClickListener { startActivity(Intent(this, DisclaimerActivity::class.java)) }
        phoneBackBtn.setOnClickListener { showMainSelection() }
        backToPhoneBtn.setOnClickListener { showMainSelection() }

        startStarAnimations()

        // Changing between login and register drops the pending verification and the resend state.
        // The next send then starts a fresh verification, and verifyOtp asks for a new code.
        authModeGroup.setOnCheckedChangeListener { _, _ ->
            verificationId = null
            resendToken = null
            pendingPhoneE164 = null
            otpInput.setText("")
            setOtpEntryMode(false)
            syncUiForMode()
            setStatus("", false)
        }

        authEmailModeGroup.setOnCheckedChangeListener { _, _ ->
            adminEmailInput.setText("")
            adminPasswordInput.setText("")
            syncEmailUiForMode()
            setStatus("", false)
        }

        sendOtpBtn.setOnClickListener { sendOtp() }
        verifyOtpBtn.setOnClickListener { verifyOtp() }
        // Leaving the code step keeps resendToken and pendingPhoneE164, so sending again to the
        // same number still forces a resend.
        otpBackBtn.setOnClickListener {
            verificationId = null
            otpInput.setText("")
            setOtpEntryMode(false)
            setStatus("", false)
        }
        adminEmailLoginBtn.setOnClickListener { loginWithEmailPassword() }
        adminEmailRegisterBtn.setOnClickListener { registerWithEmailPassword() }
        forgotPasswordBtn.setOnClickListener { sendPasswordResetEmail() }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back from nested auth views returns to the main selection first.
                    when {
                        otpSection.visibility == View.VISIBLE -> {
                            verificationId = null
                            otpInput.setText("")
                            setOtpEntryMode(false)
                            setStatus("", false)
                        }

                        phoneLoginContainer.visibility == View.VISIBLE ||
                            emailLoginContainer.visibility == View.VISIBLE -> {
                            showMainSelection()
                        }

                        else -> {
                            // Moves the task behind others without finishing this activity, so
                            // returning shows the same state.
                            moveTaskToBack(true)
                        }
                    }
                }
            }
        )
    }

    /**
     * Resets only the header, the container visibility and the status. Radio-group modes and any
     * phone verification state stay as they were.
     */
    private fun showMainSelection() {
        authHeaderWelcome.text = "welcome to"
        authHeaderTitle.text = "Task Master"

        mainSelectionContainer.visibility = View.VISIBLE
        phoneLoginContainer.visibility = View.GONE
        emailLoginContainer.visibility = View.GONE
        setStatus("", false)
        updateFooterLogo()
    }

    /**
     * Discards any phone verification in progress, so coming back to phone mode requires sending a
     * new code.
     */
    private fun switchToEmailMode() {
        authHeaderWelcome.text = "login with"
        authHeaderTitle.text = "Email"
        isEmailMode = true
        mainSelectionContainer.visibility = View.GONE
        phoneLoginContainer.visibility = View.GONE
        emailLoginContainer.visibility = View.VISIBLE
        verificationId = null
        resendToken = null
        pendingPhoneE164 = null
        otpInput.setText("")
        // setOtpEntryMode(false) makes both email buttons visible, so syncEmailUiForMode must
        // follow it to reapply the login/register button choice.
        setOtpEntryMode(false)
        setStatus("", false)
        syncEmailUiForMode()
        updateFooterLogo()
    }

    /**
     * Clears only the email credentials. Phone verification state and the phone inputs are left
     * untouched.
     */
    private fun switchToPhoneMode() {
        authHeaderWelcome.text = "login with"
        authHeaderTitle.text = "Phone"
        isEmailMode = false
        mainSelectionContainer.visibility = View.GONE
        phoneLoginContainer.visibility = View.VISIBLE
        emailLoginContainer.visibility = View.GONE
        adminEmailInput.setText("")
        adminPasswordInput.setText("")
        setStatus("", false)
        syncUiForMode()
        updateFooterLogo()
    }

    private fun startStarAnimations() {
        // Both stars share one loaded Animation instance, so they blink in step.
        val blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.star_blink)
        starLeft.startAnimation(blinkAnimation)
        starRight.startAnimation(blinkAnimation)
    }

    private fun bindViews() {
        mainSelectionContainer = findViewById(R.id.mainSelectionContainer)
        phoneLoginContainer = findViewById(R.id.phoneLoginContainer)
        emailLoginContainer = findViewById(R.id.emailLoginContainer)
        mainLoginPhoneBtn = findViewById(R.id.mainLoginPhoneBtn)
        mainLoginEmailLink = findViewById(R.id.mainLoginEmailLink)
        privacyPolicyBtn = findViewById(R.id.privacyPolicyBtn)
        disclaimerBtn = findViewById(R.id.disclaimerBtn)
        mainSelectionLogo = findViewById(R.id.mainSelectionLogo)
        bottomLogo = findViewById(R.id.authBottomLogo)
        starLeft = findViewById(R.id.starLeft)
        starRight = findViewById(R.id.starRight)
        authHeaderWelcome = findViewById(R.id.authHeaderWelcome)
        authHeaderTitle = findViewById(R.id.authHeaderTitle)
        phoneBackBtn = findViewById(R.id.phoneBackBtn)

        authModeGroup = findViewById(R.id.authModeGroup)
        registerFields = findViewById(R.id.registerFields)
        phoneInput = findViewById(R.id.authPhoneInput)
        otpInput = findViewById(R.id.authOtpInput)
        nameInput = findViewById(R.id.authNameInput)
        ageInput = findViewById(R.id.authAgeInput)
        whatsappInput = findViewById(R.id.authWhatsappInput)
        locationSpinner = findViewById(R.id.authLocationSpinner)
        sendOtpBtn = findViewById(R.id.sendOtpBtn)
        verifyOtpBtn = findViewById(R.id.verifyOtpBtn)
        otpSection = findViewById(R.id.otpSection)
        otpBackBtn = findViewById(R.id.otpBackBtn)

        authEmailModeGroup = findViewById(R.id.authEmailModeGroup)
        emailRegisterFields = findViewById(R.id.emailRegisterFields)
        emailNameInput = findViewById(R.id.emailNameInput)
        emailAgeInput = findViewById(R.id.emailAgeInput)
        emailWhatsappInput = findViewById(R.id.emailWhatsappInput)
        emailLocationSpinner = findViewById(R.id.emailLocationSpinner)
        adminEmailInput = findViewById(R.id.adminEmailInput)
        adminPasswordInput = findViewById(R.id.adminPasswordInput)
        adminEmailLoginBtn = findViewById(R.id.adminEmailLoginBtn)
        adminEmailRegisterBtn = findViewById(R.id.adminEmailRegisterBtn)
        forgotPasswordBtn = findViewById(R.id.forgotPasswordBtn)
        backToPhoneBtn = findViewById(R.id.backToPhoneBtn)

        statusText = findViewById(R.id.authStatusText)
        // These two fields are nullable; the banner and ticker helpers handle a missing view.
        loaderStatusText = findViewById(R.id.tmLoaderStatusText)
        connectingBanner = findViewById(R.id.authConnectingBanner)
    }

    /**
     * backgroundTintList is cleared after the drawable is set, so a theme tint does not recolor
     * the custom background.
     */
    private fun applyPrivacyPolicyButtonStyle() {
        privacyPolicyBtn.setBackgroundResource(R.drawable.bg_native_auth_privacy_policy_button)
        privacyPolicyBtn.backgroundTintList = null
        privacyPolicyBtn.setTextColor(getColor(R.color.privacy_button_text))
    }

    /**
     * Validation happens before any network call. The email is trimmed and lowercased, and the
     * password only has to be non-blank. After sign-in, an admin email or phone gets
     * ensureAdminProfile and everyone else gets a login-time touch. The main app opens only after
     * that profile write succeeds; a write failure shows the mapped error instead.
     */
    private fun loginWithEmailPassword() {
        val email = normalizeEmail(adminEmailInput.text.toString())
        // The password is trimmed here and in registerWithEmailPassword alike, so the same trimmed
        // value is stored and checked.
        val password = adminPasswordInput.text.toString().trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            setStatus(getString(R.string.native_auth_admin_invalid_email), true)
            return
        }
        if (password.isBlank()) {
            setStatus(getString(R.string.native_auth_admin_password_required), true)
            return
        }

        setEmailAuthState(isLoading = true, loadingAction = EmailLoadingAction.LOGIN)
        firebaseAuth.signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { result ->
                val user = result.user
                if (user == null) {
                    setEmailAuthState(isLoading = false)
                    setStatus(getString(R.string.native_auth_unknown_failure), true)
                    return@addOnSuccessListener
                }
                // Both branches return a merge write through setUserDocumentWithAuthRetry, so one
                // pair of listeners handles either outcome.
                val profileTask = if (isAdminEmail(user.email) || isAdminPhone(user.phoneNumber)) {
                    ensureAdminProfile(user)
                } else {
                    touchUserEmailLoginMetadata(user)
                }
                profileTask
                    .addOnSuccessListener {
                        setEmailAuthState(isLoading = false)
                        openMainApp()
                    }
                    .addOnFailureListener { error ->
                        setEmailAuthState(isLoading = false)
                        setStatus(mapEmailAuthError(error), true)
                    }
            }
            .addOnFailureListener { error ->
                setEmailAuthState(isLoading = false)
                setStatus(mapEmailAuthError(error), true)
            }
    }

    /**
     * Only the email format is checked. The RESET action disables the email buttons and shows the
     * banner, but changes neither button label.
     */
    private fun sendPasswordResetEmail() {
        val email = normalizeEmail(adminEmailInput.text.toString())
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            setStatus(getString(R.string.native_auth_admin_invalid_email), true)
            return
        }

        setEmailAuthState(isLoading = true, loadingAction = EmailLoadingAction.RESET)
        firebaseAuth.sendPasswordResetEmail(email)
            .addOnSuccessListener {
                setEmailAuthState(isLoading = false)
                setStatus(getString(R.string.native_auth_reset_email_sent), false)
            }
            .addOnFailureListener {
                setEmailAuthState(isLoading = false)
                setStatus(getString(R.string.native_auth_reset_email_failed), true)
            }
    }

    /**
     * The checks run in order: email format, blank password, length under 6 (for example "abc12"
     * fails), then the profile fields. validateEmailRegistrationDraft names the first bad field,
     * and buildEmailRegistrationDraft rechecks the same rules to return a non-null draft.
     */
    private fun registerWithEmailPassword() {
        val email = normalizeEmail(adminEmailInput.text.toString())
        val password = adminPasswordInput.text.toString().trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            setStatus(getString(R.string.native_auth_admin_invalid_email), true)
            return
        }
        if (password.isBlank()) {
            setStatus(getString(R.string.native_auth_admin_password_required), true)
            return
        }
        if (password.length < 6) {
            setStatus(getString(R.string.native_auth_password_min_length), true)
            return
        }

        val validationError = validateEmailRegistrationDraft()
        if (validationError != null) {
            setStatus(validationError, true)
            return
        }

        val draft = buildEmailRegistrationDraft()
        if (draft == null) {
            setStatus(getString(R.string.native_auth_missing_registration_data), true)
            return
        }

        setEmailAuthState(isLoading = true, loadingAction = EmailLoadingAction.REGISTER)
        firebaseAuth.createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener { result ->
                val user = result.user
                if (user == null) {
                    setEmailAuthState(isLoading = false)
                    setStatus(getString(R.string.native_auth_unknown_failure), true)
                    return@addOnSuccessListener
                }
                // createdAt and lastEmailLoginAt use server timestamps, the rating counters start
                // at 0, and phoneVerified is false because no phone has been checked on this path.
                val profileData = mutableMapOf<String, Any>(
                    "name" to draft.name,
                    "age" to draft.age,
                    "whatsapp" to draft.whatsapp,
                    "location" to draft.location,
                    "email" to email,
                    "registrationMethod" to "email",
                    "createdAt" to FieldValue.serverTimestamp(),
                    "asOwnerRatingAverage" to 0,
                    "asOwnerRatingCount" to 0,
                    "asTaskerRatingAverage" to 0,
                    "asTaskerRatingCount" to 0,
                    "phoneVerified" to false,
                    "lastEmailLoginAt" to FieldValue.serverTimestamp()
                )
                if (draft.phone.isNotBlank()) {
                    profileData["phone"] = draft.phone
                    profileData["phoneNormalized"] = draft.phoneNormalized
                }
                // The admin flags go into the same merged write as the profile, so an admin
                // account never exists without them after a successful registration.
                if (isAdminEmail(email) || isAdminPhone(draft.phone)) {
                    profileData["isAdmin"] = true
                    profileData["adminAccess"] = true
                }
                setUserDocumentWithAuthRetry(
                    user = user,
                    data = profileData,
                    operation = "email_register_profile_create"
                )
                    .addOnSuccessListener {
                        setEmailAuthState(isLoading = false)
                        setStatus(getString(R.string.native_auth_email_register_success), false)
                        openMainApp()
                    }
                    .addOnFailureListener { error ->
                        setEmailAuthState(isLoading = false)
                        setStatus(mapEmailAuthError(error), true)
                    }
            }
            .addOnFailureListener { error ->
                setEmailAuthState(isLoading = false)
                setStatus(mapEmailAuthError(error), true)
            }
    }

    /**
     * Maps by exception type first. For invalid credentials it then looks at keywords in the
     * lowercased message: "password" is tested before "email", so a message naming both maps to
     * invalid credentials. Unrecognised types surface the raw message, or the generic failure text
     * when it is blank.
     */
    private fun mapEmailAuthError(error: Throwable): String {
        val rawMessage = error.message?.trim().orEmpty()
        val normalizedMessage = rawMessage.lowercase()
        return when (error) {
            is FirebaseAuthUserCollisionException -> getString(R.string.native_auth_email_exists)
            is FirebaseAuthInvalidCredentialsException ->
                if (normalizedMessage.contains("password")) {
                    getString(R.string.native_auth_email_invalid_credentials)
                } else if (normalizedMessage.contains("email")) {
                    getString(R.string.native_auth_admin_invalid_email)
                } else {
                    getString(R.string.native_auth_email_invalid_credentials)
                }
            is FirebaseAuthInvalidUserException -> getString(R.string.native_auth_email_invalid_credentials)
            is FirebaseNetworkException -> getString(R.string.native_auth_email_network_error)
            else -> if (rawMessage.isNotBlank()) rawMessage else getString(R.string.native_auth_unknown_failure)
        }
    }

    /**
     * Position 0 is a prompt rather than a location; the getSelected helpers turn it into an empty
     * string. Each spinner gets its own adapter over the same option list.
     */
    private fun setupLocationSpinner() {
        val options =
            listOf(getString(R.string.native_auth_select_location)) + resources.getStringArray(R.array.sa_cities_registration).toList()
        val spinnerAdapter = ArrayAdapter(this, R.layout.item_auth_spinner_selected, options)
        spinnerAdapter.setDropDownViewResource(R.layout.item_auth_spinner_dropdown)
        locationSpinner.adapter = spinnerAdapter

        val emailSpinnerAdapter = ArrayAdapter(this, R.layout.item_auth_spinner_selected, options)
        emailSpinnerAdapter.setDropDownViewResource(R.layout.item_auth_spinner_dropdown)
        emailLocationSpinner.adapter = emailSpinnerAdapter
    }

    /**
     * While the code-entry step is visible, the register fields are left hidden so a mode sync
     * does not show them behind the OTP section.
     */
    private fun syncUiForMode() {
        if (otpSection.visibility != View.VISIBLE) {
            registerFields.visibility = if (isRegisterMode) View.VISIBLE else View.GONE
        }
        verifyOtpBtn.text = if (isRegisterMode) {
            getString(R.string.native_auth_verify_register)
        } else {
            getString(R.string.native_auth_verify_login)
        }
        updateFooterLogo()
    }

    /**
     * In register mode the register button and profile fields show. In login mode the login and
     * forgot-password buttons show instead.
     */
    private fun syncEmailUiForMode() {
        emailRegisterFields.visibility = if (isEmailRegisterMode) View.VISIBLE else View.GONE
        adminEmailLoginBtn.visibility = if (isEmailRegisterMode) View.GONE else View.VISIBLE
        adminEmailRegisterBtn.visibility = if (isEmailRegisterMode) View.VISIBLE else View.GONE
        forgotPasswordBtn.visibility = if (isEmailRegisterMode) View.GONE else View.VISIBLE
        updateFooterLogo()
    }

    /**
     * The bottom logo is always shown with the same image; only the top logo follows the main
     * selection's visibility.
     */
    private fun updateFooterLogo() {
        val isMainSelectionVisible = mainSelectionContainer.visibility == View.VISIBLE
        mainSelectionLogo.visibility = if (isMainSelectionVisible) View.VISIBLE else View.GONE
        bottomLogo.visibility = View.VISIBLE
        bottomLogo.setImageResource(R.drawable.tasksbanner)
    }

    /**
     * A single switch for the phone form. true hides the mode choice, register fields, phone input
     * and send button and shows the OTP section. false restores them, with register fields shown
     * only in register mode. It also toggles the email inputs and buttons, keeping forgot-password
     * hidden in email register mode.
     */
    private fun setOtpEntryMode(isOtpMode: Boolean) {
        authModeGroup.visibility = if (isOtpMode) View.GONE else View.VISIBLE
        registerFields.visibility = if (isOtpMode || !isRegisterMode) View.GONE else View.VISIBLE

        phoneInput.visibility = if (isOtpMode) View.GONE else View.VISIBLE
        sendOtpBtn.visibility = if (isOtpMode) View.GONE else View.VISIBLE

        adminEmailInput.visibility = if (isOtpMode) View.GONE else View.VISIBLE
        adminPasswordInput.visibility = if (isOtpMode) View.GONE else View.VISIBLE
        adminEmailLoginBtn.visibility = if (isOtpMode) View.GONE else View.VISIBLE
        adminEmailRegisterBtn.visibility = if (isOtpMode) View.GONE else View.VISIBLE
        forgotPasswordBtn.visibility = if (isOtpMode || isEmailRegisterMode) View.GONE else View.VISIBLE

        otpSection.visibility = if (isOtpMode) View.VISIBLE else View.GONE
    }

    private fun sendOtp() {
        // For example, "082 123 4567" is cleaned to "0821234567", a 10-digit number starting with
        // 0, and becomes "+27821234567"; an unusable input yields "".
        val phoneE164 = normalizePhoneE164(phoneInput.text.toString())
        if (phoneE164.isBlank()) {
            setStatus(getString(R.string.native_auth_invalid_phone), true)
            return
        }

        // Register-mode fields are validated before any SMS is requested, so a bad form never
        // consumes a send.
        if (isRegisterMode) {
            val validationError = validateRegistrationDraft(phoneE164)
            if (validationError != null) {
                setStatus(validationError, true)
                return
            }
        }

        // Writing the normalized number back lets buildRegistrationDraft fall back to the same
        // value if the credential carries no phone number.
        phoneInput.setText(phoneE164)
        setSendingState(true)

        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Fires when Firebase completes verification without manual code entry. Sending is
            // re-enabled, then a persisted cooldown, if one is still running, disables it again
            // before signing in.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                setSendingState(false)
                resumeOtpCooldownIfActive()
                signInWithCredential(credential)
            }

            // Returns to the number entry step with the mapped error; the cooldown is not touched
            // here.
            override fun onVerificationFailed(e: FirebaseException) {
                setSendingState(false)
                setOtpEntryMode(false)
                setStatus(mapPhoneAuthError(e), true)
            }

            // Stores the id and token used by verifyOtp and the next resend, then starts the
            // 60-second cooldown. That cooldown disables the send button again right after
            // setSendingState enabled it.
            override fun onCodeSent(newVerificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                setSendingState(false)
                verificationId = newVerificationId
                resendToken = token
                pendingPhoneE164 = phoneE164
                setOtpEntryMode(true)
                setStatus(getString(R.string.native_auth_otp_sent), false)
                startOtpCooldown()
            }
        }

        val optionsBuilder = PhoneAuthOptions.newBuilder(firebaseAuth)
            .setPhoneNumber(phoneE164)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(callbacks)

        // Force-resend is used only when the previous code went to this same number; any other
        // number starts a normal verification.
        if (pendingPhoneE164 == phoneE164 && resendToken != null) {
            optionsBuilder.setForceResendingToken(resendToken!!)
        }

        PhoneAuthProvider.verifyPhoneNumber(optionsBuilder.build())
    }

    private fun verifyOtp() {
        val otp = otpInput.text.toString().trim()
        // The code must be exactly six digits after trimming, so "12 345" or "1234567" is rejected
        // locally without a network call.
        if (!OTP_CODE_REGEX.matches(otp)) {
            setStatus(getString(R.string.native_auth_invalid_otp), true)
            return
        }

        val currentVerificationId = verificationId
        if (currentVerificationId.isNullOrBlank()) {
            setStatus(getString(R.string.native_auth_send_first), true)
            return
        }

        val credential = PhoneAuthProvider.getCredential(currentVerificationId, otp)
        signInWithCredential(credential)
    }

    /**
     * Shared by manual code entry and automatic verification. The verifying state shows the
     * banner, which stays until a later step sets an error status or the app moves on. In register
     * mode, a draft that cannot be built signs the user back out, so no session is left without a
     * profile.
     */
    private fun signInWithCredential(credential: PhoneAuthCredential) {
        setVerifyingState(true)
        firebaseAuth.signInWithCredential(credential)
            .addOnSuccessListener { result ->
                val user = result.user
                if (user == null) {
                    setVerifyingState(false)
                    setStatus(getString(R.string.native_auth_unknown_failure), true)
                    return@addOnSuccessListener
                }

                if (isRegisterMode) {
                    // The number from the credential is preferred; the phone input is used only
                    // when the credential has none.
                    val draft = buildRegistrationDraft(user.phoneNumber.orEmpty())
                    if (draft == null) {
                        setVerifyingState(false)
                        firebaseAuth.signOut()
                        setStatus(getString(R.string.native_auth_missing_registration_data), true)
                        return@addOnSuccessListener
                    }
                    upsertRegistrationProfile(user, draft)
                } else {
                    ensureLoginProfileExists(user)
                }
            }
            .addOnFailureListener { error ->
                setVerifyingState(false)
                setStatus(mapPhoneAuthError(error), true)
            }
    }

    /**
     * Login requires an existing users document; without one the user is signed out with a
     * profile-not-found message. For an existing document it merges the normalized phone, email
     * and verification time. openMainApp is called right after the merge is issued, not from its
     * completion listener.
     */
    private fun ensureLoginProfileExists(user: FirebaseUser) {
        firestore.collection("users")
            .document(user.uid)
            .get()
            .addOnSuccessListener { snapshot ->
                setVerifyingState(false)
                if (!snapshot.exists()) {
                    firebaseAuth.signOut()
                    setStatus(getString(R.string.native_auth_profile_not_found), true)
                    return@addOnSuccessListener
                }
                val normalizedPhone = normalizePhoneE164(user.phoneNumber.orEmpty())
                firestore.collection("users")
                    .document(user.uid)
                    .set(
                        mapOf(
                            "phone" to normalizedPhone,
                            "phoneNormalized" to normalizePhoneDigits(normalizedPhone),
                            "email" to normalizeEmail(user.email),
                            "phoneVerified" to true,
                            "lastPhoneLoginAt" to FieldValue.serverTimestamp(),
                            "isAdmin" to isAdminPhone(user.phoneNumber),
                            "adminAccess" to isAdminPhone(user.phoneNumber)
                        ),
                        SetOptions.merge()
                    )
                openMainApp()
            }
            .addOnFailureListener { error ->
                setVerifyingState(false)
                setStatus(mapPhoneAuthError(error), true)
            }
    }

    /**
     * Reads the document first to choose a payload. An existing profile gets only the phone,
     * email, verification flag and login time, so name, age, WhatsApp, location and ratings are
     * kept. A new one gets the full profile. In both branches an admin phone forces the admin
     * flags and ADMIN_EMAIL.
     */
    private fun upsertRegistrationProfile(user: FirebaseUser, draft: RegistrationDraft) {
        val docRef = firestore.collection("users").document(user.uid)
        docRef.get()
            .addOnSuccessListener { snapshot ->
                val existingEmail = normalizeEmail(snapshot.getString("email"))
                val resolvedEmail = existingEmail.ifBlank { normalizeEmail(user.email) }
                val data = if (snapshot.exists()) {
                    mutableMapOf<String, Any>(
                        "phone" to draft.phone,
                        "phoneNormalized" to draft.phoneNormalized,
                        "email" to resolvedEmail,
                        "phoneVerified" to true,
                        "lastPhoneLoginAt" to FieldValue.serverTimestamp()
                    ).also { payload ->
                        if (isAdminPhone(draft.phone)) {
                            payload["isAdmin"] = true
                            payload["adminAccess"] = true
                            payload["email"] = ADMIN_EMAIL
                        }
                    }
                } else {
                    mutableMapOf<String, Any>(
                        "name" to draft.name,
                        "age" to draft.age,
                        "phone" to draft.phone,
                        "phoneNormalized" to draft.phoneNormalized,
                        "whatsapp" to draft.whatsapp,
                        "location" to draft.location,
                        "email" to resolvedEmail,
                        "registrationMethod" to "phone_otp",
                        "phoneVerified" to true,
                        "createdAt" to FieldValue.serverTimestamp(),
                        "lastPhoneLoginAt" to FieldValue.serverTimestamp(),
                        "asOwnerRatingAverage" to 0,
                        "asOwnerRatingCount" to 0,
                        "asTaskerRatingAverage" to 0,
                        "asTaskerRatingCount" to 0
                    ).also { payload ->
                        if (isAdminPhone(draft.phone)) {
                            payload["isAdmin"] = true
                            payload["adminAccess"] = true
                            payload["email"] = ADMIN_EMAIL
                        }
                    }
                }
                setUserDocumentWithAuthRetry(
                    user = user,
                    data = data,
                    operation = "phone_register_profile_upsert"
                )
                    .addOnSuccessListener {
                        setVerifyingState(false)
                        openMainApp()
                    }
                    .addOnFailureListener { error ->
                        setVerifyingState(false)
                        setStatus(mapPhoneAuthError(error), true)
                    }
            }
            .addOnFailureListener { error ->
                setVerifyingState(false)
                setStatus(mapPhoneAuthError(error), true)
            }
    }

    /**
     * The first failing rule wins, in this order: name, age, phone, WhatsApp, location. Age must
     * parse as an integer above 0, so "0" and "abc" both fail.
     */
    private fun validateRegistrationDraft(phoneE164: String): String? {
        val name = nameInput.text.toString().trim()
        val age = ageInput.text.toString().trim().toIntOrNull()
        val whatsapp = sanitizePhoneForWhatsApp(whatsappInput.text.toString())
        val location = getSelectedLocation()
        return when {
            name.isBlank() -> getString(R.string.native_auth_name_required)
            age == null || age <= 0 -> getString(R.string.native_auth_age_required)
            phoneE164.isBlank() -> getString(R.string.native_auth_invalid_phone)
            whatsapp.isBlank() -> getString(R.string.native_auth_whatsapp_required)
            location.isBlank() -> getString(R.string.native_auth_location_required)
            else -> null
        }
    }

    /**
     * Rebuilds the draft from the current inputs at sign-in time, so edits made after the code was
     * sent are what get saved. It returns null instead of a message, and the caller then shows a
     * generic missing-data error.
     */
    private fun buildRegistrationDraft(phoneFromCredential: String): RegistrationDraft? {
        val phoneE164 = normalizePhoneE164(phoneFromCredential.ifBlank { phoneInput.text.toString() })
        if (phoneE164.isBlank()) return null
        val name = nameInput.text.toString().trim()
        val age = ageInput.text.toString().trim().toIntOrNull() ?: return null
        val whatsapp = sanitizePhoneForWhatsApp(whatsappInput.text.toString())
        val location = getSelectedLocation()
        if (name.isBlank() || whatsapp.isBlank() || location.isBlank()) return null
        // Writes the sanitized form back so the field shows exactly what is stored.
        whatsappInput.setText(whatsapp)

        return RegistrationDraft(
            name = name,
            age = age,
            phone = phoneE164,
            phoneNormalized = phoneE164.removePrefix("+"),
            whatsapp = whatsapp,
            location = location
        )
    }

    /**
     * The email counterpart of validateRegistrationDraft. It has no phone rule and reads the
     * email-form fields and spinner.
     */
    private fun validateEmailRegistrationDraft(): String? {
        val name = emailNameInput.text.toString().trim()
        val age = emailAgeInput.text.toString().trim().toIntOrNull()
        val whatsapp = sanitizePhoneForWhatsApp(emailWhatsappInput.text.toString())
        val location = getEmailSelectedLocation()
        return when {
            name.isBlank() -> getString(R.string.native_auth_name_required)
            age == null || age <= 0 -> getString(R.string.native_auth_age_required)
            whatsapp.isBlank() -> getString(R.string.native_auth_whatsapp_required)
            location.isBlank() -> getString(R.string.native_auth_location_required)
            else -> null
        }
    }

    /**
     * The email counterpart of buildRegistrationDraft, with the same field rules and the same
     * write-back of the sanitized WhatsApp number.
     */
    private fun buildEmailRegistrationDraft(): RegistrationDraft? {
        val name = emailNameInput.text.toString().trim()
        val age = emailAgeInput.text.toString().trim().toIntOrNull() ?: return null
        val whatsapp = sanitizePhoneForWhatsApp(emailWhatsappInput.text.toString())
        val location = getEmailSelectedLocation()
        if (name.isBlank() || whatsapp.isBlank() || location.isBlank()) return null
        emailWhatsappInput.setText(whatsapp)
        // Empty phone fields mark a draft that came from email registration.
        return RegistrationDraft(
            name = name,
            age = age,
            phone = "",
            phoneNormalized = "",
            whatsapp = whatsapp,
            location = location
        )
    }

    /**
     * Type checks run first, then substring checks on the lowercased message in a fixed order. For
     * example, a message containing both "too many" and "phone" maps to the too-many text.
     * Invalid-credential errors that mention verification or sms mean a wrong code, otherwise a
     * bad number. Certificate-hash and Play Integrity markers get their own strings, and anything
     * else shows the raw message or the generic text.
     */
    private fun mapPhoneAuthError(error: Throwable): String {
        val message = error.message?.trim().orEmpty()
        return when {
            error is FirebaseTooManyRequestsException -> getString(R.string.native_auth_too_many)
            error is FirebaseAuthInvalidCredentialsException ->
                if (message.lowercase().contains("verification") || message.lowercase().contains("sms")) {
                    getString(R.string.native_auth_invalid_otp)
                } else {
                    getString(R.string.native_auth_invalid_phone)
                }
            error is FirebaseAuthInvalidUserException -> getString(R.string.native_auth_profile_not_found)
            message.lowercase().contains("17093") ||
                message.lowercase().contains("certificate hash") ||
                message.lowercase().contains("invalid_cert_hash") -> {
                getString(R.string.native_auth_invalid_cert)
            }
            message.lowercase().contains("playintegrity") -> getString(R.string.native_auth_play_integrity)
            message.lowercase().contains("verification code") -> getString(R.string.native_auth_invalid_otp)
            message.lowercase().contains("too many") -> getString(R.string.native_auth_too_many)
            message.lowercase().contains("phone") -> getString(R.string.native_auth_invalid_phone)
            message.isNotBlank() -> message
            else -> getString(R.string.native_auth_unknown_failure)
        }
    }

    /**
     * Passing false re-enables the send button even if a cooldown is running. Callers that follow
     * with startOtpCooldown or resumeOtpCooldownIfActive disable it again.
     */
    private fun setSendingState(isSending: Boolean) {
        sendOtpBtn.isEnabled = !isSending
        sendOtpBtn.text = if (isSending) {
            getString(R.string.native_auth_sending)
        } else {
            getString(R.string.native_auth_send_otp)
        }
    }

    /**
     * The end time is persisted as wall-clock milliseconds so it survives recreation. For example,
     * a send at 1,000,000 ms stores 1,060,000.
     */
    private fun startOtpCooldown() {
        val cooldownUntil = System.currentTimeMillis() + OTP_COOLDOWN_MS
        otpPrefs.edit().putLong(PREF_OTP_COOLDOWN_UNTIL, cooldownUntil).apply()
        launchOtpCooldownTimer(OTP_COOLDOWN_MS)
    }

    /**
     * For example, a stored end of 1,060,000 checked at 1,045,000 leaves 15,000 ms to run. An
     * absent key reads as 0, gives a negative remainder, and starts nothing.
     */
    private fun resumeOtpCooldownIfActive() {
        val cooldownUntil = otpPrefs.getLong(PREF_OTP_COOLDOWN_UNTIL, 0L)
        val remaining = cooldownUntil - System.currentTimeMillis()
        if (remaining > 0L) {
            launchOtpCooldownTimer(remaining)
        }
    }

    /**
     * Any previous timer is cancelled first, so at most one countdown drives the button. The
     * button is disabled before the new timer starts.
     */
    private fun launchOtpCooldownTimer(durationMs: Long) {
        otpCooldownTimer?.cancel()
        sendOtpBtn.isEnabled = false
        otpCooldownTimer = OtpCooldownTimer(durationMs, this).start()
    }

    /**
     * Cancels the in-memory timer and ticker. The persisted end time stays, so the next instance
     * resumes the cooldown.
     */
    override fun onDestroy() {
        super.onDestroy()
        otpCooldownTimer?.cancel()
        stopLoaderStatusTicker()
    }

    /**
     * Cancelling a running fade matters: otherwise its end action would hide the banner that was
     * just shown. The alpha is reset because a cancelled fade can leave it partly transparent.
     */
    private fun showConnectingBanner() {
        val banner = connectingBanner ?: return
        banner.animate().cancel()
        banner.alpha = 1f
        // Visibility must be set before starting the ticker, because the ticker's run returns
        // early unless the banner is visible.
        banner.visibility = View.VISIBLE
        startLoaderStatusTicker()
    }

    /**
     * The ticker stops first. A banner that is not visible is only normalized. A visible one fades
     * over 220 ms, and its alpha goes back to 1 at the end so the next show starts opaque.
     */
    private fun hideConnectingBannerWithFade() {
        val banner = connectingBanner ?: return
        stopLoaderStatusTicker()
        if (banner.visibility != View.VISIBLE) {
            banner.alpha = 1f
            banner.visibility = View.GONE
            return
        }
        banner.animate().cancel()
        banner.animate()
            .alpha(0f)
            .setDuration(220L)
            .withEndAction {
                banner.visibility = View.GONE
                banner.alpha = 1f
            }
            .start()
    }

    /**
     * Runs the first tick at once, showing message 0, and that tick schedules the next.
     */
    private fun startLoaderStatusTicker() {
        val tv = loaderStatusText ?: return
        tv.removeCallbacks(loaderStatusTicker)
        loaderStatusMessageIndex = 0
        loaderStatusTicker.run()
    }

    /**
     * Resets the text to the first message, so a later show starts from the same wording.
     */
    private fun stopLoaderStatusTicker() {
        val tv = loaderStatusText ?: return
        tv.removeCallbacks(loaderStatusTicker)
        tv.setText(R.string.tm_loader_connecting_users)
    }

    /**
     * Passing false re-enables the button and restores its label but does not hide the banner;
     * hiding it is left to setStatus.
     */
    private fun setVerifyingState(isVerifying: Boolean) {
        verifyOtpBtn.isEnabled = !isVerifying
        if (isVerifying) {
            showConnectingBanner()
        }
        verifyOtpBtn.text = if (isVerifying) {
            getString(R.string.native_auth_verifying)
        } else {
            if (isRegisterMode) {
                getString(R.string.native_auth_verify_register)
            } else {
                getString(R.string.native_auth_verify_login)
            }
        }
    }

    /**
     * All three email buttons are disabled together, so overlapping email requests cannot start
     * from this screen while one is loading.
     */
    private fun setEmailAuthState(isLoading: Boolean, loadingAction: EmailLoadingAction? = null) {
        adminEmailLoginBtn.isEnabled = !isLoading
        adminEmailRegisterBtn.isEnabled = !isLoading
        forgotPasswordBtn.isEnabled = !isLoading
        if (isLoading) {
            showConnectingBanner()
        }
        adminEmailLoginBtn.text = if (isLoading && loadingAction == EmailLoadingAction.LOGIN) {
            getString(R.string.native_auth_admin_logging_in)
        } else {
            getString(R.string.native_auth_admin_login_btn)
        }
        adminEmailRegisterBtn.text = if (isLoading && loadingAction == EmailLoadingAction.REGISTER) {
            getString(R.string.native_auth_admin_registering)
        } else {
            getString(R.string.native_auth_admin_register_btn)
        }
    }

    /**
     * Fetches a fresh ID token to pass as nativeBootstrapIdToken, but waits at most
     * OPEN_MAIN_APP_TIMEOUT_MS. The timeout, success and failure paths all call launchMain, and
     * the AtomicBoolean lets only the first of them start MainActivity. finishAffinity then closes
     * this activity and those below it in the task.
     */
    private fun openMainApp() {
        // The success text is exempt from banner hiding in setStatus, so the banner stays up
        // during the hand-off.
        setStatus(getString(R.string.native_auth_success), false)
        val launched = AtomicBoolean(false)
        fun launchMain(bootstrapIdToken: String?) {
            if (!launched.compareAndSet(false, true)) return
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("showConnecting", true)
            if (!bootstrapIdToken.isNullOrBlank()) {
                intent.putExtra("nativeBootstrapIdToken", bootstrapIdToken)
            }
            startActivity(intent)
            finishAffinity()
        }
        val authUser = firebaseAuth.currentUser
        if (authUser == null) {
            launchMain(null)
            return
        }
        // Posting the timeout on the main looper keeps launchMain on the UI thread in every path.
        val mainHandler = Handler(Looper.getMainLooper())
        val timeoutRunnable = Runnable {
            Log.w(TAG, "openMainApp token refresh timed out; continuing without native bootstrap token.")
            launchMain(null)
        }
        mainHandler.postDelayed(timeoutRunnable, OPEN_MAIN_APP_TIMEOUT_MS)
        authUser.getIdToken(true)
            .addOnSuccessListener { result ->
                mainHandler.removeCallbacks(timeoutRunnable)
                launchMain(result.token)
            }
            .addOnFailureListener {
                mainHandler.removeCallbacks(timeoutRunnable)
                launchMain(null)
            }
    }

    /**
     * Any non-empty message other than the success text also fades out the connecting banner, so
     * error paths only need to call this. An empty message hides the text and uses the secondary
     * color.
     */
    private fun setStatus(message: String, isError: Boolean) {
        statusText.text = message
        statusText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        if (message.isNotBlank() && message != getString(R.string.native_auth_success)) {
            hideConnectingBannerWithFade()
        }
        statusText.setTextColor(
            when {
                message.isBlank() -> getColor(R.color.auth_text_secondary)
                isError -> getColor(R.color.auth_status_error)
                else -> getColor(R.color.auth_status_success)
            }
        )
    }

    /**
     * Spaces, dashes and parentheses are removed. A "+" prefix is kept as is, "00" becomes "+",
     * and bare digits are read as local numbers: "27821234567" (11 digits) gets "+", "0821234567"
     * (10 digits) becomes "+27821234567", and any 9 digits get "+27". Every result must still
     * match E164_PHONE_REGEX, or "" is returned.
     */
    private fun normalizePhoneE164(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        val cleaned = raw.replace(" ", "").replace("-", "").replace("(", "").replace(")", "")
        val normalized = when {
            cleaned.startsWith("+") -> cleaned
            cleaned.startsWith("00") -> "+${cleaned.substring(2)}"
            else -> {
                val digits = cleaned.replace(Regex("\\D"), "")
                when {
                    digits.startsWith("27") && digits.length == 11 -> "+$digits"
                    digits.startsWith("0") && digits.length == 10 -> "+27${digits.substring(1)}"
                    digits.length == 9 -> "+27$digits"
                    else -> ""
                }
            }
        }
        return if (E164_PHONE_REGEX.matches(normalized)) normalized else ""
    }

    /**
     * Returns digits without a plus. A number starting with 27 is kept if it has 10 to 15 digits,
     * a 10-digit number starting with 0 has the 0 replaced by 27, and 9 digits get 27 prepended.
     * For example, "+27 82 123 4567" gives "27821234567"; anything else gives "".
     */
    private fun sanitizePhoneForWhatsApp(value: String): String {
        val digits = value.replace(Regex("\\D"), "")
        if (digits.isBlank()) return ""
        if (digits.startsWith("27") && digits.length in 10..15) return digits
        if (digits.startsWith("0") && digits.length == 10) return "27${digits.substring(1)}"
        if (digits.length == 9) return "27$digits"
        return ""
    }

    /**
     * Compares normalized digits, so "+27…", "0027…" and local forms of the same number all match.
     */
    private fun isAdminPhone(value: String?): Boolean {
        return normalizePhoneDigits(value) == ADMIN_PHONE_DIGITS
    }

    private fun isAdminEmail(value: String?): Boolean {
        return normalizeEmail(value) == ADMIN_EMAIL
    }

    /**
     * Tries the E.164 form first and strips the plus. Otherwise it falls back to the raw digits,
     * with the same 0-to-27 rewrite, so numbers that normalizePhoneE164 rejects still produce
     * digits; for example "12345" returns "12345".
     */
    private fun normalizePhoneDigits(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""
        val e164 = normalizePhoneE164(raw)
        if (e164.isNotBlank()) return e164.removePrefix("+")
        val digits = raw.replace(Regex("\\D"), "")
        return when {
            digits.startsWith("27") && digits.length >= 11 -> digits
            digits.startsWith("0") && digits.length == 10 -> "27${digits.substring(1)}"
            else -> digits
        }
    }

    private fun normalizeEmail(value: String?): String {
        return value?.trim()?.lowercase().orEmpty()
    }

    /**
     * Uses the signed-in user's phone when present, otherwise ADMIN_PHONE_E164. phoneVerified is
     * true only when the auth user actually has a phone number.
     */
    private fun ensureAdminProfile(user: FirebaseUser): Task<Void> {
        val adminPhone = user.phoneNumber?.takeIf { it.isNotBlank() } ?: ADMIN_PHONE_E164
        return setUserDocumentWithAuthRetry(
            user = user,
            data = mapOf(
                "email" to ADMIN_EMAIL,
                "phone" to adminPhone,
                "phoneNormalized" to normalizePhoneDigits(adminPhone),
                "phoneVerified" to !user.phoneNumber.isNullOrBlank(),
                "isAdmin" to true,
                "adminAccess" to true,
                "name" to "Admin",
                "registrationMethod" to "admin_email"
            ),
            operation = "admin_profile_upsert"
        )
    }

    /**
     * Merges only the email and the login time, so the rest of the profile is left as stored.
     */
    private fun touchUserEmailLoginMetadata(user: FirebaseUser): Task<Void> {
        return setUserDocumentWithAuthRetry(
            user = user,
            data = mapOf(
                "email" to normalizeEmail(user.email),
                "lastEmailLoginAt" to FieldValue.serverTimestamp()
            ),
            operation = "email_login_metadata_touch"
        )
    }

    /**
     * Always a merge write to users/{uid}, wrapped in a TaskCompletionSource so callers see one
     * Task. The first permission-denied failure forces a token refresh and retries once with
     * retried set to true. A second failure, a failed refresh, or any other error fails the task
     * with the write error. The operation label appears only in log lines.
     */
    private fun setUserDocumentWithAuthRetry(
        user: FirebaseUser,
        data: Map<String, Any>,
        operation: String
    ): Task<Void> {
        val docRef = firestore.collection("users").document(user.uid)
        val completion = TaskCompletionSource<Void>()
        fun writeOnce(retried: Boolean) {
            docRef.set(data, SetOptions.merge())
                .addOnSuccessListener { completion.setResult(null) }
                .addOnFailureListener { error ->
                    val authUid = firebaseAuth.currentUser?.uid.orEmpty()
                    if (!retried && isPermissionDenied(error)) {
                        Log.w(
                            TAG,
                            "Firestore denied write at users/${user.uid} for $operation. Refreshing token and retrying once. authUid=$authUid",
                            error
                        )
                        user.getIdToken(true)
                            .addOnSuccessListener { writeOnce(retried = true) }
                            .addOnFailureListener { tokenError ->
                                Log.e(
                                    TAG,
                                    "Token refresh failed before retrying users/${user.uid} for $operation. authUid=$authUid",
                                    tokenError
                                )
                                // Fails with the original write error, not tokenError, so callers
                                // map the Firestore failure.
                                completion.setException(error)
                            }
                    } else {
                        if (isPermissionDenied(error)) {
                            Log.e(
                                TAG,
                                "Firestore PERMISSION_DENIED at users/${user.uid} for $operation. authUid=$authUid",
                                error
                            )
                        }
                        completion.setException(error)
                    }
                }
        }
        writeOnce(retried = false)
        return completion.task
    }

    /**
     * Checks the Firestore error code first, then falls back to message text for errors that are
     * not a FirebaseFirestoreException.
     */
    private fun isPermissionDenied(error: Throwable): Boolean {
        if (error is FirebaseFirestoreException &&
            error.code == FirebaseFirestoreException.Code.PERMISSION_DENIED
        ) {
            return true
        }
        val message = error.message?.lowercase().orEmpty()
        return message.contains("permission denied") || message.contains("insufficient permissions")
    }

    /**
     * The spinner's placeholder prompt, or a blank item, maps to "", which both validators treat
     * as a missing location.
     */
    private fun getSelectedLocation(): String {
        val value = locationSpinner.selectedItem?.toString().orEmpty().trim()
        return if (value.isBlank() || value == getString(R.string.native_auth_select_location)) "" else value
    }

    private fun getEmailSelectedLocation(): String {
        val value = emailLocationSpinner.selectedItem?.toString().orEmpty().trim()
        return if (value.isBlank() || value == getString(R.string.native_auth_select_location)) "" else value
    }

    companion object {
        private const val TAG = "NativeAuthActivity"
        /**
         * A plus, a non-zero first digit, then 8 to 14 more digits, so 9 to 15 digits in all;
         * "+27821234567" has 11.
         */
        private val E164_PHONE_REGEX = Regex("^\\+[1-9]\\d{8,14}$")
        /**
         * Exactly six digits, with no spaces or other characters.
         */
        private val OTP_CODE_REGEX = Regex("^\\d{6}$")
        private const val PREF_OTP = "otp_prefs"
        /**
         * internal rather than private, so code elsewhere in the module can read the same
         * preference key.
         */
        internal const val PREF_OTP_COOLDOWN_UNTIL = "otp_cooldown_until_ms"
        /**
         * Length of the resend lockout after each code is sent; the end time is persisted in
         * preferences.
         */
        private const val OTP_COOLDOWN_MS = 60_000L
        /**
         * Upper bound on waiting for the token refresh in openMainApp before launching without it.
         */
        private const val OPEN_MAIN_APP_TIMEOUT_MS = 8_000L
        /**
         * Delay between loader message changes while the banner is visible.
         */
        private const val LOADER_STATUS_CYCLE_MS = 1_900L
        private const val ADMIN_EMAIL = "admin@taskmaster.example"
        private const val ADMIN_PHONE_DIGITS = "27800000001"
        private const val ADMIN_PHONE_E164 = "+27800000001"
    }

    /**
     * Only LOGIN and REGISTER change a button label; RESET just marks the loading state.
     */
    private enum class EmailLoadingAction {
        LOGIN,
        REGISTER,
        RESET
    }

    /**
     * Shared by both registration paths; the email path leaves phone and phoneNormalized empty.
     */
    private data class RegistrationDraft(
        val name: String,
        val age: Int,
        val phone: String,
        val phoneNormalized: String,
        val whatsapp: String,
        val location: String
    )
}
