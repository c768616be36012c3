/*
 * Holds one mobile money transaction with its raw SMS text; customer name, phone and payment
 * reference may be null.
 */
package com.soltanix.rocasms.model

data class MobileMoneyTransaction(
    val sender: String,
    val network: String,
    val amount: Long,
    val customerName: String?,
    val customerPhone: String?,
    val transactionId: String,
    val paymentReference: String?,
    val smsTimestamp: Long,
    val rawSms: String
)
