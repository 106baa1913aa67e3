/*
 * Robolectric tests for the profile tab and the screens it leads to: personal info and totals,
 * password change, two-factor setup and removal, and the app lock with its fingerprint prompt.
 * They also cover payment methods, backup, theme, language and the coming-soon items. Every test
 * starts signed out; register creates a user with the password "secret1", and profile launches
 * MainActivity on the profile tab. Security options are picked from a list dialog by position: 0
 * changes the password, 1 sets up or turns off two-factor, and 2 toggles the app lock.
 */
package com.fenvania.nikesh

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.Configuration
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Gives each test a fresh folder; the backup test sets firebase.database.dir to it and reads
     * the uploaded JSON back from it.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val auth = FirebaseAuth.getInstance()

    /**
     * Signing out before each test keeps a user registered by an earlier test from being current.
     */
    @Before
    fun signedOut() = auth.signOut()

    /**
     * register idles once after the call, so the new user is in place before the test goes on.
     */
    private fun register(email: String) = auth.createUserWithEmailAndPassword(email, "secret1").also { idle() }

    private fun profile(): MainActivity = launch(MainActivity::class.java).also { it.click(R.id.tab_profile) }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun `profile shows the user and totals, and saves edited personal info`() {
        // With no name saved, the part of the email before @ is shown as the name, and phone and
        // address show placeholders.
        register("owner@shop.bd")
        tx("বিক্রি", 12345.6, true)
        tx("খরচ", 345.6, false)
        val main = profile()
        assertEquals(listOf("owner", "owner@shop.bd", context.getString(R.string.phone_not_added), context.getString(R.string.address_not_added)),
            listOf(R.id.tv_user_name, R.id.tv_user_email, R.id.tv_user_phone, R.id.tv_user_address).map { main.text(it) })
        // Profile totals are rounded to whole taka: 12345.6 income shows 12,346, 345.6 expense
        // shows 346, and their difference of 12000 shows 12,000.
        assertEquals(listOf("৳ 12,000", "৳ 12,346", "৳ 346"), listOf(R.id.tv_total_balance, R.id.tv_total_income, R.id.tv_total_expense).map { main.text(it) })

        main.click(R.id.btn_edit_profile)
        val dialog = latestDialog()
        // Surrounding spaces are trimmed before saving, as the expected name shows.
        dialog.findViewById<EditText>(R.id.et_dialog_name).setText(" Rahim Store ")
        dialog.findViewById<EditText>(R.id.et_dialog_phone).setText("01711000000")
        dialog.findViewById<EditText>(R.id.et_dialog_address).setText("Dhaka")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(context.getString(R.string.info_saved), lastToast())
        assertEquals(listOf("Rahim Store", "01711000000", "Dhaka"), listOf(R.id.tv_user_name, R.id.tv_user_phone, R.id.tv_user_address).map { main.text(it) })
    }

    @Test
    fun `change password refuses short and unequal passwords, then changes it`() {
        val main = profile()
        main.click(R.id.item_security)
        // Position 0 in the security list starts ChangePasswordActivity.
        chooseItem(0)
        assertEquals(ChangePasswordActivity::class.java.name, main.nextStarted())

        val screen = launch(ChangePasswordActivity::class.java)
        fun save(new: String, confirm: String) {
            screen.type(R.id.et_new_password, new)
            screen.type(R.id.et_confirm_password, confirm)
            screen.click(R.id.btn_save)
        }
        // Five characters fail the length check before the two fields are compared.
        save("12345", "12345")
        assertEquals(context.getString(R.string.password_min_length), lastToast())
        save("newpass1", "newpass2")
        assertEquals(context.getString(R.string.passwords_do_not_match), lastToast())
        // Valid, equal passwords still fail while signed out, with the not-logged-in toast.
        save("newpass1", "newpass1")
        assertEquals(context.getString(R.string.not_logged_in), lastToast())

        register("pass@shop.bd")
        // Once signed in, the change goes through and the screen finishes.
        save("newpass1", "newpass1")
        assertEquals(context.getString(R.string.password_changed_success), lastToast())
        assertTrue(screen.isFinishing)
        auth.signOut()
        // Only the new password signs in now; the old one is refused.
        assertFalse(auth.signInWithEmailAndPassword("pass@shop.bd", "secret1").isSuccessful)
        assertTrue(auth.signInWithEmailAndPassword("pass@shop.bd", "newpass1").isSuccessful)
    }

    @Test
    fun `two-factor is set up with a right code and turned off with one`() {
        val main = profile()
        main.click(R.id.item_security)
        chooseItem(1)
        assertEquals(TwoFactorSetupActivity::class.java.name, main.nextStarted())

        val setup = launch(TwoFactorSetupActivity::class.java)
        // DataManager stores a 16-character secret, and the setup screen shows it in groups of
        // four separated by spaces.
        val secret = DataManager.get2FASecret(context)
        assertEquals(16, secret.length)
        assertEquals(secret.chunked(4).joinToString(" "), setup.text(R.id.tv_2fa_secret))
        // Copy puts the secret on the clipboard without the grouping spaces.
        setup.click(R.id.btn_copy)
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(secret, clipboard.primaryClip!!.getItemAt(0).text)
        // A wrong code leaves two-factor off.
        setup.type(R.id.et_2fa_code, "12345")
        setup.click(R.id.btn_verify_enable)
        assertFalse(DataManager.is2FAEnabled(context))
        // The code an authenticator shows, typed on a phone set to Bangla.
        val code = TOTPHelper.getTOTPCode(secret)
        // The code is computed before the locale changes, so only the verification runs under
        // Bangla.
        Locale.setDefault(Locale("bn", "BD"))
        setup.type(R.id.et_2fa_code, code)
        setup.click(R.id.btn_verify_enable)
        assertTrue(DataManager.is2FAEnabled(context))
        assertTrue(setup.isFinishing)

        main.click(R.id.item_security)
        // Once two-factor is on, the second security item reads disable_2fa and starts
        // TwoFactorDisableActivity instead of setup.
        assertEquals(context.getString(R.string.disable_2fa), latestDialog().listView.adapter.getItem(1))
        chooseItem(1)
        assertEquals(TwoFactorDisableActivity::class.java.name, main.nextStarted())
        val disable = launch(TwoFactorDisableActivity::class.java)
        // A wrong code keeps two-factor on; the current code for the same secret turns it off.
        disable.type(R.id.et_2fa_code, "12345")
        disable.click(R.id.btn_disable)
        assertTrue(DataManager.is2FAEnabled(context))
        disable.type(R.id.et_2fa_code, TOTPHelper.getTOTPCode(secret))
        disable.click(R.id.btn_disable)
        assertFalse(DataManager.is2FAEnabled(context))
        assertEquals(context.getString(R.string.two_fa_disabled_success), lastToast())
    }

    @Test
    fun `app lock turns on and off, and with it on the main screen and an SMS sheet wait for a fingerprint`() {
        val main = profile()
        main.click(R.id.item_security)
        chooseItem(2)
        // Position 2 toggles the app lock; here it turns the lock on.
        assertTrue(DataManager.isAppLockEnabled(context))

        // ShadowBiometricPrompt plays the device's sensor. An SMS notification's intent waits for it.
        fun sms() = Intent(context, MainActivity::class.java).putExtra("PENDING_SMS_AMOUNT", 250.0)
        val locked = launch(MainActivity::class.java, sms())
        // While locked, MainActivity shows no fragment container and holds back the SMS sheet
        // until the prompt answers.
        assertEquals(null, locked.findViewById<View>(R.id.fragment_container))
        assertNull(locked.supportFragmentManager.findFragmentByTag("AddTransactionDialog"))
        // BiometricHelper passes the error text to onError unchanged; the expected toast carries
        // that same text, and the activity finishes without opening the sheet.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No fingerprints enrolled")
        idle(1)
        assertEquals("No fingerprints enrolled", lastToast())
        assertTrue(locked.isFinishing)
        assertNull(locked.supportFragmentManager.findFragmentByTag("AddTransactionDialog"))

        // A fresh launch asks again; success opens the sheet with the SMS amount 250.0 shown as
        // 250.
        val unlocked = launch(MainActivity::class.java, sms())
        assertNull(unlocked.supportFragmentManager.findFragmentByTag("AddTransactionDialog"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle(1)
        val sheet = unlocked.dialog("AddTransactionDialog").requireView()
        assertEquals("250", sheet.text(R.id.et_amount))
        sheet.type(R.id.et_title, "বিল")
        sheet.click(R.id.btn_save)
        // Saving stores the SMS amount and leaves the home screen showing.
        assertEquals(250.0, DataManager.getTransactions(context).single().amount, 0.0)
        assertTrue(unlocked.screen() is HomeFragment)
        assertTrue(MainActivity.isSessionAuthenticated)
        // isSessionAuthenticated lives on the class, not on an activity, so it is reset to keep
        // later launches from skipping the lock.
        MainActivity.isSessionAuthenticated = false

        main.click(R.id.item_security)
        // Choosing position 2 again turns the lock off.
        chooseItem(2)
        assertFalse(DataManager.isAppLockEnabled(context))
    }

    @Test
    fun `payment methods need every field, are listed and deleted`() {
        val screen = launch(BankPaymentActivity::class.java)
        // With no methods stored, the empty state shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_empty_state).visibility)
        fun add(service: String, account: String, holder: String) {
            screen.click(R.id.btn_add_method)
            val dialog = latestDialog()
            dialog.findViewById<EditText>(R.id.et_service_name).setText(service)
            dialog.findViewById<EditText>(R.id.et_account_no).setText(account)
            dialog.findViewById<EditText>(R.id.et_account_holder).setText(holder)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // A blank account number is refused with a toast, and nothing is stored.
        add("DBBL", "", "Rahim")
        assertEquals(context.getString(R.string.fill_all_fields), lastToast())
        assertTrue(DataManager.getBankMethods(context).isEmpty())
        add("DBBL", "1234", "Rahim")
        val list = screen.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_bank_methods)
        // The RecyclerView creates no row views until it is measured and laid out; the 1000×1000
        // layout makes room for the first row.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_empty_state).visibility)
        val row = list.getChildAt(0)
        // The holder goes through the account_holder_format string rather than being shown raw.
        assertEquals(listOf("DBBL", "1234", context.getString(R.string.account_holder_format, "Rahim")),
            listOf(R.id.tv_service_name, R.id.tv_account_no, R.id.tv_account_holder).map { row.text(it) })
        // Deleting the only method empties storage and brings the empty state back.
        row.click(R.id.iv_delete)
        assertTrue(DataManager.getBankMethods(context).isEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_empty_state).visibility)
    }

    @Test
    fun `backup writes the app's data for the signed-in user and says so when signed out`() {
        System.setProperty("firebase.database.dir", folder.root.path)
        tx("বিক্রি", 500.0, true)
        var main = profile()
        // Signed out, backup answers with the not-logged-in toast.
        main.click(R.id.item_backup)
        assertEquals(context.getString(R.string.not_logged_in), lastToast())

        register("backup@shop.bd")
        // The profile is launched again after registering, so the backup runs with the new user.
        main = profile()
        main.click(R.id.item_backup)
        assertEquals(context.getString(R.string.backup_success), lastToast())
        // The file is named by the user's uid; its transactions value is read as a string and
        // parsed as an array whose first entry carries the 500 amount.
        val saved = JSONObject(File(folder.root, "users/${auth.currentUser!!.uid}.json").readText())
        assertEquals(500.0, org.json.JSONArray(saved.getString("transactions")).getJSONObject(0).getDouble("amount"), 0.0)

        // Leaving the screen before the upload ends still reports the result.
        main.findViewById<View>(R.id.item_backup).performClick()
        main.findViewById<View>(R.id.tab_home).performClick()
        // executePendingTransactions makes the tab switch happen before idle, so the profile
        // fragment has already been replaced when the upload finishes.
        main.supportFragmentManager.executePendingTransactions()
        idle()
        assertEquals(context.getString(R.string.backup_success), lastToast())
    }

    @Test
    fun `theme switches to dark and back, and the next screen keeps it`() {
        fun isNight(activity: android.app.Activity) =
            activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Theme is a toggle: the first tap turns dark mode on, stores it and shows a toast.
        profile().click(R.id.item_theme)
        assertTrue(DataManager.isDarkMode(context))
        assertEquals(context.getString(R.string.dark_mode_enabled), lastToast())
        val dark = launch(BankPaymentActivity::class.java)
        // An activity launched afterwards comes up in night mode and resolves R.color.background
        // to the dark value expected here.
        assertTrue(isNight(dark))
        assertEquals(0xFF121212.toInt(), dark.getColor(R.color.background))

        // A second tap turns dark mode off, and the next activity is not in night mode.
        profile().click(R.id.item_theme)
        assertFalse(DataManager.isDarkMode(context))
        assertFalse(isNight(launch(BankPaymentActivity::class.java)))
    }

    @Test
    fun `language switches between English and Bangla`() {
        val main = profile()
        main.click(R.id.item_language)
        // From API 33 the system applies the app's locale to its resources; setQualifiers does that here.
        chooseItem(1)
        // Position 1 picks Bangla and position 0 English; the qualifier is built from the locale
        // tags the app has set, so the launch below reads those strings.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // LoginActivity shows its form here because every test starts signed out; a signed-in user
        // would be sent straight on.
        assertEquals("লগইন", launch(LoginActivity::class.java).text(R.id.btn_login))
        profile().click(R.id.item_language)
        chooseItem(0)
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("Log in", launch(LoginActivity::class.java).text(R.id.btn_login))
    }

    @Test
    fun `help center and contact us say coming soon`() {
        val main = profile()
        main.click(R.id.item_help_center)
        assertEquals(context.getString(R.string.coming_soon), lastToast())
        // Clearing the recorded toasts keeps the second check from passing on the first item's
        // toast.
        org.robolectric.shadows.ShadowToast.reset()
        main.click(R.id.item_contact)
        assertEquals(context.getString(R.string.coming_soon), lastToast())
    }
}
