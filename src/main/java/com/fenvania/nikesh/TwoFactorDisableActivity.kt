/*
 * Turns two-factor sign-in off once the user proves they hold the current code. onCreate applies
 * the saved night mode and status-bar style, then binds the field and button. The button trims the
 * entered code and verifies it with TOTPHelper against the stored secret. On success it clears the
 * enabled flag, confirms with a toast and closes. On failure it only shows a retry toast and stays
 * open.
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat

class TwoFactorDisableActivity : AppCompatActivity() {

    private lateinit var etCode: EditText
    private lateinit var btnDisable: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        val isDarkMode = DataManager.isDarkMode(this)
        if (isDarkMode) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_factor_disable)

        setupStatusBar()
        etCode = findViewById(R.id.et_2fa_code)
        btnDisable = findViewById(R.id.btn_disable)

        btnDisable.setOnClickListener {
            val code = etCode.text.toString().trim()
            val secret = DataManager.get2FASecret(this)
            if (TOTPHelper.verifyCode(secret, code)) {
                // The flag changes only after the code matches, so a wrong or empty code leaves
                // two-factor on.
                DataManager.set2FAEnabled(this, false)
                Toast.makeText(this, getString(R.string.two_fa_disabled_success), Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this, getString(R.string.wrong_code_retry), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupStatusBar() {
        val isDarkMode = DataManager.isDarkMode(this)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = !isDarkMode
    }
}
