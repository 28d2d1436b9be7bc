/*
 * What InstallManager did with a request to queue a job.
 */
package telletix.store.install

enum class EnqueueResult { QUEUED, ALREADY_QUEUED, NEEDS_SELF_UPDATE_CONFIRMATION, REFUSED_SELF_UNINSTALL }
