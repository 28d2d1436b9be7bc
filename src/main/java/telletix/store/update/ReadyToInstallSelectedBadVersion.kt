/*
 * Exposes AutoUpdateStore.badVersion as a (String) -> Long function and forwards each version
 * string unchanged to the held store.
 */
package telletix.store.update

/** The bad-version lookup used by `readyToInstall`; delegates to [AutoUpdateStore.badVersion]. */
private class ReadyToInstallSelectedBadVersion(private val store: AutoUpdateStore) : (String) -> Long {
    override fun invoke(version: String) = store.badVersion(version)
}
