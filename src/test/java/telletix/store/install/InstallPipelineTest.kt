package telletix.store.install

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.IDeviceIdleController
import java.io.File
import java.lang.reflect.Proxy
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import telletix.store.MainActivity
import telletix.store.SAMPLE
import telletix.store.StoreTest
import telletix.store.app as ctx
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogFile
import telletix.store.catalog.CatalogParser
import telletix.store.core.Hashing
import telletix.store.core.Logger
import telletix.store.install.EnqueueResult.ALREADY_QUEUED
import telletix.store.install.EnqueueResult.NEEDS_SELF_UPDATE_CONFIRMATION
import telletix.store.install.EnqueueResult.QUEUED
import telletix.store.net.HttpClient

/**
 * The install pipeline behind the licence, joined as StoreGraph joins it but with the catalog's own
 * file URLs (FileSource.Catalog), served by the file host stand-in. The test plays the platform:
 * what an archive parses as (ShadowPackageManager's archive info, the sample files are no real
 * APKs) and each session's answer (status broadcast, and the package it leaves installed).
 */
class InstallPipelineTest : StoreTest() {
    /**
     * The manager works on Dispatchers.Default, off the test thread, so the test can poll state
     * and answer sessions while jobs run. SupervisorJob stops one failed child from cancelling the
     * rest, and stop() cancels everything after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * cert signs every archive and installed package unless a test passes other to cause a signer
     * mismatch.
     */
    private val cert = Signature(byteArrayOf(1, 2, 3))
    private val other = Signature(byteArrayOf(9))
    /**
     * Parsed from the sample catalog once per test instance and keyed by package name.
     */
    private val apps = CatalogParser.parse(SAMPLE).apps.associateBy { it.packageName }
    private val pm get() = shadowOf(ctx.packageManager)

    @After fun stop() = scope.cancel()

    /**
     * Sets signerSha256 to cert's digest, so archives built with the default signature pass the
     * signer check.
     */
    private fun sample(pkg: String) = apps.getValue(pkg).copy(signerSha256 = sha(cert))
    private fun sha(s: Signature) = Hashing.sha256Hex(s.toByteArray())

    /**
     * FileSource.Catalog downloads from the catalog's own URLs. Tests that need a job held in
     * DOWNLOAD pass a source that never returns.
     */
    private fun manager(source: FileSource = FileSource.Catalog) =
        InstallManager(scope, AndroidInstallSteps(ctx, HttpClient(), Logger.NONE, source), ctx.packageName)

    private fun info(pkg: String, vc: Long, sig: Signature = cert, vararg perms: String) = PackageInfo().apply {
        packageName = pkg
        longVersionCode = vc
        @Suppress("DEPRECATION")
        signatures = arrayOf(sig)
        requestedPermissions = arrayOf(*perms)
        // One flag per requested permission, so the two arrays stay the same length.
        requestedPermissionsFlags = IntArray(perms.size)
        applicationInfo = ApplicationInfo().apply { packageName = pkg; uid = uid(pkg) }
    }

    /**
     * A uid made from the name's length, so t.sha gets 10005. It only has to match between info()
     * and the app-op calls.
     */
    private fun uid(pkg: String) = 10_000 + pkg.length

    /** What [app]'s downloaded base file parses as. */
    private fun archive(app: CatalogApp, info: PackageInfo = info(app.packageName, app.versionCode)) =
        pm.setPackageArchiveInfo(File(ctx.cacheDir, "dl/${app.packageName}-${app.versionCode}/${app.baseFile.name}").path, info)

    /**
     * Finds the receiver that the session code registered for an action starting with the package
     * name plus .PACKAGE_STATUS.; if reading registeredReceivers throws, the list counts as empty.
     */
    private fun statusReceiver(): BroadcastReceiver? =
        runCatching { shadowOf(ctx).registeredReceivers }.getOrDefault(emptyList()).firstOrNull { w ->
            w.intentFilter.actionsIterator().asSequence().any { it.startsWith("${ctx.packageName}.PACKAGE_STATUS.") }
        }?.broadcastReceiver

