/*
 * A bottom sheet that adds a new product or edits and deletes an existing one. Which mode it uses
 * depends on whether setEditProduct was called before the sheet is shown. Save checks the fields
 * in two passes, first for empty text and then for numbers that fail to parse, and only then
 * writes through DataManager. A save and a delete both fire the same listener and then dismiss, so
 * the caller refreshes from one callback.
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

class AddProductDialog : BottomSheetDialogFragment() {

    /**
     * Null means add mode. It is read once, in onViewCreated, so it must be set before the view is
     * created.
     */
    private var editProduct: Product? = null
    /**
     * Invoked after a delete too, despite its name.
     */
    private var onProductAddedListener: (() -> Unit)? = null

    fun setOnProductAddedListener(listener: () -> Unit) {
        this.onProductAddedListener = listener
    }

    fun setEditProduct(product: Product) {
        this.editProduct = product
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_add_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvDialogTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val etName = view.findViewById<EditText>(R.id.et_name)
        val etPurchasePrice = view.findViewById<EditText>(R.id.et_purchase_price)
        val etSalePrice = view.findViewById<EditText>(R.id.et_sale_price)
        val etStock = view.findViewById<EditText>(R.id.et_stock)
        val btnSave = view.findViewById<Button>(R.id.btn_save)
        val btnDelete = view.findViewById<Button>(R.id.btn_delete)

        // Numbers are shown through toString, so a price of 50.0 appears as "50.0" and parses back
        // unchanged if the user saves without editing.
        editProduct?.let { product ->
            tvDialogTitle.text = getString(R.string.edit_product)
            btnSave.text = getString(R.string.update)
            btnDelete.visibility = View.VISIBLE
            
            etName.setText(product.name)
            etPurchasePrice.setText(product.purchasePrice.toString())
            etSalePrice.setText(product.salePrice.toString())
            etStock.setText(product.stock.toString())
        }

        btnSave.setOnClickListener {
            val name = etName.text.toString().trim()
            val purchasePriceStr = etPurchasePrice.text.toString().trim()
            val salePriceStr = etSalePrice.text.toString().trim()
            val stockStr = etStock.text.toString().trim()

            // All four fields are checked before returning, so every empty field gets its error in
            // one tap.
            if (name.isEmpty() || purchasePriceStr.isEmpty() || salePriceStr.isEmpty() || stockStr.isEmpty()) {
                if (name.isEmpty()) etName.error = getString(R.string.enter_name)
                if (purchasePriceStr.isEmpty()) etPurchasePrice.error = getString(R.string.enter_purchase_price)
                if (salePriceStr.isEmpty()) etSalePrice.error = getString(R.string.enter_sale_price)
                if (stockStr.isEmpty()) etStock.error = getString(R.string.enter_stock)
                return@setOnClickListener
            }

            // These fields are non-empty but may still fail to parse, such as a price "12abc" or a
            // stock "2.5"; each is flagged like an empty field instead of being saved as zero.
            val purchasePrice = purchasePriceStr.toDoubleOrNull()
            val salePrice = salePriceStr.toDoubleOrNull()
            // Stock must be a whole number. No range check follows, so any value that parses,
            // including zero or a negative number, is saved.
            val stock = stockStr.toIntOrNull()
            if (purchasePrice == null || salePrice == null || stock == null) {
                if (purchasePrice == null) etPurchasePrice.error = getString(R.string.enter_purchase_price)
                if (salePrice == null) etSalePrice.error = getString(R.string.enter_sale_price)
                if (stock == null) etStock.error = getString(R.string.enter_stock)
                return@setOnClickListener
            }

            // Only the id is kept from the old product. Name, prices and stock all come from the
            // form, so the stock typed here replaces the stored count.
            editProduct?.let { old ->
                val updatedProduct = Product(
                    id = old.id,
                    name = name,
                    purchasePrice = purchasePrice,
                    salePrice = salePrice,
                    stock = stock
                )
                DataManager.updateProduct(requireContext(), updatedProduct)
            } ?: run {
                // A new product gets a random UUID as its id.
                val product = Product(
                    id = UUID.randomUUID().toString(),
                    name = name,
                    purchasePrice = purchasePrice,
                    salePrice = salePrice,
                    stock = stock
                )
                DataManager.addProduct(requireContext(), product)
            }
            
            onProductAddedListener?.invoke()
            dismiss()
        }

        btnDelete.setOnClickListener {
            // Does nothing in add mode, where editProduct is null.
            editProduct?.let { product ->
                DataManager.deleteProduct(requireContext(), product.id)
                onProductAddedListener?.invoke()
                dismiss()
            }
        }
    }
}
