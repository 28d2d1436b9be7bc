/*
 * Implements the UI backend by forwarding state flows and actions to the store graph, and adds its
 * own icon loading. Icon results are kept in an in-memory cache keyed by URL, and failed loads are
 * cached too.
 */
package telletix.store.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import telletix.store.StoreGraph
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
 * [StoreBackend] 适配器：转发给 [StoreGraph]，并自带图标加载（[BitmapFactory] 解码）与按 URL 的内存缓存。
 */
internal class RealBackend(
    private val graph: StoreGraph,
) : StoreBackend {
    /**
     * These getters read the graph on each access instead of holding their own references.
     */
    override val catalog: StateFlow<CatalogState> get() = graph.catalog.state
    override val jobs: StateFlow<JobsState> get() = graph.installs.state
    override val scope: CoroutineScope get() = graph.scope
    override val selfPackage: String get() = graph.selfPackage
    override val setup: SetupController get() = graph.setup
    override val postUpdate: StateFlow<PostUpdateStatus> get() = graph.postUpdate
    override val wifi: StateFlow<Boolean> get() = graph.wifi.connected

    override fun recheckWifi() = graph.wifi.recheck()
    override suspend fun refresh(): CatalogError? = graph.catalog.refresh()
    override suspend fun reloadInstalled() = graph.catalog.reloadInstalled()
    override fun install(app: CatalogApp, kind: JobKind, selfUpdateConfirmed: Boolean): EnqueueResult =
        graph.installs.install(app, kind, selfUpdateConfirmed)
    /**
     * Unlike install, this always passes false as the second argument, whatever the caller wants.
     */
    override fun updateAll(apps: List<CatalogApp>): Map<String, EnqueueResult> =
        graph.installs.updateAll(apps, false)
    override fun uninstall(packageName: String, appName: String): EnqueueResult =
        graph.installs.uninstall(packageName, appName)
    override fun cancel(packageName: String) = graph.installs.cancel(packageName)
    override suspend fun clearData(app: CatalogApp): ClearResult = graph.clearData(app)
    override fun dismissFinished(id: Long) = graph.installs.dismissFinished(id)

    // 图标获取：经 HTTP 读取（有字节上限）后解码，结果（失败时为 null）按 URL 缓存。
    private val icons = HashMap<String, ImageBitmap?>()
    override suspend fun loadIcon(url: String): ImageBitmap? {
        synchronized(icons) {
            // containsKey separates a cached failure, stored as null, from a URL that has never
            // been requested.
            if (icons.containsKey(url)) return icons[url]
        }
        // The lock is not held during the download. Concurrent calls for the same URL can each
        // fetch it, and the result written last stays in the cache.
        val bmp = withContext(Dispatchers.IO) {
            try {
                val bytes = graph.http.readAll(url, MAX_ICON_BYTES)
                // decodeByteArray returns null for bytes it cannot decode, and that null is cached
                // like any other result.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (e: Exception) {
                null
            }
        }
        synchronized(icons) { icons[url] = bmp }
        return bmp
    }

    private companion object {
        // 图标字节上限（远程图标读取上限）。
        const val MAX_ICON_BYTES = 512L * 1024L
    }
}
