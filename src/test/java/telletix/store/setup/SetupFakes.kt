/*
 * Test doubles for the setup and post-update tests: a script put in front of MioConnect's
 * OptService stand-in, and install steps that put a package on Robolectric's package manager.
 */
package telletix.store.setup

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.robolectric.Shadows.shadowOf
import telletix.store.catalog.AppItem
import telletix.store.catalog.AppState
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.InstalledInfo
import telletix.store.install.DownloadProgress
import telletix.store.install.DownloadedFile
import telletix.store.install.GrantWarning
import telletix.store.install.InstallError
import telletix.store.install.InstallException
import telletix.store.install.InstallSteps
import telletix.store.installPackage
import telletix.stubs.OptService

fun catalogApp(pkg: String, code: Long = 2, vararg deps: String) =
    CatalogApp(pkg, pkg, code, "v$code", emptyList(), "", emptyList(), emptyList(), null, null, null, deps.toList())

fun appItem(app: CatalogApp, installed: Long? = null) =
    AppItem(app, installed?.let { InstalledInfo(it, "v$it") }, AppState.of(installed, app.versionCode))

/**
 * Sits in front of the OptService stand-in (MioConnect at [homeCode]): records each request's
 * packages, answers the first [notParked] requests "NOT_PARKED" (the car is moving), keeps
 * requests back while [held], and hands the others to the stand-in.
 */
class ScriptedOptService(context: Context, var notParked: Int = 0, var held: Boolean = false, homeCode: Long = 240) :
    Handler(Looper.getMainLooper()) {
    val requests = ArrayList<List<String>>()
    private val standIn = OptService.register(context, homeCode, "v$homeCode")
    private val kept = ArrayList<Message>()

    init {
        shadowOf(context.applicationContext as Application).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(OptService.SERVICE), OptService.SERVICE, Messenger(this).binder,
        )
    }

    override fun handleMessage(msg: Message) {
        requests += msg.data.getStringArrayList("pkgs").orEmpty()
        val copy = Message.obtain(msg)
        when {
            notParked > 0 -> {
                notParked--
                msg.replyTo.send(Message.obtain(null, OptService.WHAT_DONE).apply {
                    data = Bundle().apply { putString("stop", "NOT_PARKED") }
                })
            }
            held -> kept += copy
            else -> standIn.messenger.send(copy)
        }
    }

    fun release() {
        held = false
        kept.forEach { standIn.messenger.send(it) }
        kept.clear()
    }
}

/**
 * Install steps behind the licence: a download fails with the next of the package's [failures],
 * an install puts the package on Robolectric's package manager at the catalog's version.
 */
class PackageSteps(failures: Map<String, List<InstallError>> = emptyMap()) : InstallSteps {
    private val left = failures.mapValues { ArrayDeque(it.value) }
    val downloads: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    val installs: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    override suspend fun download(app: CatalogApp, onProgress: (DownloadProgress) -> Unit): List<DownloadedFile> {
        downloads += app.packageName
        left[app.packageName]?.removeFirstOrNull()?.let { throw InstallException(it) }
        return emptyList()
    }

    override suspend fun verifyHashes(app: CatalogApp, files: List<DownloadedFile>) {}
    override suspend fun verifySigner(app: CatalogApp, files: List<DownloadedFile>) {}
    override suspend fun install(app: CatalogApp, files: List<DownloadedFile>) {
        // The store's own update would replace the running process: it is left out here.
        if (app.packageName != telletix.store.app.packageName) installPackage(app.packageName, app.versionCode, app.versionName)
        installs += app.packageName
    }
    override suspend fun applyGrants(app: CatalogApp) = emptyList<GrantWarning>()
    override suspend fun uninstall(packageName: String) {}
}
