package com.fenvania.nikesh

/**
 * A spending limit per category and month; TargetsFragment matches that month's expenses to it
 * by category, ignoring case.
 */
data class Target(
    val id: String,
    val category: String,
    val amount: Double,
    val month: String
)
