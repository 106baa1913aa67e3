/*
 * A bottom sheet that adds a budget target for a category, or edits and deletes an existing one.
 * Which mode it uses depends on whether setEditTarget was called before the sheet is shown. Save
 * requires a category and a parseable amount, then writes through DataManager. A new target is
 * tied to the current month, while an edited target keeps its original month. A save and a delete
 * both fire the same listener and then dismiss.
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

class AddTargetDialog : BottomSheetDialogFragment() {

    /**
     * Null means add mode. It is read once, in onViewCreated, so it must be set before the view is
     * created.
     */
    private var editTarget: Target? = null
    /**
     * Invoked after a delete as well as a save.
     */
    private var onTargetAddedListener: (() -> Unit)? = null

    fun setOnTargetAddedListener(listener: () -> Unit) {
        this.onTargetAddedListener = listener
    }

    fun setEditTarget(target: Target) {
        this.editTarget = target
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_add_target, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvDialogTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val etCategory = view.findViewById<EditText>(R.id.et_category)
        val etAmount = view.findViewById<EditText>(R.id.et_amount)
        val btnSave = view.findViewById<Button>(R.id.btn_save)
        val btnDelete = view.findViewById<Button>(R.id.btn_delete)

        // In edit mode the title and Save label change, the delete button becomes visible, and the
        // form is filled. The amount is shown through toString, for example "5000.0".
        editTarget?.let { target ->
            tvDialogTitle.text = getString(R.string.edit_budget)
            btnSave.text = getString(R.string.update)
            btnDelete.visibility = View.VISIBLE
            
            etCategory.setText(target.category)
            etAmount.setText(target.amount.toString())
        }

        btnSave.setOnClickListener {
            val category = etCategory.text.toString().trim()
            val amountStr = etAmount.text.toString().trim()

            // Both fields are checked before returning, so both errors can show together.
            if (category.isEmpty() || amountStr.isEmpty()) {
                if (category.isEmpty()) etCategory.error = getString(R.string.enter_category)
                if (amountStr.isEmpty()) etAmount.error = getString(R.string.enter_amount)
                return@setOnClickListener
            }

            // A non-empty amount that fails to parse is flagged like an empty one.
            val amount = amountStr.toDoubleOrNull() ?: run {
                etAmount.error = getString(R.string.enter_amount)
                return@setOnClickListener
            }
            // The same month key as Transaction.month. It is used only when a new target is created.
            val currentMonth = Transaction.currentMonth()

            // Keeps the old id and month, so a target edited later stays with the month it was
            // created for.
            editTarget?.let { old ->
                val updatedTarget = Target(
                    id = old.id,
                    category = category,
                    amount = amount,
                    month = old.month
                )
                DataManager.updateTarget(requireContext(), updatedTarget)
            } ?: run {
                // A new target gets a random UUID as its id.
                val target = Target(
                    id = UUID.randomUUID().toString(),
                    category = category,
                    amount = amount,
                    month = currentMonth
                )
                DataManager.addTarget(requireContext(), target)
            }
            
            onTargetAddedListener?.invoke()
            dismiss()
        }

        btnDelete.setOnClickListener {
            // Does nothing in add mode, where editTarget is null.
            editTarget?.let { target ->
                DataManager.deleteTarget(requireContext(), target.id)
                onTargetAddedListener?.invoke()
                dismiss()
            }
        }
    }
}
