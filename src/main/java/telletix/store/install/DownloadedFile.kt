/*
 * Pairs a downloaded file on disk with its name, sha256 string and size.
 */
package telletix.store.install

import java.io.File

data class DownloadedFile(
    val name: String,
    val file: File,
    val sha256: String,
    val size: Long,
)
