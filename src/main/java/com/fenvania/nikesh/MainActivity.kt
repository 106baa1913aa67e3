/*
 * Hosts the app's single screen, which optionally sits behind a biometric lock and then shows four
 * bottom tabs that swap fragments in one container, plus a button that opens AddTransactionDialog.
 * The saved night mode is applied first. The real layout and every view field are set up only in
 * initMainContent, which runs straight away or after the lock succeeds, so code touching those
 * views must not run before it. An incoming intent carrying a pending SMS amount is held until
 * then and opens the transaction dialog prefilled. Reminder scheduling and its permission flow go
 * through DataManager and NotificationHelper.
 */
package com.fenvania.nikesh

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

class MainActivity : AppCompatActivity() {

    private lateinit var tabHome: LinearLayout
    private lateinit var tabReports: LinearLayout
    private lateinit var tabAccounts: LinearLayout
    private lateinit var tabProfile: LinearLayout

    private lateinit var ivHome: ImageView
    private lateinit var ivReports: ImageView
    private lateinit var ivAccounts: ImageView
    private lateinit var ivProfile: ImageView

    private lateinit var tvHome: TextView
    private lateinit var tvReports: TextView
    private lateinit var tvAccounts: TextView
    private lateinit var tvProfile: TextView

    private lateinit var fabAdd: View
    /**
     * Time in milliseconds of the previous back press. Starting at 0 means the first press can
     * only show the toast.
     */
    private var backPressedTime: Long = 0

