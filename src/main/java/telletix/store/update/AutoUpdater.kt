/*
 * Runs the auto-update service's work for the home app. check refreshes a stale catalog, stages the
 * eligible updates and reports staged and pending counts; install runs what is staged through the
 * job queue. Before the home app is updated its installed APK is kept as a rollback copy; evaluate
 * arms the record after the update and rolls back a home update that no check confirmed in time.
 */
package telletix.store.update

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import telletix.store.catalog.CatalogApp
import telletix.store.core.Logger
import telletix.store.install.InstallException

class AutoUpdater internal constructor(
    private val scope: CoroutineScope,
    private val store: AutoUpdateStore,
    private val catalog: UpdateCatalog,
    private val staging: UpdateStaging,
    private val jobs: UpdateJobs,
    private val device: UpdateDevice,
    private val busy: () -> Boolean,
    private val selfPackage: String,
    private val rollbackDir: File,
    private val log: Logger,
    private val now: () -> Long = System::currentTimeMillis,
) {

    /** Refreshes a catalog older than [from], stages the eligible updates and counts them. */
    suspend fun check(from: Long, onProgress: (CheckResult) -> Unit): CheckResult {
        // Only the home app can ask, so a check while its new version is installed confirms it.
        store.rollback?.let { r -> if (device.installedVersion(r.pkg) == r.toVersion) clearRollback(r) }
        if (busy()) return CheckResult(0, 0, busy = true)
        if (maxOf(store.lastFetchMillis, catalog.lastRefreshMillis() ?: 0L) < from) {
            if (catalog.refresh()) store.lastFetchMillis = now()
            else log.w("autoupdate: catalog refresh failed")
        }
        val eligible = AutoUpdateRules.select(catalog.items(), selfPackage, store::badVersion)
        val staged = LinkedHashSet<CatalogApp>()
        onProgress(CheckResult(0, eligible.size))
        for (app in eligible) {
            if (!staging.filesPresent(app)) {
                try {
                    staging.stage(app)
                } catch (e: InstallException) {
                    // Left pending; the next check tries again.
                    log.w("autoupdate: staging ${app.packageName} failed", e)
                    continue
                }
            }
            staged += app
            onProgress(CheckResult(staged.size, eligible.size - staged.size))
        }
        staging.retainOnly(staged.map { "${it.packageName}:${it.versionCode}" }.toSet())
        store.staged = staged.map { it.packageName }.toSet()
        return CheckResult(staged.size, eligible.size - staged.size)
    }

    /** Installs what is staged, one update job at a time. */
    suspend fun install(onStart: (InstallStart) -> Unit) {
        if (busy()) return onStart(InstallStart.Refused("busy"))
        if (jobs.active()) return onStart(InstallStart.Refused("jobs active"))
        val ready = readyToInstall()
        if (ready.isEmpty()) return onStart(InstallStart.Refused("nothing staged"))
        onStart(InstallStart.Started(ready.map { it.packageName }))
        for (app in ready) {
            val home = app.packageName == HOME
            if (home) keepRollbackCopy(app)
            val ok = jobs.update(app)
            if (!ok) {
                val n = store.failures(app.packageName, app.versionCode) + 1
                store.setFailures(app.packageName, app.versionCode, n)
                // A version that keeps failing is not tried again.
                if (n >= MAX_FAILURES) store.setBadVersion(app.packageName, app.versionCode)
                log.w("autoupdate: ${app.packageName} ${app.versionCode} failed ($n)")
            }
            if (home) {
                if (ok) device.afterHomeReplaced(false)
                // Arms the record after a good update, drops it after a failed one.
                evaluate()
            }
        }
    }

    /** Run once at process start: picks up a rollback record left by an earlier process. */
    suspend fun resume() = evaluate()

    /** Applies [RollbackPolicy] to the rollback record, if there is one. */
    internal suspend fun evaluate(at: Long = now()) {
        val r = store.rollback ?: return
        when (val d = RollbackPolicy.decide(r, device.installedVersion(r.pkg), at)) {
            RollbackDecision.Clear -> clearRollback(r)
            RollbackDecision.Arm -> {
                store.rollback = r.copy(armedAt = at)
                scope.launch { scheduleEvaluation(RollbackPolicy.WINDOW_MS, this@AutoUpdater) }
            }
            is RollbackDecision.Wait -> scope.launch { scheduleEvaluation(d.remainingMs, this@AutoUpdater) }
            RollbackDecision.Rollback -> {
                store.setBadVersion(r.pkg, r.toVersion)
                val err = device.installDowngrade(r.pkg, r.fromVersion, File(rollbackDir, r.file))
                if (err != null) {
                    // The record stays, so the next start tries again.
                    log.w("autoupdate: rollback of ${r.pkg} to ${r.fromVersion} failed: $err")
                    return
                }
                log.i("autoupdate: rolled ${r.pkg} back from ${r.toVersion} to ${r.fromVersion}")
                clearRollback(r)
                device.afterHomeReplaced(true)
            }
        }
    }

    // Staged, still eligible and with its files present.
    private suspend fun readyToInstall(): List<CatalogApp> {
        val staged = store.staged
        return AutoUpdateRules.select(catalog.items(), selfPackage, store::badVersion)
            .filter { it.packageName in staged && staging.filesPresent(it) }
    }

    private fun keepRollbackCopy(app: CatalogApp) {
        val from = device.installedVersion(app.packageName) ?: return
        rollbackDir.mkdirs()
        val file = File(rollbackDir, "${app.packageName}-$from.apk")
        if (device.copyInstalledApk(app.packageName, file)) {
            store.rollback = RollbackRecord(app.packageName, from, app.versionCode, file.name)
        } else {
            file.delete()
            log.w("autoupdate: no rollback copy of ${app.packageName}, updating without one")
        }
    }

    private fun clearRollback(r: RollbackRecord) {
        store.rollback = null
        File(rollbackDir, r.file).delete()
    }

    private companion object {
        const val HOME = "telletix.home"

        // Failed installs of one version before it counts as bad.
        const val MAX_FAILURES = 3
    }
}

/** Waits [ms], then runs one evaluation with its default argument. */
private suspend fun scheduleEvaluation(ms: Long, updater: AutoUpdater) { delay(ms); updater.evaluate() }
