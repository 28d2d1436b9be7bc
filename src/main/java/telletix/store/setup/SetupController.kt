/*
 * Runs the setup timeline as one coroutine: the plan is built from the catalog, each app that is
 * not up to date is installed in turn with backoff retries, and an optimize pass then runs over
 * the whole plan. Every change is published through a single `SetupState` flow. `refreshPlan`
 * rebuilds that state only while no pipeline job is active, and `start` launches `run`. The
 * injected `pending` object carries the owed-optimization flag and its failure streak across runs.
 * A later `start` can therefore resume an unfinished optimize even when there is nothing left to
 * install.
 */
package telletix.store.setup

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import telletix.store.catalog.AppItem
import telletix.store.core.Logger
import telletix.store.install.InstallError
import telletix.store.install.JobKind
import telletix.store.install.autoRetries

/**
 * Drives the setup timeline. Installs apps one at a time, retrying a failure
 * with backoff *inside* the pipeline. After the last package, runs the
 * optimize phase over the whole plan. Runs on an injected scope.
 */
class SetupController(
    private val scope: CoroutineScope,
    private val runner: InstallRunner,
    private val items: () -> List<AppItem>,
    private val selfPackage: String,
    private val onStepDone: suspend () -> Unit = {},
    private val log: Logger = Logger.NONE,
    private val optimizer: Optimizer = Optimizer.NoOp,
    /// "optimization still owed" flag plus the count of unfinished optimize runs in a row.
    private val pending: OptPending = object : OptPending {
        // This default lives only as long as this controller, so an owed optimization survives
        // across this instance's runs but not beyond it.
        override var value = false
        override var failures = 0
    },
    /// retry delay handed to the optimize phase.
    private val optRetryMs: Long = 5_000L,
    /// Backoff for an in-pipeline install retry (index = attempt).
    private val retryDelayMs: (attempt: Int) -> Long = { attempt ->
        RETRY_DELAYS_MS[attempt.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
    },
    /// Fired once the pipeline reaches `DONE`.
    private val onSetupDone: suspend () -> Unit = {},
    /// Time source for the timeline logs.
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // All state changes go through `update`, which replaces the whole immutable snapshot, so
    // observers never see a half-applied change.
    private val _state = MutableStateFlow(SetupState())
    val state: StateFlow<SetupState> = _state.asStateFlow()
    // Holds the single launched pipeline, and its `isActive` check keeps a second pipeline from
    // starting.
    private var job: Job? = null
    // Stop reason reported by the optimize callback, which `run` reads right after `optimize`
    // returns.
    private var optStop: String? = null

    /** Build/rebuild the plan from the catalog; never down-grades an already-running pipeline. */
    fun refreshPlan(force: Boolean = false) {
        // Leaves a running pipeline's steps and phase untouched.
        if (job?.isActive == true) return
        // An unforced refresh keeps a resumable OPT_FAILED on screen instead of turning it into
        // READY.
        if (!force &&
            _state.value.phase == SetupPhase.OPT_FAILED && pending.value
        ) {
            return
        }
        val plan = SetupPlan.build(items(), selfPackage)
        // DONE needs a non-empty plan where every item is up to date and nothing is owed. An empty
        // plan stays READY, and `start` then does nothing.
        val phase =
            if (plan.isNotEmpty() && plan.all { it.upToDate } && !pending.value) SetupPhase.DONE else SetupPhase.READY
        _state.value = SetupState(
            phase = phase,
            steps = plan.map {
                SetupStepState(it, if (it.upToDate) StepStatus.DONE else StepStatus.PENDING)
            },
        )
    }

    fun start() {
        if (job?.isActive == true) return
        // The forced refresh skips the OPT_FAILED guard. An all-up-to-date plan with `pending`
        // true becomes READY, so `run` installs nothing and goes straight to the optimize pass.
        refreshPlan(force = true)
        val plan = _state.value.steps.map { it.item }
        if (plan.isEmpty()) return
        // RUNNING is set before the launch, so the phase has already changed when `start` returns.
        _state.update { it.copy(phase = SetupPhase.RUNNING) }
        job = scope.launch { run(plan) }
    }

    /** Cancel the running pipeline. */
    fun cancel() {
        job?.cancel()
    }

    /** Cancel the pipeline, but only while it is optimizing. */
    fun pauseOptimize() {
        if (_state.value.phase != SetupPhase.OPTIMIZING) return
        job?.cancel()
    }

    private suspend fun run(plan: List<SetupItem>) {
        // Mark that an optimization is owed before any install runs; an already-UpToDate
        // plan owes nothing, so a session with no new install leaves an earlier OPT_FAILED resumable.
        if (plan.any { !it.upToDate }) pending.value = true
        try {
            for ((i, item) in plan.withIndex()) {
                // Download-ahead: prefetch the current and the next few pending installs,
                // not the whole plan.
                runner.prefetch(plan.drop(i).filter { !it.upToDate }.take(PREFETCH_AHEAD + 1).map { it.app })
                val pkg = item.app.packageName
                if (item.upToDate) continue

                setStatus(pkg, StepStatus.ACTIVE)
                // The presence of an installed version name decides between update and fresh
                // install.
                val kind = if (item.installedVersionName != null) JobKind.UPDATE else JobKind.INSTALL
                val installStart = clock()
                val installErr = try {
                    runWithRetries(item, kind)
                } catch (cancelled: CancellationException) {
                    // A cancelled install goes back to PENDING with the phase at READY, so the
                    // next `start` retries it. Rethrowing keeps the cancellation in effect.
                    setStatus(pkg, StepStatus.PENDING)
                    _state.update { it.copy(phase = SetupPhase.READY) }
                    throw cancelled
                }
                val installMs = clock() - installStart
                log.i("setup: timeline $pkg ${if (installErr == null) "installed" else "failed"} in ${installMs} ms")
                if (installErr != null) {
                    log.w("setup: $pkg failed: $installErr")
                    // The error is stored on the step, while later steps stay PENDING and
                    // `pending` stays true.
                    setStatus(pkg, StepStatus.FAILED, installErr)
                    _state.update { it.copy(phase = SetupPhase.FAILED) }
                    runner.cancelPrefetch()
                    return // a failed app stays retryable; don't advance the queue
                }
                setStatus(pkg, StepStatus.DONE)
                // Called only after a real install, never for skipped up-to-date items.
                onStepDone()
            }
        } catch (t: Throwable) {
            // Cancel any in-flight background prefetch on any abnormal exit, then propagate.
            runner.cancelPrefetch()
            throw t
        }

        // Installs finished: stop any still-running prefetch before optimizing.
        runner.cancelPrefetch()

        // Optimize after all installs.
        val optStart = clock()
        val optOk = optimize(plan)
        val optMs = clock() - optStart
        log.i("setup: timeline optimize ${if (optOk) "done" else "incomplete"} in ${optMs} ms")
        // An unfinished optimize is OPT_FAILED (resumable) unless it stopped on LOW_SPACE or
        // reached MAX_OPT_FAILURES in a row; then setup counts as done anyway.
        val nextFailures = if (optOk) 0 else pending.failures + 1
        // With a streak of 2, `MAX_OPT_FAILURES` is reached, so setup counts as done even though
        // optimizing did not finish.
        val countsDone = !optOk &&
            ((optStop == "LOW_SPACE") || (nextFailures >= MAX_OPT_FAILURES))
        if (!optOk && !countsDone) {
            pending.failures = nextFailures
            _state.update { it.copy(phase = SetupPhase.OPT_FAILED, waitPark = false) }
            return // keep pending=true, not DONE; resumable
        }
        if (countsDone) {
            log.w("setup: Tối ưu unfinished (stop=$optStop, failures=$nextFailures): " +
                "every app is installed, setup counts as done")
        }
        // Both branches that reach here clear the owed flag and the streak.
        pending.failures = 0
        pending.value = false
        _state.update {
            it.copy(
                phase = SetupPhase.DONE,
                // opt empties only on real completion; an unfinished optimize keeps its progress visible.
                opt = if (countsDone) it.opt else emptyList(),
                waitPark = false,
                optIncomplete = countsDone,
            )
        }
        // The pipeline reached DONE; a failing callback must not fail the finished setup.
        try {
            onSetupDone()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged as a callback failure.
            throw e
        } catch (e: Exception) {
            log.w("setup: onSetupDone failed", e)
        }
    }

    /**
     * Install with in-pipeline backoff retries for failures, capped at
     * [autoRetries] for the error.
     */
    private suspend fun runWithRetries(item: SetupItem, kind: JobKind): InstallError? {
        // The first run is not counted as an attempt. The limit is read again from each new error,
        // so a different error can change how many retries remain.
        var attempt = 0
        var result = runner.run(item.app, kind)
        while (result != null && attempt < result.autoRetries()) {
            // If `autoRetries` allows 2, the waits are 2000 then 5000 ms, for three runs in total.
            // Attempts from 2 onward wait 10000 ms.
            val wait = retryDelayMs(attempt)
            log.w(
                "setup: ${item.app.packageName} failed ($result), retry ${attempt + 1}/${result.autoRetries()} in $wait ms",
            )
            delay(wait)
            attempt++
            result = runner.run(item.app, kind)
        }
        // Null on success, otherwise the last error.
        return result
    }

    /**
     * Runs the optimize phase over [plan]. Returns `true` only when the optimizer finished and
     * every row is DONE; on cancellation the phase goes back to READY and the cancellation propagates.
     */
    private suspend fun optimize(plan: List<SetupItem>): Boolean {
        // Cleared so a stop reason from an earlier run cannot decide this run's outcome.
        optStop = null
        // Up-to-date items get a row too, since optimizing covers the whole plan.
        val initialRows = plan.map { OptRow(it, OptStatus.PENDING) }
        _state.update { it.copy(phase = SetupPhase.OPTIMIZING, opt = initialRows, waitPark = false) }
        val finished = try {
            // The callbacks feed per-package row status, the park-wait flag and the stop reason
            // into state. A `true` result still fails if any row is not DONE.
            runOptimize(
                plan.map { it.app.packageName },
                optimizer,
                optRetryMs,
                log,
                { pkg, status ->
                    _state.update { st ->
                        st.copy(opt = st.opt.map { if (it.item.app.packageName == pkg) it.copy(status = status) else it })
                    }
                },
                { waitPark -> _state.update { it.copy(waitPark = waitPark) } },
                { optStop = it },
            ) && _state.value.opt.all { it.status == OptStatus.DONE }
        } catch (e: CancellationException) {
            // Cancelled: back to READY with the optimize rows cleared.
            _state.update {
                // The state is reverted only if it is still OPTIMIZING, so a phase already set
                // elsewhere is kept.
                if (it.phase == SetupPhase.OPTIMIZING) it.copy(phase = SetupPhase.READY, opt = emptyList(), waitPark = false) else it
            }
            throw e
        }
        return finished
    }

    // `error` defaults to null, so setting ACTIVE or DONE clears an earlier failure's error.
    private fun setStatus(pkg: String, status: StepStatus, error: InstallError? = null) {
        _state.update {
            it.copy(
                steps = it.steps.map { s ->
                    if (s.item.app.packageName == pkg) s.copy(status = status, error = error) else s
                },
            )
        }
    }

    // These constants fix the optimize failure limit, the prefetch window size and the install
    // retry backoff steps.
    companion object {
        /** Unfinished optimize runs in a row before setup counts as done. */
        const val MAX_OPT_FAILURES = 2

        /** Download-ahead window past the current app. */
        const val PREFETCH_AHEAD = 3

        /** Backoffs for in-pipeline install retries; the last one repeats for later attempts. */
        val RETRY_DELAYS_MS = listOf(2_000L, 5_000L, 10_000L)
    }
}
