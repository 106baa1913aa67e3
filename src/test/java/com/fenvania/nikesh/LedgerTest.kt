/*
 * Opens MainActivity, taps a quick action and works that section's screen and dialogs through
 * their views: customers, a customer's dues after two transactions, products, and spending
 * targets. Each test checks both what the rows show and what DataManager has stored, and dialogs
 * are found by the tags their screens show them under.
 */
package com.fenvania.nikesh

import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerTest {

    /**
     * Launches MainActivity and taps one quick-action button, so each test starts on that section.
     */
    private fun open(quickAction: Int): MainActivity = launch(MainActivity::class.java).also { it.click(quickAction) }

    @Test
    fun `customers are added, searched by name and phone, edited and deleted`() {
        val main = open(R.id.btn_qa_customers)
        var screen = main.screen().requireView()
        screen.click(R.id.fab_add_customer)
        var form = main.dialog("AddCustomerDialog").requireView()
        // Saving an empty form sets an error on each required field and stores nothing.
        form.click(R.id.btn_save)
        assertEquals(context.getString(R.string.enter_name), form.error(R.id.et_name))
        assertEquals(context.getString(R.string.enter_phone), form.error(R.id.et_phone))
        assertTrue(DataManager.getCustomers(context).isEmpty())
        form.type(R.id.et_name, "Rahim")
        form.type(R.id.et_phone, "01711000000")
        form.click(R.id.btn_save)
        screen.click(R.id.fab_add_customer)
        form = main.dialog("AddCustomerDialog").requireView()
        form.type(R.id.et_name, "Karim")
        form.type(R.id.et_phone, "01899000000")
        form.click(R.id.btn_save)
        // Rows keep the order in which customers were added.
        assertEquals(listOf("Rahim", "Karim"), screen.rows(R.id.ll_customers).map { it.text(R.id.tv_customer_name) })

        screen.type(R.id.et_search, "rah")
        assertEquals(listOf("Rahim"), screen.rows(R.id.ll_customers).map { it.text(R.id.tv_customer_name) })
        // A phone fragment matches too: "0189" is found in Karim's number 01899000000.
        screen.type(R.id.et_search, "0189")
        assertEquals(listOf("Karim"), screen.rows(R.id.ll_customers).map { it.text(R.id.tv_customer_name) })
        // Clearing the search brings both rows back, so the indexes below point at Rahim and
        // Karim.
        screen.type(R.id.et_search, "")

        screen.rows(R.id.ll_customers)[0].performClick()
        // A row tap offers a choice; item 1 opens the edit form, filled with the stored customer.
        chooseItem(1)
        form = main.dialog("AddCustomerDialog").requireView()
        assertEquals("01711000000", form.text(R.id.et_phone))
        form.type(R.id.et_name, "Rahim Mia")
        form.click(R.id.btn_save)
        assertEquals("Rahim Mia", DataManager.getCustomers(context)[0].name)

        screen = main.screen().requireView()
        // Row 1 is Karim; deleting him leaves only the renamed customer.
        screen.rows(R.id.ll_customers)[1].performClick()
        chooseItem(1)
        main.dialog("AddCustomerDialog").requireView().click(R.id.btn_delete)
        assertEquals(listOf("Rahim Mia"), screen.rows(R.id.ll_customers).map { it.text(R.id.tv_customer_name) })
    }

    @Test
    fun `a credit sale and then a payment change the dues shown`() {
        // Stored directly with id c1, so the transaction's customerId can be checked at the end.
        DataManager.addCustomer(context, Customer("c1", "Rahim", "01711000000", "", 0.0))
        val main = open(R.id.btn_qa_customers)
        val screen = main.screen().requireView()
        fun record(amount: String, isIncome: Boolean) {
            screen.rows(R.id.ll_customers)[0].performClick()
            // Item 0 opens a transaction form whose category already holds the customer's name.
            chooseItem(0)
            val sheet = main.dialog("AddTransactionDialog").requireView()
            assertEquals("Rahim", sheet.text(R.id.et_category))
            sheet.click(if (isIncome) R.id.btn_type_income else R.id.btn_type_expense)
            sheet.type(R.id.et_amount, amount)
            sheet.type(R.id.et_title, "বাকি")
            sheet.click(R.id.btn_save)
        }
        record("500", isIncome = false)
        var row = screen.rows(R.id.ll_customers)[0]
        // An expense of 500 for the customer shows 500.00 with the you_will_get label, in green.
        assertEquals("৳ 500.00", row.text(R.id.tv_dues_amount))
        assertEquals(context.getString(R.string.you_will_get), row.text(R.id.tv_dues_status))
        assertEquals(context.getColor(R.color.income_green), row.findViewById<TextView>(R.id.tv_dues_amount).currentTextColor)

        record("700", isIncome = true)
        row = screen.rows(R.id.ll_customers)[0]
        // The 700 income against 500 of expense gives 500 - 700 = -200, shown as 200.00 with the
        // you_will_give label, in red.
        assertEquals("৳ 200.00", row.text(R.id.tv_dues_amount))
        assertEquals(context.getString(R.string.you_will_give), row.text(R.id.tv_dues_status))
        assertEquals(context.getColor(R.color.expense_red), row.findViewById<TextView>(R.id.tv_dues_amount).currentTextColor)
        // Index 0 is the newest transaction, and it carries the customer's id.
        assertEquals("c1", DataManager.getTransactions(context)[0].customerId)
    }

    @Test
    fun `products are added, searched, edited and deleted`() {
        val main = open(R.id.btn_qa_products)
        val screen = main.screen().requireView()
        screen.click(R.id.fab_add_product)
        var form = main.dialog("AddProductDialog").requireView()
        form.click(R.id.btn_save)
        // All four fields report their own error on an empty save.
        assertEquals(listOf(R.string.enter_name, R.string.enter_purchase_price, R.string.enter_sale_price, R.string.enter_stock).map { context.getString(it) },
            listOf(R.id.et_name, R.id.et_purchase_price, R.id.et_sale_price, R.id.et_stock).map { form.error(it) })
        // Only the name and purchase price vary; each product gets sale price 75.5 and stock 12.
        fun fill(name: String, price: String) {
            form.type(R.id.et_name, name)
            form.type(R.id.et_purchase_price, price)
            form.type(R.id.et_sale_price, "75.5")
            form.type(R.id.et_stock, "12")
            form.click(R.id.btn_save)
        }
        fill("Soap", "40")
        screen.click(R.id.fab_add_product)
        form = main.dialog("AddProductDialog").requireView()
        fill("Rice", "60")
        // Row 0 is Soap, the first added; its initial is its first letter.
        val soap = screen.rows(R.id.ll_products)[0]
        assertEquals(listOf("S", "Soap", context.getString(R.string.stock_format, 12), context.getString(R.string.purchase_format, 40.0), context.getString(R.string.sale_format, 75.5)),
            listOf(R.id.tv_product_initial, R.id.tv_product_name, R.id.tv_product_stock, R.id.tv_purchase_price, R.id.tv_sale_price).map { soap.text(it) })

        screen.type(R.id.et_search, "RI")
        assertEquals(listOf("Rice"), screen.rows(R.id.ll_products).map { it.text(R.id.tv_product_name) })

        screen.rows(R.id.ll_products)[0].performClick()
        form = main.dialog("AddProductDialog").requireView()
        // The form shows the stored Double as text, so 60 comes back as 60.0.
        assertEquals("60.0", form.text(R.id.et_purchase_price))
        form.type(R.id.et_stock, "3")
        form.click(R.id.btn_save)
        assertEquals(3, DataManager.getProducts(context).first { it.name == "Rice" }.stock)

        // After a save the list is reloaded in full even with "RI" still typed, so Rice is found
        // by name, not by index.
        screen.rows(R.id.ll_products).first { it.text(R.id.tv_product_name) == "Rice" }.performClick()
        main.dialog("AddProductDialog").requireView().click(R.id.btn_delete)
        assertEquals(listOf("Soap"), DataManager.getProducts(context).map { it.name })
    }

    @Test
    fun `targets show spent and percentage of same-category expenses, and are edited and deleted`() {
        // Spent under Bazar adds 600 + 250 + 300 = 1150, counting the lower-case "bazar" too; the
        // 5000 income and the Bill expense are not counted.
        tx("চাল", 600.0, false, "Bazar")
        tx("মাছ", 250.0, false, "bazar")
        tx("ডাল", 300.0, false, "Bazar")
        tx("বিক্রি", 5000.0, true, "Bazar")
        tx("বিল", 400.0, false, "Bill")
        // Same category, but month 2020-01 keeps this 900 out of the spent total.
        DataManager.addTransaction(context, Transaction("old", "চাল", 900.0, false, "আজ", "Bazar", month = "2020-01"))
        val main = open(R.id.btn_qa_targets)
        val screen = main.screen().requireView()
        screen.click(R.id.fab_add_target)
        var form = main.dialog("AddTargetDialog").requireView()
        form.click(R.id.btn_save)
        assertEquals(context.getString(R.string.enter_category), form.error(R.id.et_category))
        assertEquals(context.getString(R.string.enter_amount), form.error(R.id.et_amount))
        // Typed in capitals, and it still matches Bazar and bazar.
        form.type(R.id.et_category, "BAZAR")
        form.type(R.id.et_amount, "1000")
        form.click(R.id.btn_save)

        var row = screen.rows(R.id.ll_targets)[0]
        // 1150 of 1000 is 115%; the progress bar stops at 100 and the label turns red.
        assertEquals("115%", row.text(R.id.tv_target_percentage))
        assertEquals(100, row.findViewById<ProgressBar>(R.id.pb_target_progress).progress)
        assertEquals(context.getColor(R.color.expense_red), row.findViewById<TextView>(R.id.tv_target_percentage).currentTextColor)
        assertEquals(context.getString(R.string.spent_format).format(1150.0), row.text(R.id.tv_spent_amount))
        assertEquals(context.getString(R.string.budget_format).format(1000.0), row.text(R.id.tv_target_amount))

        row.performClick()
        form = main.dialog("AddTargetDialog").requireView()
        form.type(R.id.et_amount, "2000")
        form.click(R.id.btn_save)
        row = screen.rows(R.id.ll_targets)[0]
        // 1150 of 2000 is 57.5%, shown as 57%, so the fraction is dropped, not rounded up; under
        // budget the label uses the primary colour.
        assertEquals("57%", row.text(R.id.tv_target_percentage))
        assertEquals(context.getColor(R.color.primary), row.findViewById<TextView>(R.id.tv_target_percentage).currentTextColor)

        row.performClick()
        // Deleting clears both the rows and the stored targets.
        main.dialog("AddTargetDialog").requireView().click(R.id.btn_delete)
        assertTrue(screen.rows(R.id.ll_targets).isEmpty())
        assertTrue(DataManager.getTargets(context).isEmpty())
    }
}
