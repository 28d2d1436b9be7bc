/*
 * Requests removal of a package through PackageInstaller and waits up to timeoutMs for the status
 * delivered to PackageStatusAwaiter. Every outcome other than a confirmed removal becomes
 * InstallException. A null status means no result arrived in time and becomes Timeout.
 */
package telletix.store.install

import android.content.Context
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import telletix.store.core.Logger

/**
 * Desinstala um pacote via `PackageInstaller.uninstall` + [PackageStatusAwaiter] e confirma
 * que ele de fato saiu.
 */
class Uninstaller(
    private val context: Context,
    private val log: Logger,
    private val timeoutMs: Long = 120_000,
) {
    private val awaiter = PackageStatusAwaiter(context)

    /** Lança [InstallException] em falha. */
    @Throws(InstallException::class)
    suspend fun uninstall(pkg: String) {
        val installer = context.packageManager.packageInstaller
        // A SecurityException from the request is mapped to UninstallFailed with code -1, because
        // no system status code exists for it.
        val status = try {
            awaiter.await(timeoutMs) { sender -> installer.uninstall(pkg, sender) }
        } catch (e: SecurityException) {
            // sem permissão de desinstalar, o sistema lança SecurityException.
            throw InstallException(InstallError.UninstallFailed(-1, e.message), e)
        }

        // Status and message are logged before the outcome is decided, so failures still show in
        // the log.
        log.i("uninstall $pkg: status ${status?.status} ${status?.message}")
        when (status?.status) {
            null -> throw InstallException(InstallError.Timeout)
            PackageInstaller.STATUS_SUCCESS -> {
                // o código STATUS_SUCCESS não é prova; confirma que saiu mesmo antes de relatar êxito:
                try {
                    // If getPackageInfo still finds the package, the success status is rejected;
                    // only NameNotFoundException counts as removed.
                    context.packageManager.getPackageInfo(pkg, 0)
                    throw InstallException(InstallError.UninstallFailed(PackageInstaller.STATUS_SUCCESS, "package still installed"))
                } catch (_: PackageManager.NameNotFoundException) { /* de fato sumiu — êxito */ }
            }
            // o sistema pediu confirmação do usuário: sem desinstalação silenciosa.
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                throw InstallException(InstallError.SilentUninstallDenied)
            else ->
                throw InstallException(InstallError.UninstallFailed(status!!.status, status.message))
        }
    }
}
