/*
 * Two private setup-screen composables: Timeline shows caller-supplied entries in a spaced
 * LazyColumn that scrolls whenever focus changes, and BigRetry draws a full-width primary retry
 * button.
 */
package telletix.store.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import telletix.store.R
import telletix.store.ui.components.BtnStyle
import telletix.store.ui.components.Btn
import telletix.store.ui.components.Icon
import telletix.store.ui.theme.LocalTokens

@Composable
private fun Timeline(focus: Int, modifier: Modifier, content: LazyListScope.() -> Unit) {
  val t = LocalTokens.current
  // Remembered so the effect below scrolls this same list; focus 5 targets index 3, while focus 0
  // or 1 clamps to 0.
  val listState = rememberLazyListState()
  // Scroll so the focused entry shows with up to two entries above it.
  LaunchedEffect(focus) { listState.animateScrollToItem((focus - 2).coerceAtLeast(0)) }
  // Spacing is ten token units, converted through the theme tokens.
  LazyColumn(modifier.testTag("timeline"), listState, verticalArrangement = Arrangement.spacedBy(t.dp(10)), content = content)
}

@Composable
private fun BigRetry(onClick: () -> Unit) {
  // The tag lets UI tests find this button.
  Btn(stringResource(R.string.setup_retry), Icon.Refresh, BtnStyle.Primary, "btn_setup_retry", Modifier.fillMaxWidth(), onClick = onClick)
}
