/*
 * Runs each step of installing a catalog app on Android by handing it to a helper built from the
 * application context. Preflight checks the SDK rule and the installed signer, download fills a
 * cache folder, verifySigner checks the base archive, and install commits a session; grants,
 * uninstall, data clearing and cleanup follow. Blocking work runs on the IO dispatcher. A
 * self-update is armed for relaunch before its session starts.
 */
package telletix.store.install

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import telletix.store.catalog.CatalogApp
import telletix.store.core.Logger
import telletix.store.net.HttpClient

class AndroidInstallSteps(
    context: Context,
    http: HttpClient,
    private val log: Logger,
    source: FileSource = FileSource.Catalog,
) : InstallSteps {
    private val ctx = context.applicationContext
    /**
     * Every download goes under this one cache folder, so clearStaleDownloads removes them all at
     * once.
     */
    private val downloadRoot: File = File(ctx.cacheDir, "dl")
    private val downloader = Downloader(http, downloadRoot, log, source)
    private val signerCheck = SignerCheck(ctx.packageManager)
    private val sessionInstaller = SessionInstaller(ctx, log)
    private val uninstaller = Uninstaller(ctx, log)
    private val grantApplier = GrantApplier(ctx, log)
    /**
     * A package counts as installed only if getPackageInfo returns without throwing; grants are
     * reapplied on the IO dispatcher.
     */
    private val dataCleaner =
        ClearDataManager(
            selfPackage = ctx.packageName,
            cleaner = AndroidAppDataCleaner(ctx, log),
            isInstalled = { pkg -> runCatching { ctx.packageManager.getPackageInfo(pkg, 0) }.isSuccess },
            regrant = { app ->
                withContext(Dispatchers.IO) {
                    grantApplier.apply(app.packageName, app.grants)
                }
            },
            log = log,
        )

    /**
     * Clears the folder of every app, not one, then abandons this app's open sessions.
     */
    fun clearStaleDownloads() {
        downloadRoot.deleteRecursively()
        abandonStaleSessions()
    }

    // Abandons install sessions left open by this app; a failure is only logged.
    private fun abandonStaleSessions() {
        try {
            val packageInstaller = ctx.packageManager.packageInstaller
            // Each session is abandoned in its own runCatching, so one failure does not stop the
            // rest; the outer catch covers failures in fetching the installer or its sessions.
            for (info in packageInstaller.mySessions) {
                runCatching { packageInstaller.abandonSession(info.sessionId) }
                    .onSuccess {
                        log.i("abandoned stale install session ${info.sessionId} (${info.appPackageName})")
                    }
                    .onFailure { log.w("could not abandon install session ${info.sessionId}: $it") }
            }
        } catch (e: Exception) {
            log.w("stale session cleanup failed", e)
        }
    }

    override suspend fun preflight(app: CatalogApp) =
        withContext(Dispatchers.IO) {
            // A non-null result from checkSdk is the failure message and becomes an
            // InstallException.
            SignerRules
                .checkSdk(app, Build.VERSION.SDK_INT)
                ?.let { throw InstallException(it) }
            signerCheck.checkInstalled(app)
        }

    override suspend fun download(
        app: CatalogApp,
        onProgress: (DownloadProgress) -> Unit,
    ): List<DownloadedFile> = withContext(Dispatchers.IO) { downloader.download(app, onProgress) }

    override suspend fun verifySigner(
        app: CatalogApp,
        files: List<DownloadedFile>,
    ) = withContext(Dispatchers.IO) {
        // Only the base archive is signer-checked; first throws if no file has the base file's
        // name.
        val base = files.first { it.name == app.baseFile.name }
        signerCheck.checkArchive(app, base.file)
    }

    override suspend fun install(
        app: CatalogApp,
        files: List<DownloadedFile>,
    ) {
        val selfUpdate = app.packageName == ctx.packageName
        // Arming comes before the session because a successful self-update may replace the running
        // process.
        if (selfUpdate) SelfUpdateRelaunch.arm(ctx, app.versionCode)
        try {
            sessionInstaller.install(app, files.map { it.file })
        } catch (t: Throwable) {
            // On any failure, including cancellation, the relaunch is disarmed before the error is
            // rethrown.
            if (selfUpdate) SelfUpdateRelaunch.disarm(ctx)
            throw t
        }
    }

    // Installs the files while allowing a lower version code.
    suspend fun installDowngrade(
        app: CatalogApp,
        files: List<File>,
    ) {
        // Unlike install, no relaunch is armed here, even for the store's own package.
        sessionInstaller.install(app, files, allowDowngrade = true)
    }

    override suspend fun applyGrants(app: CatalogApp): List<GrantWarning> =
        withContext(Dispatchers.IO) {
            // No grants are applied to the store's own package.
            if (app.packageName == ctx.packageName) emptyList() else grantApplier.apply(app.packageName, app.grants)
        }

    override suspend fun uninstall(packageName: String) = uninstaller.uninstall(packageName)

    override suspend fun clearData(app: CatalogApp): ClearResult = dataCleaner.clear(app)

    override fun cleanup(app: CatalogApp) = downloader.cleanup(app)
}
