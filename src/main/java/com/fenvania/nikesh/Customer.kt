package com.fenvania.nikesh

/**
 * totalDues is not stored; DataManager works it out from the customer's transactions on each
 * read.
 */
data class Customer(
    val id: String,
    val name: String,
    val phone: String,
    val address: String,
    val totalDues: Double
)
