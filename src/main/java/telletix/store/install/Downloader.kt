/*
 * Downloads every file the source gives for an app into its own folder under root, hashing each
 * file as it is written and reporting progress per file. A failed fetch becomes InstallError.Network,
 * a failed write InstallError.Storage.
 */
package telletix.store.install

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogFile
import telletix.store.core.Hashing
import telletix.store.core.Logger
import telletix.store.net.HttpClient
import telletix.store.net.NetError
import telletix.store.net.NetException

/**
 * Each version gets its own folder under root, named package and version code joined by a dash.
 * For example, com.waze at 1041000 lands in com.waze-1041000, so cleanup of one version leaves
 * other versions' folders alone.
 */
class Downloader(
    private val http: HttpClient,
    private val root: File,
    private val log: Logger,
    private val source: FileSource,
) {
    fun dirFor(app: CatalogApp): File = File(root, "${app.packageName}-${app.versionCode}")

    fun cleanup(app: CatalogApp) {
        dirFor(app).deleteRecursively()
    }

    suspend fun download(app: CatalogApp, onProgress: (DownloadProgress) -> Unit): List<DownloadedFile> {
        val files = source.files(app)
        val dir = dirFor(app)
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists, and that case would otherwise be reported as a storage failure.
        if (!dir.isDirectory && !dir.mkdirs()) throw InstallException(InstallError.Storage("cannot create $dir"))
        // Files are fetched one after another in list order. The first failure throws, so later
        // files are not fetched and earlier ones stay on disk until cleanup.
        return files.mapIndexed { i, f -> fetch(f, File(dir, f.name), i, files.size, onProgress) }
    }

    private suspend fun fetch(
        f: CatalogFile,
        target: File,
        index: Int,
        count: Int,
        onProgress: (DownloadProgress) -> Unit,
    ): DownloadedFile {
        // The hash is built over the same chunks as they are written, so the file never has to be
        // read back.
        val md = Hashing.newSha256()
        val started = System.nanoTime()
        var done = 0L
        try {
            http.open(f.url).use { response ->
                FileOutputStream(target).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Lets a cancelled job stop between chunks.
                        currentCoroutineContext().ensureActive()
                        // Read errors become NetException here, so the outer handlers report them
                        // as network failures. Errors from out.write stay IOException and become
                        // storage failures.
                        val n = try {
                            response.body.read(buf)
                        } catch (e: IOException) {
                            throw NetException(NetError.IO, f.url, message = e.message ?: e.javaClass.simpleName, cause = e)
                        }
                        if (n < 0) break
                        out.write(buf, 0, n)
                        md.update(buf, 0, n)
                        done += n
                        val ms = (System.nanoTime() - started) / 1_000_000
                        // Speed is bytes per second since the fetch began: 131072 bytes after 250
                        // ms gives 131072 * 1000 / 250 = 524288. Under one millisecond it is 0,
                        // which avoids dividing by zero.
                        onProgress(DownloadProgress(index, count, f.name, done, f.size, if (ms > 0) done * 1000 / ms else 0L))
                    }
                }
            }
        } catch (e: NetException) {
            throw InstallException(InstallError.Network(e), e)
        } catch (e: IOException) {
            throw InstallException(InstallError.Storage(e.message), e)
        }
        log.i("downloaded ${f.name}: $done bytes")
        // The size reported is the count of bytes actually read, not the size the catalog
        // declares.
        return DownloadedFile(f.name, target, Hashing.hex(md.digest()), done)
    }
}
