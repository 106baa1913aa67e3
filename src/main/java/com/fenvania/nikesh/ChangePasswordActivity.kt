/*
 * Lets a signed-in user set a new password from two fields. The save button checks the length and
 * that both entries agree, then needs a current FirebaseAuth user and asks that user to take the
 * new password. Success closes the screen; a refusal leaves it open and shows the service's
 * message.
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.google.firebase.auth.FirebaseAuth

class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (DataManager.isDarkMode(this)) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        val etNewPassword = findViewById<EditText>(R.id.et_new_password)
        val etConfirmPassword = findViewById<EditText>(R.id.et_confirm_password)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            val newPassword = etNewPassword.text.toString()
            val confirmPassword = etConfirmPassword.text.toString()

            // Six characters is the sign-in service's own minimum, checked here before asking it.
            if (newPassword.length < 6) {
                Toast.makeText(this, getString(R.string.password_min_length), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Checked after the length, so a short password reports only the length rule even when
            // the two fields differ.
            if (newPassword != confirmPassword) {
                Toast.makeText(this, getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Null when no one is signed in; nothing is sent then.
            val user = FirebaseAuth.getInstance().currentUser
            if (user == null) {
                Toast.makeText(this, getString(R.string.not_logged_in), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Passing the activity ties the listener to it, so the Task drops the callback once
            // the activity stops.
            user.updatePassword(newPassword).addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Toast.makeText(this, getString(R.string.password_changed_success), Toast.LENGTH_SHORT).show()
                    // finish returns to whichever screen opened this one.
                    finish()
                } else {
                    Toast.makeText(this, task.exception?.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
