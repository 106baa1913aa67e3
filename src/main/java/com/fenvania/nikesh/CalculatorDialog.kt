package com.fenvania.nikesh

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment

/**
 * A small calculator for the amount field. Each key appends the text on its button, so the
 * operators in evaluate are the ones the layout shows.
 */
class CalculatorDialog : DialogFragment() {

    private var onResultListener: ((Double) -> Unit)? = null
    private var expression = ""

    fun setOnResultListener(listener: (Double) -> Unit) {
        this.onResultListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_calculator, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvDisplay = view.findViewById<TextView>(R.id.tv_calc_display)

        listOf(
            R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6,
            R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_dot, R.id.btn_add, R.id.btn_sub,
            R.id.btn_mul, R.id.btn_div
        ).forEach { id ->
            view.findViewById<Button>(id).setOnClickListener {
                expression += (it as Button).text
                tvDisplay.text = expression
            }
        }

        view.findViewById<View>(R.id.btn_clear).setOnClickListener {
            expression = ""
            tvDisplay.text = expression
        }

        view.findViewById<View>(R.id.btn_del).setOnClickListener {
            expression = expression.dropLast(1)
            tvDisplay.text = expression
        }

        view.findViewById<View>(R.id.btn_equal).setOnClickListener {
            // The result becomes the new expression, so the user can go on calculating with it.
            val result = evaluate(expression)
            expression = if (result % 1.0 == 0.0) result.toLong().toString() else result.toString()
            tvDisplay.text = expression
        }

        view.findViewById<View>(R.id.btn_done).setOnClickListener {
            // ÷ 0 gives Infinity or NaN, which is no amount: the dialog stays open to be corrected.
            val result = evaluate(expression)
            if (!result.isFinite()) {
                Toast.makeText(requireContext(), R.string.enter_amount, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            onResultListener?.invoke(result)
            dismiss()
        }
    }

    /**
     * × and ÷ are applied before + and -, left to right, so "2+3×4" gives 14. An empty operand,
     * as in a trailing operator, counts as 0.
     */
    private fun evaluate(expr: String): Double {
        val numbers = expr.split('+', '-', '×', '÷').map { it.toDoubleOrNull() ?: 0.0 }.toMutableList()
        val operators = expr.filter { it in "+-×÷" }.toMutableList()
        var i = 0
        while (i < operators.size) {
            if (operators[i] == '×' || operators[i] == '÷') {
                numbers[i] = if (operators[i] == '×') numbers[i] * numbers[i + 1] else numbers[i] / numbers[i + 1]
                numbers.removeAt(i + 1)
                operators.removeAt(i)
            } else {
                i++
            }
        }
        return operators.indices.fold(numbers[0]) { acc, k ->
            if (operators[k] == '+') acc + numbers[k + 1] else acc - numbers[k + 1]
        }
    }
}
