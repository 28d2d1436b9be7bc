/*
 * Declares the side-effecting operations an install job relies on, so callers depend only on this
 * interface. download returns the DownloadedFile list that verifySigner, verifyHashes and install
 * take as input. verifyHashes, preflight, cleanup and clearData have defaults. Hash checking
 * delegates to HashCheck, preflight and cleanup do nothing, and clearData returns
 * ClearResult.Failed with "not supported". Every other method must be implemented.
 */
package telletix.store.install

import telletix.store.catalog.CatalogApp

/**
 * The side-effecting pieces an install needs.
 */
interface InstallSteps {
    /** Download the package's files, reporting progress through [onProgress]. */
    suspend fun download(app: CatalogApp, onProgress: (DownloadProgress) -> Unit): List<DownloadedFile>

    /** Verify the signer of the downloaded files. */
    suspend fun verifySigner(app: CatalogApp, files: List<DownloadedFile>)

    /** Verify the downloaded files with [HashCheck]. */
    @Throws(InstallException::class)
    suspend fun verifyHashes(app: CatalogApp, files: List<DownloadedFile>) {
        // An implementation that overrides this method replaces the HashCheck verification
        // entirely.
        HashCheck.verify(app, files)
    }

    /** Check run before downloading; does nothing by default. */
    suspend fun preflight(app: CatalogApp) {}

    /** Hand the files to the package installer; throws [InstallException] on failure. */
    @Throws(InstallException::class)
    suspend fun install(app: CatalogApp, files: List<DownloadedFile>)

    /** Apply declared grants; returns warnings. */
    suspend fun applyGrants(app: CatalogApp): List<GrantWarning>

    /** Remove a package; throws [InstallException] on failure. */
    @Throws(InstallException::class)
    suspend fun uninstall(packageName: String)

    /** Remove a package's staged files; does nothing by default. */
    fun cleanup(app: CatalogApp) {}

    /** Clear an installed package's data; reports failure by default. */
    suspend fun clearData(app: CatalogApp): ClearResult =
        ClearResult.Failed(app.packageName, app.name, "not supported")
}
