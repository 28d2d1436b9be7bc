/*
 * Builds the store's object graph once per process: networking, catalog, install and update
 * pipeline, and setup flow. Installs run through InstallManager over StagedInstallSteps, which use
 * the staging area and the Android install steps; both fetch files through a license source that
 * adds an attestation header. Properties initialize in declaration order. Components that need
 * something declared later get it through lambdas or lazy delegates that are read only when
 * called.
 */
package telletix.store

import android.content.Context
import android.content.Intent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import telletix.store.catalog.AppItem
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogFactory
import telletix.store.catalog.CatalogRepository
import telletix.store.core.AndroidLogger
import telletix.store.install.AndroidInstallSteps
import telletix.store.install.CarAttestation
import telletix.store.install.ClearResult
import telletix.store.install.Downloader
import telletix.store.install.InstallManager
import telletix.store.install.JobKind
import telletix.store.install.LicenseFileSource
import telletix.store.install.Step
import telletix.store.install.VinReader
import telletix.store.net.HostPolicy
import telletix.store.net.HttpClient
import telletix.store.setup.ManagerRunner
import telletix.store.setup.MessengerOptimizer
import telletix.store.setup.MioConnectOpener
import telletix.store.setup.OptPending
import telletix.store.setup.SetupController
import telletix.store.setup.SetupPhase
import telletix.store.setup.WifiMonitor
import telletix.store.update.AndroidUpdateDevice
import telletix.store.update.AutoJobs
import telletix.store.update.AutoUpdater
import telletix.store.update.PostUpdateOptimizer
import telletix.store.update.PostUpdateStatus
import telletix.store.update.PrefsAutoUpdateStore
import telletix.store.update.StagedInstallSteps
import telletix.store.update.StagingArea
import telletix.store.update.UpdateCatalog

/**
 * Hand-wired singletons.
 */
class StoreGraph private constructor(private val appContext: Context) {

    val selfPackage: String = appContext.packageName
    val log = AndroidLogger()
    val http = HttpClient()

    init { HostPolicy.devHttpHost = BuildConfig.DEV_HTTP_HOST }

    /**
     * SupervisorJob keeps one failed child, such as a startup task in the last init block, from
     * cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val catalog: CatalogRepository = CatalogFactory.create(appContext, http, log)
    val wifi = WifiMonitor(appContext)
    val vin = VinReader(appContext, log)

    // Collected attestation signals are reused for up to a minute.
    private var signals: CarAttestation.Signals? = null
    private var signalsAt = 0L
    /**
     * Reuses signals younger than 60_000 ms. If they were collected at t=1000, a call at t=50_000
     * reuses them and one at t=61_000 collects again. The lock stops concurrent callers from
     * collecting twice and keeps signals and signalsAt in step.
     */
    private fun attestSignals(): CarAttestation.Signals = synchronized(this) {
        val now = System.currentTimeMillis()
        signals?.takeIf { now - signalsAt < 60_000 }
            ?.let { return@synchronized it }
        CarAttestation.collect(appContext, vin, log).also { signals = it; signalsAt = now }
    }

    /**
     * The first lambda builds a header for each request from the current signals, the app's
     * package and version, the server token, the current time and a fresh nonce. The second reads
     * the VIN on the IO dispatcher.
     */
    private val source = LicenseFileSource(
        http,
        BuildConfig.LICENSE_API_URL,
        { app, serverToken ->
            CarAttestation.header(
                attestSignals(),
                app.packageName,
                app.versionCode,
                serverToken,
                System.currentTimeMillis(),
                CarAttestation.newNonce(),
            )
        },
        { withContext(kotlinx.coroutines.Dispatchers.IO) { vin.read() } },
    )

    private val androidSteps = AndroidInstallSteps(appContext, http, log, source)

    /**
     * Runs as soon as androidSteps exists, before installs is built, so clearing happens before
     * any job can be queued.
     */
    init {
        androidSteps.clearStaleDownloads()
    }

    private val stagingRoot = File(appContext.filesDir, "autoupdate/stage")

    private val staging = StagingArea(
        Downloader(http, stagingRoot, log, source),
        androidSteps,
        stagingRoot,
    )

    private val steps = StagedInstallSteps(androidSteps, staging)

    private val optimizer = MessengerOptimizer(appContext, log)

    /** Status of the optimization that follows a finished install or update. */
    val postUpdate: StateFlow<PostUpdateStatus> get() = updateOpt.status

    /**
     * Lazy because its lambdas read installs and setup, which are declared below. The first
     * reports idle only when no job is current or queued. The second reports whether setup is
     * RUNNING or OPTIMIZING.
     */
    private val updateOpt: PostUpdateOptimizer by lazy {
        PostUpdateOptimizer(
            scope, optimizer, log,
            { val s = installs.state.value; s.current == null && s.queued.isEmpty() },
            {
                val phase = setup.state.value.phase
                phase == SetupPhase.RUNNING || phase == SetupPhase.OPTIMIZING
            },
        )
    }

