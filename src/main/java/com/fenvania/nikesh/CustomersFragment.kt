/*
 * Lists customers with their outstanding dues, lets the user narrow the list by name or phone, and
 * opens dialogs to add a customer, add a transaction for one, or edit one. loadCustomers reads the
 * full list from DataManager into allCustomers. filterCustomers and populateList only work on that
 * cached copy, so the rows reflect storage as of the last load. Each dialog's completion callback
 * calls loadCustomers again, which refreshes the cache and redraws every row.
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

class CustomersFragment : Fragment() {

    private lateinit var llCustomers: LinearLayout
    private lateinit var etSearch: EditText
    /**
     * Last customer list read from DataManager; the search filter runs over this copy instead of
     * rereading storage on every keystroke.
     */
    private var allCustomers = listOf<Customer>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_customers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        llCustomers = view.findViewById(R.id.ll_customers)
        etSearch = view.findViewById(R.id.et_search)

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(0)
        }

        val fab = view.findViewById<FloatingActionButton>(R.id.fab_add_customer)
        fab.setOnClickListener {
            val dialog = AddCustomerDialog()
            dialog.setOnCustomerAddedListener {
                loadCustomers()
            }
            dialog.show(parentFragmentManager, "AddCustomerDialog")
        }

        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterCustomers(s.toString())
            }
        }
        etSearch.addTextChangedListener(textWatcher)

        // Runs after the listeners are attached, so the first rows shown are the unfiltered list.
        loadCustomers()
    }

    private fun loadCustomers() {
        // Dialog callbacks can arrive after the fragment is detached, when requireContext would
        // throw, so the reload is skipped.
        if (!isAdded) return
        allCustomers = DataManager.getCustomers(requireContext())
        populateList(allCustomers)
    }

    /**
     * Name matching ignores case but phone matching is exact. An empty query matches every
     * customer, because every string contains the empty string, so clearing the box restores the
     * full list.
     */
    private fun filterCustomers(query: String) {
        val filtered = allCustomers.filter { 
            it.name.contains(query, ignoreCase = true) || it.phone.contains(query)
        }
        populateList(filtered)
    }

    private fun populateList(list: List<Customer>) {
        // Rows are rebuilt from scratch on each call rather than updated in place, so earlier rows
        // never pile up.
        llCustomers.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        list.forEach { customer ->
            val itemView = inflater.inflate(R.layout.item_customer, llCustomers, false)
            
            val tvInitial = itemView.findViewById<TextView>(R.id.tv_customer_initial)
            val tvName = itemView.findViewById<TextView>(R.id.tv_customer_name)
            val tvPhone = itemView.findViewById<TextView>(R.id.tv_customer_phone)
            val tvDuesStatus = itemView.findViewById<TextView>(R.id.tv_dues_status)
            val tvDuesAmount = itemView.findViewById<TextView>(R.id.tv_dues_amount)

            // An empty name gives an empty take(1), so the string resource fills the initial
            // instead.
            tvInitial.text = customer.name.take(1).ifEmpty { getString(R.string.default_customer_initial) }
            tvName.text = customer.name
            tvPhone.text = customer.phone

            // Zero dues count as money to receive and show in green. A balance of -250.0 goes to
            // the else branch and shows as ৳ 250.00 in red, with the sign carried by the label and
            // colour instead of the number.
            if (customer.totalDues >= 0) {
                tvDuesStatus.text = getString(R.string.you_will_get)
                tvDuesStatus.setTextColor(resources.getColor(R.color.income_green, null))
                // The comma flag groups thousands in the default locale, so 1234.5 prints as ৳
                // 1,234.50 in an English locale.
                tvDuesAmount.text = "৳ %,.2f".format(customer.totalDues)
                tvDuesAmount.setTextColor(resources.getColor(R.color.income_green, null))
            } else {
                tvDuesStatus.text = getString(R.string.you_will_give)
                tvDuesStatus.setTextColor(resources.getColor(R.color.expense_red, null))
                tvDuesAmount.text = "৳ %,.2f".format(Math.abs(customer.totalDues))
                tvDuesAmount.setTextColor(resources.getColor(R.color.expense_red, null))
            }

            itemView.setOnClickListener {
                showCustomerOptionsDialog(customer)
            }

            llCustomers.addView(itemView)
        }
    }

    private fun showCustomerOptionsDialog(customer: Customer) {
        val options = arrayOf(getString(R.string.add_transaction_option), getString(R.string.edit_customer_option))
        AlertDialog.Builder(requireContext())
            .setTitle(customer.name)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> { // Add Transaction
                        val dialog = AddTransactionDialog()
                        dialog.setPreSelectedCustomer(customer)
                        dialog.setOnTransactionAddedListener {
                            loadCustomers()
                        }
                        dialog.show(parentFragmentManager, "AddTransactionDialog")
                    }
                    1 -> { // Edit Customer
                        val dialog = AddCustomerDialog()
                        dialog.setEditCustomer(customer)
                        dialog.setOnCustomerAddedListener {
                            loadCustomers()
                        }
                        dialog.show(parentFragmentManager, "AddCustomerDialog")
                    }
                }
            }
            .show()
    }
}
