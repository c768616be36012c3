/*
 * Carries one stored transaction with its parsed payment fields, the raw SMS text, two statuses,
 * an attempt counter, and creation and update times.
 */
package com.soltanix.rocasms.data

data class PendingTransaction(
    val transactionId: String,
    val sender: String,
    val network: String,
    val amount: Long,
    val customerName: String?,
    val customerPhone: String?,
    val paymentReference: String?,
    val smsTimestamp: Long,
    val rawSms: String,
    val status: String,
    val businessStatus: String,
    val attemptCount: Int,
    val createdAt: Long,
    val updatedAt: Long
)
