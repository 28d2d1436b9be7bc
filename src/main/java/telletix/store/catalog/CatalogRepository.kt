/*
 * Keeps a StateFlow of the catalog and its app items, built from the store's current catalog and a
 * lookup of installed apps. loadCached shows what is already stored. refresh fetches the catalog,
 * hands the bytes and signature to the store to accept, then re-reads the store, so the state only
 * ever holds what the store holds. reloadInstalled rebuilds the items from the catalog already in
 * state. Store and installed-app lookups run on the io context.
 */
package telletix.store.catalog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import telletix.store.core.Logger
import telletix.store.net.NetException
import kotlin.coroutines.CoroutineContext

/** Repositorio de catálogo. La verdad vive en `CatalogStore`; este estado es sólo su
 *  *proyección*, combinada con las apps instaladas. */
class CatalogRepository(
    private val fetcher: CatalogFetcher,
    private val store: CatalogStore,
    private val installed: InstalledApps,
    private val log: Logger = Logger.NONE,
    private val io: CoroutineContext = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // This is the only writable copy of the state. Every change goes through update, so two
    // concurrent copies cannot overwrite each other's fields.
    private val _state = MutableStateFlow(CatalogState())
    val state: StateFlow<CatalogState> = _state.asStateFlow()

    /** Carga el catálogo guardado (si existe) para mostrar datos de inmediato. */
    suspend fun loadCached() {
        withContext(io) {
            val cached = store.current()
            _state.update { it.copy(catalog = cached, items = items(cached)) }
        }
    }

    /** Descarga, valida y guarda. `null` = catálogo nuevo adoptado; si no, devuelve el error
     *  y el estado conserva el último catálogo válido del almacén. */
    suspend fun refresh(): CatalogError? = withContext(io) {
        // Observers see the flag while the network call runs. The final update of the same call
        // clears it.
        _state.update { it.copy(refreshing = true) }
        val error = try {
            val raw = fetcher.fetch()
            // The store decides whether to accept. The fetched bytes never reach the state
            // directly, so a rejected download leaves the previous catalog visible.
            when (val r = store.accept(raw.bytes, raw.signature)) {
                is AcceptResult.Accepted -> null
                is AcceptResult.Rejected -> CatalogError.Rejected(r)
            }
        } catch (e: NetException) {
            log.w("catalog fetch failed: ${e.kind} ${e.url}", e)
            // A network failure becomes a returned error instead of a thrown exception.
            CatalogError.Network(e)
        }
        // The store is re-read whatever the outcome: after Accepted this is the new catalog,
        // otherwise the last stored one.
        val cached = store.current()
        _state.update {
            it.copy(
                catalog = cached,
                items = items(cached),
                refreshing = false,
                error = error,
                lastRefreshMillis = now(),
            )
        }
        error
    }

    /** Recalcula estado instalado/actualizable tras instalar o desinstalar. */
    suspend fun reloadInstalled() {
        withContext(io) {
            // Uses the catalog already in state and does not re-read the store.
            _state.update { it.copy(items = items(it.catalog)) }
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    // A null catalog yields an empty list. The installed versionCode is null for apps that are not
    // installed.
    private fun items(c: Catalog?): List<AppItem> = c?.apps.orEmpty().map { app ->
        val ins = installed.get(app.packageName)
        AppItem(app = app, installed = ins, state = AppState.of(ins?.versionCode, app.versionCode))
    }
}
