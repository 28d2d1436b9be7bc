/*
 * Serves auto-update requests from another process through a Messenger whose handler runs on the
 * main looper. AutoUpdateAuth checks each message against its sending uid first, and a refused
 * sender gets WHAT_REFUSED if it supplied a reply address. An accepted WHAT_CHECK or WHAT_INSTALL
 * launches work in the store graph's scope. That work sends progress and results back to replyTo
 * as Bundles built by checked and installing. The companion's codes and keys form the message
 * contract with the client.
 */
package telletix.store.update

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import telletix.store.StoreGraph

/**
 * Messenger service through which Home drives [AutoUpdater]. Home binds it; Store answers.
 * Only a caller accepted by [AutoUpdateAuth] is served.
 */
class AutoUpdateService : Service() {

  private val messenger = Messenger(object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
      val replyTo = msg.replyTo
      try {
        if (!AutoUpdateAuth.allowed(this@AutoUpdateService, msg.sendingUid)) {
          Log.w(TAG, "autoupdate: refused uid ${msg.sendingUid}")
          if (replyTo != null) send(replyTo, WHAT_REFUSED, Bundle().apply { putString(K_WHY, "refused") })
          return
        }
        // With no reply address nothing could be reported, so an accepted message without replyTo
        // is dropped.
        val client = replyTo ?: return
        val graph = StoreGraph.get(this@AutoUpdateService)
        when (msg.what) {
          WHAT_CHECK -> {
            // A missing bundle or key gives 0.
            val from = msg.data?.getLong(K_FROM, 0L) ?: 0L
            graph.scope.launch {
              val r = try {
                // Progress arrives through the callback. The final result is sent again after
                // check returns, so the client always gets at least one WHAT_CHECKED.
                graph.autoUpdate.check(from) { send(client, WHAT_CHECKED, checked(it)) }
              } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops. Any other failure is reported
                // as an empty result.
                if (e is CancellationException) throw e
                Log.w(TAG, "autoupdate: check failed", e)
                CheckResult(0, 0)
              }
              send(client, WHAT_CHECKED, checked(r))
            }
          }
          WHAT_INSTALL -> {
            graph.scope.launch {
              try {
                graph.autoUpdate.install { send(client, WHAT_INSTALLING, installing(it)) }
              } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Log.w(TAG, "autoupdate: install failed", e)
              }
            }
          }
        }
      } catch (e: Throwable) {
        Log.w(TAG, "autoupdate: message ${msg.what} failed", e)
      }
    }
  })

  override fun onBind(intent: Intent?): IBinder = messenger.binder

  private fun checked(r: CheckResult): Bundle = Bundle().apply {
    putInt(K_STAGED, r.staged)
    putInt(K_PENDING, r.pending)
    // busy is written only when true, so a reader should treat an absent key as false.
    if (r.busy) putBoolean(K_BUSY, true)
  }

  private fun installing(s: InstallStart): Bundle = Bundle().apply {
    when (s) {
      is InstallStart.Started -> {
        putBoolean(K_STARTED, true)
        // Copied because putStringArrayList needs an ArrayList.
        putStringArrayList(K_PKGS, ArrayList(s.pkgs))
      }
      is InstallStart.Refused -> {
        putBoolean(K_STARTED, false)
        putString(K_WHY, s.why)
      }
    }
  }

  private fun send(to: Messenger, what: Int, data: Bundle) {
    try {
      val m = Message.obtain(null, what)
      m.data = data
      to.send(m)
    } catch (_: RemoteException) {
      // The caller died between asking and answering.
    }
  }

  companion object {
    const val TAG = "CarStore"

    // Requests, handled here.
    const val WHAT_CHECK = 1
    const val WHAT_INSTALL = 2

    // Answers, consumed by Home.
    const val WHAT_CHECKED = 101
    const val WHAT_INSTALLING = 102

    /** The sender was not accepted by [AutoUpdateAuth]; no work was started. */
    const val WHAT_REFUSED = 199

    const val K_FROM = "from"
    const val K_STAGED = "staged"
    const val K_PENDING = "pending"
    const val K_BUSY = "busy"
    const val K_STARTED = "started"
    const val K_PKGS = "pkgs"
    const val K_WHY = "why"
  }
}
