/*
 * Runs AutoUpdater end to end on Robolectric: a check refreshes the signed catalog and stages
 * telletix.home 241, install commits it through a held PackageInstaller session that the test
 * answers, and a rollback record keeps the 240 APK. wire builds one chain per test, with a single
 * HttpClient feeding the catalog, download steps and staging. The InstallManager finish callback
 * reloads installed apps, informs AutoJobs and, on success, PostUpdateOptimizer. The tests cover
 * rollback after the window, confirmation by a later check, and giving up on a version that keeps
 * failing.
 */
package telletix.store.update

import android.content.Context
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import telletix.store.StoreTest
import telletix.store.app
import telletix.store.awaitUntil
import telletix.store.catalog.AppItem
import telletix.store.catalog.CatalogFactory
import telletix.store.core.Logger
import telletix.store.install.AndroidInstallSteps
import telletix.store.install.Downloader
import telletix.store.install.FileSource
import telletix.store.install.InstallManager
import telletix.store.install.Step
import telletix.store.net.HttpClient
import telletix.store.setup.MessengerOptimizer

/**
 * AutoUpdater joined to the real parts as StoreGraph joins it, except that files come from the
 * catalog's own URLs (FileSource.Catalog): the licence stand-in refuses every download.
 */
@Config(shadows = [HeldSession::class])
class AutoUpdaterTest : StoreTest() {

    private val log = Logger.NONE
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stageRoot get() = File(app.filesDir, "autoupdate/stage")
    private val rollbackDir get() = File(app.filesDir, "autoupdate/rollback")
    private lateinit var store: PrefsAutoUpdateStore
    private lateinit var updater: AutoUpdater

    @Before fun wire() {
        // Held sessions live in a companion list shared by all tests, so one left over from an
        // earlier test would otherwise be answered here.
        HeldSession.held.clear()
        serveHomeUpdate()
        signPackage(app.packageName, STORE_KEY)
        installHome(240)
        // This registers package info ahead of time for the exact path staging writes, so reading
        // the staged APK yields telletix.home 241 signed with STORE_KEY.
        archiveInfo(File(stageRoot, "$HOME-241/base.apk"), 241)

        val http = HttpClient()
        val catalog = CatalogFactory.create(app, http, log)
        val androidSteps = AndroidInstallSteps(app, http, log, FileSource.Catalog)
        val staging = StagingArea(Downloader(http, stageRoot, log, FileSource.Catalog), androidSteps, stageRoot)
        val optimizer = MessengerOptimizer(app, log)
        lateinit var installs: InstallManager
        val jobs = AutoJobs({ installs }, log)
        // Post-update work counts as idle only when no install is running and none is queued.
        val postUpdate = PostUpdateOptimizer(scope, optimizer, log, { installs.state.value.let { it.current == null && it.queued.isEmpty() } })
        installs = InstallManager(scope, StagedInstallSteps(androidSteps, staging), app.packageName, log) {
            catalog.reloadInstalled()
            jobs.onFinished(it)
            // Every finished step reaches jobs.onFinished, but only a DONE step starts the
            // post-update optimize.
            if (it.step == Step.DONE) postUpdate.onUpdated(it.packageName)
        }
        store = PrefsAutoUpdateStore(app.getSharedPreferences("autoupdate", Context.MODE_PRIVATE))
        updater = AutoUpdater(
            scope, store,
            object : UpdateCatalog {
                // A refresh counts as successful when catalog.refresh() returns null.
                override suspend fun refresh() = catalog.refresh() == null
                override suspend fun items(): List<AppItem> {
                    // The cached catalog is loaded only when none is in memory. Installed versions
                    // are reread on every call, so each check sees the version the last install
                    // left.
                    if (catalog.state.value.catalog == null) catalog.loadCached()
                    catalog.reloadInstalled()
                    return catalog.state.value.items
                }
                override fun lastRefreshMillis() = catalog.state.value.lastRefreshMillis
            },
            staging, jobs, AndroidUpdateDevice(app, androidSteps, log, postUpdate.status, optimizer),
            { false }, app.packageName, rollbackDir, log,
        )
    }

