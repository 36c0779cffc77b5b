/*
 * Counts down the OTP resend cooldown in one-second ticks, showing the remaining seconds on the
 * activity's send button. When it finishes, it clears the stored cooldown deadline and re-enables
 * the button.
 */
package com.calriza.app

import android.os.CountDownTimer

class OtpCooldownTimer(millis: Long, private val activity: NativeAuthActivity) : CountDownTimer(millis, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        val seconds = (millisUntilFinished / 1000).coerceAtLeast(1)
        activity.sendOtpBtn.text = activity.getString(R.string.native_auth_resend_in, seconds)
    }

    override fun onFinish() {
        activity.otpPrefs.edit().remove(NativeAuthActivity.PREF_OTP_COOLDOWN_UNTIL).apply()
        activity.sendOtpBtn.isEnabled = true
        activity.sendOtpBtn.text = activity.getString(R.string.native_auth_send_otp)
    }
}
