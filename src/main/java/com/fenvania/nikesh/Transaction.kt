package com.fenvania.nikesh

/**
 * account defaults to a fixed label; customerId stays null unless given.
 */
data class Transaction(
    val id: String,
    val title: String,
    val amount: Double,
    val isIncome: Boolean,
    val date: String,
    val category: String,
    val account: String = "ক্যাশ",
    val customerId: String? = null
)
