/*
 * Verifies a catalog app's signing identity using the device's PackageManager. checkArchive reads
 * the package name, version code and signature hashes from a downloaded APK, then checkInstalled
 * does the same for the copy already on the device. Both pass those facts to SignerRules, which
 * makes the decision. Any error SignerRules returns is thrown as InstallException, so a call that
 * returns normally means both checks passed.
 */
package telletix.store.install

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import telletix.store.catalog.CatalogApp
import telletix.store.core.Hashing
import java.io.File

/**
 * Verificação de assinatura como o sistema verifica upgrades: o APK (download ou o já
 * instalado) tem de bater com o `signer_sha256` do manifesto.
 */
class SignerCheck(private val pm: PackageManager) {

    /** APK em disco: tem de bater identidade do manifesto + do instalado. */
    fun checkArchive(app: CatalogApp, base: File) {
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(base.path, PackageManager.GET_SIGNATURES)
        // If PackageManager cannot parse the file, archiveFacts stays null, which SignerRules reports as
        // InvalidApk with the file name.
        val archiveFacts = if (archive != null) facts(archive) else null
        SignerRules.checkArchive(app, base.name, archiveFacts)?.let { throw InstallException(it) }
        checkInstalled(app) // bate de dois jeitos: arquivo x manifesto E instalado x manifesto.
    }

    /** Assinaturas do app **já instalado** contra o manifesto; no-op se não estiver instalado. */
    @Throws(InstallException::class)
    fun checkInstalled(app: CatalogApp) {
        SignerRules.checkInstalled(app, installed(app.packageName))
            ?.let { throw InstallException(it) }
    }

    private fun installed(pkg: String): ApkFacts? = try {
        @Suppress("DEPRECATION")
        facts(pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES))
    } catch (e: PackageManager.NameNotFoundException) {
        // A package that is not installed has nothing to conflict with, so checkInstalled then
        // accepts.
        null
    }

    private fun facts(info: PackageInfo): ApkFacts {
        @Suppress("DEPRECATION")
        val sigs = info.signatures.orEmpty().map { Hashing.sha256Hex(it.toByteArray()) }
        @Suppress("DEPRECATION")
        return ApkFacts(info.packageName, info.longVersionCode, sigs)
    }
}
