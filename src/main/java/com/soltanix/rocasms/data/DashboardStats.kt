/*
 * Carries transaction counts: total, sent, pending and errors.
 */
package com.soltanix.rocasms.data

data class DashboardStats(
    val total: Int,
    val sent: Int,
    val pending: Int,
    val errors: Int
)
