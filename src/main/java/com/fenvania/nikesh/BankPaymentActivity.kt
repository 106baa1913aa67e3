/*
 * Screen that lists saved BankMethod entries and lets the user add or delete them, with
 * DataManager as the store. onCreate applies the saved dark-mode choice, wires the views and
 * adapter, then loads the list. Every add or delete writes through DataManager and then calls
 * loadMethods again, which reloads the whole list and switches between the list and an empty-state
 * view. The adapter keeps its own mutable list, which is refilled on each reload.
 */
package com.fenvania.nikesh

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.os.Bundle

class BankPaymentActivity : AppCompatActivity() {

    private lateinit var rvMethods: RecyclerView
    private lateinit var llEmpty: LinearLayout
    private lateinit var btnAdd: Button
    private lateinit var ivBack: ImageView
    private lateinit var adapter: BankMethodAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode is set before super.onCreate so the activity is created with the matching
        // theme.
        if (DataManager.isDarkMode(this)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_payment)
        setupStatusBar()

        rvMethods = findViewById(R.id.rv_bank_methods)
        llEmpty = findViewById(R.id.ll_empty_state)
        btnAdd = findViewById(R.id.btn_add_method)
        ivBack = findViewById(R.id.iv_back)

        ivBack.setOnClickListener { finish() }

        rvMethods.layoutManager = LinearLayoutManager(this)
        // Deletion passes only the account number to DataManager, then reloads so the list shows
        // what remains stored.
        adapter = BankMethodAdapter(mutableListOf()) { method ->
            DataManager.deleteBankMethod(this, method.accountNo)
            loadMethods()
        }
        rvMethods.adapter = adapter

        btnAdd.setOnClickListener { showAddMethodDialog() }

        loadMethods()
    }

    /**
     * Reads the full list from DataManager each time; an empty result hides the RecyclerView and
     * shows the empty-state layout instead.
     */
    private fun loadMethods() {
        val list = DataManager.getBankMethods(this)
        adapter.updateList(list)
        if (list.isEmpty()) {
            llEmpty.visibility = View.VISIBLE
            rvMethods.visibility = View.GONE
        } else {
            llEmpty.visibility = View.GONE
            rvMethods.visibility = View.VISIBLE
        }
    }

    private fun showAddMethodDialog() {
        val builder = AlertDialog.Builder(this)
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_bank_method, null)
        val etService = dialogView.findViewById<EditText>(R.id.et_service_name)
        val etAccount = dialogView.findViewById<EditText>(R.id.et_account_no)
        val etHolder = dialogView.findViewById<EditText>(R.id.et_account_holder)

        builder.setView(dialogView)
            .setPositiveButton(getString(R.string.add)) { dialog, _ ->
                val service = etService.text.toString().trim()
                val account = etAccount.text.toString().trim()
                val holder = etHolder.text.toString().trim()

                // All three fields must be non-empty after trimming; otherwise a toast asks to
                // fill them and nothing is saved.
                if (service.isNotEmpty() && account.isNotEmpty() && holder.isNotEmpty()) {
                    val method = BankMethod(service, account, holder)
                    DataManager.saveBankMethod(this, method)
                    loadMethods()
                    dialog.dismiss()
                } else {
                    Toast.makeText(this, getString(R.string.fill_all_fields), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * On the light theme the status bar uses the light appearance, giving dark icons; in dark mode
     * that flag is turned off.
     */
    private fun setupStatusBar() {
        val isDark = DataManager.isDarkMode(this)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = !isDark
    }

    /**
     * The adapter mutates the list it is given in place; the activity starts it empty and fills it
     * through updateList.
     */
    class BankMethodAdapter(
        private var items: MutableList<BankMethod>,
        private val onDelete: (BankMethod) -> Unit
    ) : RecyclerView.Adapter<BankMethodAdapter.ViewHolder>() {

        /**
         * Clears and refills the same list instead of swapping references, then redraws every row
         * because no per-item diff is computed.
         */
        fun updateList(newList: List<BankMethod>) {
            items.clear()
            items.addAll(newList)
            notifyDataSetChanged()
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvService: TextView = itemView.findViewById(R.id.tv_service_name)
            val tvAccount: TextView = itemView.findViewById(R.id.tv_account_no)
            val tvHolder: TextView = itemView.findViewById(R.id.tv_account_holder)
            val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bank_method, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvService.text = item.serviceName
            holder.tvAccount.text = item.accountNo
            // The holder name is inserted into a formatted string resource rather than shown raw.
            holder.tvHolder.text = holder.itemView.context.getString(R.string.account_holder_format, item.accountHolder)
            
            // The click captures this row's bound item, so the delete callback receives the method
            // itself rather than a position.
            holder.ivDelete.setOnClickListener { onDelete(item) }
        }

        override fun getItemCount() = items.size
    }
}
