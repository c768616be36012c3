/*
 * Carries one day's money totals, split by status and by network, with a count for each network.
 */
package com.soltanix.rocasms.data

data class DailyFinancialStats(
    val totalAmount: Long,
    val successAmount: Long,
    val pendingAmount: Long,
    val errorAmount: Long,
    val mtnAmount: Long,
    val mtnCount: Int,
    val moovAmount: Long,
    val moovCount: Int,
    val celtiisAmount: Long,
    val celtiisCount: Int
)
