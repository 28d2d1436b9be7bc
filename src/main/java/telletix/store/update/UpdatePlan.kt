/*
 * Narrows catalog items to installed packages with an update waiting and turns each into an
 * UpdateRow holding its installed and catalog versions. Rows follow SetupOrder, except the store's
 * own package, which is left out of that ordering and appended last. installed() returns the other
 * installed items.
 */
package telletix.store.update

import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.catalog.CatalogApp
import telletix.store.setup.SetupOrder

/**
 * The pure logic of the Update page: which installed packages an update pass will touch and in
 * what order.
 */
object UpdatePlan {
    /**
     * Installed packages whose state is [AppState.UPDATE_AVAILABLE], in setup order, with
     * [selfPackage] (if stale) moved to the end.
     */
    fun diff(items: List<AppItem>, selfPackage: String): List<UpdateRow> {
        // Keeping only items with an installed version is what lets the row mapping below read
        // installed!! without a null.
        val stale = items.filter { it.state == AppState.UPDATE_AVAILABLE && it.installed != null }
        // Everything except our own package goes in setup order.
        val bySetup = SetupOrder.order(
            stale.map { it.app }.filter { it.packageName != selfPackage }
        ).map { it.packageName }
        // associateBy keeps the last item when a package name repeats.
        val byPackage = stale.associateBy { it.app.packageName }
        // getValue throws if SetupOrder returns a package not in stale.
        val orderedStale = bySetup.map { pkg -> byPackage.getValue(pkg) }
        // Our own row sorts last.
        val self = byPackage[selfPackage]
        // With stale a, self, b and setup order b, a, rows come out b, a, self; listOfNotNull adds
        // nothing when self is not stale.
        return (orderedStale + listOfNotNull(self)).map { item ->
            UpdateRow(
                app = item.app,
                fromName = item.installed!!.versionName,
                fromCode = item.installed.versionCode,
                toName = item.app.versionName,
                toCode = item.app.versionCode,
                isSelf = item.app.packageName == selfPackage,
            )
        }
    }

    /** Installed packages that are not waiting for an update. */
    fun installed(items: List<AppItem>): List<AppItem> =
        items.filter { it.installed != null && it.state != AppState.UPDATE_AVAILABLE }
}
