/*
 * Collects updated package names and optimizes them in batches on one coroutine worker, publishing
 * progress through a state flow. onUpdated adds a name to a locked set and starts the worker if
 * none is active. The worker waits for installs to go idle, drains the set and hands the batch to
 * runOptimize through a wrapper that records self-skips. It stops only when a drain finds the set
 * still empty under the lock.
 */
package telletix.store.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import telletix.store.core.Logger
import telletix.store.setup.OptOutcome
import telletix.store.setup.OptProgress
import telletix.store.setup.OptStatus
import telletix.store.setup.Optimizer
import telletix.store.setup.runOptimize

class PostUpdateOptimizer(
    private val scope: CoroutineScope,
    internal val optimizer: Optimizer,
    private val log: Logger,
    private val installsIdle: () -> Boolean,
    private val suppress: () -> Boolean = { false },
    private val settleMs: Long = 1500,
    private val retryMs: Long = 10_000,
    private val selfHoldMs: Long = 120_000,
) {
    private val _status = MutableStateFlow<PostUpdateStatus>(PostUpdateStatus.Idle)
    val status: StateFlow<PostUpdateStatus> = _status.asStateFlow()

    // Set only by holdSelfCompile and cleared by its timer. Read when the worker exits, so a
    // pending hold is not overwritten with Idle.
    private var selfPending = false

    private val lock = Any()
    // A LinkedHashSet keeps arrival order and drops duplicates, so a package reported twice before
    // a drain is optimized once.
    private val queued = LinkedHashSet<String>()
    private var worker: Job? = null

    fun onUpdated(pkg: String) {
        if (suppress()) return
        synchronized(lock) {
            queued.add(pkg)
            // This check and the exit check in loop share one lock, so a name added while the
            // worker is finishing is either drained by it or starts a new worker.
            if (worker?.isActive != true) worker = scope.launch { loop() }
        }
    }

    private suspend fun loop() {
        delay(settleMs)
        while (true) {
            // Polls every 500 ms until installsIdle reports true. Nothing is drained in the
            // meantime, so names keep accumulating.
            if (!installsIdle()) {
                delay(500)
                continue
            }
            val pending = synchronized(lock) {
                val snap = queued.toList()
                queued.clear()
                snap
            }
            if (pending.isEmpty()) {
                synchronized(lock) {
                    // The set is checked again under the lock because onUpdated may have added a
                    // name after the empty snapshot. In that case the loop runs again instead of
                    // exiting.
                    if (queued.isEmpty()) {
                        worker = null
                        // Keep reporting SelfCompiling while a self-compile hold is still pending.
                        _status.value =
                            if (selfPending) PostUpdateStatus.SelfCompiling else PostUpdateStatus.Idle
                        return
                    }
                }
            } else {
                var finished = 0
                _status.value = PostUpdateStatus.Running(0, pending.size)
                val sawSelf = HashSet<String>()
                // Wraps the real optimizer to record packages skipped because they are this app itself.
                val spy = object : Optimizer {
                    override suspend fun optimize(
                        pkgs: List<String>,
                        onProgress: (OptProgress) -> Unit,
                    ): OptOutcome = optimizer.optimize(pkgs) { p ->
                        if (p.result == SELF_RUNNING) sawSelf.add(p.pkg)
                        onProgress(p)
                    }
                }
                try {
                    runOptimize(
                        pending, spy, retryMs, log,
                        onRow = { _, st ->
                            if (st != OptStatus.ACTIVE && st != OptStatus.PENDING) {
                                // Counts only stores that reach a status other than ACTIVE or
                                // PENDING. coerceAtMost keeps the display within the batch, so
                                // three such callbacks for two packages show 2 of 2.
                                finished++
                                _status.value = PostUpdateStatus.Running(finished.coerceAtMost(pending.size), pending.size)
                            }
                        },
                        onWait = { waitPark ->
                            _status.value = if (waitPark) PostUpdateStatus.WaitPark(finished, pending.size)
                            else PostUpdateStatus.Running(finished, pending.size)
                        },
                    )
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the worker actually stop instead of catching it
                    // and looping.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is logged, and the loop carries on to the next batch.
                    log.w("post-update optimize failed", e)
                }
                if (sawSelf.isNotEmpty()) holdSelfCompile()
            }
            delay(settleMs)
        }
    }

    private fun holdSelfCompile() {
        synchronized(lock) { selfPending = true }
        _status.value = PostUpdateStatus.SelfCompiling
        scope.launch {
            delay(selfHoldMs)
            synchronized(lock) {
                selfPending = false
                // Only clear if still SelfCompiling — a new Running may have replaced it.
                if (_status.value == PostUpdateStatus.SelfCompiling) _status.value = PostUpdateStatus.Idle
            }
        }
    }

    private companion object {
        const val SELF_RUNNING = "skip-self-running"
    }
}
