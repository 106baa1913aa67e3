package com.fenvania.nikesh

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * account defaults to a fixed label; customerId stays null unless given. month is the "yyyy-MM"
 * month it was made in, which TargetsFragment matches to Target.month.
 */
data class Transaction(
    val id: String,
    val title: String,
    val amount: Double,
    val isIncome: Boolean,
    val date: String,
    val category: String,
    val account: String = "ক্যাশ",
    val customerId: String? = null,
    val month: String = currentMonth()
) {
    companion object {
        /** The month key, such as "2026-12", in ASCII digits whatever the device language. */
        fun currentMonth(): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
    }
}
