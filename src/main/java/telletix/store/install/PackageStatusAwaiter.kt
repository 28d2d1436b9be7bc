/*
 * Waits for the one status a PackageInstaller request sends back. Each await registers its own
 * receiver under a unique action, hands the request a PendingIntent for it, and unregisters once
 * the first status arrives or the time runs out.
 */
package telletix.store.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class PackageStatusAwaiter(private val context: Context) {
    /** Returns the first status that comes back, or null after [timeoutMs]. */
    suspend fun await(timeoutMs: Long, start: (IntentSender) -> Unit): PackageStatus? {
        val action = "${context.packageName}.PACKAGE_STATUS.${UUID.randomUUID()}"
        val result = CompletableDeferred<PackageStatus>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                result.complete(
                    PackageStatus(
                        intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                    )
                )
            }
        }
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
        try {
            // Mutable, so the installer can fill in the status extras.
            val pending = PendingIntent.getBroadcast(
                context, 0, Intent(action).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            start(pending.intentSender)
            return withTimeoutOrNull(timeoutMs) { result.await() }
        } finally {
            context.unregisterReceiver(receiver)
        }
    }
}