    companion object {
        /**
         * Kept in the companion object so it outlives activity recreation within one process,
         * which means a rotation does not prompt again. Nothing here sets it back to false.
         */
        var isSessionAuthenticated = false
    }

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the activity starts. A denial does nothing, so the reminder stays off.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                enableReminder()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply theme before super.onCreate
        if (DataManager.isDarkMode(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        super.onCreate(savedInstanceState)

        // With the lock on, only the placeholder is shown and main content waits for the success
        // callback. An error shows the message and closes the activity.
        if (DataManager.isAppLockEnabled(this) && !isSessionAuthenticated) {
            setContentView(R.layout.activity_lock_placeholder)
            BiometricHelper.showBiometricPrompt(this, 
                onSuccess = {
                    isSessionAuthenticated = true
                    initMainContent(savedInstanceState)
                },
                onError = { error ->
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                    finish()
                }
            )
        } else {
            initMainContent(savedInstanceState)
        }

        // Scheduling again on every creation does not stack work, because NotificationHelper
        // enqueues unique work with the UPDATE policy.
        if (DataManager.isReminderEnabled(this)) {
            NotificationHelper.scheduleDailyReminder(this)
        }

        // Auto Transaction Handling
        checkSmsPermission()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // While the lock placeholder shows, the intent waits for initMainContent.
        setIntent(intent)
        // fabAdd is assigned only inside initMainContent, so its initialization tells whether main
        // content exists yet. If it does not, the stored intent is handled later by
        // initMainContent.
        if (::fabAdd.isInitialized) handleSmsIntent(intent)
    }

    private fun handleSmsIntent(intent: Intent?) {
        intent?.let {
            // Only the amount extra triggers the dialog. A missing income flag reads as false,
            // meaning an expense.
            if (it.hasExtra("PENDING_SMS_AMOUNT")) {
                val amount = it.getDoubleExtra("PENDING_SMS_AMOUNT", 0.0)
                val isIncome = it.getBooleanExtra("PENDING_SMS_IS_INCOME", false)
                val sender = it.getStringExtra("PENDING_SMS_SENDER")

                // Open Add Transaction Dialog
                val dialog = AddTransactionDialog()
                dialog.setSmsData(amount, isIncome)
                dialog.setOnTransactionAddedListener {
                    // After a save, Home is highlighted and a fresh HomeFragment replaces whatever
                    // was showing.
                    navigateToTab(0) // Go to Home to see summary
                }
                dialog.show(supportFragmentManager, "AddTransactionDialog")
                
                // Clear extras to prevent re-triggering on rotation
                it.removeExtra("PENDING_SMS_AMOUNT")
            }
        }
    }

    private fun checkSmsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Runs on every onCreate, so while RECEIVE_SMS is not granted the request is made
            // again each time the activity is created. Both SMS permissions are requested
            // together.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS), 101)
        }
    }

    /**
     * The order matters: the layout must be set before initViews finds the views, and the views
     * must exist before the insets listener, navigation and SMS handling use them.
     */
    private fun initMainContent(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        
        initViews()
        
        fabAdd.bringToFront()

        // Handle Window Insets for Bottom Navigation
        val bottomBar = findViewById<View>(R.id.bottom_bar_card)
        // Base margins are read once, so each insets pass adds the bar height to the base rather
        // than to an already enlarged margin. For example, a base of 16px with a 48px navigation
        // bar gives 64px on every pass, never 112px.
        val originalBottomBarMargin = (bottomBar.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams).bottomMargin
        val originalFabMargin = (fabAdd.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams).bottomMargin

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            
            // Apply padding to the main container
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0)

            // Apply margin to the bottom bar to keep it above the navigation bar
            val paramsBottomBar = bottomBar.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
            val newMarginBottomBar = originalBottomBarMargin + systemBars.bottom
            // Reassigning layoutParams requests a new layout. The comparison skips that when the
            // value is unchanged.
            if (paramsBottomBar.bottomMargin != newMarginBottomBar) {
                paramsBottomBar.bottomMargin = newMarginBottomBar
                bottomBar.layoutParams = paramsBottomBar
            }

            // Apply margin to FAB
            val paramsFab = fabAdd.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
            val newMarginFab = originalFabMargin + systemBars.bottom
            if (paramsFab.bottomMargin != newMarginFab) {
                paramsFab.bottomMargin = newMarginFab
                fabAdd.layoutParams = paramsFab
            }

            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

        setupNavigation()

        // Default fragment
        if (savedInstanceState == null) {
            // A recreated activity gets its previous fragment back from the fragment manager, so
            // replacing it here would drop the user's tab.
            switchFragment(HomeFragment())
        } else {
            // A tab restored after a rotation gets its highlight back; other screens keep Home's.
            when (supportFragmentManager.findFragmentById(R.id.fragment_container)) {
                is ReportFragment -> setSelectedTab(1)
                is AccountsFragment -> setSelectedTab(2)
                is ProfileFragment -> setSelectedTab(3)
            }
        }

        // Handle Press Back again to exit
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Example: a press at 10,000 ms stores 10,000. A second press at 11,500 satisfies
                // 12,000 > 11,500 and finishes. A second press at 12,500 shows the toast again and
                // restarts the window.
                if (backPressedTime + 2000 > System.currentTimeMillis()) {
                    finish()
                } else {
                    Toast.makeText(this@MainActivity, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                }
                backPressedTime = System.currentTimeMillis()
            }
        })

        // Check for reminder permission prompt
        checkReminderPrompt()

        // An SMS intent opens its sheet only now, so app lock is passed first.
        handleSmsIntent(intent)
    }

    /**
     * Must run after setContentView(R.layout.activity_main), since these ids are looked up in that
     * layout.
     */
    private fun initViews() {
        tabHome = findViewById(R.id.tab_home)
        tabReports = findViewById(R.id.tab_reports)
        tabAccounts = findViewById(R.id.tab_accounts)
        tabProfile = findViewById(R.id.tab_profile)

        ivHome = findViewById(R.id.iv_home)
        ivReports = findViewById(R.id.iv_reports)
        ivAccounts = findViewById(R.id.iv_accounts)
        ivProfile = findViewById(R.id.iv_profile)

        tvHome = findViewById(R.id.tv_home)
        tvReports = findViewById(R.id.tv_reports)
        tvAccounts = findViewById(R.id.tv_accounts)
        tvProfile = findViewById(R.id.tv_profile)

        fabAdd = findViewById(R.id.fab_add)
    }

    private fun setupNavigation() {
        tabHome.setOnClickListener {
            setSelectedTab(0)
            switchFragment(HomeFragment())
        }
        tabReports.setOnClickListener {
            setSelectedTab(1)
            switchFragment(ReportFragment())
        }
        tabAccounts.setOnClickListener {
            setSelectedTab(2)
            switchFragment(AccountsFragment())
        }
        tabProfile.setOnClickListener {
            setSelectedTab(3)
            switchFragment(ProfileFragment())
        }

        // Each click builds a new dialog. After a save, the visible tab is replaced by a fresh
        // instance of the same class so it reloads, while the highlight stays as it was.
        fabAdd.setOnClickListener {
            val addTransactionDialog = AddTransactionDialog()
            addTransactionDialog.setOnTransactionAddedListener {
                // Refresh current fragment
                val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                when (currentFragment) {
                    is HomeFragment -> switchFragment(HomeFragment())
                    is ReportFragment -> switchFragment(ReportFragment())
                    is AccountsFragment -> switchFragment(AccountsFragment())
                    is ProfileFragment -> switchFragment(ProfileFragment())
                }
            }
            addTransactionDialog.show(supportFragmentManager, "AddTransactionDialog")
        }
    }

    /**
     * Any index outside 0..3 clears every highlight and leaves the shown fragment unchanged.
     */
    fun navigateToTab(index: Int) {
        setSelectedTab(index)
        when (index) {
            0 -> switchFragment(HomeFragment())
            1 -> switchFragment(ReportFragment())
            2 -> switchFragment(AccountsFragment())
            3 -> switchFragment(ProfileFragment())
        }
    }

    /**
     * Resetting all four first means at most one tab is highlighted afterwards.
     */
    private fun setSelectedTab(index: Int) {
        val colorSelected = ContextCompat.getColor(this, R.color.primary)
        val colorUnselected = ContextCompat.getColor(this, R.color.text_secondary)

        // Reset all
        ivHome.imageTintList = android.content.res.ColorStateList.valueOf(colorUnselected)
        tvHome.setTextColor(colorUnselected)
        ivReports.imageTintList = android.content.res.ColorStateList.valueOf(colorUnselected)
        tvReports.setTextColor(colorUnselected)
        ivAccounts.imageTintList = android.content.res.ColorStateList.valueOf(colorUnselected)
        tvAccounts.setTextColor(colorUnselected)
        ivProfile.imageTintList = android.content.res.ColorStateList.valueOf(colorUnselected)
        tvProfile.setTextColor(colorUnselected)

        // Set selected
        when (index) {
            0 -> {
                ivHome.imageTintList = android.content.res.ColorStateList.valueOf(colorSelected)
                tvHome.setTextColor(colorSelected)
            }
            1 -> {
                ivReports.imageTintList = android.content.res.ColorStateList.valueOf(colorSelected)
                tvReports.setTextColor(colorSelected)
            }
            2 -> {
                ivAccounts.imageTintList = android.content.res.ColorStateList.valueOf(colorSelected)
                tvAccounts.setTextColor(colorSelected)
            }
            3 -> {
                ivProfile.imageTintList = android.content.res.ColorStateList.valueOf(colorSelected)
                tvProfile.setTextColor(colorSelected)
            }
        }
    }

    /**
     * There is no addToBackStack, so back never returns to an earlier tab and presses go to the
     * double-press callback. A commit() made after the activity has saved its state throws.
     */
    fun switchFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * The enabled flag is stored before scheduling, so the next onCreate reschedules the reminder
     * too.
     */
    private fun enableReminder() {
        DataManager.setReminderEnabled(this, true)
        NotificationHelper.scheduleDailyReminder(this)
        Toast.makeText(this, getString(R.string.daily_reminder) + " \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show()
    }

    private fun checkReminderPrompt() {
        // The dismiss listener fires however the dialog closes, whether by either button or by
        // cancelling, so the prompt is offered only once. This holds even if the later permission
        // request is denied.
        if (!DataManager.isReminderPromptShown(this) && !DataManager.isReminderEnabled(this)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.reminder_prompt_title)
                .setMessage(R.string.reminder_prompt_message)
                .setPositiveButton(R.string.enable) { _, _ ->
                    checkNotificationPermissionAndSchedule()
                }
                .setNegativeButton(R.string.later, null)
                .setOnDismissListener {
                    DataManager.setReminderPromptShown(this, true)
                }
                .show()
        }
    }

    private fun checkNotificationPermissionAndSchedule() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the reminder is
        // enabled directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                enableReminder()
            }
        } else {
            enableReminder()
        }
    }
}
