/*
 * Keeps catalog items that are opted in, installed, strictly newer and above their recorded bad
 * version. It then passes them through UpdatePlan.diff and drops every entry that diff marks as
 * self.
 */
package telletix.store.update

import telletix.store.catalog.AppItem
import telletix.store.catalog.CatalogApp

/** Picks the catalog apps that are eligible for an automatic update. */
internal object AutoUpdateRules {

  fun select(
    items: List<AppItem>,
    selfPackage: String,
    badVersion: (String) -> Long,
  ): List<CatalogApp> = items
    .filter { item ->
      val installed = item.installed
      item.app.auto &&                                           // opted in by the catalog
      item.app.packageName != selfPackage &&                     // not this store itself
      installed != null &&                                       // only apps already installed
      installed.versionCode < item.app.versionCode &&            // genuinely newer
      item.app.versionCode > badVersion(item.app.packageName)    // newer than the known bad version
    }
    .let { UpdatePlan.diff(it, selfPackage) }
    .filterNot { it.isSelf }
    .map { it.app }
}