    /**
     * Plays the platform until [done]: each committed session of package p is answered with
     * [answer](p)'s status, after installing the package it names, if any. (Robolectric's own
     * answer to a commit, an empty intent read as STATUS_FAILURE, waits on the main looper, which
     * nothing here runs, so this answer comes first.)
     */
    private fun platform(m: InstallManager, done: (JobsState) -> Boolean, answer: (String) -> Pair<Int, PackageInfo?>) {
        // Receivers already answered. Each session gets exactly one status, even while the state
        // still shows INSTALL.
        val answered = HashSet<BroadcastReceiver>()
        val end = System.currentTimeMillis() + 20_000
        while (!done(m.state.value)) {
            // Fails with the current state after 20 seconds instead of hanging.
            check(System.currentTimeMillis() < end) { "timed out: ${m.state.value}" }
            val cur = m.state.value.current
            val r = statusReceiver()
            // The step must be INSTALL and the receiver must be new; add() returns false for a
            // receiver answered before, so an earlier session's receiver is never answered twice.
            if (cur?.step == Step.INSTALL && r != null && answered.add(r)) {
                val (status, installed) = answer(cur.packageName)
                // The package is installed before the status arrives, so the manager's check after
                // install can find it. When the answer is null nothing is installed, which is how
                // noop reads versionCode null.
                installed?.let { pm.installPackage(it) }
                // onReceive is called directly on the test thread instead of through a sent
                // broadcast.
                r.onReceive(ctx, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
            }
            Thread.sleep(5)
        }
    }

    /**
     * Maps each finished package to its failed step and error; a success maps to null to null.
     */
    private fun finished(m: InstallManager) = m.state.value.finished.associate { it.packageName to (it.failedStep to it.error) }

    @Test
    fun installDownloadsVerifiesInstallsAndGrants() {
        val waze = sample("com.waze") // grants location, microphone, background
        val fine = "android.permission.ACCESS_FINE_LOCATION"
        // The downloaded base file parses as this package, at the catalog's version, signed with
        // cert.
        archive(waze)
        // Synchronized because the proxy below is called from the manager's threads.
        val idle = Collections.synchronizedList(mutableListOf<String>()) // the platform's power-save whitelist
        val m = manager()
        // Replaces the deviceidle service with a proxy that records whitelist additions. Every
        // call also cancels the job, and the final asserts show that this has no effect past the
        // install.
        ShadowServiceManager.addBinderService("deviceidle", IDeviceIdleController::class.java,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDeviceIdleController::class.java)) { _, call, args ->
                if (call.name == "addPowerSaveWhitelistApp") idle += args[0] as String
                m.cancel("com.waze") // in the grant step, after the install: no effect
                null
            } as IDeviceIdleController)
        val ops = ctx.getSystemService(AppOpsManager::class.java)!!
        // Background running starts out ignored for the app's uid, so the MODE_ALLOWED checked
        // later can only come from the grant step.
        ops.setMode(AppOpsManager.OP_RUN_IN_BACKGROUND, uid("com.waze"), "com.waze", AppOpsManager.MODE_IGNORED)
        assertEquals(QUEUED, m.install(waze))
        platform(m, { it.finished.isNotEmpty() }) {
            // The installed version requests fine and coarse location; the test checks that fine
            // location ends up granted.
            PackageInstaller.STATUS_SUCCESS to info(it, waze.versionCode, cert, fine, "android.permission.ACCESS_COARSE_LOCATION")
        }
        val job = m.state.value.finished.single()
        assertEquals(job.error.toString(), Step.DONE, job.step)
        assertEquals(waze.versionCode, ctx.packageManager.getPackageInfo("com.waze", 0).longVersionCode)
        assertEquals(PackageManager.PERMISSION_GRANTED, ctx.packageManager.checkPermission(fine, "com.waze"))
        assertEquals(AppOpsManager.MODE_ALLOWED, ops.unsafeCheckOpRawNoThrow(AppOpsManager.OP_RUN_IN_BACKGROUND, uid("com.waze"), "com.waze"))
        assertEquals(listOf("com.waze"), idle.toList())
        // No warnings are raised, and the dl cache folder is empty once the job ends.
        assertEquals(listOf<String>(), job.warnings.map { it.action + ": " + it.detail })
        assertEquals(listOf<String>(), File(ctx.cacheDir, "dl").list().orEmpty().toList())
    }

    @Test
    fun eachFailureEndsAsItsInstallError() {
        val base = sample("net.roadradio.player")
        // Each variant is the base entry under its own package t.<tag>, so all ten can queue at
        // once without colliding on a package.
        fun variant(tag: String, f: (CatalogApp) -> CatalogApp = { it }) = f(base.copy(packageName = "t.$tag", name = tag))
        val file = base.baseFile
        // A wrong digest and a size one byte larger both fail at VERIFY_SHA, before any archive
        // parsing, so they need no archive info.
        val sha = variant("sha") { it.copy(files = listOf(file.copy(sha256 = "0".repeat(64)))) }
        val size = variant("size") { it.copy(files = listOf(file.copy(size = file.size + 1))) }
        // These three archives parse with the other signer, another package name, or a versionCode
        // one higher, and each fails at VERIFY_SIGNER with its own error, for example
        // VersionMismatch(32, 33).
        val signer = variant("signer").also { archive(it, info(it.packageName, it.versionCode, other)) }
        val pkg = variant("pkg").also { archive(it, info("t.other", it.versionCode)) }
        val version = variant("version").also { archive(it, info(it.packageName, it.versionCode + 1)) }
        // With no archive info set, parsing finds nothing and the job ends as InvalidApk.
        val invalid = variant("invalid") // no archive info: the bytes are no APK
        // Already installed with other's signature, so the job stops at the DOWNLOAD step with
        // InstalledSignerMismatch, as does minSdk 99 with Incompatible.
        val installed = variant("installed").also { pm.installPackage(info(it.packageName, 1, other)) }
        val minSdk = variant("minsdk") { it.copy(minSdk = 99) }
        // denied and noop both pass verification. denied is answered with PENDING_USER_ACTION,
        // which becomes SilentInstallDenied. noop gets SUCCESS with no package installed, so the
        // version check after install fails.
        val denied = variant("denied").also { archive(it) }
        val noop = variant("noop").also { archive(it) }
        val all = listOf(sha, size, signer, pkg, version, invalid, installed, minSdk, denied, noop)
        val m = manager()
        all.forEach { assertEquals(QUEUED, m.install(it)) }
        platform(m, { it.finished.size == all.size }) {
            // Cancel has no effect once the session is under way.
            if (it == denied.packageName) m.cancel(it)
            (if (it == denied.packageName) PackageInstaller.STATUS_PENDING_USER_ACTION else PackageInstaller.STATUS_SUCCESS) to null
        }
        assertEquals(
            mapOf(
                sha.packageName to (Step.VERIFY_SHA to InstallError.ShaMismatch("base.apk", "0".repeat(64), file.sha256)),
                size.packageName to (Step.VERIFY_SHA to InstallError.SizeMismatch("base.apk", file.size + 1, file.size)),
                signer.packageName to (Step.VERIFY_SIGNER to InstallError.SignerMismatch(sha(cert), sha(other))),
                pkg.packageName to (Step.VERIFY_SIGNER to InstallError.PackageMismatch("t.pkg", "t.other")),
                version.packageName to (Step.VERIFY_SIGNER to InstallError.VersionMismatch(32, 33)),
                invalid.packageName to (Step.VERIFY_SIGNER to InstallError.InvalidApk("base.apk")),
                installed.packageName to (Step.DOWNLOAD to InstallError.InstalledSignerMismatch(sha(cert), sha(other))),
                minSdk.packageName to (Step.DOWNLOAD to InstallError.Incompatible(99, 35)),
                denied.packageName to (Step.INSTALL to InstallError.SilentInstallDenied),
                noop.packageName to (Step.INSTALL to InstallError.InstallFailed(PackageInstaller.STATUS_SUCCESS, "installed versionCode null != 32")),
            ),
            finished(m),
        )
        // Every failure path also removes its download folder.
        assertEquals(listOf<String>(), File(ctx.cacheDir, "dl").list().orEmpty().toList())

        // No answer in time: the session ends as a time-out.
        val apk = File.createTempFile("base", ".apk").apply { writeText("apk"); deleteOnExit() }
        // A SessionInstaller built with 300 as its last argument, which no one answers;
        // runBlocking rethrows its InstallException, and runCatching keeps it.
        val timedOut = runCatching { runBlocking { SessionInstaller(ctx, Logger.NONE, 300).install(base, listOf(apk)) } }
        assertEquals(InstallError.Timeout, (timedOut.exceptionOrNull() as InstallException).error)
    }

    @Test
    fun oneJobAtATimePerPackage_cancelWhileQueuedOrDownloading() {
        val asked = Collections.synchronizedList(mutableListOf<String>())
        // Records each request, then suspends until it is cancelled, so the first job stays in
        // DOWNLOAD and the second stays queued.
        val m = manager(object : FileSource {
            override suspend fun files(app: CatalogApp): List<CatalogFile> {
                asked += app.packageName
                awaitCancellation()
            }
        })
        val waze = sample("com.waze")
        val radio = sample("net.roadradio.player")
        assertEquals(QUEUED, m.install(waze))
        assertEquals(QUEUED, m.install(radio))
        // A second job for a package already running or queued is refused as ALREADY_QUEUED,
        // whatever its kind.
        assertEquals(ALREADY_QUEUED, m.install(waze, JobKind.UPDATE))
        assertEquals(ALREADY_QUEUED, m.uninstall(radio.packageName, radio.name))
        val end = System.currentTimeMillis() + 10_000
        // Waits until the worker asks for the first job's files; check throws after the shared
        // deadline.
        while (asked.isEmpty()) check(System.currentTimeMillis() < end).also { Thread.sleep(5) }
        assertEquals(Step.DOWNLOAD, m.state.value.current?.step)
        assertEquals(listOf(radio.packageName), m.state.value.queued.map { it.packageName })

        // Cancelling the queued job ends it at QUEUED. Cancelling the running job interrupts its
        // suspended download, so it ends at DOWNLOAD.
        m.cancel(radio.packageName)
        m.cancel(waze.packageName)
        while (m.state.value.finished.size < 2) check(System.currentTimeMillis() < end).also { Thread.sleep(5) }
        Thread.sleep(100) // the worker reaches the cancelled request and skips it
        assertEquals(
            mapOf(radio.packageName to (Step.QUEUED to InstallError.Cancelled), waze.packageName to (Step.DOWNLOAD to InstallError.Cancelled)),
            finished(m),
        )
        // The cancelled queued job never reached the file source.
        assertEquals(listOf(waze.packageName), asked.toList())
        assertNull(m.state.value.current)
    }

    @Test
    fun storeUpdatesItselfOnlyWhenConfirmed_last_andNeverUninstallsItself() {
        val m = manager(object : FileSource {
            // Any job that starts stays suspended in DOWNLOAD, so the queue order can be read.
            override suspend fun files(app: CatalogApp): List<CatalogFile> = awaitCancellation()
        })
        val self = sample("com.waze").copy(packageName = ctx.packageName, name = "Store")
        val waze = sample("com.waze")
        val radio = sample("net.roadradio.player")
        // Without confirmation the store's own update is not queued, neither alone nor in
        // updateAll, while the other apps in the same call are.
        assertEquals(NEEDS_SELF_UPDATE_CONFIRMATION, m.install(self, JobKind.UPDATE))
        assertEquals(
            mapOf(self.packageName to NEEDS_SELF_UPDATE_CONFIRMATION, waze.packageName to QUEUED, radio.packageName to QUEUED),
            m.updateAll(listOf(self, waze, radio)),
        )
        assertEquals(QUEUED, m.updateAll(listOf(self), selfUpdateConfirmed = true)[self.packageName])
        val s = m.state.value
        // With confirmation the self-update comes last in current plus queued, and it is the only
        // job flagged selfUpdate.
        assertEquals(listOf(waze.packageName, radio.packageName, self.packageName), (listOfNotNull(s.current) + s.queued).map { it.packageName })
        assertEquals(listOf(false, false, true), (listOfNotNull(s.current) + s.queued).map { it.selfUpdate })
        assertEquals(EnqueueResult.REFUSED_SELF_UNINSTALL, m.uninstall(ctx.packageName, "Store"))
    }

    @Test
    fun updateOfAnInstalledApp_andTheStoresOwnUpdateRelaunchesIt() {
        val radio = sample("net.roadradio.player")
        // radio is installed at 31, so this job updates it to the catalog's version. The store is
        // installed at 6, signed with cert, which is the signer its update has to match.
        pm.installPackage(info(radio.packageName, 31))
        pm.installPackage(info(ctx.packageName, 6)) // the store as installed, with its signer
        // Version 7 is the target that the relaunch preferences should record while the store's
        // own session runs.
        val self = radio.copy(packageName = ctx.packageName, name = "Store", versionCode = 7)
        archive(radio)
        archive(self)
        // SelfUpdateRelaunch keeps its armed target in these preferences; when they are empty,
        // nothing is armed.
        val prefs = ctx.getSharedPreferences(SelfUpdateRelaunch.PREFS, 0)
        val m = manager()
        assertEquals(QUEUED, m.install(radio, JobKind.UPDATE))
        assertEquals(QUEUED, m.install(self, JobKind.UPDATE, selfUpdateConfirmed = true))
        val armed = { prefs.getLong(SelfUpdateRelaunch.KEY_TARGET, 0) }
        platform(m, { it.finished.size == 2 }) {
            // The store's first attempt is refused by the platform: armed for 7, then disarmed.
            if (it == self.packageName) assertEquals(7L, armed())
            if (it == self.packageName) PackageInstaller.STATUS_PENDING_USER_ACTION to null
            else PackageInstaller.STATUS_SUCCESS to info(it, 32)
        }
        // radio succeeded (null to null), and the store's refused attempt ends as
        // SilentInstallDenied.
        assertEquals(mapOf(radio.packageName to (null to null), self.packageName to (Step.INSTALL to InstallError.SilentInstallDenied)), finished(m))
        assertEquals(32, ctx.packageManager.getPackageInfo(radio.packageName, 0).longVersionCode)
        // The refusal cleared the armed target.
        assertTrue(prefs.all.isEmpty())

        assertEquals(QUEUED, m.install(self, JobKind.UPDATE, selfUpdateConfirmed = true))
        platform(m, { it.finished.size == 3 }) {
            assertEquals(7L, armed())
            PackageInstaller.STATUS_SUCCESS to info(it, 7)
        }
        assertEquals(Step.DONE, m.state.value.finished.last().step)

        // The new build is started with MY_PACKAGE_REPLACED: the store comes back, once.
        ctx.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.packageName))
        telletix.store.settle()
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started?.component?.className)
        assertTrue(started!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        ctx.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(ctx.packageName))
        telletix.store.settle()
        assertNull(shadowOf(ctx).nextStartedActivity)
    }
}