    @After fun stop() = scope.cancel()

    /**
     * The wait polls until the Deferred is completed, so runBlocking only collects the value or
     * exception, and a hang surfaces as an awaitUntil timeout.
     */
    private fun <T> Deferred<T>.finish(timeoutMs: Long = 10_000): T {
        awaitUntil(timeoutMs, "the updater") { isCompleted }
        return runBlocking { await() }
    }

    private fun check(from: Long = System.currentTimeMillis(), progress: MutableList<CheckResult> = ArrayList()) =
        scope.async { updater.check(from) { progress += it } }.finish()

    private fun installedHome() = app.packageManager.getPackageInfo(HOME, 0).longVersionCode

    /** A check stages MioConnect 241 and install runs it; returns the armed rollback record. */
    private fun updateHome(): RollbackRecord {
        val progress = CopyOnWriteArrayList<CheckResult>()
        assertEquals(CheckResult(1, 0), check(progress = progress))
        // The progress callback reports the intermediate result before staging and the final one
        // after it.
        assertEquals(listOf(CheckResult(0, 1), CheckResult(1, 0)), progress)
        assertEquals(setOf(HOME), store.staged)
        assertTrue(File(stageRoot, "$HOME-241/base.apk").isFile)

        val started = CopyOnWriteArrayList<InstallStart>()
        val install = scope.async { updater.install { started += it } }
        // This blocks until a session is committed, then installs 241 and sends success.
        answerInstall(241)
        // Waits for MioConnect's post-update compile (the OptService stand-in) before arming.
        install.finish(30_000)
        assertEquals(listOf(InstallStart.Started(listOf(HOME))), started)
        assertEquals(241L, installedHome())
        val armed = store.rollback!!
        // armedAt is taken from the record itself because it is the clock time at arming; the copy
        // is named after the old version, 240.
        assertEquals(RollbackRecord(HOME, 240, 241, "$HOME-240.apk", armed.armedAt), armed)
        assertTrue(armed.armedAt > 0)
        // The copy holds the text installHome(240) wrote as the old APK.
        assertEquals("MioConnect 240", File(rollbackDir, armed.file).readText())
        return armed
    }

    @Test
    fun unconfirmedHomeUpdateIsRolledBackAfterTheWindow() {
        val armed = updateHome()
        // No check came from MioConnect 241 and its window is over when the store starts again.
        store.rollback = armed.copy(armedAt = armed.armedAt - RollbackPolicy.WINDOW_MS)
        val rollback = scope.async { updater.resume() }
        // resume reinstalls 240 through a fresh held session.
        answerInstall(240)
        rollback.finish()
        assertEquals(240L, installedHome())
        assertNull(store.rollback)
        assertFalse(File(rollbackDir, armed.file).exists())
        // 241 is marked bad and not offered again.
        assertEquals(241L, store.badVersion(HOME))
        // With 241 recorded as bad, the next check selects nothing.
        assertEquals(CheckResult(0, 0), check())
    }

    @Test
    fun homeUpdateConfirmedByACheckIsKept() {
        val armed = updateHome()
        // MioConnect 241 asks for a check: it works.
        assertEquals(CheckResult(0, 0), check(from = 0))
        assertNull(store.rollback)
        assertFalse(File(rollbackDir, armed.file).exists())
    }

    @Test
    fun aVersionThatKeepsFailingIsGivenUp() {
        // Each round adds one failure for 241; after the third round, 241 is recorded as bad.
        repeat(3) { n ->
            // The failed job discards the staged files, so each round stages them again.
            assertEquals(CheckResult(1, 0), check())
            val install = scope.async { updater.install {} }
            // ok = false sends STATUS_FAILURE without installing anything, so 240 stays installed.
            answerInstall(241, ok = false)
            install.finish()
            assertEquals(n + 1, store.failures(HOME, 241))
            // The rollback copy taken before the failed update is dropped.
            assertNull(store.rollback)
        }
        assertEquals(240L, installedHome())
        assertEquals(241L, store.badVersion(HOME))
        assertEquals(CheckResult(0, 0), check())
    }
}
