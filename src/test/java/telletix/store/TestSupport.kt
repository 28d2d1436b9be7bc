/*
 * The tests' shared harness: the stand-ins on 127.0.0.1:443 (restarted when a test serves another
 * catalog), a fresh StoreGraph per test, MainActivity under Robolectric, and the Compose semantics
 * tree walked by hand (compose ui-test is not on Maven Central).
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package telletix.store

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.Closeable
import java.io.File
import java.security.KeyPairGenerator
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import telletix.stubs.DepotWifi
import telletix.stubs.StandIns

val app: Application get() = RuntimeEnvironment.getApplication()
val graph: StoreGraph get() = StoreGraph.get(app)

// ---- stand-ins --------------------------------------------------------------------------------

val SAMPLE: ByteArray = File("stubs/sample/catalog.json").readBytes()

/** The sample catalog with its seq set to [seq], then [edit]ed as text. */
fun sample(seq: Long = 1, edit: (String) -> String = { it }): ByteArray =
    edit(String(SAMPLE).replaceFirst(Regex("\"seq\":\\s*\\d+"), "\"seq\": $seq")).toByteArray()

/**
 * (Re)starts the stand-ins serving [catalog], signed with the project's catalog key or, with
 * [foreignKey], with a key the store doesn't know. The running instance is kept in the JVM's
 * properties so it is found across Robolectric sandboxes (only one may bind 443).
 */
fun serve(catalog: ByteArray = SAMPLE, foreignKey: Boolean = false) {
    val props = System.getProperties()
    val key = catalog.contentHashCode().toString() + foreignKey
    if (props["telletix.standins.key"] == key) return
    stopStandIns()
    props["telletix.standins"] = StandIns(catalog, File("stubs/sample/files"), if (foreignKey) foreignStubs else File("stubs"))
    props["telletix.standins.key"] = key
}

/** Stops the stand-ins: every request to the store's hosts is then refused (connection refused). */
fun stopStandIns() {
    val props = System.getProperties()
    (props.remove("telletix.standins") as Closeable?)?.close()
    props.remove("telletix.standins.key")
}

/** A stubs folder with the stand-ins' certificate and a freshly made catalog key (gone at exit). */
private val foreignStubs: File by lazy {
    val dir = File.createTempFile("stubs", "").apply { delete(); deleteOnExit() }
    val p12 = File(dir, "tls/stand-ins.p12").also { File("stubs/tls/stand-ins.p12").copyTo(it) }
    listOf(p12.parentFile, p12, File(dir, "catalog_key.pk8")).forEach { it.deleteOnExit() }
    File(dir, "catalog_key.pk8").writeBytes(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private.encoded)
    dir
}

/** Wi-Fi on (the depot's) or off; the store's WifiMonitor hears of it through its callback. */
fun wifi(on: Boolean) {
    if (on) return DepotWifi.connect(app)
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
}

/** Puts [pkg] at [versionCode] on Robolectric's package manager. */
fun installPackage(pkg: String, versionCode: Long, versionName: String = "v$versionCode") =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        longVersionCode = versionCode
        this.versionName = versionName
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
    })

/** Runs each test with a fresh StoreGraph (a process singleton, while each test has a new app). */
@RunWith(RobolectricTestRunner::class)
abstract class StoreTest {
    @Before fun freshGraph() {
        ShadowChoreographer.setPaused(true) // frames (and animations such as a dialog's countdown) follow settle's clock
        rearmComposeDispatcher()
        newGraph()
        serve()
    }

    /**
     * Compose's main dispatcher outlives the test. A task handed to it after the last test's drain
     * (an icon load's IO finishing late) was posted to that test's looper, which Robolectric then
     * emptied; with its "already posted" flags left set it would never post again. Re-arm it.
     */
    private fun rearmComposeDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        synchronized(field("lock").get(d)) {
            field("scheduledTrampolineDispatch").setBoolean(d, false)
            field("scheduledFrameDispatch").setBoolean(d, false)
        }
        d.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * Stops the graph's work, ends the activity and drains the main looper: Robolectric drops what
     * is left queued there, and Compose's main dispatcher, its queued dispatch lost, would never
     * run again in this JVM.
     */
    @After fun dropGraph() {
        newGraph()
        controller?.pause()?.stop()?.destroy()
        controller = null
        screen = null
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }
}

/** Drops the StoreGraph, as a new process would; the next StoreGraph.get builds another. */
fun newGraph() {
    val field = StoreGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }
    val job = (field.get(null) as StoreGraph?)?.scope?.also { it.cancel() }?.coroutineContext?.job
    // Work cancelled on the main dispatcher (an optimize waiting for MioConnect) ends only when the
    // main looper runs; a graph left running would act on the next test's app.
    val end = System.currentTimeMillis() + 10_000
    while (job?.isCompleted == false && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    field.set(null, null)
    check(job?.isCompleted != false) { "the last StoreGraph's work did not stop" }
}

// ---- the screen -------------------------------------------------------------------------------

/** The activity the helpers below look at. */
var screen: Activity? = null
private var controller: ActivityController<MainActivity>? = null

/** Starts MainActivity as Android would (create, start, resume) and lets it settle. */
fun launchStore(): MainActivity {
    controller?.pause()?.stop()?.destroy()
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    return controller!!.get().also { screen = it; settle() }
}

fun back() {
    (screen as MainActivity).onBackPressedDispatcher.onBackPressed()
    settle()
}

private fun roots(v: View?): List<ViewRootForTest> = when (v) {
    is ViewRootForTest -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
    else -> emptyList()
}

private fun roots() = roots(screen?.window?.decorView)

/** Runs the main looper and lays out new content (Robolectric doesn't after a panel swap). */
fun settle() = repeat(4) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    roots().forEach { it.measureAndLayoutForTest() }
}

/**
 * Settles until [cond] holds; the graph's work runs on other threads. What it reached there after
 * the last settle is then laid out too, so the screen shows it.
 */
fun awaitUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        settle()
        if (cond()) return settle()
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${screenTexts()}")
        Thread.sleep(20)
    }
}

/** Semantics nodes, merged as accessibility sees them or unmerged (one per text/tag). */
fun nodes(merged: Boolean = true): List<SemanticsNode> =
    roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

private val SemanticsNode.ownTexts: List<String> get() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

/** The node's texts (with what merged into it) and its children's. */
fun SemanticsNode.texts(): List<String> = ownTexts + children.flatMap { it.texts() }

val SemanticsNode.tag: String? get() = config.getOrNull(SemanticsProperties.TestTag)

/** Every text on screen, top to bottom, left to right. */
fun screenTexts(): List<String> = nodes(false)
    .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
    .flatMap { it.ownTexts }

/** The node tagged [tag] (a clickable parent keeps its own tag when merged, so both trees are looked at). */
fun byTag(tag: String): SemanticsNode = findTag(tag) ?: throw AssertionError("no node tagged $tag; screen: ${screenTexts()}")

fun findTag(tag: String): SemanticsNode? =
    nodes(true).firstOrNull { it.tag == tag } ?: nodes(false).firstOrNull { it.tag == tag }

/** The (merged) node that shows [text] itself, such as the button labelled [text]. */
fun byText(text: String): SemanticsNode =
    nodes(true).firstOrNull { text in it.ownTexts } ?: throw AssertionError("no node shows \"$text\"; screen: ${screenTexts()}")

fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}
