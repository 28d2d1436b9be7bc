package telletix.store

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import telletix.store.install.InstallManager
import telletix.store.install.JobKind
import telletix.store.setup.PackageSteps
import telletix.store.setup.ScriptedOptService
import telletix.store.setup.SetupPhase
import telletix.store.setup.catalogApp
import telletix.store.update.PostUpdateStatus

/** Job 10: after another app installs or updates, MioConnect optimizes it (StoreGraph's wiring). */
class PostUpdateFlowTest : StoreTest() {

    /** The store's installs, with steps behind the licence (the licence stand-in refuses all). */
    private fun installsBehindTheLicence() = InstallManager::class.java.getDeclaredField("steps")
        .apply { isAccessible = true }.set(graph.installs, PackageSteps())

    @Test
    fun anUpdatedAppIsOptimizedAndTheUpdatesScreenShowsIt() {
        installPackage("com.waze", 1040000)
        val mio = ScriptedOptService(app, held = true)
        launchStore()
        installsBehindTheLicence()
        awaitUntil(what = "catalog") { graph.catalog.state.value.items.size == 4 }
        byTag("nav_updates").click()
        byTag("action_com.waze").click()

        awaitUntil(what = "optimize asked") { mio.requests.isNotEmpty() }
        awaitUntil(what = "status line") { findTag("upd_opt_status") != null }
        assertEquals(listOf("Optimizing 1 of 1"), byTag("upd_opt_status").texts())
        mio.release()
        awaitUntil(what = "idle") { graph.postUpdate.value == PostUpdateStatus.Idle }
        assertNull(findTag("upd_opt_status"))
        assertEquals(listOf(listOf("com.waze")), mio.requests)
    }

    @Test
    fun notForTheStoreItselfNorWhileSetupRunsNorOnUninstall() {
        val mio = ScriptedOptService(app, held = true)
        runBlocking { graph.catalog.refresh() }
        installsBehindTheLicence()
        // Setup installs every app; while it optimizes (held), another app installs too.
        graph.setup.start()
        awaitUntil(what = "setup optimizing") { mio.requests.isNotEmpty() }
        assertEquals(SetupPhase.OPTIMIZING, graph.setup.state.value.phase)
        graph.installs.install(catalogApp("x.other"), JobKind.INSTALL)
        awaitUntil(what = "x.other installed") { graph.installs.state.value.finished.any { it.packageName == "x.other" } }
        mio.release()
        awaitUntil(what = "setup done") { graph.setup.state.value.phase == SetupPhase.DONE }
        // Nor after the store's own update (confirmed), nor after an uninstall.
        graph.installs.install(catalogApp(app.packageName, 99), JobKind.UPDATE, selfUpdateConfirmed = true)
        graph.installs.uninstall("x.other", "x.other")

        // Longer than the post-update optimizer's settle time: nothing more was sent to MioConnect.
        val until = System.currentTimeMillis() + 2_500
        awaitUntil { System.currentTimeMillis() > until }
        assertEquals(1, mio.requests.size)
        assertEquals(PostUpdateStatus.Idle, graph.postUpdate.value)
        // Once setup is over, a fresh install is optimized.
        graph.installs.install(catalogApp("x.fresh"), JobKind.INSTALL)
        awaitUntil(what = "x.fresh optimized") { mio.requests.size == 2 }
        assertEquals(listOf("x.fresh"), mio.requests[1])
    }
}
