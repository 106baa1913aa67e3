/*
 * Checks DataManager's totals, its payment-method storage and how it reads damaged stored
 * transactions.
 */
package com.fenvania.nikesh

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {

    @Test
    fun `the balance counts cash, bank and bKash only, while income and expense count every account`() {
        tx("জমা", 100.0, true)
        tx("নগদে জমা", 50.0, true, account = "নগদ")
        tx("নগদে খরচ", 30.0, false, account = "নগদ")
        // Expected 100, 150 and 30: the balance leaves out both entries given an account, while
        // income adds 100 + 50.
        assertEquals(listOf(100.0, 150.0, 30.0),
            listOf(DataManager.getTotalBalance(context), DataManager.getTotalIncome(context), DataManager.getTotalExpense(context)))
    }

    @Test
    fun `a payment method saved again under its account number replaces the old one`() {
        DataManager.saveBankMethod(context, BankMethod("DBBL", "1001", "Rahim"))
        DataManager.saveBankMethod(context, BankMethod("bKash", "017", "Rahim"))
        DataManager.saveBankMethod(context, BankMethod("City", "1001", "Karim"))
        // The City method reuses 1001, so DBBL is gone and City comes after bKash rather than in
        // DBBL's old place.
        assertEquals(listOf("bKash", "City"), DataManager.getBankMethods(context).map { it.serviceName })
    }

    @Test
    fun `stored transactions before a malformed entry are still read, with the cash account by default`() {
        // Raw JSON written straight under the preference key; commit writes it at once, before the
        // read. The second object lacks every field but id.
        context.getSharedPreferences("amar_khata_prefs_v3", Context.MODE_PRIVATE).edit()
            .putString("transactions", """[{"id":"1","title":"চা","amount":5,"isIncome":false,"date":"আজ"},{"id":"2"}]""").commit()
        val read = DataManager.getTransactions(context).single()
        assertEquals(listOf("1", "ক্যাশ", null), listOf(read.id, read.account, read.customerId))
    }
}
