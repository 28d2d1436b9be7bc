/*
 * Decides trust from ApkFacts that were already extracted, returning an InstallError or null, so
 * it runs without Android. checkArchive tests in a fixed order and reports only the first failure:
 * parse, package name, exact version code, then signer set. checkSdk passes when minSdk is null or
 * not above the device SDK.
 */
package telletix.store.install

import telletix.store.catalog.CatalogApp

/**
 * Regras **puras** de confiança — o que aceitar, sem tocar no Android. Casa o `signer_sha256`
 * do manifesto com fatos já extraídos do APK (do download ou do instalado). Extrair os fatos do
 * APK fica em [SignerCheck].
 */
object SignerRules {

    /** O erro do APK baixado/arquivo, contra o manifesto; `null` = confiável. */
    fun checkArchive(app: CatalogApp, baseName: String, archive: ApkFacts?): InstallError? = when {
        archive == null -> InstallError.InvalidApk(baseName)
        archive.packageName != app.packageName -> InstallError.PackageMismatch(app.packageName, archive.packageName)
        // The version must equal the manifest exactly, so a newer archive fails too; for example,
        // manifest 12 with archive 13 gives VersionMismatch(12, 13).
        archive.versionCode != app.versionCode -> InstallError.VersionMismatch(app.versionCode, archive.versionCode)
        // o conjunto de assinaturas do arquivo tem de ser exatamente {esperada}; uma extra fora
        // barra a carga.
        archive.signerSha256.toSet() != setOf(app.signerSha256) ->
            InstallError.SignerMismatch(app.signerSha256, archive.signerSha256.joinToString(",").ifEmpty { "-" })
        else -> null
    }

    /** Conflito se o app já instalado assina com outra chave (sem upgrade); `null` = ok. */
    fun checkInstalled(app: CatalogApp, installed: ApkFacts?): InstallError? =
        if (installed != null && installed.signerSha256.toSet() != setOf(app.signerSha256))
            /**
             * Duplicate hashes collapse in the set, so [A, A] passes when A is expected; an empty
             * list fails and is reported as "-".
             */
            InstallError.InstalledSignerMismatch(app.signerSha256, installed.signerSha256.joinToString(",").ifEmpty { "-" })
        else null

    /** [InstallError.Incompatible] se o `minSdk` do app passa do SDK do aparelho, ou `null`. */
    fun checkSdk(app: CatalogApp, deviceSdk: Int): InstallError? =
        app.minSdk?.takeIf { it > deviceSdk }?.let { InstallError.Incompatible(it, deviceSdk) }
}
