/*
 * Captures the StoreUi and UpdateRow at construction, so every call repeats the same install
 * request for that row.
 */
package telletix.store.ui

import telletix.store.install.JobKind
import telletix.store.update.UpdateRow

// Starts an update install for the row's app.
private class InstallUpdateAction(private val ui: StoreUi, private val row: UpdateRow) : () -> Unit {

    override fun invoke() {
        ui.install(row.app, JobKind.UPDATE)
    }

}
