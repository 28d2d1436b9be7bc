/*
 * Writes the given APK files into one PackageInstaller session, commits it and waits for the
 * platform status through PackageStatusAwaiter. Every outcome other than a verified success
 * becomes an InstallException. The committed flag links the commit callback to the finally block,
 * so a session that was created but never committed is abandoned. handle then checks the status
 * and confirms that the installed version code matches the catalog entry.
 */
package telletix.store.install

import android.content.Context
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import telletix.store.catalog.CatalogApp
import telletix.store.core.Logger
import java.io.File
import java.io.IOException

/**
 * Installs an APK via a [PackageInstaller] session. Suspends (via the callback awaiter)
 * until the result arrives. Every failure surfaces as a typed [InstallException]; the
 * session is abandoned if it was never committed.
 */
class SessionInstaller(
    private val context: Context,
    private val log: Logger,
    private val timeoutMs: Long = 300_000L,
) {
    private val awaiter = PackageStatusAwaiter(context)

    suspend fun install(app: CatalogApp, files: List<File>, allowDowngrade: Boolean = false) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app.packageName)
        // The declared session size is the sum of the file lengths, and a missing file counts as
        // 0.
        params.setSize(files.sumOf { it.length() })

        // Request downgrade through the hidden installFlags field; if that fails it is only logged.
        if (allowDowngrade) {
            runCatching {
                val field = params.javaClass.getField("installFlags")
                field.setInt(params, field.getInt(params) or INSTALL_REPLACE_EXISTING or INSTALL_ALLOW_DOWNGRADE)
            }.onFailure { log.w("autoupdate: could not set the downgrade flag: $it") }
        }

        val sessionId = try {
            installer.createSession(params)
        } catch (e: IOException) {
            throw InstallException(InstallError.Storage(e.message), e)
        }

        var committed = false
        try {
            val status = installer.openSession(sessionId).use { session ->
                withContext(Dispatchers.IO) {
                    // Each file is written into the session under its own name, copied in 64 KiB
                    // chunks and fsynced before its stream closes, so the data is on disk before
                    // the commit.
                    files.forEach { f ->
                        f.inputStream().use { input ->
                            session.openWrite(f.name, 0, f.length()).use { out ->
                                input.copyTo(out, 64 * 1024)
                                session.fsync(out)
                            }
                        }
                    }
                }

                log.i("session $sessionId: committing ${app.packageName} ${app.versionCode} (${files.size} file(s))")
                // committed is set once commit returns, so a session whose commit throws is
                // abandoned by the finally block.
                awaiter.await(timeoutMs) { sender ->
                    session.commit(sender)
                    committed = true
                }
            }
            // handle runs after the session handle is closed, and it treats a null status as a
            // timeout.
            handle(app, sessionId, status)
        } catch (e: IOException) {
            // IO and security errors during writing or commit become InstallFailed with code -1,
            // which is kept apart from any platform status code.
            throw InstallException(InstallError.InstallFailed(-1, e.message), e)
        } catch (e: SecurityException) {
            throw InstallException(InstallError.InstallFailed(-1, e.message), e)
        } finally {
            // Abandon errors are swallowed so they never replace the exception already being
            // thrown.
            if (!committed) runCatching { installer.abandonSession(sessionId) }
        }
    }

    private fun handle(app: CatalogApp, sessionId: Int, status: PackageStatus?) {
        log.i("session $sessionId: status ${status?.status} ${status?.message}")
        val code = status?.status ?: throw InstallException(InstallError.Timeout)
        when (code) {
            PackageInstaller.STATUS_SUCCESS -> {
                // Verify the platform actually reports the new build, so a "success" status never
                // masks a no-op or a half-applied install.
                val installed = installedVersion(app.packageName)
                // For example, with a catalog versionCode of 42 and an installed 41, a
                // STATUS_SUCCESS still ends as InstallFailed.
                if (installed == null || installed != app.versionCode) {
                    throw InstallException(
                        InstallError.InstallFailed(
                            PackageInstaller.STATUS_SUCCESS,
                            "installed versionCode $installed != ${app.versionCode}",
                        )
                    )
                }
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // User confirmation is required, so the silent install was denied; best-effort cleanup.
                runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                throw InstallException(InstallError.SilentInstallDenied)
            }
            else -> throw InstallException(InstallError.InstallFailed(code, status?.message))
        }
    }

    /**
     * Returns null when the package is not installed, which handle reports as a failed install.
     */
    private fun installedVersion(pkg: String): Long? = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(pkg, 0).longVersionCode
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    private companion object {
        // Values of PackageManager.INSTALL_REPLACE_EXISTING / INSTALL_ALLOW_DOWNGRADE.
        const val INSTALL_REPLACE_EXISTING = 0x0002
        const val INSTALL_ALLOW_DOWNGRADE = 0x0080
    }
}
