package telletix.store.update

import telletix.store.catalog.CatalogApp
import telletix.store.install.InstallException

/**
 * The APK cache side of an update: [filesPresent] (are [app]'s APK(s) staged?), [stage]
 * (stage them) and [retainOnly] (trim the cache to a keep set).
 */
interface UpdateStaging {
    /** True when the APK(s) [app] needs are in the cache. */
    fun filesPresent(app: CatalogApp): Boolean

    /** Stage [app]'s APK(s) into the cache; throws [InstallException] when staging failed. */
    @Throws(InstallException::class)
    suspend fun stage(app: CatalogApp)

    /** Keep only the cache entries named in [keep]. */
    fun retainOnly(keep: Set<String>)
}
