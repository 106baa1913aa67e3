/*
 * Shows the signed-in user's profile and money totals and a menu of settings rows on the profile
 * screen. It also handles what each row does when tapped. The profile, totals and most flags are
 * read from and written to DataManager. Signing out and the cloud backup go through FirebaseAuth
 * and FirebaseDatabase. The view is inflated first, then onViewCreated fills it, styles each row
 * through the setupOptionItem extension and attaches its click handlers. Dialogs that save data
 * call refreshUserData again, or change app-wide theme or locale state.
 */
package com.fenvania.nikesh

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class ProfileFragment : Fragment() {

    /**
     * Assigned in onViewCreated. Every handler and refreshUserData reads it, so none of them may
     * run before the view is created.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Registered as a property initializer so it exists before the fragment reaches STARTED, which
     * registerForActivityResult requires. The result arrives here after the POST_NOTIFICATIONS
     * request in checkNotificationPermissionAndSchedule. A grant goes on to enableReminder, while
     * a denial only shows a toast and stores nothing.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            enableReminder()
        } else {
            Toast.makeText(requireContext(), "নোটিফিকেশন পারমিশন প্রয়োজন", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before refreshUserData, which reads auth.currentUser.
        auth = FirebaseAuth.getInstance()

        // ১. ইউজার ডাটা লোড করা
        refreshUserData(view)

        // ২. মেনু আইটেমগুলো সেটাপ করা
        view.findViewById<View>(R.id.item_personal_info).setupOptionItem(
            getString(R.string.personal_info),
            getString(R.string.personal_info_sub),
            R.drawable.ic_person, "#E8EAF6", "#3F51B5"
        )

        view.findViewById<View>(R.id.item_security).setupOptionItem(
            getString(R.string.security),
            getString(R.string.security_sub),
            R.drawable.ic_security, "#E8F5E9", "#4CAF50"
        )

        view.findViewById<View>(R.id.item_bank).setupOptionItem(
            getString(R.string.bank_payment),
            getString(R.string.bank_payment_sub),
            R.drawable.ic_bank, "#E3F2FD", "#2196F3"
        )

        view.findViewById<View>(R.id.item_backup).setupOptionItem(
            getString(R.string.data_backup),
            getString(R.string.data_backup_sub),
            R.drawable.ic_backup, "#FFF3E0", "#FF9800"
        )

        view.findViewById<View>(R.id.item_theme).setupOptionItem(
            getString(R.string.theme_settings),
            getString(R.string.theme_settings_sub),
            R.drawable.ic_theme, "#F3E5F5", "#9C27B0"
        )

        view.findViewById<View>(R.id.item_notification).setupOptionItem(
            getString(R.string.notification_settings),
            getString(R.string.notification_settings_sub),
            R.drawable.ic_notification, "#E8F5E9", "#4CAF50"
        )

        // Language setup with current value
        val currentLocale = AppCompatDelegate.getApplicationLocales()
        // Any tag string containing "en" selects the English label, for example "en-US". An empty
        // list, where the app follows the system locale, gives "" and therefore the বাংলা label.
        val currentLang = if (currentLocale.toLanguageTags().contains("en")) "English" else "বাংলা"
        
        view.findViewById<View>(R.id.item_language).setupOptionItem(
            getString(R.string.language),
            getString(R.string.language_sub),
            R.drawable.ic_language, "#E3F2FD", "#2196F3", currentLang
        )

        view.findViewById<View>(R.id.item_help_center).setupOptionItem(
            getString(R.string.help_center),
            getString(R.string.help_center_sub),
            R.drawable.ic_help, "#FFF3E0", "#FF9800"
        )

        view.findViewById<View>(R.id.item_contact).setupOptionItem(
            getString(R.string.contact_us),
            getString(R.string.contact_us_sub),
            R.drawable.ic_contact, "#E3F2FD", "#2196F3"
        )

        // setupOptionItem returns the row itself, which lets the click listener be chained on
        // directly.
        view.findViewById<View>(R.id.item_logout).setupOptionItem(
            getString(R.string.logout),
            getString(R.string.logout_sub),
            R.drawable.ic_logout, "#FFEBEE", "#F44336"
        ).setOnClickListener {
            auth.signOut()
            val intent = Intent(requireContext(), LoginActivity::class.java)
            // NEW_TASK together with CLEAR_TASK discards every activity in the current task, so
            // Back after logout cannot return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        // ৩. এডিট বাটন ক্লিক ইভেন্ট
        view.findViewById<View>(R.id.btn_edit_profile).setOnClickListener {
            showPersonalInfoDialog(view)
        }

        // ৪. মেনু আইটেমগুলোতে ক্লিক ইভেন্ট সেট করা
        view.findViewById<View>(R.id.item_personal_info).setOnClickListener {
            showPersonalInfoDialog(view)
        }

        view.findViewById<View>(R.id.item_security).setOnClickListener {
            showSecurityDialog()
        }

        view.findViewById<View>(R.id.item_backup).setOnClickListener {
            performDataBackup()
        }

        view.findViewById<View>(R.id.item_theme).setOnClickListener {
            toggleTheme()
        }

        // Coming Soon ট্রিগার করবে এমন আইটেমগুলো
        val dummyClickListener = View.OnClickListener {
            Toast.makeText(requireContext(), getString(R.string.coming_soon), Toast.LENGTH_SHORT).show()
        }

        // Bank Payment
        view.findViewById<View>(R.id.item_bank).setOnClickListener {
            val intent = Intent(requireContext(), BankPaymentActivity::class.java)
            startActivity(intent)
        }
        view.findViewById<View>(R.id.item_notification).setOnClickListener { showNotificationSettingsDialog() }

        // Language Selection
        view.findViewById<View>(R.id.item_language).setOnClickListener {
            showLanguageSelectionDialog()
        }

        view.findViewById<View>(R.id.item_help_center).setOnClickListener(dummyClickListener)
        view.findViewById<View>(R.id.item_contact).setOnClickListener(dummyClickListener)
    }

    /**
     * Fills the header fields and the three totals from DataManager. Profile fields are set only
     * when a user is signed in. Otherwise they keep whatever text the layout gives them, while the
     * totals are always written.
     */
    private fun refreshUserData(view: View) {
        val user = auth.currentUser
        val tvUserName: TextView = view.findViewById(R.id.tv_user_name)
        val tvUserPhone: TextView = view.findViewById(R.id.tv_user_phone)
        val tvUserEmail: TextView = view.findViewById(R.id.tv_user_email)
        val tvUserAddress: TextView = view.findViewById(R.id.tv_user_address)
        val tvTotalBalance: TextView = view.findViewById(R.id.tv_total_balance)
        val tvTotalIncome: TextView = view.findViewById(R.id.tv_total_income)
        val tvTotalExpense: TextView = view.findViewById(R.id.tv_total_expense)

        val savedName = DataManager.getUserName(requireContext())
        val savedPhone = DataManager.getUserPhone(requireContext())
        val savedAddress = DataManager.getUserAddress(requireContext())

        if (user != null) {
            tvUserEmail.text = user.email
            // The fallback order is the saved name, then the part of the email before the first
            // "@", then the generic user string. The last one is used only when the account has no
            // email. substringBefore returns the whole string when there is no "@".
            tvUserName.text = if (savedName.isNotEmpty()) savedName else user.email?.substringBefore("@") ?: getString(R.string.user)
            tvUserPhone.text = if (savedPhone.isNotEmpty()) savedPhone else getString(R.string.phone_not_added)
            tvUserAddress.text = if (savedAddress.isNotEmpty()) savedAddress else getString(R.string.address_not_added)
        }

        val balance = DataManager.getTotalBalance(requireContext())
        val income = DataManager.getTotalIncome(requireContext())
        val expense = DataManager.getTotalExpense(requireContext())

        // %,.0f adds grouping separators and rounds to whole units. For example, 12345.6 becomes
        // "৳ 12,346". The separators follow the default locale.
        tvTotalBalance.text = String.format("৳ %,.0f", balance)
        tvTotalIncome.text = String.format("৳ %,.0f", income)
        tvTotalExpense.text = String.format("৳ %,.0f", expense)
    }

    /**
     * Pre-fills the fields with the stored values. Saving trims each field and stores it even if
     * it is empty. An empty value then shows the "not added" placeholder on refresh, and the name
     * falls back to the email.
     */
    private fun showPersonalInfoDialog(rootView: View) {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.edit_personal_info_title))

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_edit_profile, null)
        val etName: EditText = dialogView.findViewById(R.id.et_dialog_name)
        val etPhone: EditText = dialogView.findViewById(R.id.et_dialog_phone)
        val etAddress: EditText = dialogView.findViewById(R.id.et_dialog_address)

        etName.setText(DataManager.getUserName(context))
        etPhone.setText(DataManager.getUserPhone(context))
        etAddress.setText(DataManager.getUserAddress(context))

        builder.setView(dialogView)
        builder.setPositiveButton(getString(R.string.save)) { dialog, _ ->
            val newName = etName.text.toString().trim()
            val newPhone = etPhone.text.toString().trim()
            val newAddress = etAddress.text.toString().trim()
            
            DataManager.saveUserProfile(context, newName, newPhone, newAddress)
            refreshUserData(rootView)
            dialog.dismiss()
            Toast.makeText(context, getString(R.string.info_saved), Toast.LENGTH_SHORT).show()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    private fun showSecurityDialog() {
        val context = requireContext()
        val is2FAEnabled = DataManager.is2FAEnabled(context)
        val isAppLockEnabled = DataManager.isAppLockEnabled(context)

        // The labels and the actions below both use the flags read once when the dialog was built.
        // The array order (password, 2FA, app lock) must stay aligned with the indices in the when
        // block.
        val options = arrayOf(
            getString(R.string.change_password),
            if (is2FAEnabled) getString(R.string.disable_2fa) else getString(R.string.enable_2fa),
            if (isAppLockEnabled) getString(R.string.disable_app_lock) else getString(R.string.enable_app_lock)
        )

        AlertDialog.Builder(context)
            .setTitle(getString(R.string.security_settings_title))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showChangePasswordDialog()
                    1 -> if (is2FAEnabled) disable2FA() else setup2FA()
                    // Flips the app-lock flag from the value read at open time. The toast reuses
                    // the enable or disable label that matches the new state.
                    2 -> {
                        val newState = !isAppLockEnabled
                        DataManager.setAppLockEnabled(context, newState)
                        val msg = if (newState) getString(R.string.enable_app_lock) else getString(R.string.disable_app_lock)
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .show()
    }

    private fun showChangePasswordDialog() {
        startActivity(Intent(requireContext(), ChangePasswordActivity::class.java))
    }

    private fun setup2FA() {
        startActivity(Intent(requireContext(), TwoFactorSetupActivity::class.java))
    }

    private fun disable2FA() {
        startActivity(Intent(requireContext(), TwoFactorDisableActivity::class.java))
    }

    /**
     * Uploads every SharedPreferences entry under DataManager.PREFS_NAME as one map to
     * users/<uid>. setValue replaces whatever is already stored at that node rather than merging
     * into it. Without a signed-in user it stops after a toast and nothing is sent.
     */
    private fun performDataBackup() {
        val context = requireContext()
        val user = auth.currentUser
        if (user == null) {
            Toast.makeText(context, getString(R.string.not_logged_in), Toast.LENGTH_SHORT).show()
            return
        }
        
        val database = FirebaseDatabase.getInstance()
        val userRef = database.getReference("users").child(user.uid)
        val prefs = context.getSharedPreferences(DataManager.PREFS_NAME, Context.MODE_PRIVATE)
        val allData = prefs.all

        // This toast appears before the asynchronous write starts. The outcome is reported later
        // in the completion listener.
        Toast.makeText(context, getString(R.string.backing_up), Toast.LENGTH_SHORT).show()
        
        userRef.setValue(allData).addOnCompleteListener { task ->
            // The screen may be left before the upload ends, so strings come from the saved context.
            if (task.isSuccessful) {
                Toast.makeText(context, context.getString(R.string.backup_success), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "${context.getString(R.string.backup_failed)}: ${task.exception?.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Inverts the stored dark-mode flag and saves it before applying it. setDefaultNightMode then
     * recreates started activities with the new night mode. The fade transition is requested for
     * that change.
     */
    private fun toggleTheme() {
        val context = requireContext()
        val isDark = DataManager.isDarkMode(context)
        val nextIsDark = !isDark
        
        DataManager.setDarkMode(context, nextIsDark)
        
        if (nextIsDark) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            Toast.makeText(context, getString(R.string.dark_mode_enabled), Toast.LENGTH_SHORT).show()
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            Toast.makeText(context, getString(R.string.light_mode_enabled), Toast.LENGTH_SHORT).show()
        }
        
        // থিম পরিবর্তনের পর একটি ছোট ফেড ট্রানজিশন
        activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Styles a reusable settings row by setting its title, subtitle, icon, icon background and
     * tint. Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
     * on a malformed string. The optional value text is shown only when given, and with null it is
     * set to GONE so it takes no space. Returning the receiver allows click listeners to be
     * chained.
     */
    private fun View.setupOptionItem(title: String, subtitle: String, iconRes: Int, bgHex: String, tintHex: String, value: String? = null): View {
        val tvTitle = this.findViewById<TextView>(R.id.tv_item_title)
        val tvSubtitle = this.findViewById<TextView>(R.id.tv_item_subtitle)
        val ivIcon = this.findViewById<ImageView>(R.id.iv_icon)
        val tvValue = this.findViewById<TextView>(R.id.tv_value)

        tvTitle.text = title
        tvSubtitle.text = subtitle
        ivIcon.setImageResource(iconRes)
        ivIcon.setBackgroundColor(Color.parseColor(bgHex))
        ivIcon.setColorFilter(Color.parseColor(tintHex))
        
        if (value != null) {
            tvValue.text = value
            tvValue.visibility = View.VISIBLE
        } else {
            tvValue.visibility = View.GONE
        }

        return this
    }

    /**
     * Item 0 maps to "en" and every other index to "bn". setApplicationLocales stores the choice
     * and recreates the activity. onViewCreated therefore runs again and the language row picks up
     * the new label.
     */
    private fun showLanguageSelectionDialog() {
        val languages = arrayOf("English", "বাংলা")
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.select_language_title))
        builder.setItems(languages) { _, which ->
            val localeList = if (which == 0) {
                LocaleListCompat.forLanguageTags("en")
            } else {
                LocaleListCompat.forLanguageTags("bn")
            }
            AppCompatDelegate.setApplicationLocales(localeList)
        }
        builder.show()
    }

    /**
     * The checkbox state is read once from the stored reminder flag. Checking the box does not
     * store anything here; the flag is set only once enableReminder runs after the permission
     * path. Unchecking clears the flag and cancels the scheduled reminder right away. OK has no
     * listener, so it only closes the dialog.
     */
    private fun showNotificationSettingsDialog() {
        val options = arrayOf(getString(R.string.daily_reminder))
        val checkedItems = booleanArrayOf(DataManager.isReminderEnabled(requireContext()))

        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle(R.string.notification_settings)
            .setMultiChoiceItems(options, checkedItems) { _, which, isChecked ->
                if (which == 0) {
                    if (isChecked) {
                        checkNotificationPermissionAndSchedule()
                    } else {
                        DataManager.setReminderEnabled(requireContext(), false)
                        NotificationHelper.cancelReminder(requireContext())
                    }
                }
            }
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun checkNotificationPermissionAndSchedule() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Earlier versions
        // have no such permission, so they schedule straight away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // The answer comes back asynchronously in requestPermissionLauncher, not here.
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                enableReminder()
            }
        } else {
            enableReminder()
        }
    }

    /**
     * Shared by the direct path and the permission callback. It stores the flag first and then
     * schedules the daily reminder through NotificationHelper.
     */
    private fun enableReminder() {
        DataManager.setReminderEnabled(requireContext(), true)
        NotificationHelper.scheduleDailyReminder(requireContext())
        Toast.makeText(requireContext(), "প্রতিদিনের রিমাইন্ডার চালু করা হয়েছে", Toast.LENGTH_SHORT).show()
    }
}
