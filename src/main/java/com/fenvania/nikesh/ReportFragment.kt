/*
 * Builds the report screen from DataManager each time it resumes: income, expense and their
 * difference at the top, one legend row per expense category, then the full transaction list.
 * Every amount uses the "৳ %,.2f" format, so 2730.0 shows as "৳ 2,730.00".
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * Totals, the expense of each category, and every transaction, newest first.
 */
class ReportFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_report, container, false)
    }

    /**
     * Rebuilding here picks up transactions added or edited on other screens while this one was
     * away.
     */
    override fun onResume() {
        super.onResume()
        updateUI()
    }

    private fun updateUI() {
        // Returns quietly when the fragment has no view at that moment.
        val view = view ?: return
        val ctx = requireContext()
        val income = DataManager.getTotalIncome(ctx)
        val expense = DataManager.getTotalExpense(ctx)

        view.findViewById<TextView>(R.id.tv_total_income).text = "৳ %,.2f".format(income)
        view.findViewById<TextView>(R.id.tv_total_expense).text = "৳ %,.2f".format(expense)
        // Savings is a plain difference and can go negative; 8000 income and 2730 expense give
        // 5270.
        view.findViewById<TextView>(R.id.tv_savings_amount).text = "৳ %,.2f".format(income - expense)

        // One legend row per expense category, largest first. Expenses without a category are
        // summed under "others".
        val transactions = DataManager.getTransactions(ctx)
        val llLegend = view.findViewById<LinearLayout>(R.id.ll_pie_legend)
        // Old rows are removed first, so a repeat onResume does not stack a second legend under
        // the first.
        llLegend.removeAllViews()
        // With 700 and 300 under one category, 1500 under another, 200 with no category and three
        // of 10, the rows read 1500, 1000, 200 (others) and 30.
        transactions.filter { !it.isIncome }
            .groupBy { it.category.ifEmpty { getString(R.string.others) } }
            .mapValues { (_, list) -> list.sumOf { it.amount } }
            .entries.sortedByDescending { it.value }
            .forEach { (category, total) ->
                val row = layoutInflater.inflate(R.layout.item_pie_legend, llLegend, false)
                row.findViewById<TextView>(R.id.tv_text).text = category
                row.findViewById<TextView>(R.id.tv_value).text = "৳ %,.2f".format(total)
                llLegend.addView(row)
            }

        // DataManager keeps the list newest first, so it is shown as stored.
        showTransactionRows(view.findViewById(R.id.ll_recent_transactions), transactions) { updateUI() }
    }
}
