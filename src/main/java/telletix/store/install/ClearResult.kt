/*
 * Models the outcomes of a data clear: success with regrant warnings, failure with detail, a
 * missing package, or refusing the store itself.
 */
package telletix.store.install

sealed interface ClearResult {
    data class Success(
        val packageName: String,
        val appName: String,
        val warnings: List<GrantWarning> = emptyList(),
    ) : ClearResult

    data class Failed(val packageName: String, val appName: String, val detail: String) : ClearResult
    data class NotInstalled(val packageName: String) : ClearResult
    data object RefusedSelf : ClearResult
}