    /**
     * installs is wrapped in a lambda because it is not yet assigned at this point in
     * construction.
     */
    private val autoJobs = AutoJobs({ installs }, log)

    /**
     * The finish callback runs for every job. Installed state is reloaded before AutoJobs is told,
     * and only a DONE install or update of another package reaches the optimizer.
     */
    val installs: InstallManager = InstallManager(
        scope, steps, selfPackage, log,
        {
            catalog.reloadInstalled()
            autoJobs.onFinished(it)
            // Another app finished installing or updating: hand it to the post-update optimizer.
            if ((it.kind == JobKind.UPDATE || it.kind == JobKind.INSTALL)
                && it.step == Step.DONE
                && it.packageName != selfPackage) {
                updateOpt.onUpdated(it.packageName)
            }
        },
    )

    private val setupPrefs = appContext.getSharedPreferences("setup", Context.MODE_PRIVATE)

    /**
     * onSetupDone reads opener, declared below, only when invoked, after construction has assigned
     * it.
     */
    val setup: SetupController = SetupController(
        scope, ManagerRunner(installs), { catalog.state.value.items }, selfPackage,
        { catalog.reloadInstalled() },
        log, optimizer,
        object : OptPending {
            // Written with commit(), so the value is on disk when the setter returns.
            override var value: Boolean
                get() = setupPrefs.getBoolean("opt_pending", false)
                set(v) { setupPrefs.edit().putBoolean("opt_pending", v).commit() }

            override var failures: Int
                get() = setupPrefs.getInt("opt_failures", 0)
                set(v) { setupPrefs.edit().putInt("opt_failures", v).commit() }
        },
        onSetupDone = { opener.openIfStoreInFront() },
    )

    /**
     * Lazy, so the first access (normally the resume task in init) builds it on that caller's
     * thread.
     */
    val autoUpdate: AutoUpdater by lazy {
        AutoUpdater(
            scope,
            PrefsAutoUpdateStore(
                appContext.getSharedPreferences("autoupdate", Context.MODE_PRIVATE),
            ),
            object : UpdateCatalog {
                // True exactly when catalog.refresh() returns null.
                override suspend fun refresh() = catalog.refresh() == null
                override suspend fun items(): List<AppItem> {
                    // Loads the cached catalog first if none is in memory, so items are never read
                    // from an empty state that has a cache available.
                    if (catalog.state.value.catalog == null) catalog.loadCached()
                    catalog.reloadInstalled()
                    return catalog.state.value.items
                }
                override fun lastRefreshMillis() = catalog.state.value.lastRefreshMillis
            },
            staging, autoJobs,
            AndroidUpdateDevice(
                appContext, androidSteps, log, postUpdate, optimizer,
            ),
            // True unless setup is READY or DONE with no optimization pending.
            {
                val phase = setup.state.value.phase
                if (phase == SetupPhase.READY || phase == SetupPhase.DONE) {
                    setupPrefs.getBoolean("opt_pending", false)
                } else true
            },
            selfPackage,
            File(appContext.filesDir, "autoupdate/rollback"),
            log,
        )
    }

    @Volatile var storeInFront: Boolean = false

    private val opener = MioConnectOpener(
        { storeInFront },
        {
            val intent = appContext.packageManager.getLaunchIntentForPackage("telletix.home")
            // True only when the launch intent exists and startActivity did not throw. NEW_TASK is
            // needed because the start comes from the application context, not an activity.
            intent != null && runCatching {
                appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }.onFailure { log.w("setup: could not open MioConnect", it) }.isSuccess
        },
        log,
    )

    init {
        scope.launch { catalog.loadCached() }
        // Failures are logged, not rethrown, so a failing resume does not cancel the other startup
        // tasks.
        scope.launch(Dispatchers.IO) { runCatching { autoUpdate.resume() }.onFailure { log.w("autoupdate: resume failed", it) } }
        // When the connection comes back, refresh a catalog that is missing or failed to load.
        scope.launch {
            // Seeded from the current value so the first collected emission is not taken as a
            // reconnect. Only an offline-to-online change triggers a refresh, and only when none
            // is already running.
            var wasOnline = wifi.connected.value
            wifi.connected.collect { online ->
                if (online && !wasOnline) {
                    val s = catalog.state.value
                    if (!s.refreshing && (s.catalog == null || s.error != null)) catalog.refresh()
                }
                wasOnline = online
            }
        }
    }

    companion object {
        @Volatile private var instance: StoreGraph? = null
        /**
         * Double-checked locking on the volatile field. Only the application context is kept, so
         * no activity is held for the life of the process.
         */
        fun get(context: Context): StoreGraph =
            instance ?: synchronized(this) {
                instance ?: StoreGraph(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Erases an app's state, then reloads the installed state.
     */
    suspend fun clearData(app: CatalogApp): ClearResult {
        // The installed state is reloaded whatever the result, then the result is returned
        // unchanged.
        val result = steps.clearData(app)
        catalog.reloadInstalled()
        return result
    }
}
