/*
 * Optimizes a list of packages through an Optimizer and retries until each package reaches a final
 * state. runOptimize gives the remaining packages to optimize and maps each progress report
 * through optStatusOf. It then retries after retryMs or finishes. Along the way it reports to the
 * caller through onRow, onWait and onStop.
 */
package telletix.store.setup

import kotlinx.coroutines.delay
import telletix.store.core.Logger

/** Keyrir optimize á markpökkum. */
interface Optimizer {
    suspend fun optimize(pkgs: List<String>, onProgress: (OptProgress) -> Unit): OptOutcome
    /**
     * Reports every package as skip-missing, which optStatusOf maps to DONE, so runOptimize
     * succeeds after one pass.
     */
    companion object { val NoOp: Optimizer = object : Optimizer {
        override suspend fun optimize(pkgs: List<String>, onProgress: (OptProgress) -> Unit): OptOutcome {
            pkgs.forEachIndexed { i, p -> onProgress(OptProgress(p, i, pkgs.size, "skip-missing")) }
            return OptOutcome.Done(0, 0, pkgs.size, "NONE")
        }
    } }
}

/**
 * The total number of Unavailable outcomes allowed before all remaining packages are marked
 * failed.
 */
const val MAX_UNAVAILABLE_TRIES = 6

fun optStatusOf(result: String): OptStatus = when (result) {
    "compiling" -> OptStatus.ACTIVE
    "failed" -> OptStatus.FAILED
    else -> OptStatus.DONE
}

/**
 * Keyrir optimize aftur og aftur á pakka sem ekki hafa fengið lokastöðu.
 * Skilar true ef enginn pakki mistókst.
 */
suspend fun runOptimize(
    pkgs: List<String>,
    optimizer: Optimizer,
    retryMs: Long,
    log: Logger,
    onRow: (String, OptStatus) -> Unit,
    onWait: (Boolean) -> Unit,
    onStop: (String) -> Unit = {},
): Boolean {
    // handled holds packages that reached a final state; failed holds only those whose latest
    // final report was FAILED.
    val handled = HashSet<String>()
    val failed = HashSet<String>()
    var tries = 0
    var left = pkgs
    while (true) {
        // Packages that reached a final state, even in a pass the service left unfinished, are not resent.
        left = left.filter { it !in handled }
        if (left.isEmpty()) {
            onWait(false)
            return failed.isEmpty()
        }
        val outcome = optimizer.optimize(left) { p ->
            onWait(false)
            val status = optStatusOf(p.result)
            if (status != OptStatus.ACTIVE) handled.add(p.pkg)
            if (status == OptStatus.FAILED) failed.add(p.pkg)
            else if (status == OptStatus.DONE) failed.remove(p.pkg)
            onRow(p.pkg, status)
        }
        when (outcome) {
            is OptOutcome.Unavailable -> {
                // tries counts across the whole run; a Done pass never resets it.
                tries++
                log.i("optimize: service unavailable (${outcome.why}), try $tries/$MAX_UNAVAILABLE_TRIES")
                onWait(false)
                if (tries >= MAX_UNAVAILABLE_TRIES) {
                    for (p in left) {
                        onRow(p, OptStatus.FAILED)
                        failed.add(p)
                    }
                    return false
                }
                delay(retryMs)
            }
            is OptOutcome.Done -> {
                // Only packages that are still ACTIVE or were never reported are sent again. For
                // example, with a, b and c, if a is DONE and b is FAILED, the next pass gets only
                // c.
                left = left.filter { it !in handled }
                if (left.isEmpty()) {
                    onWait(false)
                    return failed.isEmpty()
                }
                // Aðeins NOT_PARKED og BUSY eru tímabundin; annað stöðvar keyrsluna
                if (outcome.stop != "NOT_PARKED" && outcome.stop != "BUSY") {
                    log.i("optimize: stopped early (${outcome.stop}), ${left.size} left")
                    onStop(outcome.stop)
                    for (p in left) {
                        onRow(p, OptStatus.FAILED)
                        failed.add(p)
                    }
                    onWait(false)
                    return failed.isEmpty()
                }
                // The wait flag is raised only for NOT_PARKED; BUSY retries without it.
                onWait(outcome.stop == "NOT_PARKED")
                delay(retryMs)
            }
        }
    }
}
