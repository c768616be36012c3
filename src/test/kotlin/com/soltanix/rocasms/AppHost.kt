package com.soltanix.rocasms

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Telephony
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.soltanix.rocasms.data.TransactionDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreStub

/**
 * Does the host's part for the tests and the start: the key store a phone has, and the content
 * provider that the system creates from the manifest, which starts WorkManager.
 */
object AppHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun start() {
        AndroidKeyStoreStub.install()
        // A phone on a working connection: WorkManager's network constraint wants it validated.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        Robolectric.setupContentProvider(
            InitializationProvider::class.java,
            "com.soltanix.rocasms.androidx-startup"
        )
    }

    /**
     * WorkManager, its start-up and the database are process singletons that would outlive the test.
     * A running sync ends first: closing WorkManager's database under it can hang the JVM.
     */
    fun stop() {
        if (WorkManager.isInitialized()) awaitSync()
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            (clear(WorkManagerImpl::class.java, name) as WorkManagerImpl?)?.workDatabase?.close()
        }
        clear(AppInitializer::class.java, "sInstance")
        (clear(TransactionDatabase::class.java, "instance") as TransactionDatabase?)?.close()
    }

    private fun clear(owner: Class<*>, name: String): Any? {
        val field = owner.getDeclaredField(name).apply { isAccessible = true }
        return field.get(null).also { field.set(null, null) }
    }

    fun syncWork(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("roca_transaction_sync").get()

    /**
     * Idles the main looper until no sync run is running or waiting to start, a retry's wait aside,
     * and returns the runs. Finished runs stay listed under the unique name.
     */
    fun awaitSync(): List<WorkInfo> {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val runs = syncWork()
            if (runs.none { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0 }) {
                return runs
            }
            Thread.sleep(50)
        }
        error("The sync did not end: ${syncWork()}")
    }

    /** Starts stubs/gateway.py on a free local port, writing to [output], and points the app at it. */
    fun startGateway(key: String, output: File): Process {
        val port = ServerSocket(0).use { it.localPort }
        val gateway = ProcessBuilder("python3", "stubs/gateway.py", port.toString(), key)
            .redirectOutput(output).start()
        while (output.readLines().isEmpty()) Thread.sleep(20)
        context.getSharedPreferences("roca_sms_settings", Context.MODE_PRIVATE).edit()
            .putString("roca_gateway_url", "http://127.0.0.1:$port").commit()
        return gateway
    }

    /** An SMS-DELIVER PDU as the network hands it over: alphanumeric sender, GSM 7-bit text. */
    private fun deliverPdu(from: String, text: String): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x00, 0x04))
        write((from.length * 7 + 3) / 4)
        write(0xD0)
        write(pack7(from))
        // Protocol id, GSM 7-bit, then the centre's time stamp 2026-12-18 08:15:02.
        write(byteArrayOf(0x00, 0x00, 0x62, 0x21, 0x81.toByte(), 0x80.toByte(), 0x51, 0x20, 0x00))
        write(text.length)
        write(pack7(text))
    }.toByteArray()

    private fun pack7(text: String): ByteArray = ByteArrayOutputStream().apply {
        var bits = 0
        var buffer = 0
        for (char in text) {
            buffer = buffer or (char.code shl bits)
            bits += 7
            while (bits >= 8) {
                write(buffer and 0xFF)
                buffer = buffer ushr 8
                bits -= 8
            }
        }
        if (bits > 0) write(buffer)
    }.toByteArray()

    /** Delivers an SMS to the app as the phone's telephony does. */
    fun receiveSms(from: String, text: String) {
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu(from, text)))
            .putExtra("format", "3gpp")
        context.sendBroadcast(intent, Manifest.permission.RECEIVE_SMS)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
