/*
 * Clears an installed catalog app's data through the cleaner, then re-applies its catalog grants,
 * turning every outcome into a ClearResult.
 */
package telletix.store.install

import telletix.store.catalog.CatalogApp
import telletix.store.core.Logger

class ClearDataManager(
    private val selfPackage: String,
    private val cleaner: AppDataCleaner,
    private val isInstalled: (String) -> Boolean,
    /** Re-applies the catalog grants after a clear. */
    private val regrant: suspend (CatalogApp) -> List<GrantWarning>,
    private val log: Logger = Logger.NONE,
) {
    suspend fun clear(app: CatalogApp): ClearResult {
        val pkg = app.packageName
        // Refuses the store's own package before any install check or cleaning happens.
        if (pkg == selfPackage) return ClearResult.RefusedSelf
        if (!isInstalled(pkg)) return ClearResult.NotInstalled(pkg)
        val ok = try {
            cleaner.clear(pkg)
        } catch (e: Exception) {
            log.w("clear data $pkg failed", e)
            return ClearResult.Failed(
                pkg,
                app.name,
                "${e.javaClass.simpleName}: ${e.message.orEmpty()}".trimEnd(' ', ':'),
            )
        }
        log.i("clear data $pkg: $ok")
        // A false return from the cleaner stops here, so grants are not re-applied.
        if (!ok) return ClearResult.Failed(pkg, app.name, "system refused")
        val warnings = try {
            regrant(app)
        } catch (e: Exception) {
            log.w("regrant after clear $pkg failed", e)
            // A failed regrant still reports Success, only with no warnings, since the data is
            // already cleared.
            emptyList()
        }
        return ClearResult.Success(pkg, app.name, warnings)
    }
}
