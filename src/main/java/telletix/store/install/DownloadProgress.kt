/*
 * Carries download progress for one file within a multi-file batch.
 */
package telletix.store.install

/**
 * The fraction clamps overshoot, so 150 bytes done of 100 total reads as 1f.
 */
data class DownloadProgress(
    val fileIndex: Int,
    val fileCount: Int,
    val fileName: String,
    val bytesDone: Long,
    val bytesTotal: Long,
    val bytesPerSecond: Long,
) {
    /** Completion in `0f..1f`, 0 while the total is not positive. */
    val fraction: Float
        get() = if (bytesTotal > 0) (bytesDone.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
}
