package telletix.store.setup

import telletix.store.catalog.CatalogApp
import telletix.store.install.InstallError
import telletix.store.install.JobKind

/**
 * Runs installs for the setup wizard.
 */
interface InstallRunner {
    /**
     * Install [kind] of [app] and wait for the job to finish.
     *
     *  - Returns `null` when the job finished successfully.
     *  - Otherwise returns the error the job finished with.
     */
    suspend fun run(app: CatalogApp, kind: JobKind): InstallError?

    /**
     * Start fetching [apps] ahead of time. Does nothing by default.
     */
    fun prefetch(apps: List<CatalogApp>) {}

    /** Cancel any prefetch started by [prefetch]. Does nothing by default. */
    fun cancelPrefetch() {}
}
