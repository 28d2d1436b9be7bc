/*
 * Wraps the install manager's queue in a suspending call. update registers a deferred under the
 * package name, enqueues an UPDATE job, and waits until onFinished completes that deferred or the
 * timeout passes. The waiter map is the only shared state, and whatever observes job completion
 * must call onFinished.
 */
package telletix.store.update

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import telletix.store.catalog.CatalogApp
import telletix.store.core.Logger
import telletix.store.install.EnqueueResult
import telletix.store.install.InstallManager
import telletix.store.install.JobKind
import telletix.store.install.JobState
import telletix.store.install.Step

/** Queues updates through the install manager and waits for their result. */
internal class AutoJobs(
  private val manager: () -> InstallManager,
  private val log: Logger,
) : UpdateJobs {

  private val waiters = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

  override fun active(): Boolean {
    val s = manager().state.value
    return s.current != null || s.queued.isNotEmpty()
  }

  override suspend fun update(app: CatalogApp): Boolean {
    val done = CompletableDeferred<Boolean>()
    // Registered before install so that a job finishing right away still finds its waiter.
    waiters[app.packageName] = done
    try {
      val r = manager().install(app, JobKind.UPDATE)
      if (r == EnqueueResult.QUEUED) {
        // A timeout and a failed job both give false.
        return withTimeoutOrNull(JOB_TIMEOUT_MS) { done.await() } ?: false
      }
      log.w("autoupdate: ${app.packageName} not queued: $r")
      return false
    } finally {
      // Clearing in finally also covers a timeout, a cancellation and a result that was not
      // queued.
      waiters.remove(app.packageName)
    }
  }

  /** Called as a job finishes; completes the matching waiter with whether the job succeeded. */
  fun onFinished(job: JobState) {
    // remove makes completion happen at most once, and a finished job that no one waits on is
    // ignored.
    waiters.remove(job.packageName)?.complete(job.step == Step.DONE)
  }

  private companion object {
    // Upper bound on waiting for one queued job.
    const val JOB_TIMEOUT_MS = 30 * 60 * 1000L
  }
}
