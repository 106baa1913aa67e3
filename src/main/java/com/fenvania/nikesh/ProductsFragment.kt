/*
 * loadProducts reads DataManager into allProducts and hands that list to populateList, which
 * rebuilds every row. The search box passes a filtered copy of the same cache to populateList
 * without reading storage again. Both the add button and each row open AddProductDialog with
 * loadProducts as its callback, so a save or delete rereads storage and shows the whole list.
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

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Lists saved products as inflated rows, with a search box that filters the last loaded list by
 * name. A row opens AddProductDialog to edit or delete that product.
 */
class ProductsFragment : Fragment() {

    private lateinit var llProducts: LinearLayout
    private lateinit var etSearch: EditText
    /**
     * Cache of the last read; the search filter works on it, never on storage.
     */
    private var allProducts = listOf<Product>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_products, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        llProducts = view.findViewById(R.id.ll_products)
        etSearch = view.findViewById(R.id.et_search)

        // The as? cast makes this do nothing when the host is not MainActivity.
        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(0)
        }

        view.findViewById<FloatingActionButton>(R.id.fab_add_product).setOnClickListener {
            val dialog = AddProductDialog()
            dialog.setOnProductAddedListener { loadProducts() }
            dialog.show(parentFragmentManager, "AddProductDialog")
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Case-insensitive substring match on the name: "RI" keeps "Rice", and empty text
                // keeps every product.
                populateList(allProducts.filter { it.name.contains(s.toString(), ignoreCase = true) })
            }
        })

        loadProducts()
    }

    private fun loadProducts() {
        // Dialog callbacks can fire after the fragment is detached, and requireContext() would
        // throw then.
        if (!isAdded) return
        allProducts = DataManager.getProducts(requireContext())
        populateList(allProducts)
    }

    private fun populateList(list: List<Product>) {
        // Old rows go first, or each refresh would stack a second copy of the list.
        llProducts.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        list.forEach { product ->
            val itemView = inflater.inflate(R.layout.item_product, llProducts, false)

            // First character of the name, or a default string when the name is empty.
            itemView.findViewById<TextView>(R.id.tv_product_initial).text =
                product.name.take(1).ifEmpty { getString(R.string.default_product_initial) }
            itemView.findViewById<TextView>(R.id.tv_product_name).text = product.name
            itemView.findViewById<TextView>(R.id.tv_product_stock).text = getString(R.string.stock_format, product.stock)
            itemView.findViewById<TextView>(R.id.tv_purchase_price).text = getString(R.string.purchase_format, product.purchasePrice)
            itemView.findViewById<TextView>(R.id.tv_sale_price).text = getString(R.string.sale_format, product.salePrice)

            itemView.setOnClickListener {
                val dialog = AddProductDialog()
                // The product is handed over before show, so the dialog opens filled with its
                // values.
                dialog.setEditProduct(product)
                // After a save the whole list is reloaded, whatever the search box holds.
                dialog.setOnProductAddedListener { loadProducts() }
                dialog.show(parentFragmentManager, "AddProductDialog")
            }

            llProducts.addView(itemView)
        }
    }
}
