package telletix.store.update

import telletix.store.catalog.CatalogApp

/**
 * The job runner behind an update pass: [update] runs one app's job and [active] reports whether a
 * job is already in flight.
 */
interface UpdateJobs {
    /** Another job is in flight. */
    fun active(): Boolean

    /** Run one app's update job; true = applied cleanly. */
    suspend fun update(app: CatalogApp): Boolean
}
