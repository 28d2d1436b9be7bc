/*
 * Runs install, update and uninstall jobs for catalog apps one at a time and publishes their
 * progress as one observable snapshot. enqueue adds a JobState to the queued list and sends a
 * matching Request to a channel. A single worker coroutine drains that channel through run, which
 * moves the job to current, launches pipeline on its own Job, waits for it, and then files the
 * result under finished. The counters, cancelled ids, prefetch map and running job are shared and
 * guarded by one lock. prefetch starts downloads early, and pipeline claims such a download
 * instead of fetching the files again.
 */
package telletix.store.install

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import telletix.store.catalog.CatalogApp
import telletix.store.core.Logger

/**
 * Everything is launched in scope: the worker loop, prefetch downloads and pipelines.
 * onJobFinished runs on the worker after each job is filed, so a slow callback delays the next
 * job.
 */
class InstallManager(
    private val scope: CoroutineScope,
    private val steps: InstallSteps,
    private val selfPackage: String,
    private val log: Logger = Logger.NONE,
    private val onJobFinished: suspend (JobState) -> Unit = {},
) {
    // The whole queue state is one immutable snapshot, updated atomically.
    private val _state = MutableStateFlow(JobsState())
    val state: StateFlow<JobsState> = _state.asStateFlow()
    // Guards nextId, cancelledIds, prefetches and running, and keeps each check-then-update on
    // _state atomic against the others.
    private val lock = Any()
    // Ids start at 1 and only grow. A Request and its JobState share the same id, which is how
    // they are matched across queued, current and finished.
    private var nextId = 1L
    // Unlimited capacity means trySend in enqueue never fails for lack of room.
    private val requests = Channel<Request>(Channel.UNLIMITED)
    // Holds ids cancelled while still queued. Their Requests remain in the channel, and run drops
    // each id when it reaches the matching Request.
    private val cancelledIds = HashSet<Long>()
    // Keyed by package name. An entry lives until a pipeline claims it or cancelPrefetch clears
    // the map.
    private val prefetches = LinkedHashMap<String, Prefetch>()

    init {
        // With a single consumer, requests run strictly in order, and run suspends until the job
        // is filed, so at most one job is current at a time.
        scope.launch {
            for (r in requests) run(r)
        }
    }

    // --- Enqueue API ---

    fun isSelfUpdate(app: CatalogApp): Boolean = app.packageName == selfPackage

    // Uninstalls go through uninstall(); a self-update needs explicit confirmation.
    fun install(app: CatalogApp, kind: JobKind = JobKind.INSTALL, selfUpdateConfirmed: Boolean = false): EnqueueResult {
        // Uninstall jobs carry no CatalogApp, so they must come through uninstall().
        require(kind != JobKind.UNINSTALL)
        if (isSelfUpdate(app) && !selfUpdateConfirmed) return EnqueueResult.NEEDS_SELF_UPDATE_CONFIRMATION
        return enqueue(kind, app, app.packageName, app.name)
    }

    // Self-update is enqueued last. Returns the result for every package.
    fun updateAll(apps: List<CatalogApp>, selfUpdateConfirmed: Boolean = false): Map<String, EnqueueResult> =
        (apps.filterNot { isSelfUpdate(it) } + apps.filter { isSelfUpdate(it) })
            .associate { it.packageName to install(it, JobKind.UPDATE, selfUpdateConfirmed) }

    fun uninstall(packageName: String, appName: String): EnqueueResult =
        if (packageName == selfPackage) EnqueueResult.REFUSED_SELF_UNINSTALL
        else enqueue(JobKind.UNINSTALL, null, packageName, appName)

    // A queued job is moved to the finished list as cancelled. The running job
    // is cancelled unless it is already installing, granting or uninstalling.
    fun cancel(packageName: String) {
        synchronized(lock) {
            val s = _state.value
            // Matching by package is enough because enqueue allows only one job per package.
            val queued = s.queued.firstOrNull { it.packageName == packageName }
            if (queued != null) {
                // Recording the id lets run skip this Request when it is dequeued.
                cancelledIds += queued.id
                val cancelled = queued.copy(
                    step = Step.ERROR, failedStep = Step.QUEUED, error = InstallError.Cancelled)
                _state.update {
                    it.copy(queued = it.queued - queued, finished = (it.finished + cancelled).takeLast(MAX_FINISHED))
                }
                return
            }
            // If nothing is queued or running for this package, the call does nothing.
            val (jobId, job) = running ?: return
            // Once the install or uninstall step has begun, cancel has no effect.
            if (s.current?.id == jobId && s.current.packageName == packageName &&
                s.current.step != Step.INSTALL && s.current.step != Step.GRANT && s.current.step != Step.UNINSTALL) {
                // pipeline then sees a CancellationException, and run files the job as Cancelled.
                job.cancel()
            }
        }
    }

    // --- Prefetch: download ahead of the queue ---

    private class Prefetch(
        val app: CatalogApp,
        val download: Deferred<List<DownloadedFile>>,
    )

    // Starts downloads for apps that are not the store itself, are not
    // prefetched yet and have no job.
    fun prefetch(apps: List<CatalogApp>) {
        synchronized(lock) {
            for (app in apps) {
                val pkg = app.packageName
                if (isSelfUpdate(app) || pkg in prefetches) continue
                // Skips any package that already has a job, so prefetch never races a job's own
                // download.
                if (_state.value.jobFor(pkg) != null) continue
                val d = scope.async {
                    try {
                        steps.preflight(app)
                        // Progress goes to the downloads map, not to a job.
                        val files = steps.download(app) { publishDownload(pkg, it) }
                        val size = files.sumOf { it.size }
                        // Publishes a closing entry built from the file count and summed sizes
                        // once every file is in.
                        publishDownload(pkg, DownloadProgress(files.size, files.size, "", size, size, 0L))
                        files
                    } catch (e: Throwable) {
                        // A failed prefetch leaves no progress entry behind.
                        _state.update { it.copy(downloads = it.downloads - pkg) }
                        throw e
                    }
                }
                // Only the Deferred is kept; its result or failure reaches a pipeline through
                // await.
                prefetches[pkg] = Prefetch(app, d)
                log.i("prefetch $pkg")
            }
        }
    }

    // Cancels all prefetch downloads and runs cleanup for each of their apps.
    fun cancelPrefetch() {
        // The map is copied and cleared under the lock, so no pipeline can claim these entries
        // afterwards. Cancel and cleanup then run outside the lock.
        val all = synchronized(lock) { prefetches.values.toList().also { prefetches.clear() } }
        for (pf in all) {
            pf.download.cancel()
            try {
                steps.cleanup(pf.app)
            } catch (e: Exception) {
                log.w("prefetch cleanup failed", e)
            }
        }
        // Clears every entry; pipeline downloads report through current, not this map.
        _state.update { it.copy(downloads = emptyMap()) }
    }

    // One progress entry per package; the current job also takes the progress
    // of its own package.
    private fun publishDownload(pkg: String, p: DownloadProgress) = _state.update { s ->
        val downloads = s.downloads + (pkg to p)
        val cur = s.current?.let { if (it.packageName == pkg) it.copy(progress = p) else it }
        s.copy(current = cur, downloads = downloads)
    }

    fun dismissFinished(id: Long) = _state.update { s -> s.copy(finished = s.finished.filterNot { it.id == id }) }
    fun clearFinished() = _state.update { it.copy(finished = emptyList()) }

    // --- Internals ---

    private fun enqueue(kind: JobKind, app: CatalogApp?, packageName: String, name: String): EnqueueResult {
        synchronized(lock) {
            // A second request for the same package returns ALREADY_QUEUED without using an id.
            if (_state.value.jobFor(packageName) != null) return EnqueueResult.ALREADY_QUEUED
            val request = Request(nextId++, kind, app, packageName, name)
            // Last argument: whether the job updates the store itself.
            val queued = JobState(request.id, packageName, name, kind, Step.QUEUED, packageName == selfPackage)
            // The JobState is added before the send, so run always finds it in queued.
            _state.update { it.copy(queued = it.queued + queued) }
            requests.trySend(request)
            return EnqueueResult.QUEUED
        }
    }

    // Written only under the lock, and set only while a pipeline Job is live.
    private var running: Pair<Long, Job>? = null

    // Runs the job on its own Job so cancel() can stop it, but awaits it so
    // the worker sees completion before the next dequeue.
    private suspend fun run(r: Request) {
        val job = synchronized(lock) {
            // This returns from run itself, and the cancelled entry is already in finished.
            if (cancelledIds.remove(r.id)) return // cancelled while waiting
            _state.update {
                val j = it.queued.first { q -> q.id == r.id }
                it.copy(current = j, queued = it.queued - j)
            }
            // The Job is launched and stored under the lock, so cancel never sees a current job
            // without its running entry.
            scope.launch { pipeline(r) }.also { running = r.id to it }
        }
        job.join()
        val done = synchronized(lock) {
            running = null
            val done = _state.value.current!!.let {
                // If the pipeline ended without marking the state finished, the job is recorded as
                // Cancelled at the step it had reached.
                if (!it.finished) it.copy(step = Step.ERROR, failedStep = it.step, error = InstallError.Cancelled) else it
            }
            _state.update { st -> st.copy(current = null, finished = (st.finished + done).takeLast(MAX_FINISHED)) }
            done
        }
        log.i("job ${done.id} ${done.kind} ${done.packageName}: ${done.step} ${done.error ?: ""}")
        try {
            // Callback failures are logged and never stop the worker loop.
            onJobFinished(done)
        } catch (e: Exception) {
            log.w("onJobFinished failed", e)
        }
    }

    private fun setStep(s: Step) = updateCurrent { it.copy(step = s) }

    // If there is no current job, this does nothing.
    private fun updateCurrent(f: (JobState) -> JobState) =
        _state.update { it.copy(current = it.current?.let(f)) }

    private suspend fun pipeline(r: Request) {
        val app = r.app
        try {
            if (r.kind == JobKind.UNINSTALL) {
                setStep(Step.UNINSTALL)
                steps.uninstall(r.packageName)
            } else {
                // If the app were null, the NullPointerException would fall to the generic handler
                // as InstallFailed.
                app!! // install and update jobs always carry their app
                setStep(Step.DOWNLOAD)
                // Taken under the lock so only one job can claim a prefetched download.
                val prefetch = synchronized(lock) { prefetches.remove(app.packageName) }
                if (prefetch != null) {
                    // Start from the progress the prefetch has reached so far.
                    _state.update { st ->
                        st.copy(current = st.current?.let {
                            // Existing progress wins; otherwise the job starts from the prefetch's
                            // last published entry.
                            it.copy(progress = it.progress ?: st.downloads[app.packageName])
                        })
                    }
                }
                // A prefetch that failed on storage is cleaned up and downloaded
                // again below; any other failure fails the job.
                val prefetched = if (prefetch != null) {
                    // await rethrows whatever the prefetch threw. A cancellation of this job is
                    // rethrown by the non-storage branch.
                    runCatching { prefetch.download.await() }.fold(
                        onSuccess = { downloaded ->
                            _state.update { it.copy(downloads = it.downloads - app.packageName) }
                            downloaded
                        },
                        onFailure = { e ->
                            if (e !is InstallException || e.error !is InstallError.Storage) {
                                _state.update { it.copy(downloads = it.downloads - app.packageName) }
                                throw e
                            }
                            log.w("prefetch of ${app.packageName} failed on storage (${e.error}), " +
                                "downloading it again now")
                            try {
                                // Removes the partial files before the fresh download below.
                                steps.cleanup(app)
                            } catch (x: Exception) {
                                log.w("prefetch cleanup failed", x)
                            }
                            _state.update { it.copy(downloads = it.downloads - app.packageName) }
                            null
                        },
                    )
                } else {
                    null
                }
                // Example: a storage failure yields null here, so preflight and download run
                // again, with progress going straight to current.
                val files = if (prefetched != null) {
                    prefetched
                } else {
                    steps.preflight(app)
                    steps.download(app) { p -> updateCurrent { it.copy(progress = p) } }
                }
                // Both verification steps run before install, so files that fail either check are
                // never installed.
                setStep(Step.VERIFY_SHA)
                steps.verifyHashes(app, files)
                setStep(Step.VERIFY_SIGNER)
                steps.verifySigner(app, files)
                setStep(Step.INSTALL)
                steps.install(app, files)
                setStep(Step.GRANT)
                val warnings = steps.applyGrants(app)
                // The result of the grant step is stored as the job's warnings.
                updateCurrent { it.copy(warnings = warnings) }
            }
            setStep(Step.DONE)
        } catch (e: InstallException) {
            log.w("job ${r.id} ${r.packageName} failed: ${e.error}")
            fail(e.error)
        } catch (e: CancellationException) {
            // The job is marked Cancelled, then the exception is rethrown so the Job completes as
            // cancelled.
            fail(InstallError.Cancelled)
            throw e
        } catch (e: Exception) {
            log.w("job ${r.id} ${r.packageName} crashed", e)
            // Unexpected exceptions become InstallFailed with code -1 and the exception text.
            fail(InstallError.InstallFailed(-1, e.toString()))
        } finally {
            // Cleanup runs after every install or update, whether it succeeded, failed or was
            // cancelled; uninstall jobs carry no app.
            app?.let {
                try {
                    steps.cleanup(it)
                } catch (err: Exception) {
                    log.w("cleanup failed", err)
                }
            }
        }
    }

    private fun fail(error: InstallError) {
        // failedStep keeps the step the job was in when it failed.
        updateCurrent { it.copy(failedStep = it.step, step = Step.ERROR, error = error) }
    }

    private class Request(val id: Long, val kind: JobKind, val app: CatalogApp?, val packageName: String, val name: String)

    private companion object {
        /**
         * finished keeps only the 20 newest entries; older ones are dropped by takeLast.
         */
        const val MAX_FINISHED = 20
    }
}
