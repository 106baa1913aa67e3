/*
 * Drives LoginActivity, TwoFactorAuthActivity and the profile logout through their views, then
 * checks FirebaseAuth's current user, the last toast and the next activity started. Each test
 * starts signed out, and login types into a fresh LoginActivity, so a test that is signed in must
 * sign out again before it calls login a second time.
 */
package com.fenvania.nikesh

import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    private val auth = FirebaseAuth.getInstance()

    /**
     * LoginActivity with a current user skips its layout and moves on, so every test needs a
     * signed-out start.
     */
    @Before
    fun signedOut() = auth.signOut()

    private fun login(email: String, password: String, register: Boolean = false): LoginActivity {
        val activity = launch(LoginActivity::class.java)
        // Toggling first switches the button to register before the fields are filled.
        if (register) activity.click(R.id.tv_toggle_auth)
        activity.type(R.id.et_email, email)
        activity.type(R.id.et_password, password)
        activity.click(R.id.btn_login)
        return activity
    }

    @Test
    fun `register, then sign in with a wrong and the right password`() {
        val registered = login("reg@shop.bd", "secret1", register = true)
        assertEquals(context.getString(R.string.account_created_success), lastToast())
        // Two-factor is off here, so a new account goes straight to MainActivity.
        assertEquals(MainActivity::class.java.name, registered.nextStarted())

        auth.signOut()
        val wrong = login("reg@shop.bd", "nope123")
        // startsWith, because the toast appends the service's message after the prefix.
        assertTrue(lastToast()!!.startsWith(context.getString(R.string.login_failed)))
        assertFalse(wrong.isFinishing)
        assertNull(auth.currentUser)

        assertEquals(MainActivity::class.java.name, login("reg@shop.bd", "secret1").nextStarted())
        assertEquals("reg@shop.bd", auth.currentUser?.email)
    }

    @Test
    fun `empty fields, a taken email and a short password are refused`() {
        login("", "secret1")
        assertEquals(context.getString(R.string.fill_email_password), lastToast())
        // Five characters: LoginActivity has no length check, so this refusal comes from the
        // sign-in service.
        login("short@shop.bd", "12345", register = true)
        assertTrue(lastToast()!!.startsWith(context.getString(R.string.account_creation_failed)))
        login("taken@shop.bd", "secret1", register = true)
        // The first registration signed in; signing out lets the second register attempt reach the
        // form and fail on the taken email.
        auth.signOut()
        login("taken@shop.bd", "secret1", register = true)
        assertTrue(lastToast()!!.startsWith(context.getString(R.string.account_creation_failed)))
        login("ghost@shop.bd", "secret1")
        assertTrue(lastToast()!!.startsWith(context.getString(R.string.login_failed)))
    }

    @Test
    fun `with two-factor on, sign-in goes to the code check, and a signed-in user skips login`() {
        DataManager.set2FAEnabled(context, true)
        assertEquals(TwoFactorAuthActivity::class.java.name, login("tfa@shop.bd", "secret1", register = true).nextStarted())
        // Still signed in, so this launch finishes at once and forwards to the code check.
        val again = launch(LoginActivity::class.java)
        assertTrue(again.isFinishing)
        assertEquals(TwoFactorAuthActivity::class.java.name, again.nextStarted())
    }

    @Test
    fun `two-factor check passes the right code, keeps a wrong one, and cancel signs out`() {
        login("code@shop.bd", "secret1", register = true)
        val secret = TOTPHelper.generateSecretKey()
        // The code typed below is generated from this same saved secret.
        DataManager.save2FASecret(context, secret)

        val check = launch(TwoFactorAuthActivity::class.java)
        // A five-digit code is refused, and the screen stays open with a retry toast.
        check.type(R.id.et_2fa_code, "12345")
        check.click(R.id.btn_verify)
        assertEquals(context.getString(R.string.wrong_code_retry), lastToast())
        assertFalse(check.isFinishing)
        check.type(R.id.et_2fa_code, TOTPHelper.getTOTPCode(secret))
        check.click(R.id.btn_verify)
        assertEquals(MainActivity::class.java.name, check.nextStarted())

        val cancelled = launch(TwoFactorAuthActivity::class.java)
        // The earlier check left the user signed in; only cancel signs out.
        assertNotNull(auth.currentUser)
        cancelled.click(R.id.tv_cancel)
        assertNull(auth.currentUser)
        assertEquals(LoginActivity::class.java.name, cancelled.nextStarted())
    }

    @Test
    fun `logout from the profile signs out and opens login`() {
        login("out@shop.bd", "secret1", register = true)
        val main = launch(MainActivity::class.java)
        main.click(R.id.tab_profile)
        main.click(R.id.item_logout)
        assertNull(auth.currentUser)
        assertEquals(LoginActivity::class.java.name, main.nextStarted())
    }
}
