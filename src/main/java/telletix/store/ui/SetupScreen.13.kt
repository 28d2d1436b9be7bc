/*
 * Reads the current values out of Compose State holders for setup state and booleans.
 */
package telletix.store.ui

import androidx.compose.runtime.State
import telletix.store.setup.SetupState

private fun setupStateValue(state: State<SetupState>): SetupState = state.value

private fun booleanStateValue(state: State<Boolean>): Boolean = state.value
