/*
 * Reads what the screen shows under Robolectric without compose ui-test: the merged Compose
 * semantics nodes of every window (the activity's first), each window's tree from top to bottom.
 */
package telletix.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper through [ms] of its clock, at most 50 ms at a time. */
fun settle(ms: Long = 250) {
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(50, left)))
        left -= 50
    }
}

private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
    is ViewRootForTest -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
    else -> emptyList()
}

/** The texts on screen, one line per node that shows any, in the order the windows were added. */
fun screenText(): String {
    val wm = WindowManagerGlobal.getInstance()
    return wm.viewRootNames.mapNotNull { wm.getRootView(it) }.flatMap(::composeRoots)
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        .filter { it.isNotEmpty() }
        .joinToString("\n") { it.joinToString("  ") }
}
