/*
 * Shows the balances of three accounts and their sum, each read from DataManager by a fixed
 * account name. onCreateView binds the four text views once, and onResume refreshes them on every
 * return to the screen, so changes saved elsewhere appear without any listener. updateUI depends
 * on that binding, which holds because onResume always runs after onCreateView. The add-account
 * button only shows a toast.
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment

class AccountsFragment : Fragment() {

    /**
     * Assigned in onCreateView and read only by updateUI.
     */
    private lateinit var tvBalance: TextView
    private lateinit var tvBalanceCash: TextView
    private lateinit var tvBalanceBank: TextView
    private lateinit var tvBalanceBkash: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_accounts, container, false)
        
        tvBalance = view.findViewById(R.id.tv_balance_amount)
        tvBalanceCash = view.findViewById(R.id.tv_balance_cash)
        tvBalanceBank = view.findViewById(R.id.tv_balance_bank)
        tvBalanceBkash = view.findViewById(R.id.tv_balance_bkash)
        
        view.findViewById<View>(R.id.btn_add_account)?.setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.coming_soon), Toast.LENGTH_SHORT).show()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun updateUI() {
        // Stops updateUI when the fragment is detached, because requireContext would throw in that
        // case.
        if (!isAdded) return
        val balCash = DataManager.getAccountBalance(requireContext(), "ক্যাশ")
        val balBank = DataManager.getAccountBalance(requireContext(), "ব্যাংক")
        val balBkash = DataManager.getAccountBalance(requireContext(), "বিকাশ")
        // The total adds only these three named balances.
        val total = balCash + balBank + balBkash
        
        // The format groups thousands and keeps two decimals, so a total of 1234.5 shows as "৳
        // 1,234.50" in an English default locale.
        tvBalance.text = String.format("৳ %,.2f", total)
        tvBalanceCash.text = String.format("৳ %,.2f", balCash)
        tvBalanceBank.text = String.format("৳ %,.2f", balBank)
        tvBalanceBkash.text = String.format("৳ %,.2f", balBkash)
    }
}
