package telletix.store.setup

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import telletix.store.catalog.CatalogApp
import telletix.store.core.Logger
import telletix.store.install.InstallError
import telletix.store.install.JobKind
import telletix.store.net.NetError
import telletix.store.net.NetException

/** The rules the setup job rests on: order, plan, install retries and the optimize outcomes. */
class SetupRulesTest {

    private fun app(pkg: String, vararg deps: String) = catalogApp(pkg, 2, *deps)
    private fun item(app: CatalogApp, installed: Long? = null) = appItem(app, installed)
    private fun names(apps: List<CatalogApp>) = apps.map { it.packageName }

    @Test
    fun orderRanksTiersRespectsDependenciesAndPutsHomeLast() {
        // Home is first in and depended upon, a dependency comes later in the input, gms outranks waze.
        val order = SetupOrder.order(listOf(
            app("telletix.home"), app("x.a", "x.b", "not.in.set"), app("com.waze"), app("x.b"),
            app("x.needs.home", "telletix.home"), app("com.google.android.gms"),
        ))
        assertEquals(
            listOf("com.google.android.gms", "com.waze", "x.b", "x.a", "x.needs.home", "telletix.home"),
            names(order),
        )
        // A dependency cycle still places every app once.
        assertEquals(listOf("x.c", "x.d"), names(SetupOrder.order(listOf(app("x.c", "x.d"), app("x.d", "x.c")))))
    }

    @Test
    fun planDropsTheStoreAndMarksWhatIsAlreadyUpToDate() {
        val plan = SetupPlan.build(
            listOf(item(app("telletix.home"), 1), item(app("telletix.store")), item(app("com.waze"), 2), item(app("x.new"))),
            "telletix.store",
        )
        assertEquals(listOf("com.waze", "x.new", "telletix.home"), plan.map { it.app.packageName })
        assertEquals(listOf(true, false, false), plan.map { it.upToDate })
        assertEquals(listOf("v2", null, "v1"), plan.map { it.installedVersionName })
    }

    /** Answers each package's runs from its script, in turn. */
    private class ScriptedRunner(script: Map<String, List<InstallError?>>) : InstallRunner {
        val left = script.mapValues { ArrayDeque(it.value) }
        val runs = ArrayList<Pair<String, JobKind>>()
        var prefetchCancels = 0
        override suspend fun run(app: CatalogApp, kind: JobKind): InstallError? {
            runs += app.packageName to kind
            return left.getValue(app.packageName).removeFirst()
        }
        override fun cancelPrefetch() { prefetchCancels++ }
    }

    private val io = InstallError.Network(NetException(NetError.IO))
    private val http503 = InstallError.Network(NetException(NetError.HTTP_STATUS, httpStatus = 503))

    @Test
    fun installsRetryByTheLatestErrorsBudgetThenStopTheRunResumably() = runBlocking {
        val items = listOf(item(app("com.waze")), item(app("x.radio"), 1), item(app("x.trip")))
        val runner = ScriptedRunner(mapOf(
            // I/O has 3 retries. A sha mismatch has 1, but the next error's own budget (3) then decides.
            "com.waze" to listOf(io, io, io, null),
            "x.radio" to listOf(InstallError.ShaMismatch("base.apk", "aa", "bb"), http503, http503, http503),
        ))
        val delays = ArrayList<Int>()
        var stepsDone = 0
        val pending = object : OptPending { override var value = false }
        val setup = SetupController(this, runner, { items }, "telletix.store", { stepsDone++ },
            pending = pending, retryDelayMs = { delays += it; 0L })

        setup.start()
        while (setup.state.value.phase == SetupPhase.RUNNING) delay(1)
        val s = setup.state.value
        assertEquals(SetupPhase.FAILED, s.phase)
        assertEquals(listOf(StepStatus.DONE, StepStatus.FAILED, StepStatus.PENDING), s.steps.map { it.status })
        assertEquals(http503, s.failed!!.error)
        assertEquals(listOf(4, 4), listOf("com.waze", "x.radio").map { p -> runner.runs.count { it.first == p } })
        assertEquals(JobKind.UPDATE, runner.runs.last().second)
        assertEquals(listOf(0, 1, 2, 0, 1, 2), delays)
        assertEquals(1, stepsDone)
        assertTrue(pending.value) // the optimize of what was installed is still owed
        assertTrue(runner.prefetchCancels > 0)
    }

    /** Optimizer answering each pass with its next outcome, after reporting that pass's results. */
    private class ScriptedOptimizer(vararg outcomes: Pair<Map<String, String>, OptOutcome>) : Optimizer {
        val left = ArrayDeque(outcomes.toList())
        val calls = ArrayList<List<String>>()
        override suspend fun optimize(pkgs: List<String>, onProgress: (OptProgress) -> Unit): OptOutcome {
            calls += pkgs
            val (results, outcome) = left.removeFirst()
            results.entries.forEachIndexed { i, (p, r) -> onProgress(OptProgress(p, i, pkgs.size, r)) }
            return outcome
        }
    }

