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
        // Setup installs every app; while it optimizes (held), another app installs too. Jobs run
        // one at a time, each told to the store before the next runs: the uninstall after it
        // shows the install was told while setup ran.
        graph.setup.start()
        awaitUntil(what = "setup optimizing") { mio.requests.isNotEmpty() }
        assertEquals(SetupPhase.OPTIMIZING, graph.setup.state.value.phase)
        graph.installs.install(catalogApp("x.other"), JobKind.INSTALL)
        graph.installs.uninstall("x.gone", "x.gone")
        awaitUntil(what = "both jobs") { graph.installs.state.value.finished.any { it.packageName == "x.gone" } }
        mio.release()
        awaitUntil(what = "setup done") { graph.setup.state.value.phase == SetupPhase.DONE }
        // Nor after the store's own update (confirmed), nor after an uninstall; once setup is over,
        // a fresh install is, and alone.
        graph.installs.install(catalogApp(app.packageName, 99), JobKind.UPDATE, selfUpdateConfirmed = true)
        graph.installs.uninstall("x.other", "x.other")
        graph.installs.install(catalogApp("x.fresh"), JobKind.INSTALL)
        awaitUntil(what = "x.fresh optimized") { "x.fresh" in mio.requests.flatten() }
        assertEquals(listOf(listOf("x.fresh")), mio.requests.drop(1))
    }
}
