/*
 * Grid item content that draws a BundleCard for steps[index]. An index outside steps makes the
 * list lookup throw.
 */
package telletix.store.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import telletix.store.setup.SetupStepState

internal class ReadyPanelBundleItem(
    private val steps: List<SetupStepState>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Bundle cards are numbered from 1.
        BundleCard(index + 1, steps[index])
    }
}
