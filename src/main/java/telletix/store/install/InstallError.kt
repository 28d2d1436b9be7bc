/*
 * Lists every failure outcome of an install or uninstall as a sealed hierarchy, so a `when`
 * expression over InstallError must cover each case. Each case carries only the values needed to
 * report that failure.
 */
package telletix.store.install

import telletix.store.net.NetException

/**
 * Every way an install/uninstall can fail.
 */
sealed interface InstallError {
    data object NoVin : InstallError
    data class Network(val error: NetException) : InstallError
    /**
     * In every paired case, `expected` holds the required value and `actual` holds the observed
     * one.
     */
    data class ShaMismatch(val file: String, val expected: String, val actual: String) : InstallError
    data class SizeMismatch(val file: String, val expected: Long, val actual: Long) : InstallError
    data class SignerMismatch(val expected: String, val actual: String) : InstallError
    data class InstalledSignerMismatch(val expected: String, val actual: String) : InstallError
    data class PackageMismatch(val expected: String, val actual: String) : InstallError
    data class VersionMismatch(val expected: Long, val actual: Long) : InstallError
    data class Incompatible(val minSdk: Int, val deviceSdk: Int) : InstallError
    /**
     * `detail` may be null, so any report needs a fallback text.
     */
    data class Storage(val detail: String?) : InstallError
    data object Timeout : InstallError
    data class DownloadRefused(val reason: String) : InstallError
    /**
     * The numeric `status` is always present, while `message` may be null.
     */
    data class InstallFailed(val status: Int, val message: String?) : InstallError
    data class UninstallFailed(val status: Int, val message: String?) : InstallError
    data object SilentInstallDenied : InstallError
    data object SilentUninstallDenied : InstallError
    data class InvalidApk(val file: String) : InstallError
    data object Cancelled : InstallError
}
