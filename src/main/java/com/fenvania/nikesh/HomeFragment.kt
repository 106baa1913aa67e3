/*
 * Shows the dashboard: balance, income and expense totals, a short list of transactions, and
 * quick-action buttons that open transaction dialogs or ask MainActivity to change screens. Views
 * are bound once in onCreateView and listeners are attached in onViewCreated. updateUI rereads
 * every figure from DataManager on each onResume and after any dialog saves, so the screen follows
 * storage rather than holding its own totals. The hide-balance flag is stored in DataManager too,
 * and updateUI masks or shows all three amounts together. The top-level showTransactionRows builds
 * the clickable rows and takes the refresh to run after an edit.
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

class HomeFragment : Fragment() {

    private lateinit var tvBalance: TextView
    private lateinit var tvIncome: TextView
    private lateinit var tvExpense: TextView
    private lateinit var llRecentTransactions: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The text views are bound here, before onResume can call updateUI, which writes to them
        // without checks.
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        
        tvBalance = view.findViewById(R.id.tv_balance_amount)
        tvIncome = view.findViewById(R.id.tv_income_amount)
        tvExpense = view.findViewById(R.id.tv_expense_amount)
        llRecentTransactions = view.findViewById(R.id.ll_recent_transactions)
        
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
    }

    /**
     * Refreshing on every resume picks up changes made while another screen was in front, since
     * this fragment keeps no totals of its own.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun setupClickListeners() {
        // The view is already set when onViewCreated runs, so these safe calls only skip a
        // listener whose button is absent from the layout.
        view?.findViewById<View>(R.id.btn_qa_add_income)?.setOnClickListener {
            val dialog = AddTransactionDialog()
            dialog.setPreSelectedType(true)
            dialog.setOnTransactionAddedListener { updateUI() }
            dialog.show(parentFragmentManager, "AddTransactionDialog")
        }

        view?.findViewById<View>(R.id.btn_qa_add_expense)?.setOnClickListener {
            val dialog = AddTransactionDialog()
            dialog.setPreSelectedType(false)
            dialog.setOnTransactionAddedListener { updateUI() }
            dialog.show(parentFragmentManager, "AddTransactionDialog")
        }

        view?.findViewById<View>(R.id.btn_qa_accounts)?.setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(2)
        }

        view?.findViewById<View>(R.id.btn_qa_reports)?.setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(1)
        }

        // These three screens are swapped in through switchFragment with a new instance on each
        // tap, while the others are reached by tab index.
        view?.findViewById<View>(R.id.btn_qa_customers)?.setOnClickListener {
            (activity as? MainActivity)?.switchFragment(CustomersFragment())
        }

        view?.findViewById<View>(R.id.btn_qa_products)?.setOnClickListener {
            (activity as? MainActivity)?.switchFragment(ProductsFragment())
        }

        view?.findViewById<View>(R.id.btn_qa_targets)?.setOnClickListener {
            (activity as? MainActivity)?.switchFragment(TargetsFragment())
        }

        view?.findViewById<View>(R.id.btn_qa_settings)?.setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(3)
        }

        view?.findViewById<View>(R.id.btn_see_all)?.setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(1)
        }

        view?.findViewById<ImageView>(R.id.btn_hide_balance)?.setOnClickListener {
            // context is null once the fragment is detached, in which case the tap does nothing.
            val ctx = context ?: return@setOnClickListener
            val isHidden = DataManager.isBalanceHidden(ctx)
            // The flag is flipped in storage first so that updateUI, which reads it back, redraws
            // with the new state and swaps the eye icon.
            DataManager.setBalanceHidden(ctx, !isHidden)
            updateUI()
        }
    }

    private fun updateUI() {
        // Dialog callbacks can fire after the fragment is detached, when requireContext would
        // throw, so the refresh is skipped.
        if (!isAdded) return
        val ctx = requireContext()
        
        val balance = DataManager.getTotalBalance(ctx)
        val income = DataManager.getTotalIncome(ctx)
        val expense = DataManager.getTotalExpense(ctx)
        val isHidden = DataManager.isBalanceHidden(ctx)

        val btnHide = view?.findViewById<ImageView>(R.id.btn_hide_balance)
        if (isHidden) {
            // Masking replaces all three amounts at once; the totals are still read above but not
            // shown.
            tvBalance.text = "৳ ••••••"
            tvIncome.text = "৳ ••••••"
            tvExpense.text = "৳ ••••••"
            btnHide?.setImageResource(R.drawable.ic_eye_off)
        } else {
            // Grouped with commas and two decimals, so 15000.0 shows as ৳ 15,000.00 in an English
            // default locale.
            tvBalance.text = "৳ %,.2f".format(balance)
            tvIncome.text = "৳ %,.2f".format(income)
            tvExpense.text = "৳ %,.2f".format(expense)
            btnHide?.setImageResource(R.drawable.ic_eye)
        }

        populateRecentTransactions()
    }

    private fun populateRecentTransactions() {
        val ctx = requireContext()
        val transactions = DataManager.getTransactions(ctx)
        
        // The first five in the order DataManager returns them. Fewer than five are all shown, and
        // an empty list leaves the container empty.
        val recentList = transactions.take(5)
        // Passing updateUI as the change callback means editing one of these rows also refreshes
        // the totals, not just the list.
        showTransactionRows(llRecentTransactions, recentList) { updateUI() }
    }
}

/**
 * One item_transaction row per transaction; tapping a row opens it for editing. Home shows the
 * latest five this way and Reports the whole list.
 */
