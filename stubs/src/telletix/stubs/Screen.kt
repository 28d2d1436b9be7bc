/*
 * Reads what the screen shows under Robolectric without compose ui-test: the Compose semantics
 * trees of every window (the activity's, then any dialog's), each walked top to bottom.
 */
package telletix.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper for [ms] of its clock, in 50 ms steps. */
fun settle(ms: Long = 250) = repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

/** The root views of all windows, in the order they were added. */
fun windowRoots(): List<View> =
    WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.mapNotNull { g.getRootView(it) } }

private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
    is ViewRootForTest -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
    else -> emptyList()
}

/** Every merged semantics node on screen; within a node, children from top to bottom, left to right. */
fun screenNodes(): List<SemanticsNode> =
    windowRoots().flatMap(::composeRoots).flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

private fun walk(n: SemanticsNode): List<SemanticsNode> =
    listOf(n) + n.children.sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left })).flatMap(::walk)

fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The texts on screen, one line per node that shows any. */
fun screenText(): String =
    screenNodes().map { it.texts() }.filter { it.isNotEmpty() }.joinToString("\n") { it.joinToString("  ") }

fun nodeWithText(text: String): SemanticsNode = screenNodes().first { text in it.texts() }

fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}
