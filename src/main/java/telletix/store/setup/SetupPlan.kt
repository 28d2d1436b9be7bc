/*
 * Turns catalog items into setup steps. The app's own package is dropped, items are keyed by
 * package, the apps are ordered by SetupOrder, and each ordered app is looked up again to attach
 * its installed details.
 */
package telletix.store.setup

import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState

/**
 * Builds the ordered setup list: every item except [selfPackage], one per package,
 * ordered by [SetupOrder.order], with the installed version and whether the app is
 * already installed attached.
 */
object SetupPlan {
    fun build(items: List<AppItem>, selfPackage: String): List<SetupItem> {
        val applyable = items.filter { it.app.packageName != selfPackage }
        // For a duplicate package, associateBy keeps the last item.
        val byPackage = applyable.associateBy { it.app.packageName }
        val ordered = SetupOrder.order(byPackage.values.map { it.app })
        return ordered.map { app ->
            val item = byPackage.getValue(app.packageName)
            SetupItem(
                app = app,
                installedVersionName = item.installed?.versionName,
                upToDate = item.state == AppState.INSTALLED,
            )
        }
    }
}
