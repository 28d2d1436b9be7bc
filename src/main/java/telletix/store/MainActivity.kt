/*
 * Builds the store screen: a StoreUi over a RealBackend of the shared StoreGraph, passed through
 * DemoMode with the launch intent, then rendered by CarStoreApp. Each start reloads installed apps
 * in the graph scope and refreshes the UI, while resume and pause flag whether the store is in
 * front.
 */
package telletix.store

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.launch
import telletix.store.debug.DemoMode
import telletix.store.ui.CarStoreApp
import telletix.store.ui.RealBackend
import telletix.store.ui.StoreUi

class MainActivity : ComponentActivity() {

  private lateinit var ui: StoreUi

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val graph = StoreGraph.get(this)
    ui =
        DemoMode.create(
            intent,
            StoreUi(RealBackend(graph), getSharedPreferences("ui", MODE_PRIVATE)),
        )
    setContent { CarStoreApp(ui) }
  }

  override fun onStart() {
    super.onStart()
    with(StoreGraph.get(this)) {
      // После установки/удаления — пересчитать, что именно стоит.
      scope.launch { catalog.reloadInstalled() }
    }
    // onCreate runs before this, so ui is already initialized.
    ui.refresh()
  }

  override fun onResume() {
    super.onResume()
    StoreGraph.get(this).storeInFront = true
  }

  override fun onPause() {
    StoreGraph.get(this).storeInFront = false
    super.onPause()
  }
}
