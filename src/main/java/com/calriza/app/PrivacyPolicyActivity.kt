/*
 * Shows a static privacy policy screen inflated through view binding. Its back button finishes the
 * activity and returns to whatever screen opened it.
 */
package com.calriza.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calriza.app.databinding.ActivityPrivacyPolicyBinding

class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityPrivacyPolicyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.privacyPolicyBackBtn.setOnClickListener { finish() }
    }
}
