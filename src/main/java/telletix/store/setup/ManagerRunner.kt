/*
 * Drives an install through InstallManager and suspends until it settles, turning the job's final
 * step into an InstallError or null. Progress is read only from the manager's shared state flow,
 * and the prefetch calls pass straight through to the manager.
 */
package telletix.store.setup

import kotlinx.coroutines.flow.first
import telletix.store.catalog.CatalogApp
import telletix.store.install.InstallError
import telletix.store.install.InstallManager
import telletix.store.install.JobKind
import telletix.store.install.Step

/**
 * [InstallRunner] backed by [InstallManager].
 */
class ManagerRunner(private val installs: InstallManager) : InstallRunner {

    override suspend fun run(app: CatalogApp, kind: JobKind): InstallError? {
        // Ids finished before the call are excluded later, so an older finished job for the same
        // package can't be taken as this install's result.
        val before = installs.state.value.finished.mapTo(HashSet()) { it.id }

        installs.install(app, kind, true)

        // Wait until a finished job for this package shows up whose id wasn't
        // already finished before the install was started.
        val settled = installs.state.first { jobs ->
            jobs.finished.any { it.packageName == app.packageName && it.id !in before }
        }

        // The state returned by first holds at least one matching job, so last cannot throw here;
        // it picks the last such entry in the list.
        return settled.finished
            .last { it.packageName == app.packageName && it.id !in before }
            // Remove the job from the finished list.
            .run {
                installs.dismissFinished(id)
                // Anything that didn't reach DONE is reported as its error,
                // or as a cancellation when it has none.
                when {
                    step == Step.DONE -> null
                    error != null -> error
                    else -> InstallError.Cancelled
                }
            }
    }

    override fun prefetch(apps: List<CatalogApp>) {
        installs.prefetch(apps)
    }

    override fun cancelPrefetch() {
        installs.cancelPrefetch()
    }
}
