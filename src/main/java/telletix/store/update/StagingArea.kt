/*
 * Downloads and verifies an app's files ahead of install, into the downloader's directory, so a
 * later install can reuse them, and prunes stale entries under root.
 */
package telletix.store.update

import java.io.File
import telletix.store.catalog.CatalogApp
import telletix.store.core.Hashing
import telletix.store.install.DownloadedFile
import telletix.store.install.Downloader
import telletix.store.install.InstallSteps

class StagingArea(private val downloader: Downloader, private val steps: InstallSteps, private val root: File) : UpdateStaging {
  override suspend fun stage(app: CatalogApp) {
    try {
      steps.preflight(app)
      val files = downloader.download(app) {}
      steps.verifyHashes(app, files)
      steps.verifySigner(app, files)
    } catch (t: Throwable) {
      downloader.cleanup(app)
      throw t
    }
  }

  override fun filesPresent(app: CatalogApp): Boolean =
    app.files.all { f -> File(downloader.dirFor(app), f.name).let { it.isFile && it.length() == f.size } }

  fun files(app: CatalogApp): List<DownloadedFile>? {
    if (!filesPresent(app)) return null
    val dir = downloader.dirFor(app)
    return runCatching {
      app.files.map { f ->
        val file = File(dir, f.name)
        // Hashes are computed again here, and any I/O error makes the whole result null.
        DownloadedFile(f.name, file, Hashing.sha256Hex(file), file.length())
      }
    }.getOrNull()
  }

  fun discard(app: CatalogApp) = downloader.cleanup(app)

  override fun retainOnly(keep: Set<String>) {
    // Keys have ':' replaced by '-' to match directory names, so keeping "a:1" spares the
    // directory "a-1".
    val safe = keep.map { it.replace(':', '-') }.toHashSet()
    root.listFiles()?.forEach { if (it.name !in safe) it.deleteRecursively() }
  }
}
