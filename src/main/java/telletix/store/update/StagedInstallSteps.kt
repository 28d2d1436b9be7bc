/*
 * Wraps another InstallSteps so an install can reuse files already staged for the app, passing
 * every other step to the inner object unchanged. The download step checks the staging area first
 * on the IO dispatcher. It falls back to a real download only when the staged files are missing or
 * unreadable. Cleanup runs the inner cleanup first and then discards the staged copy.
 */
package telletix.store.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import telletix.store.catalog.CatalogApp
import telletix.store.install.ClearResult
import telletix.store.install.DownloadProgress
import telletix.store.install.DownloadedFile
import telletix.store.install.GrantWarning
import telletix.store.install.InstallSteps

class StagedInstallSteps(private val inner: InstallSteps, private val staging: StagingArea) : InstallSteps {
  override suspend fun preflight(app: CatalogApp) = inner.preflight(app)

  override suspend fun download(app: CatalogApp, onProgress: (DownloadProgress) -> Unit): List<DownloadedFile> =
    withContext(Dispatchers.IO) { staging.files(app) } ?: inner.download(app, onProgress)

  override suspend fun verifyHashes(app: CatalogApp, files: List<DownloadedFile>) = inner.verifyHashes(app, files)

  override suspend fun verifySigner(app: CatalogApp, files: List<DownloadedFile>) =
    inner.verifySigner(app, files)

  override suspend fun install(app: CatalogApp, files: List<DownloadedFile>) = inner.install(app, files)

  override suspend fun applyGrants(app: CatalogApp): List<GrantWarning> = inner.applyGrants(app)

  override suspend fun clearData(app: CatalogApp): ClearResult = inner.clearData(app)

  override fun cleanup(app: CatalogApp) {
    inner.cleanup(app)
    staging.discard(app)
  }

  override suspend fun uninstall(packageName: String) = inner.uninstall(packageName)
}
