package telletix.store.install

/**
 * Job queue state: [current] holds the running job; [queued] holds the
 * waiting ones.
 */
data class JobsState(
    val current: JobState? = null,
    val queued: List<JobState> = emptyList(),
    /** Finished jobs. */
    val finished: List<JobState> = emptyList(),
    /** Live download progress keyed by package. */
    val downloads: Map<String, DownloadProgress> = emptyMap(),
) {
    /**
     * The job for [packageName] — the current one or a queued one, if any.
     * Jobs in [finished] are not searched.
     */
    fun jobFor(packageName: String): JobState? =
        current?.takeIf { it.packageName == packageName }
            ?: queued.firstOrNull { it.packageName == packageName }

    /** Live download progress for [packageName], if any. */
    fun downloadFor(packageName: String): DownloadProgress? = downloads[packageName]
}
