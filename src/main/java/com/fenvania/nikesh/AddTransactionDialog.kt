/*
 * Bottom sheet form that creates, edits or deletes one Transaction through DataManager. Callers
 * configure it with the setters before it is shown, because onViewCreated reads those fields once
 * to fill the form. The form is filled in order: an edit transaction, otherwise a pre-selected
 * type, then a pre-selected customer, then SMS data, and each later step overwrites the fields it
 * touches. Save checks the amount and title, builds a Transaction and either updates or adds it.
 * Save and delete both fire the listener and then dismiss the sheet.
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class AddTransactionDialog : BottomSheetDialogFragment() {

    /**
     * Invoked after a successful save, update or delete so the host can refresh its data;
     * validation failures never reach it.
     */
    private var onTransactionAddedListener: (() -> Unit)? = null
    /**
     * Null means no type is forced; it is only consulted when no edit transaction is set.
     */
    private var preSelectedIsIncome: Boolean? = null
    private var preSelectedCustomer: Customer? = null
    /**
     * These are applied after the edit and type blocks, so they take precedence over both.
     */
    private var smsAmount: Double? = null
    private var smsIsIncome: Boolean? = null
    
    // For editing
    private var editTransaction: Transaction? = null

    fun setOnTransactionAddedListener(listener: () -> Unit) {
        this.onTransactionAddedListener = listener
    }

    fun setPreSelectedType(isIncome: Boolean) {
        this.preSelectedIsIncome = isIncome
    }

    fun setSmsData(amount: Double, isIncome: Boolean) {
        this.smsAmount = amount
        this.smsIsIncome = isIncome
    }

    /**
     * Puts the form into edit mode: the title and button text change, the delete button appears,
     * and save updates the transaction instead of adding one.
     */
    fun setEditTransaction(transaction: Transaction) {
        this.editTransaction = transaction
    }

    /**
     * Locks the category field to the customer's name and stamps new transactions with the
     * customer's id.
     */
    fun setPreSelectedCustomer(customer: Customer) {
        this.preSelectedCustomer = customer
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_add_transaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvDialogTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val toggleGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.toggle_group_type)
        val toggleAccount = view.findViewById<MaterialButtonToggleGroup>(R.id.toggle_group_account)
        val tilAmount = view.findViewById<TextInputLayout>(R.id.til_amount)
        val etAmount = view.findViewById<EditText>(R.id.et_amount)
        val etTitle = view.findViewById<EditText>(R.id.et_title)
        val etCategory = view.findViewById<EditText>(R.id.et_category)
        val btnSave = view.findViewById<Button>(R.id.btn_save)
        val btnDelete = view.findViewById<Button>(R.id.btn_delete)

        // The calculator is a child fragment, so its lifecycle follows this sheet. Whole results
        // drop the fraction: 250.0 becomes "250", while 12.5 stays "12.5".
        tilAmount.setEndIconOnClickListener {
            val calculatorDialog = CalculatorDialog()
            calculatorDialog.setOnResultListener { result ->
                etAmount.setText(if (result % 1.0 == 0.0) result.toLong().toString() else result.toString())
            }
            calculatorDialog.show(childFragmentManager, "CalculatorDialog")
        }

        if (editTransaction != null) {
            val tx = editTransaction!!
            tvDialogTitle.text = getString(R.string.edit_transaction)
            btnSave.text = getString(R.string.update)
            btnDelete.visibility = View.VISIBLE
            
            // This uses Double.toString directly, so a stored 250.0 appears as "250.0", unlike the
            // calculator and SMS paths.
            etAmount.setText(tx.amount.toString())
            etTitle.setText(tx.title)
            etCategory.setText(tx.category)
            
            if (tx.isIncome) {
                toggleGroup.check(R.id.btn_type_income)
            } else {
                toggleGroup.check(R.id.btn_type_expense)
            }

            // Maps the stored account string back to one of three buttons; any other value leaves
            // the account group unchanged.
            when (tx.account) {
                "\u09ac\u09bf\u0995\u09be\u09b6" -> toggleAccount.check(R.id.btn_account_bkash)
                "\u09ac\u09cd\u09af\u09be\u0982\u0995" -> toggleAccount.check(R.id.btn_account_bank)
                "\u0995\u09cd\u09af\u09be\u09b6" -> toggleAccount.check(R.id.btn_account_cash)
            }
        } else {
            preSelectedIsIncome?.let { isIncome ->
                if (isIncome) toggleGroup.check(R.id.btn_type_income)
                else toggleGroup.check(R.id.btn_type_expense)
            }
        }

        // Runs in both modes, so in edit mode the customer's name replaces the transaction's own
        // category.
        if (preSelectedCustomer != null) {
            etCategory.setText(preSelectedCustomer!!.name)
            etCategory.isEnabled = false
        }

        // Pre-fill data from SMS if available
        if (smsAmount != null) {
            // Same whole-number formatting as the calculator result: 500.0 is shown as "500".
            val amountStr = if (smsAmount!! % 1.0 == 0.0) smsAmount!!.toLong().toString() else smsAmount!!.toString()
            etAmount.setText(amountStr)
            smsIsIncome?.let { isIncome ->
                toggleGroup.check(if (isIncome) R.id.btn_type_income else R.id.btn_type_expense)
            }
        }

        btnSave.setOnClickListener {
            val amountStr = etAmount.text.toString()
            val title = etTitle.text.toString()
            val category = etCategory.text.toString()
            
            // Emptiness is checked here; an amount that does not parse is flagged on the next line.
            if (amountStr.isNotEmpty() && title.isNotEmpty()) {
                // Text that is non-empty but does not parse, such as "12.3.4", sets the field
                // error and keeps the sheet open.
                val amount = amountStr.toDoubleOrNull() ?: run {
                    etAmount.error = getString(R.string.enter_amount)
                    return@setOnClickListener
                }
                // When no type button is checked, checkedButtonId is View.NO_ID, which does not
                // match income, so the entry is saved as an expense.
                val isIncome = toggleGroup.checkedButtonId == R.id.btn_type_income
                // Falls back to the cash string when no account button is checked; these three
                // strings must stay identical to the ones matched in the edit branch above.
                val account = when (toggleAccount.checkedButtonId) {
                    R.id.btn_account_bkash -> "\u09ac\u09bf\u0995\u09be\u09b6"
                    R.id.btn_account_bank -> "\u09ac\u09cd\u09af\u09be\u0982\u0995"
                    R.id.btn_account_cash -> "\u0995\u09cd\u09af\u09be\u09b6"
                    else -> "\u0995\u09cd\u09af\u09be\u09b6"
                }
                
                // An update keeps the original id, date, customerId and month; only the fields on
                // the form change.
                if (editTransaction != null) {
                    val updatedTx = Transaction(
                        id = editTransaction!!.id,
                        title = title,
                        amount = amount,
                        isIncome = isIncome,
                        date = editTransaction!!.date,
                        category = category,
                        account = account,
                        customerId = editTransaction!!.customerId,
                        month = editTransaction!!.month
                    )
                    DataManager.updateTransaction(requireContext(), updatedTx)
                } else {
                    // A new entry gets a random UUID and a date made from the localized today
                    // prefix plus the current time, e.g. the prefix followed by ", 3:07 PM". The
                    // month is not passed, so the constructor's default applies.
                    val transaction = Transaction(
                        id = UUID.randomUUID().toString(),
                        title = title,
                        amount = amount,
                        isIncome = isIncome,
                        date = "${getString(R.string.today_prefix)}, ${SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())}",
                        category = category,
                        account = account,
                        customerId = preSelectedCustomer?.id
                    )
                    DataManager.addTransaction(requireContext(), transaction)
                }
                
                // The listener runs before dismiss, while the fragment is still attached.
                onTransactionAddedListener?.invoke()
                dismiss()
            } else {
                // Both checks run independently, so both errors can show at once.
                if (amountStr.isEmpty()) etAmount.error = getString(R.string.enter_amount)
                if (title.isEmpty()) etTitle.error = getString(R.string.enter_desc)
            }
        }

        // The button is only made visible in edit mode; the null check makes a click do nothing
        // otherwise.
        btnDelete.setOnClickListener {
            if (editTransaction != null) {
                DataManager.deleteTransaction(requireContext(), editTransaction!!.id)
                onTransactionAddedListener?.invoke()
                dismiss()
            }
        }
    }
}
