/*
 * A bottom sheet that adds a new customer or edits and deletes an existing one. Which mode it uses
 * depends on whether setEditCustomer was called before the sheet is shown. onViewCreated fills the
 * form from editCustomer, and Save checks name and phone before writing through DataManager. A
 * save and a delete both fire the same listener and then dismiss, so the caller can refresh its
 * list from one callback.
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
import java.util.UUID

class AddCustomerDialog : BottomSheetDialogFragment() {

    /**
     * Null means add mode, and a customer here means edit mode. It is read once, in onViewCreated.
     */
    private var editCustomer: Customer? = null
    /**
     * Fires after a delete as well as after a save or update.
     */
    private var onCustomerAddedListener: (() -> Unit)? = null

    fun setOnCustomerAddedListener(listener: () -> Unit) {
        this.onCustomerAddedListener = listener
    }

    /**
     * Must be called before the sheet's view is created, or the dialog opens in add mode.
     */
    fun setEditCustomer(customer: Customer) {
        this.editCustomer = customer
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_add_customer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvDialogTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val etName = view.findViewById<EditText>(R.id.et_name)
        val etPhone = view.findViewById<EditText>(R.id.et_phone)
        val etAddress = view.findViewById<EditText>(R.id.et_address)
        val btnSave = view.findViewById<Button>(R.id.btn_save)
        val btnDelete = view.findViewById<Button>(R.id.btn_delete)

        // In edit mode the title and Save label change, the delete button becomes visible, and the
        // form is filled with the current values.
        editCustomer?.let { customer ->
            tvDialogTitle.text = getString(R.string.edit_customer)
            btnSave.text = getString(R.string.update)
            btnDelete.visibility = View.VISIBLE
            
            etName.setText(customer.name)
            etPhone.setText(customer.phone)
            etAddress.setText(customer.address)
        }

        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            val phone = etPhone.text.toString().trim()
            val address = etAddress.text.toString().trim()

            // Both fields are checked before returning, so both errors can show at once. Address
            // is optional and may be saved empty.
            if (name.isEmpty() || phone.isEmpty()) {
                if (name.isEmpty()) etName.error = getString(R.string.enter_name)
                if (phone.isEmpty()) etPhone.error = getString(R.string.enter_phone)
                return@setOnClickListener
            }

            // Keeps the old id and totalDues, so editing contact details never resets what the
            // customer owes.
            editCustomer?.let { old ->
                val updatedCustomer = Customer(
                    id = old.id,
                    name = name,
                    phone = phone,
                    address = address,
                    totalDues = old.totalDues
                )
                DataManager.updateCustomer(requireContext(), updatedCustomer)
            } ?: run {
                // A new customer gets a random UUID as its id and starts with zero dues.
                val customer = Customer(
                    id = UUID.randomUUID().toString(),
                    name = name,
                    phone = phone,
                    address = address,
                    totalDues = 0.0
                )
                DataManager.addCustomer(requireContext(), customer)
            }
            
            onCustomerAddedListener?.invoke()
            dismiss()
        }

        btnDelete.setOnClickListener {
            // Does nothing in add mode, where editCustomer is null.
            editCustomer?.let { customer ->
                DataManager.deleteCustomer(requireContext(), customer.id)
                onCustomerAddedListener?.invoke()
                dismiss()
            }
        }
    }
}
