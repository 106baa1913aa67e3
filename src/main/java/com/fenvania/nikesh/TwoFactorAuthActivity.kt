/*
 * Lets a user into the main screen only after they type a valid one-time code. onCreate applies
 * the saved night mode, binds the code field and both buttons, and wires their click handlers.
 * Verify trims the typed code and checks it with TOTPHelper against the secret that DataManager
 * holds. A match opens MainActivity, and a miss shows a retry toast and leaves the screen open.
 * Cancel signs out of FirebaseAuth and returns to LoginActivity. Both exits start a new task and
 * clear the old one, so Back cannot return to this screen.
 */
package com.fenvania.nikesh

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat

import com.google.firebase.auth.FirebaseAuth

class TwoFactorAuthActivity : AppCompatActivity() {

    private lateinit var etCode: EditText
    private lateinit var btnVerify: Button
    private lateinit var tvCancel: TextView
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        val isDarkMode = DataManager.isDarkMode(this)
        // The night mode is set before super.onCreate so the chosen theme is already in place when
        // the activity is created.
        if (isDarkMode) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_factor_auth)

        setupStatusBar()
        auth = FirebaseAuth.getInstance()
        
        etCode = findViewById(R.id.et_2fa_code)
        btnVerify = findViewById(R.id.btn_verify)
        tvCancel = findViewById(R.id.tv_cancel)

        btnVerify.setOnClickListener {
            val code = etCode.text.toString().trim()
            val secret = DataManager.get2FASecret(this)
            if (TOTPHelper.verifyCode(secret, code)) {
                proceedToMain()
            } else {
                Toast.makeText(this, getString(R.string.wrong_code_retry), Toast.LENGTH_SHORT).show()
            }
        }

        tvCancel.setOnClickListener {
            auth.signOut()
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    private fun setupStatusBar() {
        val isDarkMode = DataManager.isDarkMode(this)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // The inversion gives dark status-bar icons on the light theme and light icons in dark
        // mode.
        controller.isAppearanceLightStatusBars = !isDarkMode
    }

    private fun proceedToMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
