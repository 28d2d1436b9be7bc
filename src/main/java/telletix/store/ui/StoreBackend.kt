/*
 * Sets out what the store screens need from the layer that holds the catalog, install jobs and
 * setup state.
 */
package telletix.store.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogError
import telletix.store.catalog.CatalogState
import telletix.store.install.ClearResult
import telletix.store.install.EnqueueResult
import telletix.store.install.JobKind
import telletix.store.install.JobsState
import telletix.store.setup.SetupController
import telletix.store.update.PostUpdateStatus

/**
 * The backend state and operations the store UI uses: catalog, jobs, post-update
 * status and Wi-Fi state as flows, the [SetupController], a [scope] for launching
 * coroutines, and install, uninstall, refresh and icon loading.
 */
interface StoreBackend {
    val scope: CoroutineScope
    val wifi: StateFlow<Boolean>
    val catalog: StateFlow<CatalogState>
    val jobs: StateFlow<JobsState>
    val postUpdate: StateFlow<PostUpdateStatus>
    val setup: SetupController
    val selfPackage: String?

    fun recheckWifi()
    /**
     * Suspends until the refresh completes and hands back a nullable CatalogError.
     */
    suspend fun refresh(): CatalogError?
    suspend fun reloadInstalled()
    fun install(app: CatalogApp, kind: JobKind, selfUpdateConfirmed: Boolean): EnqueueResult
    /**
     * Returns one EnqueueResult per String key, so each outcome can be checked on its own.
     */
    fun updateAll(apps: List<CatalogApp>): Map<String, EnqueueResult>
    fun uninstall(packageName: String, appName: String): EnqueueResult
    fun cancel(packageName: String)
    fun dismissFinished(id: Long)
    /**
     * Suspending, unlike install and uninstall, which return their EnqueueResult without
     * suspending.
     */
    suspend fun clearData(app: CatalogApp): ClearResult
    suspend fun loadIcon(url: String): ImageBitmap?
}
