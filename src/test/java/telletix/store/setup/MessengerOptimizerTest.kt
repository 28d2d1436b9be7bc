/*
 * Drives MessengerOptimizer against a Messenger service bound through Robolectric: either
 * OptService registered for the app or a handler that records requests and answers through a
 * callback. Each run is started on Dispatchers.Default while the test thread pumps the main
 * looper, where handler messages are delivered, until the Deferred completes. Tests cover the
 * progress stream and counts, how done replies become Done or Unavailable, a service that cannot
 * be bound, and the silence limits, reached by moving the looper's clock.
 */
package telletix.store.setup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import telletix.store.StoreTest
import telletix.store.app
import telletix.store.core.Logger
import telletix.store.installPackage
import telletix.stubs.OptService

/** MessengerOptimizer speaking MioConnect's OptService protocol, and each way a run ends. */
@OptIn(ExperimentalCoroutinesApi::class)
class MessengerOptimizerTest : StoreTest() {

    /**
     * Written from the optimizer's coroutine on a Default thread while the test thread reads it.
     */
    private val progress = CopyOnWriteArrayList<OptProgress>()

    private fun optimize(vararg pkgs: String): Deferred<OptOutcome> = CoroutineScope(Dispatchers.Default).async {
        MessengerOptimizer(app, Logger.NONE).optimize(pkgs.toList()) { progress += it }
    }

    /** Runs the main looper without moving its clock until [cond] holds. */
    private fun pumpUntil(cond: () -> Boolean) {
        // A real-time limit of 5 s; idle() runs due tasks without moving the looper clock, so the
        // optimizer's timeouts don't fire while waiting, and the sleep lets the coroutine advance.
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun outcomeOf(run: Deferred<OptOutcome>): OptOutcome {
        pumpUntil { run.isCompleted }
        // getCompleted throws unless the Deferred has completed, which the pump ensures.
        return run.getCompleted()
    }

    /** Binds MioConnect's OptService to [answer], which gets each request's reply Messenger. */
    private fun service(answer: (Messenger) -> Unit): List<Message> {
        val got = ArrayList<Message>()
        val handler = object : Handler(Looper.getMainLooper()) {
            // Message.obtain(msg) keeps a copy, since the framework recycles the original after
            // handleMessage returns.
            override fun handleMessage(msg: Message) { got += Message.obtain(msg); answer(msg.replyTo) }
        }
        OptService.register(app)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(OptService.SERVICE), OptService.SERVICE, Messenger(handler).binder,
        )
        return got
    }

    /**
     * Int values go in with putInt, everything else as a String.
     */
    private fun reply(what: Int, vararg kv: Pair<String, Any>) = Message.obtain(null, what).apply {
        data = Bundle().apply { kv.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String) } }
    }

    @Test
    fun mioConnectReportsEachPackageThenTheCounts() {
        OptService.register(app)
        installPackage("com.waze", 1)
        // An installed package, one that is not installed, and telletix.home, which the optimizer
        // reports as skip-self-running.
        val outcome = outcomeOf(optimize("com.waze", "x.missing", "telletix.home"))
        // skipped = 2 counts the missing package and the self-running one; progress indexes run 0
        // to 2 of 3.
        assertEquals(OptOutcome.Done(ok = 1, failed = 0, skipped = 2, stop = "NONE"), outcome)
        assertEquals(
            listOf(
                OptProgress("com.waze", 0, 3, "compiling"), OptProgress("com.waze", 0, 3, "ok"),
                OptProgress("x.missing", 1, 3, "skip-missing"), OptProgress("telletix.home", 2, 3, "skip-self-running"),
            ),
            progress,
        )
        // The service is let go once the run is over.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun doneCarriesItsCountsAndStopAndARefusalIsUnavailable() {
        // The handler reads answer at each request and sends a copy, so the template can be
        // swapped between runs; a REFUSED stop becomes Unavailable("refused").
        var answer = reply(3, "stop" to "REFUSED")
        val got = service { to -> to.send(Message.obtain(answer)) }
        assertEquals(OptOutcome.Unavailable("refused"), outcomeOf(optimize("com.waze")))
        // The request uses what 1 and carries the packages as the "pkgs" string list.
        assertEquals(1, got.single().what)
        assertEquals(listOf("com.waze"), got.single().data.getStringArrayList("pkgs"))
        answer = reply(3, "ok" to 2, "failed" to 1, "skipped" to 4, "stop" to "LOW_SPACE")
        assertEquals(OptOutcome.Done(2, 1, 4, "LOW_SPACE"), outcomeOf(optimize("com.waze")))
        // A done reply with an empty bundle defaults to zero counts and stop "NONE".
        answer = Message.obtain(null, 3)
        assertEquals(OptOutcome.Done(0, 0, 0, "NONE"), outcomeOf(optimize("com.waze")))
    }

    @Test
    fun missingServiceEndsAtOnce() {
        // bindService fails, so the run ends as Unavailable without waiting for any timeout.
        shadowOf(app).declareComponentUnbindable(OptService.SERVICE)
        // Robolectric would answer the unbind with a disconnect for a null component, which Android doesn't.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
        assertEquals(OptOutcome.Unavailable("MioConnect service not found"), outcomeOf(optimize("com.waze")))
    }

    @Test
    fun silenceEndsTheRunAfter45sAtFirstThen300sAfterProgress() {
        var talk = false
        // When talk is set, each request gets one "compiling" progress and then silence.
        val got = service { to -> if (talk) to.send(reply(2, "pkg" to "com.waze", "result" to "compiling")) }
        val looper = shadowOf(Looper.getMainLooper())
        for ((chatty, quiet) in listOf(false to 45L, true to 300L)) {
            talk = chatty
            val asked = got.size
            val run = optimize("com.waze")
            // Waits until the request has arrived, so the silence clock is already running before
            // the looper is advanced.
            pumpUntil { got.size > asked }
            // One second short of the limit the run must still be open; the sleep gives the
            // coroutine time to finish if it wrongly would.
            looper.idleFor(Duration.ofSeconds(quiet - 1))
            Thread.sleep(50)
            assertFalse("$quiet s", run.isCompleted)
            // Two more seconds pass the limit: 45 s with no progress, 300 s after one.
            looper.idleFor(Duration.ofSeconds(2))
            assertEquals(OptOutcome.Unavailable("no answer"), outcomeOf(run))
        }
    }
}
