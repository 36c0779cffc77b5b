// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here
// serves. A plain in-memory sign-in service with only the members the app calls: accounts live as
// long as the process, results come as play-services Tasks whose listeners run on the main thread.
//
// Phone sign-in sends no text message. verifyPhoneNumber writes the message it would send to the
// log instead, tag "FirebaseAuthStub", at INFO level:
//     SMS to +27821234567: Your verification code is 123456
// and a password reset writes "Password reset e-mail to <address>" under the same tag.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

private const val TAG = "FirebaseAuthStub"
private val E164 = Regex("^\\+[1-9]\\d{1,14}$")
private val random = SecureRandom()

private fun newId(): String = UUID.randomUUID().toString().replace("-", "")

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String?)
    private class Verification(val phoneNumber: String, val code: String)

    private val accounts = mutableListOf<Account>()
    private val verifications = mutableMapOf<String, Verification>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    // Accepts any password and any email text, unlike Firebase, which rejects a badly formed
    // address and a password under six characters.
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (accounts.any { it.user.email == email }) {
            return Tasks.forException(FirebaseAuthUserCollisionException(
                "The email address is already in use by another account."))
        }
        val account = Account(FirebaseUser(newId(), email, null), password)
        accounts += account
        return signIn(account.user)
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts.firstOrNull { it.user.email == email }
            ?: return Tasks.forException(FirebaseAuthInvalidUserException(
                "There is no user record corresponding to this email."))
        if (account.password != password) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The password is invalid."))
        }
        return signIn(account.user)
    }

    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (accounts.none { it.user.email == email }) {
            return Tasks.forException(FirebaseAuthInvalidUserException(
                "There is no user record corresponding to this email."))
        }
        Log.i(TAG, "Password reset e-mail to $email")
        return Tasks.forResult(null)
    }

    @Synchronized
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val verification = verifications[credential.verificationId]
        if (verification == null || verification.code != credential.smsCode) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException(
                "The sms verification code is invalid."))
        }
        verifications.remove(credential.verificationId)
        val account = accounts.firstOrNull { it.user.phoneNumber == verification.phoneNumber }
            ?: Account(FirebaseUser(newId(), null, verification.phoneNumber), null).also { accounts += it }
        return signIn(account.user)
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    internal fun startVerification(phoneNumber: String): String {
        val verificationId = newId()
        val code = String.format("%06d", random.nextInt(1_000_000))
        verifications[verificationId] = Verification(phoneNumber, code)
        Log.i(TAG, "SMS to $phoneNumber: Your verification code is $code")
        return verificationId
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val phoneNumber: String?) {
    /**
     * Gives a new random hex string on every call and ignores forceRefresh. Firebase instead
     * returns a signed ID token.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(newId()))
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class FirebaseAuthException(message: String) : FirebaseException(message)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

class FirebaseAuthInvalidUserException(message: String) : FirebaseAuthException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        /**
         * The timeout is ignored here. In Firebase it bounds automatic SMS code retrieval.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = this

        fun build() = PhoneAuthOptions(auth, phoneNumber, checkNotNull(callbacks) { "callbacks are required" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

class PhoneAuthProvider private constructor() {
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        abstract fun onCodeSent(verificationId: String, token: ForceResendingToken)
    }

    companion object {
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val callbacks = options.callbacks
            val main = Handler(Looper.getMainLooper())
            if (!E164.matches(options.phoneNumber)) {
                val error = FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect.")
                main.post { callbacks.onVerificationFailed(error) }
                return
            }
            val verificationId = options.auth.startVerification(options.phoneNumber)
            // Only onCodeSent or onVerificationFailed is ever called here. Firebase can also call
            // onVerificationCompleted through instant verification or automatic code retrieval.
            main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
