/*
 * Immutable snapshot of one job. finished is true exactly when step is DONE or ERROR. failedStep
 * and error are documented for the ERROR case and default to null.
 */
package telletix.store.install

/** Snapshot of one job. */
data class JobState(
    val id: Long,
    val packageName: String,
    /** Display name of the app. */
    val appName: String,
    val kind: JobKind,
    /** Current step, or the terminal [Step.DONE] / ERROR. */
    val step: Step,
    val selfUpdate: Boolean = false,
    /** Live download progress. */
    val progress: DownloadProgress? = null,
    /** For ERROR: which step failed and why. */
    val failedStep: Step? = null,
    val error: InstallError? = null,
    val warnings: List<GrantWarning> = emptyList(),
) {
    val finished: Boolean get() = step == Step.DONE || step == Step.ERROR
}
