/*
 * Contract for refreshing an update catalog and reading its items.
 */
package telletix.store.update

import telletix.store.catalog.AppItem

interface UpdateCatalog {
  suspend fun refresh(): Boolean

  fun lastRefreshMillis(): Long?

  suspend fun items(): List<AppItem>
}
