/*
 * Walks NativeAuthActivity through its home selection, phone OTP and email flows under
 * Robolectric, and checks the status text, the Firestore user profile and the MainActivity launch
 * that follows a success. Helpers find views by id, and click drains the main looper, so the
 * result of every asynchronous auth or Firestore step is visible to the next assertion. smsCode
 * reads the one-time code from the log, which lets a test complete a verification or build a wrong
 * code. Every test signs out at the end.
 */
package com.calriza.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeAuthActivityTest {
    /**
     * This is a var because one test builds a second activity to sign in again on a fresh screen.
     */
    private var controller: ActivityController<NativeAuthActivity> =
        Robolectric.buildActivity(NativeAuthActivity::class.java).setup()
    private val activity get() = controller.get()
    private val auth = FirebaseAuth.getInstance()

    @After
    fun tearDown() = auth.signOut()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Draining after each click is what makes auth and Firestore callbacks complete before the
     * next assertion.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { idle() }
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun status() = text(R.id.authStatusText)
    private fun string(id: Int) = activity.getString(id)
    /**
     * Reads the get task's result at once, so the read must already have completed by the time
     * this is called.
     */
    private fun profile(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
    /**
     * Every successful flow must start MainActivity with showConnecting set to true. The returned
     * intent lets a test check further extras.
     */
    private fun startedMain(): Intent {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("showConnecting", false))
        return next
    }

    /** The code from the text message the stand-in writes to the log, read as a person would. */
    private fun smsCode(phone: String) = ShadowLog.getLogsForTag("FirebaseAuthStub")
        .last { it.msg.startsWith("SMS to $phone") }.msg.substringAfterLast(' ')

    /**
     * Spinner position 2 is stored as "Cape Town", as the registration test shows. The WhatsApp
     * number is given with spaces to exercise normalisation.
     */
    private fun fillPhoneRegistration() {
        click(R.id.authModeRegister)
        type(R.id.authNameInput, "Sipho")
        type(R.id.authAgeInput, "29")
        type(R.id.authWhatsappInput, "082 555 0101")
        activity.findViewById<Spinner>(R.id.authLocationSpinner).setSelection(2)
    }

    /**
     * After the send, the phone input is rewritten to the E.164 form passed here, and that form is
     * what smsCode looks up.
     */
    private fun sendAndVerify(phone: String, e164: String) {
        type(R.id.authPhoneInput, phone)
        click(R.id.sendOtpBtn)
        assertTrue(visible(R.id.otpSection))
        assertEquals(e164, text(R.id.authPhoneInput))
        type(R.id.authOtpInput, smsCode(e164))
        click(R.id.verifyOtpBtn)
    }

    @Test
    fun homeOpensEachViewAndBackReturnsToTheSelection() {
        assertTrue(visible(R.id.mainSelectionContainer))
        assertTrue(activity.findViewById<View>(R.id.starLeft).animation != null)
        click(R.id.mainLoginPhoneBtn)
        assertTrue(visible(R.id.phoneLoginContainer))
        assertFalse(visible(R.id.mainSelectionContainer))
        // Back pressed from the phone login view returns to the selection instead of leaving the
        // screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(visible(R.id.mainSelectionContainer))
        click(R.id.mainLoginEmailLink)
        assertTrue(visible(R.id.emailLoginContainer))
        // backToPhoneBtn leads back to the selection, not to the phone login view.
        click(R.id.backToPhoneBtn)
        assertTrue(visible(R.id.mainSelectionContainer))

        click(R.id.privacyPolicyBtn)
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        click(R.id.disclaimerBtn)
        assertEquals(DisclaimerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun phoneRegistrationCreatesTheProfileAndOpensMain() {
        click(R.id.mainLoginPhoneBtn)
        fillPhoneRegistration()
        // "082 123 4567" loses its spaces and its leading 0 and gains +27, giving the +27821234567
        // that the SMS is sent to.
        type(R.id.authPhoneInput, "082 123 4567")
        click(R.id.sendOtpBtn)
        assertEquals(string(R.string.native_auth_otp_sent), status())
        // The regex accepts 59 or 60 because a second may already have ticked by the time the text
        // is read.
        assertTrue(text(R.id.sendOtpBtn).matches(Regex("Resend in (59|60)s")))
        assertFalse(activity.findViewById<Button>(R.id.sendOtpBtn).isEnabled)
        type(R.id.authOtpInput, smsCode("+27821234567"))
        click(R.id.verifyOtpBtn)

        val next = startedMain()
        assertFalse(next.getStringExtra("nativeBootstrapIdToken").isNullOrBlank())
        val doc = profile(auth.currentUser!!.uid)
        assertEquals("Sipho", doc.getString("name"))
        assertEquals("+27821234567", doc.getString("phone"))
        // The WhatsApp number "082 555 0101" is stored as digits with 27 in place of the leading 0
        // and no plus: 27825550101.
        assertEquals("27825550101", doc.getString("whatsapp"))
        assertEquals("Cape Town", doc.getString("location"))
        assertEquals("phone_otp", doc.getString("registrationMethod"))
    }

    @Test
    fun phoneLoginNeedsAProfileAndMergesThePhoneFields() {
        click(R.id.mainLoginPhoneBtn)
        // A verified phone number with no profile is signed out again. The status shows
        // profile_not_found and MainActivity is not started.
        sendAndVerify("0831112222", "+27831112222")
        assertNull(auth.currentUser)
        assertEquals(string(R.string.native_auth_profile_not_found), status())
        assertNull(shadowOf(activity).nextStartedActivity)

        click(R.id.authModeRegister)
        fillPhoneRegistration()
        // A number typed with +27 and spaces normalises to the same E.164 form as the local one.
        sendAndVerify("+27 83 111 2222", "+27831112222")
        startedMain()
        auth.signOut()

        controller = Robolectric.buildActivity(NativeAuthActivity::class.java).setup()
        click(R.id.mainLoginPhoneBtn)
        // The 0027 prefix also becomes +27. Logging in then merges phoneNormalized, the digits
        // without a plus, into the existing profile and keeps its name.
        sendAndVerify("0027831112222", "+27831112222")
        startedMain()
        val doc = profile(auth.currentUser!!.uid)
        assertEquals("Sipho", doc.getString("name"))
        assertEquals("27831112222", doc.getString("phoneNormalized"))
    }

    @Test
    fun phoneRulesAndErrors() {
        click(R.id.mainLoginPhoneBtn)
        // Five digits fail the phone rule before any SMS is sent, so the OTP section stays hidden.
        type(R.id.authPhoneInput, "12345")
        click(R.id.sendOtpBtn)
        assertEquals(string(R.string.native_auth_invalid_phone), status())
        assertFalse(visible(R.id.otpSection))

        click(R.id.authModeRegister)
        fillPhoneRegistration()
        // In register mode a blank name stops the send, even with a valid phone number.
        type(R.id.authNameInput, " ")
        type(R.id.authPhoneInput, "0841234567")
        click(R.id.sendOtpBtn)
        assertEquals(string(R.string.native_auth_name_required), status())

        // In login mode the name is not checked, so the same number goes through.
        click(R.id.authModeLogin)
        type(R.id.authPhoneInput, "0841234567")
        click(R.id.sendOtpBtn)
        val code = smsCode("+27841234567")
        // Both a five-digit code and a wrong six-digit code give invalid_otp, and neither signs a
        // user in.
        type(R.id.authOtpInput, "12345")
        click(R.id.verifyOtpBtn)
        assertEquals(string(R.string.native_auth_invalid_otp), status())
        type(R.id.authOtpInput, "%06d".format((code.toInt() + 1) % 1_000_000))
        click(R.id.verifyOtpBtn)
        assertEquals(string(R.string.native_auth_invalid_otp), status())
        assertNull(auth.currentUser)

        // Leaving the OTP section drops the pending verification, so even the correct code then
        // gives send_first.
        click(R.id.otpBackBtn)
        type(R.id.authOtpInput, code)
        click(R.id.verifyOtpBtn)
        assertEquals(string(R.string.native_auth_send_first), status())
    }

    @Test
    fun otpCooldownResumesWhenTheScreenIsRecreatedAndClearsWhenItEnds() {
        click(R.id.mainLoginPhoneBtn)
        type(R.id.authPhoneInput, "0845550000")
        click(R.id.sendOtpBtn)
        // The cooldown is stored as an absolute time in milliseconds. Subtracting now leaves
        // between 55 and 60 seconds of a 60-second wait.
        val deadline = activity.otpPrefs.getLong("otp_cooldown_until_ms", 0L) - System.currentTimeMillis()
        assertTrue(deadline in 55_000L..60_000L)

        // The recreated activity reads the stored deadline, so the button stays disabled and
        // resumes its countdown.
        controller.recreate()
        idle()
        val send = activity.findViewById<Button>(R.id.sendOtpBtn)
        assertFalse(send.isEnabled)
        assertTrue(send.text.matches(Regex("Resend in (5[5-9]|60)s")))

        // Once the deadline passes, the button is enabled again, its label is reset and the stored
        // key is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(send.isEnabled)
        assertEquals(string(R.string.native_auth_send_otp), send.text.toString())
        assertFalse(activity.otpPrefs.contains("otp_cooldown_until_ms"))
    }

    /**
     * Email spinner position 1 is stored as "Johannesburg". The registration fields are filled
     * only when register is true.
     */
    private fun fillEmail(email: String, password: String, register: Boolean) {
        click(R.id.mainLoginEmailLink)
        if (register) {
            click(R.id.authEmailModeRegister)
            type(R.id.emailNameInput, "Lerato")
            type(R.id.emailAgeInput, "34")
            type(R.id.emailWhatsappInput, "0725550199")
            activity.findViewById<Spinner>(R.id.emailLocationSpinner).setSelection(1)
        }
        type(R.id.adminEmailInput, email)
        type(R.id.adminPasswordInput, password)
    }

    @Test
    fun emailRegistrationCreatesTheAccountAndProfile() {
        fillEmail(" Lerato@Example.com ", "secret1", register = true)
        click(R.id.adminEmailRegisterBtn)
        startedMain()
        val user = auth.currentUser!!
        assertEquals("lerato@example.com", user.email)
        val doc = profile(user.uid)
        assertEquals("Lerato", doc.getString("name"))
        assertEquals("27725550199", doc.getString("whatsapp"))
        assertEquals("Johannesburg", doc.getString("location"))
        assertEquals("email", doc.getString("registrationMethod"))
    }

    @Test
    fun emailRegistrationRules() {
        // Creating the account signs it in, so signOut is needed before the screen can register
        // the same address.
        auth.createUserWithEmailAndPassword("taken@example.com", "secret1")
        auth.signOut()
        fillEmail("taken@example.com", "secret1", register = true)
        click(R.id.adminEmailRegisterBtn)
        assertEquals(string(R.string.native_auth_email_exists), status())

        // A five-character password gives password_min_length, and the six-character one that
        // follows passes that rule.
        type(R.id.adminEmailInput, "short@example.com")
        type(R.id.adminPasswordInput, "12345")
        click(R.id.adminEmailRegisterBtn)
        assertEquals(string(R.string.native_auth_password_min_length), status())

        type(R.id.adminPasswordInput, "123456")
        // A two-digit WhatsApp number gives whatsapp_required. None of the failed attempts signs a
        // user in or starts MainActivity.
        type(R.id.emailWhatsappInput, "12")
        click(R.id.adminEmailRegisterBtn)
        assertEquals(string(R.string.native_auth_whatsapp_required), status())
        assertNull(auth.currentUser)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emailLoginTouchesTheProfileOrGivesTheAdminProfile() {
        // The two accounts are made directly, so neither has a profile written by the registration
        // flow.
        val uid = auth.createUserWithEmailAndPassword("thabo@example.com", "secret1").result.user!!.uid
        val adminUid = auth.createUserWithEmailAndPassword("admin@taskmaster.example", "adminpw").result.user!!.uid
        auth.signOut()

        fillEmail("thabo@example.com", "wrong-password", register = false)
        click(R.id.adminEmailLoginBtn)
        // A wrong password and an unknown address show the same invalid_credentials message.
        assertEquals(string(R.string.native_auth_email_invalid_credentials), status())
        type(R.id.adminEmailInput, "nobody@example.com")
        click(R.id.adminEmailLoginBtn)
        assertEquals(string(R.string.native_auth_email_invalid_credentials), status())
        assertNull(auth.currentUser)

        type(R.id.adminEmailInput, "thabo@example.com")
        type(R.id.adminPasswordInput, "secret1")
        click(R.id.adminEmailLoginBtn)
        startedMain()
        // Ordinary email login writes the email into the profile and leaves registrationMethod
        // unset.
        assertEquals("thabo@example.com", profile(uid).getString("email"))
        assertNull(profile(uid).getString("registrationMethod"))

        // Logging in with this address gives the profile the name Admin and registrationMethod
        // admin_email.
        type(R.id.adminEmailInput, "admin@taskmaster.example")
        type(R.id.adminPasswordInput, "adminpw")
        click(R.id.adminEmailLoginBtn)
        startedMain()
        assertEquals("Admin", profile(adminUid).getString("name"))
        assertEquals("admin_email", profile(adminUid).getString("registrationMethod"))
    }

    @Test
    fun forgotPasswordSendsTheResetMailOrShowsTheFailure() {
        auth.createUserWithEmailAndPassword("naledi@example.com", "secret1")
        auth.signOut()
        // A reset needs only the address, so the password is left empty.
        fillEmail("naledi@example.com", "", register = false)
        click(R.id.forgotPasswordBtn)
        assertEquals(string(R.string.native_auth_reset_email_sent), status())
        // A successful reset shows reset_email_sent and leaves this exact last log line. An
        // unknown address shows reset_email_failed.
        assertEquals("Password reset e-mail to naledi@example.com", ShadowLog.getLogsForTag("FirebaseAuthStub").last().msg)

        type(R.id.adminEmailInput, "unknown@example.com")
        click(R.id.forgotPasswordBtn)
        assertEquals(string(R.string.native_auth_reset_email_failed), status())
    }
}
