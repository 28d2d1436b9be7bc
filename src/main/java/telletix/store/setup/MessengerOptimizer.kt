/*
 * Sends a list of packages to MioConnect's OptService over Messenger IPC and suspends until one
 * final outcome arrives. The call moves to the main thread, binds the service and sends the
 * request once connected. Replies come back to a main-looper Handler that reports progress and
 * resets a watchdog. A shared `done` flag and `finish` make sure the first ending event resumes
 * the caller once and unbinds: a done reply, a lost connection, a timeout, a failed bind or a
 * cancellation. Events after that are ignored.
 */
package telletix.store.setup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import telletix.store.core.Logger

/** Binds MioConnect's OptService over a Messenger and waits for the outcome of the run. */
class MessengerOptimizer(
    private val context: Context,
    private val log: Logger,
) : Optimizer {

    /**
     * The silence timer is reset on every progress message: FIRST_MS until the service
     * answers, SILENCE_MS after each progress message. Bind failures and connection
     * callbacks finish the run right away.
     */
    override suspend fun optimize(
        pkgs: List<String>,
        onProgress: (OptProgress) -> Unit,
    ): OptOutcome = withContext(Dispatchers.Main) {
        // Everything below runs on the main looper: the coroutine body, both Handlers and the
        // connection callbacks of a plain bindService. So `done` and `conn` are read and written
        // on one thread only.
        suspendCancellableCoroutine { cont ->
            val main = Handler(Looper.getMainLooper())
            var done = false
            var conn: ServiceConnection? = null

            // This is the single exit. The first call wins, and any later call from the watchdog,
            // a reply or a callback returns at once.
            fun finish(o: OptOutcome) {
                if (done) return
                done = true
                // Clearing `main` drops a pending watchdog so it cannot fire after the outcome is
                // known.
                main.removeCallbacksAndMessages(null)
                conn?.let { c -> runCatching { context.unbindService(c) } }
                // After cancellation the continuation is no longer active, so it is not resumed a
                // second time.
                if (cont.isActive) cont.resume(o)
            }

            // Gives up with "no answer" once the service stays silent for ms.
            fun armWatchdog(ms: Long) {
                // Only one watchdog is ever pending. For example, a progress message at 40 s
                // replaces the 45 s first-answer timer with one that expires at 340 s.
                main.removeCallbacksAndMessages(null)
                main.postDelayed({ finish(OptOutcome.Unavailable("no answer")) }, ms)
            }

            val replies = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    // A message without data falls back to an empty Bundle. Missing ints then read
                    // as 0 and missing strings become "" through orEmpty.
                    val b = msg.data ?: Bundle()
                    when (msg.what) {
                        WHAT_PROGRESS -> {
                            armWatchdog(SILENCE_MS) // the target is alive - restart the silence timer
                            onProgress(
                                OptProgress(
                                    pkg = b.getString("pkg").orEmpty(),
                                    index = b.getInt("index"),
                                    total = b.getInt("total"),
                                    result = b.getString("result").orEmpty(),
                                ),
                            )
                        }
                        // A stop value of "REFUSED" maps to Unavailable. Otherwise the counts
                        // default to 0 and stop defaults to "NONE". Codes other than PROGRESS and
                        // DONE fall through the `when` and do not reset the watchdog.
                        WHAT_DONE -> finish(
                            if (b.getString("stop") == "REFUSED") OptOutcome.Unavailable("refused")
                            else OptOutcome.Done(
                                ok = b.getInt("ok"),
                                failed = b.getInt("failed"),
                                skipped = b.getInt("skipped"),
                                stop = b.getString("stop") ?: "NONE",
                            ),
                        )
                    }
                }
            }
            // The service answers through this Messenger, so its replies are handled by `replies`
            // on the main thread.
            val replyTo = Messenger(replies)

            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    // The package list is copied into an ArrayList because a Bundle only takes
                    // ArrayList for string lists.
                    val req = Message.obtain(null, WHAT_OPTIMIZE).apply {
                        this.replyTo = replyTo
                        data = Bundle().apply { putStringArrayList("pkgs", ArrayList(pkgs)) }
                    }
                    try {
                        Messenger(binder).send(req)
                    } catch (e: Exception) {
                        finish(OptOutcome.Unavailable("send failed: $e"))
                    }
                }
                // Every one of these callbacks ends the run. `finish` unbinds, so no reconnection
                // is waited for.
                override fun onServiceDisconnected(name: ComponentName) {
                    finish(OptOutcome.Unavailable("disconnected"))
                }
                override fun onBindingDied(name: ComponentName) {
                    finish(OptOutcome.Unavailable("binding died"))
                }
                override fun onNullBinding(name: ComponentName) {
                    finish(OptOutcome.Unavailable("null binding"))
                }
            }.also { conn = it }
            val intent = Intent().setComponent(ComponentName(HOME, SERVICE))
            // If the bind does not start, no connection callback will come, so the run
            // is finished here instead of waiting.
            val started = try {
                // BIND_AUTO_CREATE starts the service if it is not running. A thrown exception,
                // such as a SecurityException, counts as a failed bind.
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                log.w("optimize: bind failed", e)
                false
            }
            if (!started) {
                // Unbind anyway; this may throw for a refused bind, so errors are ignored.
                runCatching { context.unbindService(connection) }
                finish(OptOutcome.Unavailable("MioConnect service not found"))
                // The run has already been resumed by `finish`, so no watchdog is armed.
                return@suspendCancellableCoroutine
            }
            armWatchdog(FIRST_MS)
            // On cancellation, stop the timers and unbind on the main thread.
            cont.invokeOnCancellation {
                // This is posted to the main thread so it does not race the handlers. Setting
                // `done` turns any later `finish` into a no-op.
                main.post {
                    done = true
                    main.removeCallbacksAndMessages(null)
                    runCatching { context.unbindService(connection) }
                }
            }
        }
    }

    // Component of MioConnect's OptService and the message codes it understands.
    private companion object {
        const val HOME = "telletix.home"
        const val SERVICE = "telletix.home.apps.OptService"
        const val WHAT_OPTIMIZE = 1
        const val WHAT_PROGRESS = 2
        const val WHAT_DONE = 3
        // Longest silence allowed between two progress messages.
        const val SILENCE_MS = 300_000L
        /** Waiting for the first answer of the service. */
        const val FIRST_MS = 45_000L
    }
}
