package com.fenvania.nikesh

/**
 * A spending limit per category; TargetsFragment matches expenses to it by category, ignoring
 * case.
 */
data class Target(
    val id: String,
    val category: String,
    val amount: Double,
    val month: String
)
