/*
 * Renders each entry of items as a timeline row. Each entry is treated as an OptRow, and its
 * OptStatus is translated into the StepStatus that SetupStepState expects. The shared lines value
 * goes unchanged to every row.
 */
package telletix.store.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import telletix.store.setup.OptRow
import telletix.store.setup.OptStatus
import telletix.store.setup.SetupStepState
import telletix.store.setup.StepStatus

class OptimizePanelItemContent(
    private val items: List<Any?>,
    private val lines: TimelineLines,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // If the entry is not an OptRow, the cast throws ClassCastException.
        val row = items[index] as OptRow
        TimelineRow(
            index,
            SetupStepState(
                row.item,
                when (row.status) {
                    OptStatus.PENDING -> StepStatus.PENDING
                    OptStatus.ACTIVE -> StepStatus.ACTIVE
                    OptStatus.DONE -> StepStatus.DONE
                    OptStatus.FAILED -> StepStatus.FAILED
                },
            ),
            null,
            null,
            lines,
        )
    }
}
