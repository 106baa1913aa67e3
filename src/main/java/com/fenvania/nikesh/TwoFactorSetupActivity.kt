/*
 * Enables two-factor sign-in by showing a secret, letting the user copy it, and switching the
 * feature on once they enter a valid code for it. setupScreen reads the secret from DataManager.
 * When it is empty, setupScreen generates a new one and saves it at once, so reopening the screen
 * shows the same secret rather than a new one. Both click handlers capture that same local secret,
 * so the code is checked against exactly what was shown and copied.
 */
package com.fenvania.nikesh

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat

class TwoFactorSetupActivity : AppCompatActivity() {

    private lateinit var tvSecret: TextView
    private lateinit var btnCopy: TextView
    private lateinit var etCode: EditText
    private lateinit var btnVerifyEnable: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        val isDarkMode = DataManager.isDarkMode(this)
        if (isDarkMode) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_factor_setup)

        // setupScreen() writes the secret into tvSecret, so it must be bound first
        tvSecret = findViewById(R.id.tv_2fa_secret)
        setupScreen()
    }

    private fun setupScreen() {
        val isDarkMode = DataManager.isDarkMode(this)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = !isDarkMode

        btnCopy = findViewById(R.id.btn_copy)
        etCode = findViewById(R.id.et_2fa_code)
        btnVerifyEnable = findViewById(R.id.btn_verify_enable)

        var secret = DataManager.get2FASecret(this)
        // An empty stored value means no secret exists yet. A non-empty one is reused even if
        // two-factor was never switched on.
        if (secret.isEmpty()) {
            secret = TOTPHelper.generateSecretKey()
            DataManager.save2FASecret(this, secret)
        }
        
        // The secret is grouped in fours for reading, so ABCDEFGHIJ shows as ABCD EFGH IJ. The
        // copy button puts the ungrouped secret on the clipboard.
        tvSecret.text = secret.chunked(4).joinToString(" ")

        btnCopy.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("2FA Secret", secret)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.code_copied), Toast.LENGTH_SHORT).show()
        }

        btnVerifyEnable.setOnClickListener {
            val code = etCode.text.toString().trim()
            if (TOTPHelper.verifyCode(secret, code)) {
                DataManager.set2FAEnabled(this, true)
                Toast.makeText(this, getString(R.string.two_fa_enabled_success), Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, getString(R.string.wrong_code_retry), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
