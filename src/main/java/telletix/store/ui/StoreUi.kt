/*
 * Holds Compose state for the store screens and turns user actions into backend calls. Coroutines
 * launched on backend.scope report back by writing these same observable properties. Self-update
 * and data clearing each take two steps: a request property opens a dialog, then a confirm method
 * consumes it and calls the backend. lastOkMillis is mirrored into prefs when they are given.
 */
package telletix.store.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import kotlinx.coroutines.launch

import telletix.store.catalog.AppState
import telletix.store.catalog.CatalogApp
import telletix.store.catalog.CatalogError
import telletix.store.catalog.CatalogState
import telletix.store.catalog.RejectReason
import telletix.store.install.ClearResult
import telletix.store.install.EnqueueResult
import telletix.store.install.JobKind
import telletix.store.install.JobsState

/**
 * UI state for the store screens, backed by [StoreBackend].
 */
class StoreUi(
    val backend: StoreBackend,
    /** Optional store that keeps [lastOkMillis] across restarts. */
    private val prefs: SharedPreferences? = null,
) {
    var selected: String? by mutableStateOf(null)
    var screen by mutableStateOf(Screen.APPS)

    /**
     * Wall-clock millis of the last refresh() that completed without an error; seeded
     * from [prefs] when present and written back there on each successful refresh.
     */
    var lastOkMillis by mutableStateOf(prefs?.getLong(KEY_LAST_OK, 0L)?.takeIf { it > 0L })

    /** Set when installing the store itself needs the user's confirmation. */
    var selfUpdate by mutableStateOf<SelfUpdateRequest?>(null)

    /** Pending user confirmation before data deletion. */
    var clearRequest by mutableStateOf<CatalogApp?>(null)

    /**
     * Package name of the clear in progress, or null; while it is set, further clear requests are
     * ignored.
     */
    var clearing by mutableStateOf<String?>(null)

    /** Result of the latest data clear attempt. */
    var clearResult by mutableStateOf<ClearResult?>(null)

    /** Set when refresh() was rejected because of a bad catalog signature. */
    var signatureDialog by mutableStateOf(false)

    fun refresh() {
        // Skips a second refresh while the catalog already reports one running.
        if (backend.catalog.value.refreshing) return
        backend.scope.launch {
            val error = backend.refresh()
            // A null error means success, and only then is the timestamp updated and persisted, so
            // a failed refresh keeps the old value.
            if (error == null) {
                val now = System.currentTimeMillis()
                lastOkMillis = now
                prefs?.edit()?.putLong(KEY_LAST_OK, now)?.apply()
            } else if (error is CatalogError.Rejected &&
                error.result.reason == RejectReason.BAD_SIGNATURE
            ) {
                // Any other error changes no property here.
                signatureDialog = true
            }
        }
    }

    fun install(app: CatalogApp, kind: JobKind) {
        // Passing false lets the backend refuse to install the store itself; the request is kept
        // so the dialog can retry with confirmation.
        if (backend.install(app, kind, false) == EnqueueResult.NEEDS_SELF_UPDATE_CONFIRMATION) {
            selfUpdate = SelfUpdateRequest(app, kind)
        }
    }

    /** Enqueues updates for [apps]; if the store itself needs confirmation, asks for it
     *  with the same flow [install] uses. */
    fun updateAll(apps: List<CatalogApp>) {
        val results = backend.updateAll(apps)
        // Only the first app needing confirmation is remembered: if two results need it, only the
        // earlier one in apps is asked about.
        apps.firstOrNull { results[it.packageName] == EnqueueResult.NEEDS_SELF_UPDATE_CONFIRMATION }?.let {
            selfUpdate = SelfUpdateRequest(it, JobKind.UPDATE)
        }
    }

    fun confirmSelfUpdate() {
        val req = selfUpdate ?: return
        // Cleared before install is called, so the dialog closes and a repeated confirm returns
        // early.
        selfUpdate = null
        backend.install(req.app, req.kind, selfUpdateConfirmed = true)
    }

    fun askClearData(app: CatalogApp) {
        // The store's own package cannot be cleared, and only one clear runs at a time.
        if (app.packageName != backend.selfPackage && clearing == null) clearRequest = app
    }

    fun confirmClearData() {
        val app = clearRequest ?: return
        clearRequest = null
        // Checked again because a clear may have started between the request and this
        // confirmation.
        if (app.packageName != backend.selfPackage && clearing == null) {
            clearing = app.packageName
            backend.scope.launch {
                val result = try {
                    backend.clearData(app)
                } catch (error: Exception) {
                    // An exception becomes a Failed result, which uses the class name when the
                    // message is null.
                    ClearResult.Failed(app.packageName, app.name, error.message ?: error.javaClass.simpleName)
                }
                // Reset whether clearData returned or threw, which allows new requests again.
                clearing = null
                // Any result other than Success or Failed sets clearResult to null.
                clearResult = result.takeIf { it is ClearResult.Success || it is ClearResult.Failed }
            }
        }
    }

    fun uninstall(app: CatalogApp) {
        backend.uninstall(app.packageName, app.name)
    }

    /** Opens the Wi-Fi settings, falling back to the general settings page. */
    fun openWifiSettings(context: Context) {
        // Tries Wi-Fi settings first; on any exception it moves on to general settings, and if
        // both fail nothing happens.
        for (action in listOf(android.provider.Settings.ACTION_WIFI_SETTINGS, android.provider.Settings.ACTION_SETTINGS)) {
            try {
                context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                break
            } catch (_: Exception) {
            }
        }
    }

    /** Launches an installed package when it has a launch intent. */
    fun open(context: Context, packageName: String) {
        // A package without a launch intent is skipped with no error.
        context.packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let(context::startActivity)
    }

    /** Catalog items with an update available and no job in flight. */
    fun updatable(cs: CatalogState, jobs: JobsState): List<CatalogApp> =
        cs.items.filter { it.state == AppState.UPDATE_AVAILABLE && jobs.jobFor(it.app.packageName) == null }
            .map { it.app }

    private companion object {
        /** Preference key under which [lastOkMillis] is stored. */
        const val KEY_LAST_OK = "last_ok_millis"
    }
}
