package telletix.store.update

import org.junit.Assert.assertEquals
import org.junit.Test
import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.InstalledInfo

/** The rules the auto-update service and the Updates screen rest on. */
class UpdateRulesTest {

    private fun item(pkg: String, catalog: Long, installed: Long?, auto: Boolean = true) = AppItem(
        CatalogApp(pkg, pkg, catalog, "v$catalog", emptyList(), "", emptyList(), emptyList(), null, null, null, auto = auto),
        installed?.let { InstalledInfo(it, "v$it") },
        AppState.of(installed, catalog),
    )

    @Test
    fun selectKeepsOptedInInstalledNewerAboveBadVersion_homeLast() {
        val items = listOf(
            item("telletix.home", 241, 240),
            item("org.plain.app", 5, 4),
            item("org.not.auto", 5, 4, auto = false),
            item("org.not.installed", 5, null),
            item("org.same.version", 5, 5),
            item("org.newer.installed", 5, 6),
            item("org.bad.version", 7, 4),   // bad at 7: that version is skipped
            item("org.bad.older", 8, 4),     // bad at 7: 8 is newer than the bad one
            item("telletix.store", 9, 1),    // the store never updates itself here
            item("com.waze", 3, 2),
        )
        val bad = mapOf("org.bad.version" to 7L, "org.bad.older" to 7L)
        val picked = AutoUpdateRules.select(items, "telletix.store") { bad[it] ?: 0L }
        assertEquals(
            listOf("com.waze", "org.plain.app", "org.bad.older", "telletix.home"),
            picked.map { it.packageName },
        )
    }

    @Test
    fun diffOrdersBySetupWithSelfLast() {
        val rows = UpdatePlan.diff(
            listOf(
                item("telletix.store", 9, 1, auto = false),
                item("telletix.home", 241, 240),
                item("org.plain.app", 5, 4),
                item("org.current", 5, 5),
                item("com.waze", 3, 2),
            ),
            "telletix.store",
        )
        assertEquals(
            listOf("com.waze", "org.plain.app", "telletix.home", "telletix.store"),
            rows.map { it.app.packageName },
        )
        assertEquals(listOf(false, false, false, true), rows.map { it.isSelf })
        assertEquals(240L to 241L, rows[2].fromCode to rows[2].toCode)
    }

    @Test
    fun rollbackPolicyBranches() {
        val w = RollbackPolicy.WINDOW_MS
        val fresh = RollbackRecord("telletix.home", 240, 241, "telletix.home-240.apk")
        val armed = fresh.copy(armedAt = 1_000L)
        // Not installed, or another version than the update: the record is stale.
        assertEquals(RollbackDecision.Clear, RollbackPolicy.decide(armed, null, 2_000L))
        assertEquals(RollbackDecision.Clear, RollbackPolicy.decide(armed, 240, 2_000L))
        // Just updated: arm.
        assertEquals(RollbackDecision.Arm, RollbackPolicy.decide(fresh, 241, 2_000L))
        // Inside the window: wait for the rest; a clock behind armedAt waits the whole window.
        assertEquals(RollbackDecision.Wait(w - 500), RollbackPolicy.decide(armed, 241, 1_500L))
        assertEquals(RollbackDecision.Wait(w), RollbackPolicy.decide(armed, 241, 500L))
        // Window over and still on the update: roll back.
        assertEquals(RollbackDecision.Rollback, RollbackPolicy.decide(armed, 241, 1_000L + w))
    }
}
