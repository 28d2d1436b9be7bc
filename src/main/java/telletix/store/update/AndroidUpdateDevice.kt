/*
 * Implements UpdateDevice on Android. It reads installed version codes, saves a synced copy of a
 * single-APK install, and reinstalls a saved APK as a downgrade through AndroidInstallSteps. After
 * the home app is replaced, it waits for compilation and then relaunches that app. Every method
 * reports failure as a null, false or string result, and no method throws for a missing package.
 */
package telletix.store.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import java.io.File
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogFile
import telletix.store.core.Logger
import telletix.store.install.AndroidInstallSteps
import telletix.store.install.InstallException
import telletix.store.setup.Optimizer

class AndroidUpdateDevice(
    private val context: Context,
    private val steps: AndroidInstallSteps,
    private val log: Logger,
    private val postUpdate: StateFlow<PostUpdateStatus>,
    private val optimizer: Optimizer,
) : UpdateDevice {

    private val pm: PackageManager = context.packageManager

    /**
     * Null means the package is not installed, so callers can tell an absent app from any real
     * version code.
     */
    override fun installedVersion(pkg: String): Long? =
        try {
            pm.getPackageInfo(pkg, 0).longVersionCode
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    override fun copyInstalledApk(pkg: String, dest: File): Boolean {
        return try {
            val info = pm.getApplicationInfo(pkg, 0)
            val source = File(info.sourceDir)
            if (!info.splitSourceDirs.isNullOrEmpty()) {
                // A split install cannot be rebuilt from one copy.
                log.w("autoupdate: $pkg is a split install, no rollback copy")
                return false
            }
            // The copy needs its own size plus 64 MiB (64 shl 20 = 67,108,864 bytes). A file with
            // no parent directory counts as zero free space, so the copy is refused.
            if ((dest.parentFile?.usableSpace ?: 0L) < source.length() + RESERVE_BYTES) {
                log.w("autoupdate: not enough room for a rollback copy of $pkg " +
                    "(${source.length()} bytes)")
                return false
            }
            source.inputStream().use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output, 65536)
                    // Flush to disk so the copy survives a power cut.
                    output.fd.sync()
                }
            }
            // Success is judged only by matching byte lengths, so a short copy returns false
            // without throwing.
            dest.length() == source.length()
        } catch (e: Exception) {
            log.w("autoupdate: rollback copy of $pkg failed", e)
            false
        }
    }

    override suspend fun installDowngrade(pkg: String, versionCode: Long, file: File): String? {
        // Describes the saved file as a one-file catalog app with versionName "rollback", so the
        // shared install steps can take it.
        val app = CatalogApp(
            name = pkg,
            packageName = pkg,
            versionCode = versionCode,
            versionName = "rollback",
            files = listOf(CatalogFile(file.name, "", "", file.length())),
            signerSha256 = "",
            grants = emptyList(),
            ignoredGrants = emptyList(),
            null,
            null,
            null,
        )
        // Null means success; an InstallException becomes its error text, and other exceptions
        // propagate.
        return try {
            steps.installDowngrade(app, listOf(file))
            null
        } catch (e: InstallException) {
            e.error.toString()
        }
    }

    override suspend fun afterHomeReplaced(rollback: Boolean) {
        if (rollback) {
            // After a rollback, compile MioConnect here.
            val r = withTimeoutOrNull(COMPILE_WAIT_MS) { optimizer.optimize(listOf(HOME)) { } }
            // r is null when optimize runs past 180 s.
            log.i("autoupdate: rollback compile: ${r ?: "timed out"}")
        } else {
            // Wait for the post-update compile to start, and then to end.
            val sawStart = withTimeoutOrNull(START_WAIT_MS) {
                postUpdate.first { it is PostUpdateStatus.Running || it is PostUpdateStatus.WaitPark }
            } != null
            val finished = sawStart && withTimeoutOrNull(COMPILE_WAIT_MS) {
                postUpdate.first { it is PostUpdateStatus.Idle || it is PostUpdateStatus.SelfCompiling }
            } != null
            log.i("autoupdate: post-update compile ${when { !sawStart -> "not seen"; finished -> "ended"; else -> "still running after ${COMPILE_WAIT_MS / 1000} s" }}")
        }
        // The relaunch runs on both paths, even after timeouts. A missing launch intent or a
        // failed start is only logged.
        val intent = pm.getLaunchIntentForPackage(HOME)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent == null) {
            log.w("autoupdate: MioConnect has no launch intent")
            return
        }
        runCatching { context.startActivity(intent) }
            .onSuccess { log.i("autoupdate: MioConnect started again") }
            .onFailure { log.w("autoupdate: could not start MioConnect", it) }
    }

    private companion object {
        const val HOME = "telletix.home"

        const val COMPILE_WAIT_MS = 180_000L

        const val START_WAIT_MS = 30_000L

        // Free space kept beyond the size of the copy itself.
        const val RESERVE_BYTES = 64L shl 20
    }
}
