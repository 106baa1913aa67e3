/*
 * Robolectric tests that launch MainActivity, drive it with clicks, then check DataManager and the
 * text the views show. They cover the first-launch reminder prompt, tab and quick-action
 * navigation, the two-step Back exit, home totals and balance hiding, and adding, editing and
 * deleting through AddTransactionDialog with its calculator. They also check the report and the
 * account balances. Data is set up before the launch, so each screen reads it when it is built,
 * and dialogs are found by their fragment tags.
 */
package com.fenvania.nikesh

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainTest {

    @Test
    fun `four tabs, the add button, back twice to leave and a one-time reminder prompt`() {
        // The reminder prompt comes up on the first launch; declining it must still record the
        // prompt as shown, with reminders left off.
        val main = launch(MainActivity::class.java)
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(DataManager.isReminderPromptShown(context))
        assertFalse(DataManager.isReminderEnabled(context))

        assertTrue(main.screen() is HomeFragment)
        main.click(R.id.tab_reports)
        assertTrue(main.screen() is ReportFragment)
        main.click(R.id.tab_accounts)
        assertTrue(main.screen() is AccountsFragment)
        main.click(R.id.tab_profile)
        assertTrue(main.screen() is ProfileFragment)
        // The selected tab's label takes the primary colour.
        assertEquals(context.getColor(R.color.primary), main.findViewById<TextView>(R.id.tv_profile).currentTextColor)
        main.click(R.id.tab_home)
        assertTrue(main.screen() is HomeFragment)

        // The first Back only warns with a toast; a second one right after finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(context.getString(R.string.press_again_to_exit), lastToast())
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)

        val again = launch(MainActivity::class.java)
        // takeIf drops the earlier prompt and any dialog that is not showing, so null means the
        // second launch raised no new prompt.
        assertNull(ShadowDialog.getLatestDialog().takeIf { it.isShowing && it !== prompt })
        again.click(R.id.fab_add)
        assertNotNull(again.dialog("AddTransactionDialog").view)
    }

    @Test
    fun `home shows totals, hides them on demand, lists the five latest and leads on`() {
        // One income of 5000 against five expenses of 100 gives a balance of 4,500, income of
        // 5,000 and expense of 500.
        tx("বেতন", 5000.0, true)
        (1..5).forEach { tx("বাজার $it", 100.0, false, account = "বিকাশ") }
        val main = launch(MainActivity::class.java)
        val home = main.screen().requireView()
        assertEquals("৳ 4,500.00", main.text(R.id.tv_balance_amount))
        assertEquals("৳ 5,000.00", main.text(R.id.tv_income_amount))
        assertEquals("৳ 500.00", main.text(R.id.tv_expense_amount))
        val recent = home.rows(R.id.ll_recent_transactions)
        assertEquals(5, recent.size)
        // The last of the five added comes first, and an expense carries a leading minus.
        assertEquals("বাজার 5", recent[0].text(R.id.tv_tx_title))
        assertEquals("- ৳ 100.00", recent[0].text(R.id.tv_tx_amount))

        // Hiding masks the balance and is stored in DataManager; a second tap shows the balance
        // again.
        main.click(R.id.btn_hide_balance)
        assertEquals("৳ ••••••", main.text(R.id.tv_balance_amount))
        assertTrue(DataManager.isBalanceHidden(context))
        main.click(R.id.btn_hide_balance)
        assertEquals("৳ 4,500.00", main.text(R.id.tv_balance_amount))

        val targets = mapOf(
            R.id.btn_qa_accounts to AccountsFragment::class, R.id.btn_qa_reports to ReportFragment::class,
            R.id.btn_qa_customers to CustomersFragment::class, R.id.btn_qa_products to ProductsFragment::class,
            R.id.btn_qa_targets to TargetsFragment::class, R.id.btn_qa_settings to ProfileFragment::class,
            R.id.btn_see_all to ReportFragment::class
        )
        // Home is reopened before each button because each one leaves it for another screen;
        // see-all also leads to the report.
        targets.forEach { (button, screen) ->
            main.click(R.id.tab_home)
            main.click(button)
            assertEquals(screen, main.screen()::class)
        }
        main.click(R.id.tab_home)
        main.click(R.id.btn_qa_add_income)
        val sheet = main.dialog("AddTransactionDialog").requireView()
        // The add-income quick action opens the sheet with the income type already checked.
        assertEquals(R.id.btn_type_income, sheet.findViewById<com.google.android.material.button.MaterialButtonToggleGroup>(R.id.toggle_group_type).checkedButtonId)
    }

    @Test
    fun `add, edit and delete a transaction, with the calculator filling the amount but for ÷ 0`() {
        val main = launch(MainActivity::class.java)
        main.click(R.id.fab_add)
        var sheet = main.dialog("AddTransactionDialog").requireView()
        // An empty form sets errors on both amount and description and stores nothing.
        sheet.click(R.id.btn_save)
        assertEquals(context.getString(R.string.enter_amount), sheet.error(R.id.et_amount))
        assertEquals(context.getString(R.string.enter_desc), sheet.error(R.id.et_title))
        assertTrue(DataManager.getTransactions(context).isEmpty())

        // The end icon of the amount field opens the calculator.
        sheet.click(com.google.android.material.R.id.text_input_end_icon)
        val calculator = main.dialog("CalculatorDialog").requireView()
        // × is applied before +, so 2+3×4 is 2+12 = 14, and a whole result is shown without a
        // decimal part.
        listOf(R.id.btn_2, R.id.btn_add, R.id.btn_3, R.id.btn_mul, R.id.btn_4, R.id.btn_equal).forEach { calculator.click(it) }
        assertEquals("14", calculator.text(R.id.tv_calc_display))
        // The display now reads 14÷0. Done evaluates it to Infinity, so a toast appears, the
        // calculator stays open and the amount field stays empty.
        listOf(R.id.btn_div, R.id.btn_0, R.id.btn_done).forEach { calculator.click(it) }
        assertEquals(context.getString(R.string.enter_amount), lastToast())
        assertTrue(main.dialog("CalculatorDialog").isVisible)
        assertEquals("", sheet.text(R.id.et_amount))
        // Delete drops the 0, and 8 makes 14÷8 = 1.75, which done hands to the amount field.
        listOf(R.id.btn_del, R.id.btn_8, R.id.btn_done).forEach { calculator.click(it) }
        assertEquals("1.75", sheet.text(R.id.et_amount))

        sheet.click(R.id.btn_type_income)
        sheet.click(R.id.btn_account_bank)
        // The amount typed here is what gets saved: 1200, not the earlier 1.75.
        sheet.type(R.id.et_amount, "1200")
        sheet.type(R.id.et_title, "বিক্রি")
        sheet.type(R.id.et_category, "দোকান")
        sheet.click(R.id.btn_save)
        val saved = DataManager.getTransactions(context).single()
        // The bank button stores the account as ব্যাংক.
        assertEquals(listOf(1200.0, true, "ব্যাংক", "দোকান"), listOf(saved.amount, saved.isIncome, saved.account, saved.category))
        assertEquals("৳ 1,200.00", main.text(R.id.tv_balance_amount))

        // Tapping a row reopens the sheet in edit mode for that transaction.
        main.screen().requireView().rows(R.id.ll_recent_transactions)[0].performClick()
        sheet = main.dialog("AddTransactionDialog").requireView()
        assertEquals(context.getString(R.string.edit_transaction), sheet.text(R.id.tv_dialog_title))
        sheet.click(R.id.btn_type_expense)
        sheet.click(R.id.btn_account_bkash)
        sheet.type(R.id.et_amount, "300")
        sheet.click(R.id.btn_save)
        val edited = DataManager.getTransactions(context).single()
        // The edit keeps the id and replaces the entry instead of adding one, so the balance
        // becomes -300.
        assertEquals(listOf(saved.id, 300.0, false, "বিকাশ"), listOf(edited.id, edited.amount, edited.isIncome, edited.account))
        assertEquals("৳ -300.00", main.text(R.id.tv_balance_amount))

        main.screen().requireView().rows(R.id.ll_recent_transactions)[0].performClick()
        // Delete in the edit sheet removes the entry, and the home list empties.
        main.dialog("AddTransactionDialog").requireView().click(R.id.btn_delete)
        assertTrue(DataManager.getTransactions(context).isEmpty())
        assertEquals(0, main.screen().requireView().rows(R.id.ll_recent_transactions).size)
    }

    @Test
    fun `reports show totals, expense per category and every transaction`() {
        // Expenses come to 700 + 300 + 1500 + 200 + 3×10 = 2730, which leaves 8000 - 2730 = 5270.
        tx("বেতন", 8000.0, true, "আয়")
        tx("চাল", 700.0, false, "বাজার")
        tx("ডাল", 300.0, false, "বাজার")
        tx("বিল", 1500.0, false, "বিদ্যুৎ")
        tx("ভাড়া", 200.0, false)
        (1..3).forEach { tx("চা $it", 10.0, false, "নাস্তা") }
        val main = launch(MainActivity::class.java)
        main.click(R.id.tab_reports)
        val report = main.screen().requireView()
        assertEquals("৳ 8,000.00", main.text(R.id.tv_total_income))
        assertEquals("৳ 2,730.00", main.text(R.id.tv_total_expense))
        assertEquals("৳ 5,270.00", main.text(R.id.tv_savings_amount))
        val legend = report.rows(R.id.ll_pie_legend).map {
            it.text(R.id.tv_text) to it.text(R.id.tv_value)
        }
        // The legend runs from the largest category down; the expense with no category is named by
        // R.string.others.
        assertEquals(listOf("বিদ্যুৎ" to "৳ 1,500.00", "বাজার" to "৳ 1,000.00", context.getString(R.string.others) to "৳ 200.00", "নাস্তা" to "৳ 30.00"), legend)
        val all = report.rows(R.id.ll_recent_transactions)
        // Unlike home, the report lists all eight, from the last added to the first.
        assertEquals(8, all.size)
        assertEquals("চা 3", all.first().text(R.id.tv_tx_title))
        assertEquals("বেতন", all.last().text(R.id.tv_tx_title))
    }

    @Test
    fun `accounts show each balance and their total`() {
        tx("জমা", 1000.0, true)
        tx("খরচ", 300.0, false)
        tx("ব্যাংকে জমা", 2500.5, true, account = "ব্যাংক")
        tx("বিকাশ খরচ", 50.0, false, account = "বিকাশ")
        val main = launch(MainActivity::class.java)
        main.click(R.id.tab_accounts)
        // Cash is 1000 - 300 = 700, bank is 2500.50, বিকাশ is -50, and the total 3150.50 is their
        // sum.
        assertEquals(listOf("৳ 3,150.50", "৳ 700.00", "৳ 2,500.50", "৳ -50.00"),
            listOf(R.id.tv_balance_amount, R.id.tv_balance_cash, R.id.tv_balance_bank, R.id.tv_balance_bkash).map { main.text(it) })
        // Adding an account only answers with the coming-soon toast.
        main.click(R.id.btn_add_account)
        assertEquals(context.getString(R.string.coming_soon), lastToast())
    }
}
