/*
 * Checks how SmsGatewayClient turns gateway answers into results, against a local HttpServer whose
 * status code and body each test sets. The server answers every path and counts requests, so a
 * test can prove that no request went out. pointAt moves the client's saved gateway URL to any
 * port. Tests save a secret first, since send refuses to run without one.
 */
package com.soltanix.rocasms

import android.content.Context
import com.soltanix.rocasms.config.GatewayConfig
import com.soltanix.rocasms.data.PendingTransaction
import com.soltanix.rocasms.network.SmsGatewayClient
import com.soltanix.rocasms.network.SmsGatewayClient.BusinessStatus
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsGatewayClientTest {
    private val context get() = AppHost.context
    private var status = 200
    private var reply = "{}"
    private var requests = 0
    /**
     * Port 0 lets the system pick a free port. The handler reads status and reply on each request,
     * so changing them between calls changes the next answer.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests++
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
    private val transaction = PendingTransaction(
        "8123456789", "MTN MoMo", "MTN", 15_000, "KOFFI Jean", "22997123456", "CMD2041", 0,
        "Paiement 15000 F de KOFFI Jean (22997123456). ID: 8123456789", "PENDING", "PENDING", 0, 0, 0
    )

    @Before
    fun setUp() {
        AppHost.start()
        server.start()
        pointAt(server.address.port)
    }

    @After
    fun tearDown() {
        server.stop(0)
        AppHost.stop()
    }

    private fun pointAt(port: Int) {
        // commit writes at once, so the next send already reads the new URL.
        context.getSharedPreferences("roca_sms_settings", Context.MODE_PRIVATE).edit()
            .putString("roca_gateway_url", "http://127.0.0.1:$port").commit()
    }

    private fun sendAnswered(code: Int): SmsGatewayClient.Result {
        status = code
        return SmsGatewayClient.send(context, transaction)
    }

    @Test
    fun sendRefusesWithoutASecretAndSendsNothing() {
        val result = SmsGatewayClient.send(context, transaction)
        assertEquals(SmsGatewayClient.Result(null, false, false, "GATEWAY_NOT_CONFIGURED"), result)
        assertEquals(0, requests)
    }

    @Test
    fun sendClassifiesTheGatewayAnswer() {
        GatewayConfig.saveGatewaySecret(context, "key")
        // The code comes first in each Result. 201 counts as sent; 500, 503, 429 and 408 set the
        // third value to ask for a retry; 401, 403 and 404 fail without one, and 404 gets only the
        // plain HTTP_ERROR.
        assertEquals(SmsGatewayClient.Result(201, true, false), sendAnswered(201))
        for (code in listOf(500, 503)) {
            assertEquals(SmsGatewayClient.Result(code, false, true, "SERVER_ERROR"), sendAnswered(code))
        }
        for (code in listOf(429, 408)) {
            assertEquals(SmsGatewayClient.Result(code, false, true, "TEMPORARY_HTTP_ERROR"), sendAnswered(code))
        }
        for (code in listOf(401, 403)) {
            assertEquals(SmsGatewayClient.Result(code, false, false, "AUTHORIZATION_ERROR"), sendAnswered(code))
        }
        assertEquals(SmsGatewayClient.Result(404, false, false, "HTTP_ERROR"), sendAnswered(404))
    }

    @Test
    fun sendAsksForARetryWhenTheGatewayCannotBeReached() {
        GatewayConfig.saveGatewaySecret(context, "key")
        // Binding port 0 and then closing the socket leaves a port nobody listens on. The
        // connection is refused, so the result has no code and its error is the exception's simple
        // class name.
        pointAt(ServerSocket(0).use { it.localPort })

        val result = SmsGatewayClient.send(context, transaction)

        assertEquals(SmsGatewayClient.Result(null, false, true, "ConnectException"), result)
    }

    @Test
    fun statusRepliesKeepOnlyUsableEntries() {
        GatewayConfig.saveGatewaySecret(context, "key")
        // Trace: " A1 " is trimmed and lower-case success is upper-cased; the blank reference and
        // the REFUNDED state are dropped; C3, with no state, becomes PENDING; D4 keeps ERROR.
        reply = """{"statuses":[
            {"providerReference":" A1 ","state":"success"},
            {"providerReference":"  ","state":"SUCCESS"},
            {"providerReference":"B2","state":"REFUNDED"},
            {"providerReference":"C3"},
            {"providerReference":"D4","state":"ERROR"}]}"""

        val result = SmsGatewayClient.fetchBusinessStatuses(context, listOf("A1", "B2", "C3", "D4"))

        assertTrue(result.successful)
        val expected = listOf(BusinessStatus("A1", "SUCCESS"), BusinessStatus("C3", "PENDING"), BusinessStatus("D4", "ERROR"))
        assertEquals(expected, result.statuses)
    }

    @Test
    fun statusRequestsNeedUsableIdsAndA2xxAnswer() {
        GatewayConfig.saveGatewaySecret(context, "key")
        // An empty or all-blank id list counts as successful without sending anything, as requests
        // staying at 0 shows.
        assertTrue(SmsGatewayClient.fetchBusinessStatuses(context, emptyList()).successful)
        assertTrue(SmsGatewayClient.fetchBusinessStatuses(context, listOf(" ", "")).successful)
        assertEquals(0, requests)

        status = 500
        // A 500 here gives HTTP_ERROR, not the SERVER_ERROR that send reports for the same code.
        val failed = SmsGatewayClient.fetchBusinessStatuses(context, listOf("A1"))
        assertFalse(failed.successful)
        assertEquals("HTTP_ERROR", failed.error)
    }
}
