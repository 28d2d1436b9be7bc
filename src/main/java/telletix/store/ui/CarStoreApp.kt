/*
 * Builds the store's root screen from a StoreUi holder. It collects the backend's catalog and
 * install-job flows as state, picks one content screen from the selected package or ui.screen, and
 * overlays at most one modal dialog. Navigation and dialog state live in StoreUi fields, which
 * back handlers and dialog callbacks reset.
 */
package telletix.store.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import telletix.store.install.InstallError
import telletix.store.install.Step
import telletix.store.ui.components.LocalIconLoader
import telletix.store.ui.theme.CarStoreTheme

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CarStoreApp(ui: StoreUi) {
    val backend = ui.backend
    val cs by backend.catalog.collectAsState()
    val jobs by backend.jobs.collectAsState()
    // Keying remember on backend keeps the same function reference across recompositions, so the
    // LocalIconLoader value only changes when the backend does.
    val loader = remember(backend) { backend::loadIcon }

    val selected = ui.selected
    // The selection is a package name looked up in the current items. If that package is absent,
    // selectedItem is null and the normal screen shows, though ui.selected stays set.
    val selectedItem = selected?.let { pkg -> cs.items.firstOrNull { it.app.packageName == pkg } }

    // Finished installs that went clean or were cancelled are dismissed at once; errors and warnings stay.
    LaunchedEffect(jobs.finished) {
        // The effect restarts each time the finished list changes and scans every entry again. A
        // DONE job with any warning, or a non-cancel error, is left for the dialog below.
        for (state in jobs.finished) {
            val clean = state.step == Step.DONE && state.warnings.isEmpty()
            val cancelled = state.step == Step.ERROR && state.error is InstallError.Cancelled
            if (clean || cancelled) backend.dismissFinished(state.id)
        }
    }

    CarStoreTheme {
        CompositionLocalProvider(LocalIconLoader provides loader) {
            Box(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
                Column(Modifier.fillMaxSize()) {
                    StoreTopBar(ui)
                    // weight(1f) gives this area all the height left below the top bar.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Detail outranks ui.screen. Its back handler clears only the selection,
                        // so the underlying screen reappears.
                        if (selectedItem != null) {
                            BackHandler { ui.selected = null }
                            DetailScreen(selectedItem, jobs, ui)
                        } else when (ui.screen) {
                            // APPS registers no BackHandler here, so back is not intercepted on
                            // this screen.
                            Screen.APPS -> AppListScreen(cs, jobs, ui)
                            Screen.UPDATES -> {
                                BackHandler { ui.screen = Screen.APPS }
                                UpdatesScreen(cs, jobs, ui)
                            }
                            Screen.SETUP -> {
                                BackHandler { ui.screen = Screen.APPS }
                                SetupScreen(cs, jobs, ui)
                            }
                        }
                    }
                }

                val self = ui.selfUpdate
                val clearPkg = ui.clearRequest
                val clearOutcome = ui.clearResult
                val clearSpec = clearOutcome?.let { clearResultSpec(it) }
                // Only the first finished install drives a modal at a time; warnings/errors stay until acknowledged.
                val firstFinished = jobs.finished.firstOrNull()
                val finishedSpec = firstFinished?.let { jobDialogSpec(it, cs.catalog?.find(it.packageName)) }
                when {
                    clearPkg != null -> ClearDataDialog(
                        appName = clearPkg.name,
                        onConfirm = ui::confirmClearData,
                        onDismiss = { ui.clearRequest = null },
                    )
                    clearOutcome != null && clearSpec != null -> key(clearOutcome) {
                        ErrorDialog(
                            spec = clearSpec,
                            onClose = { ui.clearResult = null },
                        )
                    }
                    self != null -> SelfUpdateDialog(
                        onConfirm = ui::confirmSelfUpdate,
                        onDismiss = { ui.selfUpdate = null },
                    )
                    // Keying by job id gives each finished job its own dialog instance. When the
                    // next job becomes firstFinished, its dialog starts fresh.
                    finishedSpec != null -> key(firstFinished!!.id) {
                        ErrorDialog(
                            spec = finishedSpec,
                            onClose = { backend.dismissFinished(firstFinished.id) },
                        )
                    }
                    ui.signatureDialog -> key("catalog") {
                        ErrorDialog(spec = catalogDialogSpec(), onClose = { ui.signatureDialog = false })
                    }
                }
            }
        }
    }
}
