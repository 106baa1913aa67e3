/*
 * Persists the app's settings, user profile and bookkeeping lists in one private SharedPreferences
 * file. Each list is a JSON array string under its own key: transactions, customers, products,
 * targets and bank methods. Every list change reads the whole array, edits it in memory and
 * rewrites it in full. Updates and deletes match on id, except bank methods, which match on
 * account number. Customer dues and account balances are not stored; they are recomputed from the
 * transaction list on every read. The object holds no state of its own, so each call takes a
 * Context and reopens the preferences.
 */
package com.fenvania.nikesh

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object DataManager {

    /**
     * Public so other code can open the same preferences file. Every key below lives in this one
     * file, so renaming it would make the app read a different, empty file while the saved data
     * stays under the old name.
     */
    const val PREFS_NAME = "amar_khata_prefs_v3"
    /**
     * These four keys each hold one whole list, stored as a single JSON array string.
     */
    private const val KEY_TRANSACTIONS = "transactions"
    private const val KEY_CUSTOMERS = "customers"
    private const val KEY_PRODUCTS = "products"
    private const val KEY_TARGETS = "targets"

    /**
     * These three keys are written together by saveUserProfile and read back one at a time by the
     * getters.
     */
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_USER_PHONE = "user_phone"
    private const val KEY_USER_ADDRESS = "user_address"

    /**
     * Holds the bank method list as a JSON array; entries are keyed by account number rather than
     * an id.
     */
    private const val KEY_BANK_METHODS = "bank_methods"

    // Settings Preferences
    private const val KEY_IS_DARK_MODE = "is_dark_mode"
    private const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
    private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
    private const val KEY_HIDE_BALANCE = "hide_balance"
    private const val KEY_2FA_ENABLED = "two_fa_enabled"
    private const val KEY_2FA_SECRET = "two_fa_secret"

    // Auto Reminder settings
    private const val KEY_REMINDER_ENABLED = "reminder_enabled"
    private const val KEY_REMINDER_PROMPT_SHOWN = "reminder_prompt_shown"

    /**
     * Every boolean getter here defaults to false when the key was never written. On a fresh
     * install, dark mode, app lock, reminders, the reminder prompt, 2FA and balance hiding are all
     * off, and onboarding counts as not completed.
     */
    fun isDarkMode(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_DARK_MODE, false)
    }

    fun setDarkMode(context: Context, isDark: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // an immediate isDarkMode call already sees the new value. Every setter in this object
        // behaves the same way.
        prefs.edit().putBoolean(KEY_IS_DARK_MODE, isDark).apply()
    }

    fun isAppLockEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_APP_LOCK_ENABLED, false)
    }

    fun setAppLockEnabled(context: Context, isEnabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_APP_LOCK_ENABLED, isEnabled).apply()
    }

    fun isOnboardingCompleted(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ONBOARDING_COMPLETED, false)
    }

    fun setOnboardingCompleted(context: Context, completed: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETED, completed).apply()
    }

    fun isReminderEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_REMINDER_ENABLED, false)
    }

    fun setReminderEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_REMINDER_ENABLED, enabled).apply()
    }

    fun isReminderPromptShown(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_REMINDER_PROMPT_SHOWN, false)
    }

    fun setReminderPromptShown(context: Context, shown: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_REMINDER_PROMPT_SHOWN, shown).apply()
    }

    fun is2FAEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_2FA_ENABLED, false)
    }

    fun set2FAEnabled(context: Context, enabled: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_2FA_ENABLED, enabled).apply()
    }

    /**
     * Returns an empty string, never null, when no secret has been saved; the Elvis operator
     * covers a null return from getString.
     */
    fun get2FASecret(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_2FA_SECRET, "") ?: ""
    }

    /**
     * Overwrites any earlier secret; the value is stored as given, in the same preferences file as
     * everything else.
     */
    fun save2FASecret(context: Context, secret: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_2FA_SECRET, secret).apply()
    }

    fun isBalanceHidden(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_HIDE_BALANCE, false)
    }

    fun setBalanceHidden(context: Context, hide: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_HIDE_BALANCE, hide).apply()
    }

    /**
     * Decodes the stored JSON array into Transaction objects in stored order, which is newest
     * first because addTransaction inserts at the front.
     */
    fun getTransactions(context: Context): List<Transaction> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonStr = prefs.getString(KEY_TRANSACTIONS, null)

        // A missing key means transactions were never saved. The seed list from getDummyData is
        // written back, so later reads find an array and skip this branch.
        if (jsonStr == null) {
            val dummy = getDummyData()
            saveTransactions(context, dummy)
            return dummy
        }

        val list = mutableListOf<Transaction>()
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(
                    Transaction(
                        id = obj.getString("id"),
                        title = obj.getString("title"),
                        amount = obj.getDouble("amount"),
                        isIncome = obj.getBoolean("isIncome"),
                        date = obj.getString("date"),
                        category = obj.optString("category", ""),
                        account = obj.optString("account", "ক্যাশ"),
                        customerId = if (obj.has("customerId")) obj.getString("customerId") else null,
                        month = obj.optString("month")
                    )
                )
            }
        } catch (e: Exception) {
            // Any malformed entry ends the loop. The list returned then holds only the entries
            // decoded before that entry, and the exception is just printed.
            e.printStackTrace()
        }
        return list
    }

    fun addTransaction(context: Context, transaction: Transaction) {
        val list = getTransactions(context).toMutableList()
        // Inserting at index 0 keeps the stored list newest first. For example, adding C to [B, A]
        // stores [C, B, A].
        list.add(0, transaction)
        saveTransactions(context, list)
    }

    fun updateTransaction(context: Context, updatedTx: Transaction) {
        val list = getTransactions(context).toMutableList()
        // Only the first entry with a matching id is replaced. If no entry has that id, nothing is
        // written and the call does nothing.
        val index = list.indexOfFirst { it.id == updatedTx.id }
        if (index != -1) {
            list[index] = updatedTx
            saveTransactions(context, list)
        }
    }

    fun deleteTransaction(context: Context, transactionId: String) {
        val list = getTransactions(context).toMutableList()
        // removeAll drops every entry with this id and returns true only if at least one was
        // removed, so the write is skipped when nothing matched.
        val removed = list.removeAll { it.id == transactionId }
        if (removed) {
            saveTransactions(context, list)
        }
    }

    private fun saveTransactions(context: Context, list: List<Transaction>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        list.forEach {
            val jsonObject = JSONObject().apply {
                put("id", it.id)
                put("title", it.title)
                put("amount", it.amount)
                put("isIncome", it.isIncome)
                put("date", it.date)
                put("category", it.category)
                put("account", it.account)
                // Android's JSONObject.put removes the key when the value is null, which is why
                // getTransactions checks has("customerId") instead of reading a JSON null.
                put("customerId", it.customerId)
                put("month", it.month)
            }
            jsonArray.put(jsonObject)
        }
        prefs.edit().putString(KEY_TRANSACTIONS, jsonArray.toString()).apply()
    }

    // --- CUSTOMER MANAGEMENT ---
    fun getCustomers(context: Context): List<Customer> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Unlike transactions, a missing customer key is not seeded; it just yields an empty list.
        val jsonStr = prefs.getString(KEY_CUSTOMERS, null) ?: return emptyList()

        val list = mutableListOf<Customer>()
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                val id = obj.getString("id")

                // Calculate due amount dynamically based on transactions
                val txList = getTransactions(context).filter { it.customerId == id }
                // Worked example: a credit sale of 500 (isIncome false) followed by a payment of
                // 200 (isIncome true) gives 0 + 500 - 200 = 300 due. Overpayment makes the value
                // negative.
                var due = 0.0
                txList.forEach {
                    // In our schema: isIncome = true means we received payment (due decreases).
                    // isIncome = false means we sold something on credit (due increases).
                    if (it.isIncome) {
                        due -= it.amount
                    } else {
                        due += it.amount
                    }
                }

                // totalDues comes only from the loop above, never from storage, so it always
                // reflects the current transactions.
                list.add(Customer(
                    id = id,
                    name = obj.getString("name"),
                    phone = obj.getString("phone"),
                    address = obj.optString("address", ""),
                    totalDues = due
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun addCustomer(context: Context, customer: Customer) {
        // Appends without checking for an existing id. If ids repeat, updateCustomer changes only
        // the first match while deleteCustomer removes all of them.
        val list = getCustomers(context).toMutableList()
        list.add(customer)
        saveCustomers(context, list)
    }

    fun updateCustomer(context: Context, updatedCustomer: Customer) {
        val list = getCustomers(context).toMutableList()
        val index = list.indexOfFirst { it.id == updatedCustomer.id }
        if (index != -1) {
            list[index] = updatedCustomer
            saveCustomers(context, list)
        }
    }

    fun deleteCustomer(context: Context, customerId: String) {
        val list = getCustomers(context).toMutableList()
        val removed = list.removeAll { it.id == customerId }
        if (removed) {
            saveCustomers(context, list)
        }
    }

    /**
     * totalDues is not written, so a value set on a Customer before update or add is lost and
     * recalculated on the next read.
     */
    private fun saveCustomers(context: Context, list: List<Customer>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        list.forEach {
            jsonArray.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("name", it.name)
                    put("phone", it.phone)
                    put("address", it.address)
                }
            )
        }
        prefs.edit().putString(KEY_CUSTOMERS, jsonArray.toString()).apply()
    }

    /**
     * Returns an empty list, so the first getTransactions call stores "[]" and returns nothing.
     */
    private fun getDummyData(): List<Transaction> {
        return emptyList()
    }

    /**
     * Adds income and subtracts expense for transactions whose account name matches exactly. For
     * example, income of 1000 and expense of 300 on the same account give 700.
     */
    fun getAccountBalance(context: Context, accountName: String): Double {
        val txList = getTransactions(context).filter { it.account == accountName }
        var balance = 0.0
        txList.forEach {
            if (it.isIncome) balance += it.amount else balance -= it.amount
        }
        return balance
    }

    fun getTotalBalance(context: Context): Double {
        // Only these three account names are summed, so transactions saved under any other account
        // name do not affect this total.
        return getAccountBalance(context, "ক্যাশ") + getAccountBalance(context, "ব্যাংক") + getAccountBalance(context, "বিকাশ")
    }

    fun getTotalIncome(context: Context): Double {
        // Sums income across every account, customer payments included, with no filter on date or
        // month. An empty list gives 0.0.
        return getTransactions(context).filter { it.isIncome }.sumOf { it.amount }
    }

    fun getTotalExpense(context: Context): Double {
        // Mirror of getTotalIncome over non-income entries, including credit sales recorded
        // against customers.
        return getTransactions(context).filter { !it.isIncome }.sumOf { it.amount }
    }

    // --- PRODUCT MANAGEMENT ---
    fun getProducts(context: Context): List<Product> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key yields an empty list without writing anything back.
        val jsonStr = prefs.getString(KEY_PRODUCTS, null) ?: return emptyList()

        val list = mutableListOf<Product>()
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // stock is read with getInt, so it must be stored as a whole number; saveProducts
                // writes whatever type Product.stock has.
                list.add(Product(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    purchasePrice = obj.getDouble("purchasePrice"),
                    salePrice = obj.getDouble("salePrice"),
                    stock = obj.getInt("stock")
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Appends at the end, so products keep insertion order, unlike transactions, which are
     * prepended.
     */
    fun addProduct(context: Context, product: Product) {
        val list = getProducts(context).toMutableList()
        list.add(product)
        saveProducts(context, list)
    }

    fun updateProduct(context: Context, updatedProduct: Product) {
        val list = getProducts(context).toMutableList()
        val index = list.indexOfFirst { it.id == updatedProduct.id }
        if (index != -1) {
            list[index] = updatedProduct
            saveProducts(context, list)
        }
    }

    fun deleteProduct(context: Context, productId: String) {
        val list = getProducts(context).toMutableList()
        val removed = list.removeAll { it.id == productId }
        if (removed) {
            saveProducts(context, list)
        }
    }

    private fun saveProducts(context: Context, list: List<Product>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        list.forEach {
            jsonArray.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("name", it.name)
                    put("purchasePrice", it.purchasePrice)
                    put("salePrice", it.salePrice)
                    put("stock", it.stock)
                }
            )
        }
        prefs.edit().putString(KEY_PRODUCTS, jsonArray.toString()).apply()
    }

    // --- TARGET MANAGEMENT ---
    fun getTargets(context: Context): List<Target> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Targets follow the same read-modify-write pattern as products. Every field is read with
        // getString or getDouble, so an entry missing any of the four keys ends parsing.
        val jsonStr = prefs.getString(KEY_TARGETS, null) ?: return emptyList()

        val list = mutableListOf<Target>()
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(Target(
                    id = obj.getString("id"),
                    category = obj.getString("category"),
                    amount = obj.getDouble("amount"),
                    month = obj.getString("month")
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * No id check is made, so two targets for the same category and month can coexist.
     */
    fun addTarget(context: Context, target: Target) {
        val list = getTargets(context).toMutableList()
        list.add(target)
        saveTargets(context, list)
    }

    fun updateTarget(context: Context, updatedTarget: Target) {
        val list = getTargets(context).toMutableList()
        val index = list.indexOfFirst { it.id == updatedTarget.id }
        if (index != -1) {
            list[index] = updatedTarget
            saveTargets(context, list)
        }
    }

    fun deleteTarget(context: Context, targetId: String) {
        val list = getTargets(context).toMutableList()
        val removed = list.removeAll { it.id == targetId }
        if (removed) {
            saveTargets(context, list)
        }
    }

    /**
     * The whole target list is rewritten on every add, update or delete.
     */
    private fun saveTargets(context: Context, list: List<Target>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        list.forEach {
            jsonArray.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("category", it.category)
                    put("amount", it.amount)
                    put("month", it.month)
                }
            )
        }
        prefs.edit().putString(KEY_TARGETS, jsonArray.toString()).apply()
    }

    // --- USER PROFILE MANAGEMENT ---
    fun saveUserProfile(context: Context, name: String, phone: String, address: String) {
        // All three fields go into one editor and one apply(), so readers see either the old
        // profile or the new one, never a mix.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_USER_NAME, name)
            .putString(KEY_USER_PHONE, phone)
            .putString(KEY_USER_ADDRESS, address)
            .apply()
    }

    /**
     * This getter and the two below return an empty string when the profile was never saved.
     */
    fun getUserName(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_USER_NAME, "") ?: ""
    }

    fun getUserAddress(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_USER_ADDRESS, "") ?: ""
    }

    fun getUserPhone(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_USER_PHONE, "") ?: ""
    }

    // --- BANK METHOD MANAGEMENT ---
    fun getBankMethods(context: Context): List<BankMethod> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default "[]" means a missing key parses as an empty array, with no separate null
        // branch as in the other list readers.
        val jsonStr = prefs.getString(KEY_BANK_METHODS, "[]") ?: "[]"
        val list = mutableListOf<BankMethod>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(BankMethod(
                    serviceName = obj.getString("serviceName"),
                    accountNo = obj.getString("accountNo"),
                    accountHolder = obj.getString("accountHolder")
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    /**
     * Works as an upsert keyed by account number. An existing entry with the same accountNo is
     * removed and the new one appended, so an edited method moves to the end of the list.
     */
    fun saveBankMethod(context: Context, method: BankMethod) {
        val list = getBankMethods(context).toMutableList()
        // Matches on accountNo alone, so two services that share an account number cannot both be
        // kept.
        list.removeAll { it.accountNo == method.accountNo }
        list.add(method)

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("serviceName", it.serviceName)
                put("accountNo", it.accountNo)
                put("accountHolder", it.accountHolder)
            })
        }
        prefs.edit().putString(KEY_BANK_METHODS, arr.toString()).apply()
    }

    /**
     * Unlike the other delete methods, this rewrites the array even when no entry matched. The
     * stored content stays the same apart from re-serialization.
     */
    fun deleteBankMethod(context: Context, accountNo: String) {
        val list = getBankMethods(context).toMutableList()
        list.removeAll { it.accountNo == accountNo }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("serviceName", it.serviceName)
                put("accountNo", it.accountNo)
                put("accountHolder", it.accountHolder)
            })
        }
        prefs.edit().putString(KEY_BANK_METHODS, arr.toString()).apply()
    }
}
