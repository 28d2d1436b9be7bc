/*
 * Wraps an AutoUpdateStore so that its badVersion lookup can be passed around as a (String) ->
 * Long function.
 */
package telletix.store.update

/** The bad-version lookup used by the check path; delegates to [AutoUpdateStore.badVersion]. */
private class CheckSelectedBadVersion(private val store: AutoUpdateStore) : (String) -> Long {
    override fun invoke(version: String) = store.badVersion(version)
}
