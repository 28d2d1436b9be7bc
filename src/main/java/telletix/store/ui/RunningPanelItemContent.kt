/*
 * Renders each item as a timeline row for a SetupStepState. The row is given the job and download
 * that jobs holds for the step's app package.
 */
package telletix.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import telletix.store.install.JobsState
import telletix.store.setup.SetupStepState

class RunningPanelItemContent(
    private val items: List<Any?>,
    private val jobs: JobsState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An entry that is not a SetupStepState throws ClassCastException here.
        val state = items[index] as SetupStepState
        TimelineRow(index, state, jobs.jobFor(state.item.app.packageName), jobs.downloadFor(state.item.app.packageName))
    }
}
