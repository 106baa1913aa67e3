/*
 * Holds one product's name, purchase and sale prices, and stock count.
 */
package com.fenvania.nikesh

data class Product(
    val id: String,
    val name: String,
    val purchasePrice: Double,
    val salePrice: Double,
    val stock: Int
)
