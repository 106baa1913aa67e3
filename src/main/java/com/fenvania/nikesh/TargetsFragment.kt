/*
 * Lists every stored spending target as a row showing the expenses counted against it and a
 * progress bar. loadTargets reads targets and transactions fresh, clears the container and
 * inflates one row per target. It runs when the view is created and again from the add or edit
 * dialog's callback, so the list is always rebuilt rather than patched.
 */
package com.fenvania.nikesh

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton

class TargetsFragment : Fragment() {

    /**
     * This is set in onViewCreated, so loadTargets must not run before that.
     */
    private lateinit var llTargets: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_targets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        llTargets = view.findViewById(R.id.ll_targets)

        view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            (activity as? MainActivity)?.navigateToTab(0) 
        }

        view.findViewById<FloatingActionButton>(R.id.fab_add_target).setOnClickListener {
            val dialog = AddTargetDialog()
            // Reloads after the dialog reports a new target, so its row appears.
            dialog.setOnTargetAddedListener {
                loadTargets()
            }
            dialog.show(parentFragmentManager, "AddTargetDialog")
        }

        loadTargets()
    }

    private fun loadTargets() {
        // requireContext throws when the fragment is not attached, so the reload stops early in
        // that case.
        if (!isAdded) return
        val targets = DataManager.getTargets(requireContext())
        val transactions = DataManager.getTransactions(requireContext())

        // Clearing first keeps each reload from stacking duplicate rows.
        llTargets.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())

        // Only expenses whose month string equals the target's month and whose category matches it
        // ignoring case are counted, so "Food" and "food" share one total. An empty target list
        // leaves the container empty.
        targets.forEach { target ->
            val itemView = inflater.inflate(R.layout.item_target, llTargets, false)
            val tvCategory = itemView.findViewById<TextView>(R.id.tv_target_category)
            val tvPercentage = itemView.findViewById<TextView>(R.id.tv_target_percentage)
            val pbProgress = itemView.findViewById<ProgressBar>(R.id.pb_target_progress)
            val tvSpent = itemView.findViewById<TextView>(R.id.tv_spent_amount)
            val tvTarget = itemView.findViewById<TextView>(R.id.tv_target_amount)

            // Calculate spent for this category in the target's month
            val spent = transactions
                .filter { !it.isIncome && it.month == target.month && it.category.equals(target.category, ignoreCase = true) }
                .sumOf { it.amount }

            tvCategory.text = target.category
            tvSpent.text = getString(R.string.spent_format).format(spent)
            tvTarget.text = getString(R.string.budget_format).format(target.amount)

            // A target of zero or less shows 0% instead of dividing by zero. Multiplying first keeps
            // an exact percentage exact (1150 of 1000 gives 115); toInt truncates the rest: 1500
            // spent of 1000 gives 150, 999.9 of 1000 gives 99.
            val percentage = if (target.amount > 0) (spent * 100 / target.amount).toInt() else 0
            tvPercentage.text = "$percentage%"
            // The bar stops at full while the text keeps the real figure: 120% is shown as "120%"
            // with a full bar.
            pbProgress.progress = percentage.coerceAtMost(100)

            // Exactly 100% stays in the primary colour; only going over turns the text and the bar
            // red.
            if (percentage > 100) {
                tvPercentage.setTextColor(resources.getColor(R.color.expense_red, null))
                pbProgress.progressTintList = android.content.res.ColorStateList.valueOf(resources.getColor(R.color.expense_red, null))
            } else {
                tvPercentage.setTextColor(resources.getColor(R.color.primary, null))
                pbProgress.progressTintList = android.content.res.ColorStateList.valueOf(resources.getColor(R.color.primary, null))
            }

            // Tapping a row opens the same dialog filled with this target, and its callback
            // rebuilds the whole list.
            itemView.setOnClickListener {
                val dialog = AddTargetDialog()
                dialog.setEditTarget(target)
                dialog.setOnTargetAddedListener {
                    loadTargets()
                }
                dialog.show(parentFragmentManager, "AddTargetDialog")
            }

            llTargets.addView(itemView)
        }
    }
}
