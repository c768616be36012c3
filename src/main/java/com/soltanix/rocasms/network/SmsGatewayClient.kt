/*
 * Posts received SMS payment messages to a remote gateway and asks the gateway for the states of
 * earlier transactions. Both public methods first read the gateway secret and return a failed
 * result without any network call when it is absent. Each then builds a JSON body and posts it
 * with the secret in a request header, to a base URL that app settings can override. The
 * connection is disconnected in a finally block. send turns the HTTP status into acknowledged and
 * retryable flags, while fetchBusinessStatuses returns the parsed state of each transaction.
 */
package com.soltanix.rocasms.network

import android.content.Context
import com.soltanix.rocasms.config.GatewayConfig
import com.soltanix.rocasms.data.PendingTransaction
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object SmsGatewayClient {
    private const val BASE_URL = "https://api.smsgateway.example"
    private const val PATH = "/api/v1/integrations/sms-gateway/payment"
    private const val STATUS_PATH = "/api/v1/integrations/sms-gateway/payment/statuses"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    /**
     * statusCode is null whenever no HTTP response was read, either because configuration is
     * missing or because an exception was thrown.
     */
    data class Result(
        val statusCode: Int?,
        val acknowledged: Boolean,
        val retryable: Boolean,
        val error: String? = null,
    )

    data class BusinessStatus(
        val transactionId: String,
        val state: String,
    )

    /**
     * successful is also true when the input had nothing to query, in which case statuses is
     * empty.
     */
    data class StatusesResult(
        val statusCode: Int?,
        val successful: Boolean,
        val statuses: List<BusinessStatus> = emptyList(),
        val error: String? = null,
    )

    fun fetchBusinessStatuses(
        context: Context,
        transactionIds: List<String>,
    ): StatusesResult {
        /**
         * Empty input counts as success with no statuses and makes no request.
         */
        if (transactionIds.isEmpty()) return StatusesResult(null, true)

        val gatewaySecret = GatewayConfig.getGatewaySecret(context)
            ?: return StatusesResult(null, false, error = "GATEWAY_NOT_CONFIGURED")
        /**
         * Ids are trimmed, blanks dropped, duplicates removed and the list capped at 100, so ["
         * a", "a", ""] becomes ["a"]; ids beyond the first 100 distinct ones are not queried.
         */
        val ids = transactionIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(100)
        /**
         * Input made only of blank ids also succeeds without a request.
         */
        if (ids.isEmpty()) return StatusesResult(null, true)

        var connection: HttpURLConnection? = null
        return try {
            val requestBody = JSONObject().apply {
                put("providerReferences", JSONArray().apply {
                    ids.forEach { put(it) }
                })
            }.toString()

            connection = (URL("${baseUrl(context)}$STATUS_PATH")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("x-winpay-sms-key", gatewaySecret)
            }

            connection.outputStream.use { output ->
                output.write(requestBody.toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            // Every non-2xx code is a plain failure here, with no retryable split as in send.
            if (statusCode !in 200..299) {
                return StatusesResult(statusCode, false, error = "HTTP_ERROR")
            }

            val rawResponse = connection.inputStream.bufferedReader(Charsets.UTF_8)
                .use { reader -> reader.readText() }
            // A response without a "statuses" array yields an empty list, not an error.
            val statuses = JSONObject(rawResponse).optJSONArray("statuses") ?: JSONArray()
            val parsedStatuses = buildList {
                for (index in 0 until statuses.length()) {
                    val status = statuses.optJSONObject(index) ?: continue
                    val transactionId = status.optString("providerReference").trim()
                    // A missing state defaults to PENDING and values are upper-cased, so "
                    // success" becomes SUCCESS; entries with a blank reference or any other state
                    // are silently dropped.
                    val state = status.optString("state", "PENDING").trim().uppercase()
                    if (transactionId.isNotEmpty() && state in setOf("PENDING", "SUCCESS", "ERROR")) {
                        add(BusinessStatus(transactionId, state))
                    }
                }
            }
            StatusesResult(statusCode, true, parsedStatuses)
        } catch (e: Exception) {
            // Network failures and malformed JSON alike are reported by the exception's class
            // name.
            StatusesResult(null, false, error = e.javaClass.simpleName)
        } finally {
            // Runs on every path, including the early return for an HTTP error.
            connection?.disconnect()
        }
    }

    // "roca_gateway_url" in the app settings points the client at another gateway; BASE_URL
    // stays the default.
    private fun baseUrl(context: Context): String =
        context.getSharedPreferences("roca_sms_settings", Context.MODE_PRIVATE)
            .getString("roca_gateway_url", null) ?: BASE_URL

    fun send(context: Context, transaction: PendingTransaction): Result {
        // A missing secret is not retryable, unlike network failures.
        val gatewaySecret = GatewayConfig.getGatewaySecret(context)
            ?: return Result(null, false, false, "GATEWAY_NOT_CONFIGURED")

        var connection: HttpURLConnection? = null
        return try {
            val requestBody = JSONObject().apply {
                put("message", transaction.rawSms)
                put("sender", transaction.sender)
                put("deviceId", GatewayConfig.getDeviceId(context))
                // The SMS time is sent as an ISO-8601 UTC string, so 0 becomes
                // "1970-01-01T00:00:00Z".
                put("receivedAt", Instant.ofEpochMilli(transaction.smsTimestamp).toString())
            }.toString()

            connection = (URL("${baseUrl(context)}$PATH")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("x-winpay-sms-key", gatewaySecret)
            }

            connection.outputStream.use { output ->
                output.write(requestBody.toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            // 2xx is acknowledged; 5xx, 429 and 408 are retryable; 401, 403 and every other code
            // are final and not retried.
            when {
                statusCode in 200..299 -> Result(statusCode, acknowledged = true, retryable = false)
                statusCode >= 500 -> Result(statusCode, false, true, "SERVER_ERROR")
                statusCode == 429 || statusCode == 408 -> Result(statusCode, false, true, "TEMPORARY_HTTP_ERROR")
                statusCode == 401 || statusCode == 403 -> Result(statusCode, false, false, "AUTHORIZATION_ERROR")
                else -> Result(statusCode, false, false, "HTTP_ERROR")
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout or no network, is treated as retryable with no
            // status code.
            Result(null, false, true, e.javaClass.simpleName)
        } finally {
            connection?.disconnect()
        }
    }
}
