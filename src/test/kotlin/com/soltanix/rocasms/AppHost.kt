package com.soltanix.rocasms

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.soltanix.rocasms.data.TransactionDatabase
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

    /** WorkManager, its start-up and the database are process singletons that would outlive the test. */
    fun stop() {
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

    /** Idles the main looper until the sync run has ended or asked for a retry. */
    fun awaitSync(): WorkInfo {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = syncWork().singleOrNull()
            val retried = info?.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0
            if (info != null && (info.state.isFinished || retried)) return info
            Thread.sleep(50)
        }
        error("The sync did not run: ${syncWork()}")
    }
}