    @Test
    fun unfinishedOptimizeIsResumableOnceThenCountsDone() = runBlocking {
        val items = listOf(item(app("com.waze"), 2), item(app("telletix.home"), 2))
        val gone = emptyMap<String, String>() to OptOutcome.Unavailable("no answer")
        val opt = ScriptedOptimizer(
            // Run 1: the service is gone for good: MAX_UNAVAILABLE_TRIES passes.
            gone, gone, gone, gone, gone, gone,
            // Run 2: waze fails, home is never reported: the second unfinished run counts as done.
            mapOf("com.waze" to "failed") to OptOutcome.Done(0, 1, 0, "NONE"),
        )
        val pending = object : OptPending { override var value = true; override var failures = 0 }
        var doneCalls = 0
        val setup = SetupController(this, ScriptedRunner(emptyMap()), { items }, "telletix.store",
            optimizer = opt, pending = pending, optRetryMs = 0, onSetupDone = { doneCalls++ })

        // Nothing to install but an optimize is owed: READY, not DONE.
        setup.refreshPlan()
        assertEquals(SetupPhase.READY, setup.state.value.phase)
        setup.start()
        while (setup.state.value.phase != SetupPhase.OPT_FAILED) delay(1)
        assertEquals(MAX_UNAVAILABLE_TRIES, opt.calls.size)
        assertEquals(listOf(OptStatus.FAILED, OptStatus.FAILED), setup.state.value.opt.map { it.status })
        assertEquals(1, pending.failures)
        assertTrue(pending.value)
        setup.refreshPlan() // an unforced refresh keeps the resumable failure on screen
        assertEquals(SetupPhase.OPT_FAILED, setup.state.value.phase)

        setup.start()
        while (setup.state.value.phase != SetupPhase.DONE) delay(1)
        val s = setup.state.value
        assertTrue(s.optIncomplete)
        assertEquals(listOf(OptStatus.FAILED, OptStatus.FAILED), s.opt.map { it.status })
        assertFalse(pending.value)
        assertEquals(0, pending.failures)
        assertEquals(1, doneCalls)
    }

    @Test
    fun optimizeStopsOnLowSpaceAsDoneAndWaitsOnlyWhileNotParked() = runBlocking {
        val waits = ArrayList<Boolean>()
        val rows = ArrayList<Pair<String, OptStatus>>()
        val stops = ArrayList<String>()
        val pkgs = listOf("a", "b", "c")
        val opt = ScriptedOptimizer(
            mapOf("a" to "compiling") to OptOutcome.Done(0, 0, 0, "NOT_PARKED"),
            mapOf("a" to "ok", "b" to "failed") to OptOutcome.Done(1, 1, 0, "BUSY"),
            mapOf("c" to "skip-missing") to OptOutcome.Done(0, 0, 1, "NONE"),
        )
        assertFalse(runOptimize(pkgs, opt, 0, Logger.NONE, { p, st -> rows += p to st }, { waits += it }, { stops += it }))
        // A not-parked stop raises the park wait, the next report lowers it; BUSY retries without it;
        // only unfinished packages are sent again.
        assertEquals(listOf(pkgs, pkgs, listOf("c")), opt.calls)
        assertEquals(listOf(false, true, false, false, false, false, false), waits)
        assertEquals(listOf("a" to OptStatus.ACTIVE, "a" to OptStatus.DONE, "b" to OptStatus.FAILED, "c" to OptStatus.DONE), rows)
        assertTrue(stops.isEmpty())

        // What reported a final state before the service went away is neither sent again nor failed with the rest.
        val none: Pair<Map<String, String>, OptOutcome> = emptyMap<String, String>() to OptOutcome.Unavailable("no answer")
        val gone = ScriptedOptimizer(mapOf("a" to "ok") to OptOutcome.Unavailable("disconnected"), *Array(MAX_UNAVAILABLE_TRIES - 1) { none })
        rows.clear()
        assertFalse(runOptimize(listOf("a", "b"), gone, 0, Logger.NONE, { p, st -> rows += p to st }, {}))
        assertEquals(listOf(listOf("a", "b")) + List(MAX_UNAVAILABLE_TRIES - 1) { listOf("b") }, gone.calls)
        assertEquals(listOf("a" to OptStatus.DONE, "b" to OptStatus.FAILED), rows)

        // LOW_SPACE ends the run at once, and setup counts as done at the first unfinished run.
        val low = ScriptedOptimizer(mapOf("a" to "ok") to OptOutcome.Done(1, 0, 0, "LOW_SPACE"))
        val setup = SetupController(this, ScriptedRunner(emptyMap()), { listOf(item(app("a"), 2), item(app("b"), 2)) },
            "telletix.store", optimizer = low, pending = object : OptPending { override var value = true })
        setup.start()
        while (setup.state.value.phase != SetupPhase.DONE) delay(1)
        assertTrue(setup.state.value.optIncomplete)
        assertEquals(listOf(OptStatus.DONE, OptStatus.FAILED), setup.state.value.opt.map { it.status })
    }
}