fun Fragment.showTransactionRows(container: LinearLayout, transactions: List<Transaction>, onChanged: () -> Unit) {
    // Clearing first lets callers run this again after every change without doubling the rows.
    container.removeAllViews()
    val inflater = LayoutInflater.from(requireContext())
    transactions.forEach { tx ->
        val itemView = inflater.inflate(R.layout.item_transaction, container, false)
        
        val ivIcon = itemView.findViewById<ImageView>(R.id.iv_tx_icon)
        val tvTitle = itemView.findViewById<TextView>(R.id.tv_tx_title)
        val tvCategory = itemView.findViewById<TextView>(R.id.tv_tx_category)
        val tvAmount = itemView.findViewById<TextView>(R.id.tv_tx_amount)
        val tvDate = itemView.findViewById<TextView>(R.id.tv_tx_date)
        val cardIcon = itemView.findViewById<View>(R.id.card_tx_icon)

        tvTitle.text = tx.title
        tvCategory.text = tx.category
        tvDate.text = tx.date

        // The stored amount is formatted as given and the sign is written into the text, so an
        // 80.0 expense shows as - ৳ 80.00.
        if (tx.isIncome) {
            tvAmount.text = "+ ৳ %,.2f".format(tx.amount)
            tvAmount.setTextColor(resources.getColor(R.color.income_green, null))
            ivIcon.setImageResource(R.drawable.ic_arrow_down)
            cardIcon.backgroundTintList = resources.getColorStateList(R.color.income_green_light, null)
        } else {
            tvAmount.text = "- ৳ %,.2f".format(tx.amount)
            tvAmount.setTextColor(resources.getColor(R.color.expense_red, null))
            ivIcon.setImageResource(R.drawable.ic_arrow_up)
            cardIcon.backgroundTintList = resources.getColorStateList(R.color.expense_red_light, null)
        }

        itemView.setOnClickListener {
            val dialog = AddTransactionDialog()
            dialog.setEditTransaction(tx)
            // The caller decides what to refresh after a save; this function keeps no state of its
            // own.
            dialog.setOnTransactionAddedListener { onChanged() }
            dialog.show(parentFragmentManager, "AddTransactionDialog")
        }

        container.addView(itemView)
    }
}
