/*
 * Lists every failure outcome of an install or uninstall as a sealed hierarchy, so a `when`
 * expression over InstallError must cover each case. Each case carries only the values needed to
 * report that failure.
 */
package telletix.store.install

import telletix.store.R
import telletix.store.core.UiText
import telletix.store.core.shortHex
import telletix.store.net.NetError
import telletix.store.net.NetException
import telletix.store.net.toUiText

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

/*
 * Converts an InstallError into a localized UiText for display and decides how many automatic
 * retries it earns. toUiText maps each case to a string resource with its format arguments and
 * shortens hashes and signer digests with shortHex. autoRetries gives a retry budget by case.
 * Network errors get the most retries, and only when the underlying NetError looks transient.
 */
/**
 * Network errors use NetError's own text. Install and uninstall failures show the message when it
 * has content, and fall back to the numeric status when it is null or blank. A null Storage detail
 * becomes an empty argument. DownloadRefused reasons "expired", "locked" and "no_such_release" get
 * their own strings, and any other reason is shown as-is.
 */
fun InstallError.toUiText(): UiText = when (this) {
    is InstallError.Network -> error.toUiText()
    is InstallError.SizeMismatch ->
        UiText(R.string.err_size_mismatch, file, expected, actual)
    is InstallError.ShaMismatch ->
        UiText(R.string.err_sha_mismatch, file, shortHex(expected), shortHex(actual))
    is InstallError.InvalidApk ->
        UiText(R.string.err_invalid_apk, file)
    is InstallError.PackageMismatch ->
        UiText(R.string.err_package_mismatch, expected, actual)
    is InstallError.VersionMismatch ->
        UiText(R.string.err_version_mismatch, expected, actual)
    is InstallError.SignerMismatch ->
        UiText(R.string.err_signer_mismatch, shortHex(expected), shortHex(actual))
    is InstallError.InstalledSignerMismatch ->
        UiText(R.string.err_installed_signer_mismatch, shortHex(actual))
    is InstallError.Incompatible ->
        UiText(R.string.err_incompatible, minSdk, deviceSdk)
    // These cases are matched without `is` and take no format arguments.
    InstallError.SilentInstallDenied ->
        UiText(R.string.err_silent_install_denied)
    InstallError.SilentUninstallDenied ->
        UiText(R.string.err_silent_uninstall_denied)
    is InstallError.InstallFailed ->
        if (!message.isNullOrBlank()) UiText(R.string.err_install_failed, message)
        else UiText(R.string.err_install_failed_code, status)
    is InstallError.UninstallFailed ->
        if (!message.isNullOrBlank()) UiText(R.string.err_uninstall_failed, message)
        else UiText(R.string.err_uninstall_failed_code, status)
    InstallError.Timeout -> UiText(R.string.err_timeout)
    InstallError.Cancelled -> UiText(R.string.err_cancelled)
    is InstallError.Storage ->
        UiText(R.string.err_storage, detail ?: "")
    is InstallError.DownloadRefused -> when (reason) {
        "expired" -> UiText(R.string.err_refused_expired)
        "locked" -> UiText(R.string.err_refused_locked)
        "no_such_release" -> UiText(R.string.err_refused_no_release)
        else -> UiText(R.string.err_refused_other, reason)
    }
    InstallError.NoVin -> UiText(R.string.err_no_vin)
}

/**
 * Auto-retry budget for an [InstallError]: IO network errors and transient
 * HTTP statuses get three retries, size and hash mismatches one; everything
 * else fails fast.
 */
fun InstallError.autoRetries(): Int = when (this) {
    is InstallError.Network -> when (error.kind) {
        // Example: HTTP 503 or 429 gives 3 retries and 404 gives 0. A null httpStatus makes the
        // let chain null, which is not == true, so it also gives 0.
        NetError.IO -> 3
        // 5xx / 408 / 429 are transient; other HTTP statuses are permanent.
        NetError.HTTP_STATUS ->
            if (error.httpStatus?.let { it >= 500 || it == 408 || it == 429 } == true) 3 else 0
        else -> 0
    }
    is InstallError.SizeMismatch,
    is InstallError.ShaMismatch -> 1
    else -> 0
}
