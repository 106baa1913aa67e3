/*
 * Shows a launch screen that applies the saved day or night setting, then fades and scales in the
 * logo, then the two text lines. After that it opens either the login screen or onboarding,
 * depending on whether onboarding is complete. The steps are chained through animation end actions
 * and a delayed post, so changing one duration shifts everything after it.
 */
package com.fenvania.nikesh

import android.content.Intent
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sync theme immediately
        if (DataManager.isDarkMode(this)) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO)
        }
        // The night mode is set before super.onCreate so that the activity's first layout already
        // uses the matching theme.
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_splash)

        val ivLogo = findViewById<ImageView>(R.id.iv_splash_logo)
        val tvName = findViewById<TextView>(R.id.tv_splash_name)
        val tvSubtitle = findViewById<TextView>(R.id.tv_splash_subtitle)

        // Initial animation: Scale up and fade in logo
        ivLogo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(1000)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                // Show text after logo animation
                tvName.animate().alpha(1f).setDuration(500).start()
                tvSubtitle.animate().alpha(1f).setDuration(500).start()

                // Navigate after a short delay
                ivLogo.postDelayed({
                    // This runs 1000 ms after the logo animation ends, about 2000 ms after it
                    // starts; inside these lambdas, this is still the activity.
                    val nextActivity = if (DataManager.isOnboardingCompleted(this)) {
                        LoginActivity::class.java
                    } else {
                        OnboardingActivity::class.java
                    }
                    startActivity(Intent(this, nextActivity))
                    // finish drops the splash from the back stack, so Back on the next screen does
                    // not return here.
                    finish()
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }, 1000)
            }
            .start()

        // With edge-to-edge on, content draws under the system bars; this pads the content root by
        // their sizes and passes the insets on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }
}
