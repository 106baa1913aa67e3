/*
 * Value for one saved payment account: service, number and holder.
 */
package com.fenvania.nikesh

data class BankMethod(
    val serviceName: String,
    val accountNo: String,
    val accountHolder: String
)
