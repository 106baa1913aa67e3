package com.fenvania.nikesh

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.auth.FirebaseAuth

/**
 * Signs in with email and password, or registers once tv_toggle_auth has switched the screen to
 * register. Either way the user goes on to the two-factor check when it is on.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private var isRegisterMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set before super.onCreate so the layout inflates with the chosen theme.
        if (DataManager.isDarkMode(this)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()
        // A user who is still signed in does not see this screen again.
        if (auth.currentUser != null) {
            proceedAfterLogin()
            return
        }
        setContentView(R.layout.activity_login)

        val etEmail = findViewById<EditText>(R.id.et_email)
        val etPassword = findViewById<EditText>(R.id.et_password)
        val btnLogin = findViewById<Button>(R.id.btn_login)
        val tvToggleAuth = findViewById<TextView>(R.id.tv_toggle_auth)
        val pbLoading = findViewById<ProgressBar>(R.id.pb_loading)

        tvToggleAuth.setOnClickListener {
            isRegisterMode = !isRegisterMode
            btnLogin.text = getString(if (isRegisterMode) R.string.register else R.string.login)
            tvToggleAuth.text = getString(if (isRegisterMode) R.string.toggle_login else R.string.toggle_register)
        }

        btnLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, getString(R.string.fill_email_password), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The button stays off while the request runs, so one tap sends one request.
            pbLoading.visibility = View.VISIBLE
            btnLogin.isEnabled = false
            val request = if (isRegisterMode) auth.createUserWithEmailAndPassword(email, password)
            else auth.signInWithEmailAndPassword(email, password)

            request.addOnCompleteListener(this) { task ->
                pbLoading.visibility = View.GONE
                btnLogin.isEnabled = true
                if (task.isSuccessful) {
                    if (isRegisterMode) {
                        Toast.makeText(this, getString(R.string.account_created_success), Toast.LENGTH_SHORT).show()
                    }
                    proceedAfterLogin()
                } else {
                    val failed = getString(if (isRegisterMode) R.string.account_creation_failed else R.string.login_failed)
                    Toast.makeText(this, "$failed: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun proceedAfterLogin() {
        val next = if (DataManager.is2FAEnabled(this)) TwoFactorAuthActivity::class.java else MainActivity::class.java
        val intent = Intent(this, next)
        // Clearing the task keeps Back from returning to the login screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
