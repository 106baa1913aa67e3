/*
 * Robolectric tests of the app's entry flow, driven through the helpers in TestSupport.kt. A
 * launch from the manifest's launcher intent must finish the splash and start onboarding or login,
 * depending on DataManager's onboarding flag. Other tests tap through the onboarding screen and
 * check that the flag is stored and login opens.
 */
package com.fenvania.nikesh

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Starts the app as the launcher does: the activity that the manifest names for MAIN/LAUNCHER. */
    private fun startFromLauncher(): String? {
        // The !! fails the test at once if the manifest names no MAIN/LAUNCHER activity, since
        // getLaunchIntentForPackage then returns null.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(cls, launch).setup().get()
        // Advances the main looper by three seconds of fake time, so work the splash posts with a
        // delay of up to that long runs before the checks.
        idle(3)
        assertTrue(splash.isFinishing)
        return splash.nextStarted()
    }

    @Test
    fun `the splash leads to onboarding on first run and to login once it is done`() {
        assertEquals(OnboardingActivity::class.java.name, startFromLauncher())
        // The second launch reads this stored flag, so the same splash now picks login.
        DataManager.setOnboardingCompleted(context, true)
        assertEquals(LoginActivity::class.java.name, startFromLauncher())
    }

    @Test
    fun `onboarding turns three pages, then get started remembers it and opens login`() {
        val activity = launch(OnboardingActivity::class.java)
        assertEquals(context.getString(R.string.next), activity.text(R.id.btn_next))
        // Two taps move from the first page to the third, where the button's label turns to get
        // started.
        activity.click(R.id.btn_next)
        activity.click(R.id.btn_next)
        assertEquals(context.getString(R.string.get_started), activity.text(R.id.btn_next))
        // The flag stays false until that last tap.
        assertEquals(false, DataManager.isOnboardingCompleted(context))
        activity.click(R.id.btn_next)
        assertTrue(activity.isFinishing)
        assertTrue(DataManager.isOnboardingCompleted(context))
        assertEquals(LoginActivity::class.java.name, activity.nextStarted())
    }

    @Test
    fun `skip finishes onboarding at once`() {
        val activity = launch(OnboardingActivity::class.java)
        activity.click(R.id.tv_skip)
        assertTrue(DataManager.isOnboardingCompleted(context))
        assertEquals(LoginActivity::class.java.name, activity.nextStarted())
    }
}
